/*
 * Drives one pass through Home as alice: finds Bob's row in the chat list, clicks it and expects a
 * MessageListActivity intent, opens the terms page from the drawer, then switches presence to busy
 * from the drawer header. Every check polls through waitFor, which idles the main looper between
 * tries, so the app's background work and posted UI updates can finish before a check fails.
 * Server-side effects are read back as bob over the HTTP API, not from the app's own state.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.TermsAndConditionsActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends StandInTest {

    @Test
    public void onboardingLeadsHomeWhereTheChatOpensTheDrawerShowsTermsAndPresenceChanges() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        // The row's last-message text shows that the list has bound the chat's data, not only
        // created the row.
        View row = chatRow(home, "Bob Brandt");
        assertEquals("Hi Alice, all well?", ((TextView) row.findViewById(R.id.last_message_text_view)).getText().toString());

        row.findViewById(R.id.item_main_layout).performClick();
        Intent open = started(MessageListActivity.class);
        // getLongExtra falls back to 0 when the extra is absent, so a positive value proves a chat
        // id was put in the intent.
        assertTrue(open.getLongExtra(ch.dalnelin.privatalk.commons.util.Const.CHAT_ID, 0) > 0);

        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_navigation_item_terms_and_conditions, 0);
        Activity terms = LaunchApp.start(started(TermsAndConditionsActivity.class));
        WebView web = terms.findViewById(R.id.webView);
        // This checks only the URL handed to the WebView, not that the page was read.
        assertEquals("file:///android_asset/tc.html", shadowOf(web).getLastLoadedUrl());
        // AssetManager.open throws if tc.html is not among the assets, so opening and closing it
        // proves the loaded file exists.
        terms.getAssets().open("tc.html").close();

        // Waiting for "online" first gives the later "busy" check a known starting state on the
        // server.
        waitFor("alice online", () -> presenceOfAliceSeenByBob().equals("online"));

        TextView presence = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.activity_home_presence);
        presence.performClick();
        // The popup is shown by work on the main looper, so it may not exist right after the
        // click.
        waitFor("presence menu", () -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the busy item, which is what a tap on that item
        // would deliver.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_presence_busy));

        waitFor("alice busy", () -> presenceOfAliceSeenByBob().equals("busy"));
        // Both the server's record and the header label must follow the choice.
        waitFor("busy shown", () -> presence.getText().toString().equals(home.getString(R.string.presence_busy)));
    }

    /** The chat list row whose name reads as given. */
    static View chatRow(Activity home, String name) throws Exception {

        // Polls the visible children of the list until a laid-out row (height above 0) with a
        // non-empty last message carries the given contact name. The one-slot array lets the
        // lambda hand the row out, because a lambda cannot assign a local variable. waitFor fails
        // the test on timeout, so the method returns a row only when one was found.
        RecyclerView list = home.findViewById(R.id.fragment_chat_list_collection_view);
        View[] found = new View[1];
        waitFor(name + " row", () -> {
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
        });
        return found[0];
    }

    static Intent started(Class<?> type) throws Exception {

        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            // Each call takes one intent off the queue of started activities, so intents of other
            // classes queued ahead of the wanted one are dropped.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    private static String presenceOfAliceSeenByBob() throws Exception {

        // Scans the top-level entries of bob's contact list; entries that are not JSON objects are
        // skipped.
        for (java.util.Map.Entry<String, JsonElement> e : LaunchApp.api("bob", "contacts", "list").entrySet()) {
            if (e.getValue().isJsonObject() && "alice".equals(e.getValue().getAsJsonObject().get("username").getAsString())) {
                return e.getValue().getAsJsonObject().get("presence").getAsString();
            }
        }
        // An empty string matches no presence value, so waitFor keeps polling while alice is
        // absent from the list.
        return "";
    }
}
