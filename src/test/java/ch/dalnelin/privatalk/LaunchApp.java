package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program: the REST stand-in on this machine, then the launcher activity from the manifest with the real
 * SekurApplication, following the activities it starts, and prints the screen it settles on.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {

        RestServer server = RestServer.start(18080);

        try {

            Activity activity = follow(launcher(), 15_000);
            System.out.println("=== " + RuntimeEnvironment.getApplication().getClass().getName() + " -> "
                    + activity.getClass().getName());
            dump(activity.getWindow().getDecorView(), 0);

        } finally {

            server.stop();
        }
    }

    /** Logs in through the login screen, as a person would, and returns the screen the app settles on. */
    public static Activity logIn(String username, String password) throws Exception {

        Activity login = LaunchApp.follow(LaunchApp.launcher(), 15_000);
        ((EditText) login.findViewById(R.id.text_edit_screen_activity_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.text_edit_screen_activity_login_password)).setText(password);
        login.findViewById(R.id.button_screen_activity_login_login).performClick();

        return LaunchApp.follow(login, 20_000);
    }

    /** Builds the app's own LAUNCHER activity, as the system would. */
    public static Activity launcher() throws Exception {

        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());

        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {

            if (info.activityInfo.name.startsWith(context.getPackageName())) {

                Intent intent = new Intent(main).setClassName(context, info.activityInfo.name);

                return start(intent);
            }
        }

        throw new IllegalStateException("no LAUNCHER activity of the app in the manifest");
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {

        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());

        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Runs the main looper while background work goes on, starting each activity that is started, until none is for a while. */
    public static Activity follow(Activity activity, long millis) throws Exception {

        long end = System.currentTimeMillis() + millis;
        long quietUntil = System.currentTimeMillis() + 2_000;

        while (System.currentTimeMillis() < end && System.currentTimeMillis() < quietUntil) {

            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

            if (next != null && next.getComponent() != null) {

                activity = start(next);
                quietUntil = System.currentTimeMillis() + 2_000;
            }

            Thread.sleep(50);
        }

        return activity;
    }

    private static void dump(View v, int depth) {

        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof TextView && ((TextView) v).getHint() != null) sb.append(" hint=\"").append(((TextView) v).getHint()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1);
        }
    }
}
