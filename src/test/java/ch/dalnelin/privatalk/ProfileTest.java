package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.Spinner;

import ch.dalnelin.privatalk.activity.login.LoginActivity;
import ch.dalnelin.privatalk.feature.profile.ProfileActivity;
import ch.dalnelin.privatalk.feature.profile.ProfileFragment;
import ch.dalnelin.privatalk.sip.handler.RegistrationStateHandlerImpl;
import ch.dalnelin.privatalk.widget.NumberPicker;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.linphone.core.RegistrationState;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends StandInTest {

    @Test
    public void messageLifetimeIsSet() throws Exception {

        ProfileFragment profile = profile();

        AlertDialog dialog = (AlertDialog) open(profile, "PROFILE_KEYS.MESSAGE_LIFETIME").getDialog();
        // The never-expire checkbox is clicked before the unit and number are set; the expected
        // value below assumes the lifetime then ends.
        dialog.findViewById(R.id.message_life_time_never_expire_checkbox).performClick();
        ((Spinner) dialog.findViewById(R.id.message_life_time_unit_spinner)).setSelection(2);
        ((NumberPicker) dialog.findViewById(R.id.message_life_time_number_picker)).setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Unit position 2 with value 3 must arrive as 3 * 60 * 60 = 10800 seconds in msglifetime.
        waitFor("lifetime on the server", () -> alice().get("msglifetime").getAsLong() == 3 * 60 * 60);
    }

    @Test
    public void failedSipRegistrationLeavesTheProfileForLogin() throws Exception {

        Activity activity = profile().getActivity();

        // Hands a Failed state straight to a new handler, with no real SIP failure; the activity
        // LogoutTest.settle returns must be the login one.
        new RegistrationStateHandlerImpl().handleRegistrationState(RegistrationState.Failed);

        assertEquals(LoginActivity.class, LogoutTest.settle(activity).getClass());
    }

    static ProfileFragment profile() throws Exception {

        Activity home = LaunchApp.home("alice");
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_navigation_item_profile, 0);
        // Waits until Home has recorded a started activity before following it.
        waitFor("profile started", () -> shadowOf(home).peekNextStartedActivity() != null);
        Activity activity = LaunchApp.follow(home, 3_000);
        assertTrue(activity.getClass().getName(), activity instanceof ProfileActivity);

        return (ProfileFragment) activity.getFragmentManager().findFragmentById(R.id.profile_fragment);
    }

    // Taps the preference's row, as a person would, and waits for its dialog.
    static DialogPreference open(ProfileFragment profile, String key) throws Exception {

        DialogPreference preference = (DialogPreference) profile.findPreference(key);
        ListView list = profile.getView().findViewById(android.R.id.list);

        // Finds the preference's row by identity in the list adapter and clicks it; a key that is
        // not on the list clicks nothing, and the wait below never sees a dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {

            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
        }

        waitFor(key + " dialog", () -> preference.getDialog() != null && preference.getDialog().isShowing());

        return preference;
    }

    static JsonObject alice() throws Exception {

        // Logs in anew on each call, so every read sees the server's current fields, such as
        // img512 and msglifetime.
        return LaunchApp.api("alice", "login", "", "username", "alice", "password", "alice-pass");
    }
}
