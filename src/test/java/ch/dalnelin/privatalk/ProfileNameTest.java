/*
 * Edits alice's name and email through the profile's edit-text preference dialogs and checks the
 * outcome on the server through ProfileTest.alice. The new name is accepted, reaches the server
 * and is also written to the device's storage preferences. An email without an @ gets an error on
 * the field, the dialog stays open and the server keeps the old address. A valid address then goes
 * through and replaces it.
 */
package ch.dalnelin.privatalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;

import ch.dalnelin.privatalk.feature.profile.ProfileFragment;

import org.junit.Test;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static ch.dalnelin.privatalk.ProfileTest.alice;
import static ch.dalnelin.privatalk.ProfileTest.open;
import static ch.dalnelin.privatalk.ProfileTest.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProfileNameTest extends StandInTest {

    @Test
    public void nameChangeReachesTheServerBadEmailIsRejectedGoodOneSaved() throws Exception {

        ProfileFragment profile = profile();

        EditTextPreference name = (EditTextPreference) open(profile, "PROFILE_KEYS.NAME");
        waitFor("name shown", () -> "Alice".equals(name.getEditText().getText().toString()));
        name.getEditText().setText("Alicia");
        ((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("name on the server", () -> "Alicia".equals(alice().get("firstname").getAsString()));
        // The changed name is also stored on the device, for the next start.
        SharedPreferences stored = profile.getActivity().getSharedPreferences("dalrovia.storage", Context.MODE_PRIVATE);
        // The stored user value is matched on the quoted name, and the empty default for a missing
        // key keeps the check false instead of failing.
        waitFor("name stored on the device", () -> stored.getString("user", "").contains("\"Alicia\""));

        EditTextPreference email = (EditTextPreference) open(profile, "PROFILE_KEYS.EMAIL");
        email.getEditText().setText("alice.example.org");
        ((AlertDialog) email.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // These checks run right after the click with no wait, so the rejection must already be on
        // the field and the dialog still open.
        assertEquals(profile.getString(R.string.alert_email_unacceptable_format), String.valueOf(email.getEditText().getError()));
        assertTrue(email.getDialog().isShowing());
        // The server still has the original address, so the rejected email was never sent.
        assertEquals("alice@example.org", alice().get("email").getAsString());

        email.getEditText().setText("alicia@example.org");
        ((AlertDialog) email.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("good email on the server", () -> "alicia@example.org".equals(alice().get("email").getAsString()));
    }
}
