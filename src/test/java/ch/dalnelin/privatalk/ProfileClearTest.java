/*
 * Uses alice's profile screen to turn on automatic downloads, clear the cache and then clear all
 * chat history. Each step is checked where its effect lands: the download flag in Storage, the
 * data in SekurDataManager, and the server's chat list plus a done text on screen. The cache is
 * first awaited to be non-empty, so seeing it empty afterwards shows the clear did something. Both
 * clearing steps go through a confirmation dialog that confirm answers with its positive button.
 */
package ch.dalnelin.privatalk;

import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.profile.ProfileFragment;

import com.dalrovia.commons.data.Storage;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static ch.dalnelin.privatalk.ProfileTest.profile;

/** From the profile screen alice turns on automatic downloads, clears the cache, then all history. */
public class ProfileClearTest extends StandInTest {

    @Test
    public void autoDownloadsStoredCacheAndHistoryCleared() throws Exception {

        ProfileFragment profile = profile();

        tap(profile, "PROFILE_KEYS.AUTO_DOWNLOADS");
        waitFor("auto downloads stored", () -> Boolean.TRUE.equals(Storage.INSTANCE.get(Const.AUTO_DOWNLOAD_FILES, false)));

        waitFor("chat cached", () -> !SekurDataManager.Companion.obtain().get().isEmpty());
        tap(profile, "PROFILE_KEYS.CLEAR_CACHE");
        confirm();
        waitFor("cache cleared", () -> SekurDataManager.Companion.obtain().get().isEmpty());

        tap(profile, "PROFILE_KEYS.CLEAR_ALL_HISTORY");
        confirm();
        // Only numeric keys count as chats, so other entries in the reply do not block the check.
        waitFor("no chats on the server", () -> LaunchApp.api("alice", "chats", "list").keySet().stream().noneMatch(k -> k.matches("\\d+")));
        // findViewsWithText appends to this list, so once the done text is found the list stays
        // non-empty on later polls.
        ArrayList<View> done = new ArrayList<>();
        waitFor("cleared message shown", () -> {
            profile.getActivity().getWindow().getDecorView().findViewsWithText(done, profile.getString(R.string.CLR_ALL_MESSAGES_DONE), View.FIND_VIEWS_WITH_TEXT);
            return !done.isEmpty();
        });
    }

    private static void tap(ProfileFragment profile, String key) {

        Preference preference = profile.findPreference(key);
        ListView list = profile.getView().findViewById(android.R.id.list);
        // Every position holding this exact preference object is clicked, with the position also
        // passed as the id. A key with no preference clicks nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
        }
    }

    private static void confirm() throws Exception {

        // The wait needs the latest dialog to be both an AlertDialog and showing, so a closed
        // dialog from an earlier step is not pressed again.
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
