package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.SekurActivity;
import ch.dalnelin.privatalk.feature.profile.BiometryPreferenceHelper;
import ch.dalnelin.privatalk.feature.profile.ProfileFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static ch.dalnelin.privatalk.ProfileTest.profile;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** alice turns biometry on in her profile; the screens then ask for the device credential and close when it is not given. */
public class ProfileBiometryTest extends StandInTest {

    @Test
    public void biometryOnIsKeptAndScreensAskForTheCredential() throws Exception {

        ProfileFragment profile = profile();
        Activity first = profile.getActivity();
        waitFor("biometry switched on", () -> {
            CheckBox box = checkbox(profile);
            if (box != null && !box.isChecked()) box.performClick();
            return new BiometryPreferenceHelper(first).isBiometryAllowed();
        });
        shadowOf(first.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        // Home, opened again, asks for the credential too; cancelling closes it.
        Activity home = LaunchApp.start(new Intent(first, HomeActivity.class));
        ShadowActivity.IntentForResult asked = prompt(home);
        assertNotNull("home asks", asked);
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue("home closed on cancel", home.isFinishing());

        // Coming back to the profile asks for the credential; cancelling closes the screen.
        Activity again = LaunchApp.start(first.getIntent());
        shadowOf(again).receiveResult(prompt(again).intent, Activity.RESULT_CANCELED, null);
        assertTrue("closed on cancel", again.isFinishing());

        // Asked again; given, the screen stays, shows the kept choice, and is not asked again for a while.
        Activity third = LaunchApp.start(first.getIntent());
        shadowOf(third).receiveResult(prompt(third).intent, Activity.RESULT_OK, null);
        assertTrue(!third.isFinishing() && SekurActivity.Companion.getLAST_BIOMETRY_ACCESS_TIME().get() > 0);
        ProfileFragment shown = (ProfileFragment) third.getFragmentManager().findFragmentById(R.id.profile_fragment);
        waitFor("kept choice shown", () -> checkbox(shown) != null && checkbox(shown).isChecked());
        assertNull("not asked again", prompt(LaunchApp.start(first.getIntent())));
    }

    // The device credential screen the activity started for its result, if any.
    private static ShadowActivity.IntentForResult prompt(Activity activity) {

        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (String.valueOf(next.intent.getAction()).contains("CONFIRM_DEVICE_CREDENTIAL")) return next;
        }
        return null;
    }

    // Scrolls the profile list to the biometry row and returns its check box once the row is laid out.
    private static CheckBox checkbox(ProfileFragment profile) {

        Preference preference = profile.findPreference("PROFILE_KEYS.BIOMETRY");
        ListView list = profile.getView().findViewById(android.R.id.list);
        int position = 0;
        while (list.getAdapter().getItem(position) != preference) position++;
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row == null ? null : row.findViewById(R.id.checkbox);
    }
}
