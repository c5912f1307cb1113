/*
 * Walks the login screen through three failures in turn: both fields empty, a username with no
 * password, then a wrong password. After each click LaunchApp.follow runs the main looper so the
 * app's checks and any server request finish before the assertions. The first two failures show up
 * as errors on the input fields, the third as a dialog, which shownMessage polls for.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import ch.dalnelin.privatalk.activity.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LoginErrorsTest extends StandInTest {

    @Test
    public void emptyFieldsAndWrongCredentialsShowTheirMessages() throws Exception {

        Activity login = LaunchApp.follow(LaunchApp.launcher(), 15_000);
        EditText username = login.findViewById(R.id.text_edit_screen_activity_login_username);
        EditText password = login.findViewById(R.id.text_edit_screen_activity_login_password);

        login.findViewById(R.id.button_screen_activity_login_login).performClick();
        LaunchApp.follow(login, 5_000);
        // While both fields are empty, only the username field gets an error.
        assertEquals(login.getString(R.string.int_label_wrongUsername), String.valueOf(username.getError()));
        assertNull(password.getError());

        username.setText("alice");
        login.findViewById(R.id.button_screen_activity_login_login).performClick();
        LaunchApp.follow(login, 5_000);
        assertEquals(login.getString(R.string.int_label_wrongPassword), String.valueOf(password.getError()));

        // The stand-in answers a wrong password with HTTP 403: the login screen stays and says why.
        password.setText("wrong-pass");
        login.findViewById(R.id.button_screen_activity_login_login).performClick();
        Activity after = LaunchApp.follow(login, 5_000);

        // follow returns the same activity when nothing new was started, so the class shows that
        // no screen replaced login.
        assertEquals(LoginActivity.class, after.getClass());
        assertEquals(login.getString(R.string.error_could_not_login), shownMessage(login));
    }

    /** The message of the latest dialog that has one, waiting up to 20 s for it (the progress dialog comes first). */
    private static String shownMessage(Activity activity) throws Exception {

        // Dialogs without an android.R.id.message view, or not showing, are passed over while
        // follow keeps the looper running in 500 ms steps. After 20 s the method returns null, so
        // the assertEquals that calls it fails and shows the expected text.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {

            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);

            if (message != null && dialog.isShowing()) return String.valueOf(message.getText());
            LaunchApp.follow(activity, 500);
        }

        return null;
    }
}
