package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.DialogPreference;

import ch.dalnelin.privatalk.feature.profile.ProfileFragment;

import org.junit.Test;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static ch.dalnelin.privatalk.ProfileTest.alice;
import static ch.dalnelin.privatalk.ProfileTest.open;
import static ch.dalnelin.privatalk.ProfileTest.profile;

/** alice removes her profile photo and sets herself busy from the profile screen. */
public class ProfilePhotoPresenceTest extends StandInTest {

    @Test
    public void photoRemovedAndPresenceSetReachTheServer() throws Exception {

        // Gives alice a stored photo, so the removal below turns img512 from a non-empty value
        // into an empty string.
        LaunchApp.upload("alice", "profileimage", "upload", "me.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ProfileFragment before = profile();

        // Items: camera, gallery, remove
        ((AlertDialog) open(before, "PROFILE_KEYS.PHOTO").getDialog()).getListView().performItemClick(null, 2, 2);
        waitFor("photo removed on the server", () -> alice().get("img512").getAsString().isEmpty());

        // The photo change rebuilds the profile screen
        Activity[] shown = {before.getActivity()};
        // Calls follow again and again, each time from the last activity it returned, until the
        // result differs from the original activity; the one-element array lets the lambda keep
        // that activity.
        waitFor("profile rebuilt", () -> (shown[0] = LaunchApp.follow(shown[0], 500)) != before.getActivity());
        ProfileFragment profile = (ProfileFragment) shown[0].getFragmentManager().findFragmentById(R.id.profile_fragment);

        // Items: online, busy, away, offline
        DialogPreference presence = open(profile, "PROFILE_KEYS.PRESENCE");
        ((AlertDialog) presence.getDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 is busy; the change is checked in bob's contact list, so it must have passed
        // through the server.
        waitFor("alice busy for bob", () -> LaunchApp.api("bob", "contacts", "list").toString().contains("\"presence\":\"busy\""));
        // The summary showing the busy title means the preference was also updated on this side.
        waitFor("busy shown", () -> profile.getString(R.string.title_busy).equals(String.valueOf(presence.getSummary())));
    }
}
