package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.appcompat.widget.Toolbar;

import ch.dalnelin.privatalk.activity.ContactDetailsActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.util.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static ch.dalnelin.privatalk.ContactsTest.row;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhonebookContactsTest extends StandInTest {

    // The phone book's one entry, named apart from the account its email and number belong to; rows show "first last".
    private static final String ROW = " Carol Book";

    @Test
    public void phonebookContactIsListedAndInvitedByEmailAndSms() throws Exception {

        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        Activity home = LaunchApp.home("alice");
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // No chat list refresh first: the SMS invite checks the number against the regions the chat list loaded at start.
        home.findViewById(R.id.menu_navigation_item_contacts).performClick();

        waitFor("contacts permission asked", () -> shadowOf(home).getLastRequestedPermission() != null
                && Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.READ_CONTACTS));
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("phonebook row beside bob", () -> row(home, ROW) != null && row(home, "Bob Brandt") != null);

        assertEquals("Carol Costa", invite(home, R.id.lytInviteEmail));
        assertEquals("Carol Costa", invite(home, R.id.lytInviteSMS));

        toolbar.getMenu().performIdentifierAction(R.id.show_phonebook_contacts, 0);
        waitFor("phonebook row hidden", () -> row(home, ROW) == null && row(home, "Bob Brandt") != null);
    }

    // Opens the phonebook contact's details, taps the invite, and returns the names the server gives the new chat.
    private static String invite(Activity home, int button) throws Exception {

        waitFor("phonebook row", () -> row(home, ROW) != null);
        row(home, ROW).performClick();
        Activity details = LaunchApp.follow(home, 5_000);
        assertTrue(details.getClass().getName(), details instanceof ContactDetailsActivity);
        waitFor("invite offered", () -> details.findViewById(button).isShown());
        details.findViewById(button).performClick();

        Activity chat = LaunchApp.follow(details, 15_000);
        assertTrue(chat.getClass().getName(), chat instanceof MessageListActivity);
        Object id = chat.getIntent().getSerializableExtra(Const.CHAT_ID);
        return LaunchApp.api("alice", "chats", "details", "id", id).get("fullnames").getAsString();
    }

    /** The device's phone book as the contact list reads it: one entry with carol's email and number. */
    public static class Phonebook extends ContentProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {

            String path = uri.getPath(), data = path.endsWith("/emails") ? "carol@example.org" : path.endsWith("/phones") ? "+34611110003" : null;
            MatrixCursor cursor = new MatrixCursor(projection);
            // As on a device: an email row's own label (data4) is empty; the contact's name is display_name.
            cursor.addRow(Arrays.stream(projection).map(c -> "data1".equals(c) ? data : "display_name".equals(c) ? ROW.trim() : null).toArray());
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
