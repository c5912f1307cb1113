package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program: the REST stand-in on this machine, then the launcher activity from the manifest with the real
 * SekurApplication, following the activities it starts, and prints the screen it settles on.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {

    /** The activities start() made, oldest first, for follow() to bring a live one forward. */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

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

        // A slow login leaves the screen quiet for longer than follow() waits: follow again until it moves on.
        Activity next = login;
        for (long end = System.currentTimeMillis() + 30_000; next == login && System.currentTimeMillis() < end; ) next = follow(login, 5_000);
        return next;
    }

    /** Starts the app as the given user (password user-pass), passes onboarding, and returns Home. */
    public static HomeActivity home(String user) throws Exception {

        Activity activity = follow(launcher(), 15_000);
        if (activity.findViewById(R.id.text_edit_screen_activity_login_username) == null) {
            // An earlier test in this JVM left its user in the app's static caches: log out as a remote logout does.
            activity.sendBroadcast(new Intent(Const.ACTION_LOGOUT));
            waitFor("logged out", () -> UserRepositorySingletonImpl.INSTANCE.getUser(false) == null);
        }
        // A Home of an earlier test in this JVM is never destroyed: reset Home's statics as its finishing onDestroy does,
        // or the new Home takes up its list fragments.
        for (String field : new String[]{"isInitialized", "_isHomeActivityCreated"}) ReflectionHelpers.setStaticField(HomeActivity.class, field, false);
        for (String field : new String[]{"cachedChatListFragment", "cachedContactListFragment"}) ReflectionHelpers.setStaticField(HomeActivity.class, field, null);
        activity = logIn(user, user + "-pass");
        if (activity instanceof OnBoardingActivity) {
            activity.findViewById(R.id.onboardingEnterButton).performClick();
            activity = follow(activity, 10_000);
        }
        assertTrue(activity.getClass().getName(), activity instanceof HomeActivity);
        return (HomeActivity) activity;
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {

        for (long end = System.currentTimeMillis() + 30_000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One call to the REST stand-in as the given user on another device: function, action, sip, access and the pairs (JSON values as they are). */
    public static JsonObject api(String user, String function, String action, Object... pairs) throws Exception {

        return post(as(user, function, action, pairs));
    }

    /** One multipart upload to the stand-in as the given user, the file as part "filepath", as the app sends files. */
    public static JsonObject upload(String user, String function, String action, String fileName, byte[] data, Object... pairs) throws Exception {

        String type = URLConnection.guessContentTypeFromName(fileName);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + as(user, function, action, pairs) + "\r\n--XyZ\r\n"
                    + "Content-Disposition: form-data; name=\"filepath\"; filename=\"" + fileName + "\"\r\nContent-Type: "
                    + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(function + "/" + action, 200, c.getResponseCode());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A call's body as the given user: function, action, sip and access from a fresh login, then the pairs. */
    private static JsonObject as(String user, String function, String action, Object... pairs) throws Exception {

        JsonObject login = new JsonObject();
        login.addProperty("function", "login");
        login.addProperty("username", user);
        login.addProperty("password", user + "-pass");
        JsonObject me = post(login), body = new JsonObject();
        body.addProperty("function", function);
        body.addProperty("action", action);
        body.addProperty("sip", me.get("sip").getAsString());
        body.addProperty("access", me.get("access").getAsString());
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof JsonElement) body.add((String) pairs[i], (JsonElement) pairs[i + 1]);
            else body.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return body;
    }

    public static JsonObject post(JsonObject body) throws Exception {

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(body.toString(), 200, c.getResponseCode());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Builds the app's own LAUNCHER activity, as the system would. */
    public static Activity launcher() throws Exception {

        Context context = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());

        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {

            if (info.activityInfo.name.startsWith(context.getPackageName())) {

                Intent intent = new Intent(main).setClassName(context, info.activityInfo.name);

                return start(intent);
            }
        }

        throw new IllegalStateException("no LAUNCHER activity of the app in the manifest");
    }

    public static Activity start(Intent intent) throws Exception {

        return build(intent).get();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent intent) throws Exception {

        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
        STARTED.add(controller);
        return controller;
    }

    /**
     * As Android does: REORDER_TO_FRONT brings the live activity of the intent's class forward, SINGLE_TOP reuses it
     * when it is on top, each with the new intent; else a new activity starts.
     */
    private static ActivityController<? extends Activity> route(Intent next, Activity top) throws Exception {

        boolean reorder = (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        boolean singleTop = (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (int i = STARTED.size() - 1; i >= 0 && (reorder || singleTop); i--) {
            ActivityController<? extends Activity> live = STARTED.get(i);
            Activity a = live.get();
            if ((reorder || a == top) && a.getApplication() == RuntimeEnvironment.getApplication() && !a.isFinishing()
                    && !a.isDestroyed() && a.getClass().getName().equals(next.getComponent().getClassName())) {
                live.newIntent(next);
                // Android recreates an activity with the intent it holds (setIntent), Robolectric with its first one
                ReflectionHelpers.setField(live, "intent", a.getIntent());
                return live;
            }
        }
        return build(next);
    }

    /** Runs the main looper while background work goes on, starting each activity that is started, until none is for a while. */
    public static Activity follow(Activity activity, long millis) throws Exception {

        long end = System.currentTimeMillis() + millis;
        long quietUntil = System.currentTimeMillis() + 2_000;
        ActivityController<? extends Activity> shown = null;

        while (System.currentTimeMillis() < end && System.currentTimeMillis() < quietUntil) {

            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

            if (next != null && next.getComponent() != null) {

                shown = route(next, shown == null ? activity : shown.get());
                quietUntil = System.currentTimeMillis() + 2_000;
            }

            Thread.sleep(50);
        }

        // A recreated activity is a new instance under the same controller
        return shown == null ? activity : shown.get();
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
