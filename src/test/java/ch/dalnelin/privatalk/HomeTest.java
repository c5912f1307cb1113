package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;
import ch.dalnelin.privatalk.activity.TermsAndConditionsActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }

    @Test
    public void onboardingLeadsHomeWhereTheChatOpensTheDrawerShowsTermsAndPresenceChanges() throws Exception {

        HomeActivity home = home();
        View row = chatRow(home, "Bob Brandt");
        assertEquals("Hi Alice, all well?", ((TextView) row.findViewById(R.id.last_message_text_view)).getText().toString());

        row.findViewById(R.id.item_main_layout).performClick();
        Intent open = started(MessageListActivity.class);
        assertTrue(open.getLongExtra(ch.dalnelin.privatalk.commons.util.Const.CHAT_ID, 0) > 0);

        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_navigation_item_terms_and_conditions, 0);
        Activity terms = LaunchApp.start(started(TermsAndConditionsActivity.class));
        WebView web = terms.findViewById(R.id.webView);
        assertEquals("file:///android_asset/tc.html", shadowOf(web).getLastLoadedUrl());
        terms.getAssets().open("tc.html").close();

        until(() -> presenceOfAliceSeenByBob().equals("online"), 10_000);

        TextView presence = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.activity_home_presence);
        presence.performClick();
        until(() -> ShadowPopupMenu.getLatestPopupMenu() != null, 5_000);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_presence_busy));

        until(() -> presenceOfAliceSeenByBob().equals("busy"), 10_000);
        until(() -> presence.getText().toString().equals(home.getString(R.string.presence_busy)), 5_000);
    }

    /** Logs alice in, passes the onboarding screen and returns Home. */
    static HomeActivity home() throws Exception {

        Activity activity = LaunchApp.logIn("alice", "alice-pass");
        if (activity instanceof OnBoardingActivity) {
            activity.findViewById(R.id.onboardingEnterButton).performClick();
            activity = LaunchApp.follow(activity, 10_000);
        }
        assertTrue(activity.getClass().getName(), activity instanceof HomeActivity);
        return (HomeActivity) activity;
    }

    /** The chat list row whose name reads as given. */
    static View chatRow(Activity home, String name) throws Exception {

        RecyclerView list = home.findViewById(R.id.fragment_chat_list_collection_view);
        View[] found = new View[1];
        until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView last = row.findViewById(R.id.last_message_text_view);
                if (row.getVisibility() == View.VISIBLE && row.getHeight() > 0 && last.length() > 0
                        && name.equals(((TextView) row.findViewById(R.id.contact_name_text_view)).getText().toString())) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        }, 15_000);
        return found[0];
    }

    static Intent started(Class<?> type) throws Exception {

        Intent[] next = new Intent[1];
        until(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) next[0] = i;
            return next[0] != null;
        }, 10_000);
        return next[0];
    }

    static void until(Callable<Boolean> condition, long millis) throws Exception {

        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Calls the REST stand-in as the given user, as another device would. */
    static JsonObject call(String user, String function, String action, String... keyValues) throws Exception {

        JsonObject login = post(obj("function", "login", "username", user, "password", user + "-pass"));
        JsonObject body = obj("function", function, "action", action, "sip", login.get("sip").getAsString(),
                "access", login.get("access").getAsString());
        for (int i = 0; i < keyValues.length; i += 2) body.addProperty(keyValues[i], keyValues[i + 1]);
        return post(body);
    }

    private static String presenceOfAliceSeenByBob() throws Exception {

        for (java.util.Map.Entry<String, JsonElement> e : call("bob", "contacts", "list").entrySet()) {
            if (e.getValue().isJsonObject() && "alice".equals(e.getValue().getAsJsonObject().get("username").getAsString())) {
                return e.getValue().getAsJsonObject().get("presence").getAsString();
            }
        }
        return "";
    }

    private static JsonObject obj(String... keyValues) {

        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static JsonObject post(JsonObject body) throws Exception {

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
