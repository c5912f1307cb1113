/*
 * Shows the user's contacts in a searchable, sortable list that combines contacts from the
 * repository with optional entries read from the device phonebook. Repository data arrives through
 * the callbacks below. It is filtered by the blocked-contacts setting and the search text, then
 * merged into the shared contacts list that the adapter displays. Presence and contact-action
 * broadcasts, registered in onCreate and unregistered in onDestroy, trigger reloads or deletions
 * of single contacts. The phonebook is read by a chain of three cursor loads (phones, emails,
 * details) keyed by display name. Bottom sheets and confirmation dialogs drive messaging,
 * blocking, deletion and request responses, and most of these end in a list refresh.
 */
package ch.dalnelin.privatalk.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.CONTACT_REQUEST_RESPONSE;
import ch.dalnelin.privatalk.commons.data.CONTACT_STATUS;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.feature.Features;
import ch.dalnelin.privatalk.commons.feature.contact.details.impl.ContactComparator;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.receivers.ContactActionBroadcastReceiver;
import ch.dalnelin.privatalk.commons.receivers.PresenceBroadcastReceiver;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.sip.data.ContactActionNotification;
import ch.dalnelin.privatalk.commons.sip.data.PresenceNotification;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.feature.contact.ContactListAdapter;
import ch.dalnelin.privatalk.feature.contact.ContactListContract;
import ch.dalnelin.privatalk.feature.contact.ContactListItemActions;
import ch.dalnelin.privatalk.navigation.Navigator;
import ch.dalnelin.privatalk.util.DialogFactory;
import ch.dalnelin.privatalk.util.PhonebookUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovia.commons.activity.BaseActivity;
import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.phonebook.PhonebookContact;
import com.dalrovia.widget.fastscrolleralphabet.RecyclerViewFastScroller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the contact-list view and as the receiver of presence callbacks, contact-action
 * callbacks and phonebook cursor loads, so every one of these paths ends up working on the same
 * contacts list and adapter fields.
 */
public class ContactListFragment 

        extends BaseFragment 
        
        implements ContactListContract.View, 
                   
                   PresenceBroadcastReceiver.Callbacks,
                   
                   ContactActionBroadcastReceiver.Callbacks,
                   
                   LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * View references are bound in onCreateView; later methods expect them to be set and change
     * them from the UI thread.
     */
    private FloatingActionButton addContactButton;
     
    private TextView noContactsTextView;
     
    private RecyclerView recyclerView;
     
    private RecyclerViewFastScroller fastScroller;
     
    private SwipeRefreshLayout swipeRefreshLayout;
     
    /**
     * Created by initAdapter over the contacts list; most methods call initAdapter before touching
     * it so it exists before use.
     */
    private ContactListAdapter adapter;
     
    private View loadingLabel;
     
    /**
     * Holds the open contact-request confirmation so onDestroyView can dismiss it; the dialog's
     * own confirm and cancel handlers set it back to null.
     */
    Dialog contactRequestActionDialog;
     
    /**
     * Phone numbers grouped by display name, rebuilt by each phones load and read by the details
     * load; rows sharing a name share one list, e.g. two rows for one name give a two-element
     * list.
     */
    private HashMap<String, ArrayList<String>> phoneMap = new HashMap<>();

    /**
     * Email addresses grouped by display name the same way, rebuilt by each emails load.
     */
    private HashMap<String, ArrayList<String>> emailMap = new HashMap<>();

    /**
     * Chat waiting to be opened: onChatCreated sets this together with openChat, and
     * onChatListReceived consumes both, resetting the id to 0 after starting the messaging screen.
     */
    long chatId;

    boolean openChat = false;

    /**
     * State of the show-blocked toggle; it decides whether blocked contacts pass the checks in
     * contactsCallback and contactDetailsCallback and is passed to every repository list query.
     */
    boolean showBlockedContacts;

    /**
     * Options menu kept from onCreateOptionsMenu so callbacks can read and set the toggle check
     * marks; null until the menu has been created.
     */
    Menu menu;

    /**
     * Latest search text from the SearchView; used for adapter filtering, for repository queries
     * made with applyFilter, and to screen single reloaded contacts.
     */
    String filter;

    /**
     * Shared list handed to the adapter; it holds both repository contacts and phonebook entries,
     * which are told apart by their runtime type.
     */
    final List<Contact> contacts = new LinkedList<>();

    /**
     * Tracks only the entries placed by displayContactList, so a new repository list can drop
     * stale ones without touching phonebook entries that live only in contacts.
     */
    private final List<Contact> sekurContacts = new LinkedList<>();
    
    /**
     * Both receivers are created with this fragment as callback target and registered against the
     * activity in onCreate.
     */
    private final PresenceBroadcastReceiver presenceReceiver = new PresenceBroadcastReceiver(this);

    private final ContactActionBroadcastReceiver contactActionReceiver = new ContactActionBroadcastReceiver(this);

    /**
     * Row tap handler: phonebook entries get no menu, and only contacts in Accepted status open
     * the bottom sheet.
     */
    private final ContactListItemActions actions = (contact) -> {

        if (contact instanceof ch.dalnelin.privatalk.commons.data.contact.PhonebookContact) {

            return;
        }

        // Contacts in any other status, such as pending requests, do nothing here; their accept
        // and reject actions reach contactRequestCallback through the adapter.
        if (CONTACT_STATUS.Accepted.getStatus().equals(contact.getStatus())) {

            // The network check runs on the MAIN executor and its outcome is handled on the UI
            // executor, where the toast or bottom sheet is shown.
            Executor.MAIN.execute(() -> {

                boolean isOffline = NetworkUtil.isOffline();

                Executor.UI.execute(() -> {

                    if (isOffline) {

                        Activity context = getActivity();

                        if (context != null) {

                            Toast.makeText(context, context.getString(R.string.cant_interact_offline),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        // The name joins first and last name, with null parts as empty strings,
                        // then trims it; e.g. first 'Ann' and a null last name give 'Ann'. The
                        // same text serves as the delete prompt name and as the sheet title.
                        showBottomSheetMenu(contact.getId(), (Objects.toString(contact.getFirstName(), "") + " " + Objects.toString(contact.getLastName(), "")).trim(),

                                contact.getBlocked(), isExternalBlock(contact, isOffline),

                                (Objects.toString(contact.getFirstName(), "") + " " + Objects.toString(contact.getLastName(), "")).trim());
                    }
                });
            });
        }
    };

    /**
     * True from refresh until hideProgress runs; read through isLoadingInProgress.
     */
    private boolean loadingInProgress;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ContactListFragment() {

        super();
    }

    /**
     * Receives the contact returned after a presence update and redraws the list; any other
     * payload is routed to onFailure as an IllegalArgumentException and only logged as a warning.
     */
    private final ApiCallback updatePresenceCallback = new ApiCallback() {

        @Override
        public <RES> void onSuccess(RES data) {

            if (data instanceof Contact) {

                updateContact((Contact) data);

            } else {

                String error = "Unexpected data type of: " + data.getClass().getSimpleName();

                onFailure(new IllegalArgumentException(error));
            }
        }

        @Override
        public void onFailure(@NonNull Throwable throwable) {

            Console.warning(throwable);
        }
    };

    /**
     * Handles one reloaded contact, after block changes or additions, and decides whether it is
     * shown, updated or removed; after that it re-applies the menu toggles.
     */
    private final ApiCallback contactDetailsCallback = new ApiCallback() {

        @Override
        public <RES> void onSuccess(RES data) {

            if (data instanceof Contact) {

                Contact contact = (Contact) data;

                boolean isOffline = NetworkUtil.isOffline();

                Executor.MAIN.execute(() -> {

                    // A contact qualifies when the filter is empty or occurs in its first or last
                    // name; String.contains is case-sensitive, so filter 'an' matches 'Johann' but
                    // not 'Anna'.
                    boolean acceptable = false;

                    if (!TextUtils.isEmpty(filter)) {

                        if (contact.getFirstName().contains(filter) || contact.getLastName().contains(filter)) {

                            acceptable = true;
                        }

                    } else {

                        acceptable = true;
                    }

                    // blockedByMe is true when the current user's SIP username equals the
                    // contact's statusBlocker; with no user it stays false.
                    boolean blockedByMe = false;

                    User user = UserRepositorySingletonImpl.INSTANCE.getUser(isOffline);

                    if (user != null) {

                        blockedByMe = (user.getSipUsername().equals(contact.getStatusBlocker()));
                    }

                    // With blocked contacts shown, a blocked contact stays only if the current
                    // user set the block, so blocks set by the other side hide it; without the
                    // toggle any blocked contact is excluded.
                    if (showBlockedContacts) {

                        acceptable = acceptable && (!contact.getBlocked() || (contact.getBlocked() && blockedByMe));

                    } else {

                        acceptable = acceptable && (!contact.getBlocked());
                    }

                    // Qualifying contacts update an equal existing entry or are added; others are
                    // removed by id, so a contact that just became blocked disappears from the
                    // list.
                    if (acceptable) {

                        runOnUiThread(() -> {

                            if (contacts.contains(contact)) {

                                updateContact(contact);

                            } else {

                                addContact(contact);
                            }
                        });

                    } else {

                        // removeContact takes a primitive long, so the id has to be non-null
                        // before it is unboxed.
                        if (contact.getId() != null && contact.hasValidId()) {

                            removeContact(contact.getId());

                        } else {

                            Console.error("Contact dos not have valid id: %s", contact);
                        }
                    }
                });

            } else {

                String error = "Unexpected data type of: " + data.getClass().getSimpleName();

                onFailure(new IllegalArgumentException(error));
            }

            // Re-applies both toggles from their check marks, which reloads the repository list
            // and reloads or removes phonebook entries; this runs as soon as the MAIN task is
            // queued, not after it finishes.
            if (menu != null) {

                MenuItem item = menu.findItem(R.id.show_blocked_contacts);

                if (item != null) {

                    boolean checked = item.isChecked();

                    onShowBlockedContactsToggled(checked);
                }

                item = menu.findItem(R.id.show_phonebook_contacts);

                if (item != null) {

                    boolean checked = item.isChecked();

                    onShowPhonebookContactsToggled(checked);
                }
            }
        }

        @Override
        public void onFailure(@NonNull Throwable throwable) {

            Console.warning(throwable);
        }
    };

    /**
     * Receives the full repository list requested by getContacts; this is the path by which list
     * loads reach the screen.
     */
    final ApiCallback contactsCallback = new ApiCallback() {

        private final String tag = "Contacts callback :: ";

        @Override
        public <RES> void onSuccess(RES data) {

            Console.log("%s START", tag + " On success ::");

            if (data instanceof List) {

                Activity activity = getActivity();

                if (activity != null && !activity.isFinishing()) {

                    // Work is posted to the activity's UI thread, where the progress views and
                    // adapter are changed.
                    activity.runOnUiThread(() -> {

                        hideProgress();
                        
                        // This local list shadows the contacts field. It keeps only regular chat
                        // contacts that pass the blocked setting; e.g. a blocked regular contact
                        // is kept only while showBlockedContacts is true.
                        List<Contact> contacts = new LinkedList<>();

                        Console.log("%s Raw size: %d", tag + " On success ::", ((List<?>) data).size());

                        for (Contact contact : (List<Contact>) data) {

                            if (contact.isRegularChatContact() && (showBlockedContacts || !contact.getBlocked())) {

                                contacts.add(contact);
                            }
                        }

                        Console.log("%s Filtered size: %d", tag +

                                        " On success ::", contacts.size()

                        );

                        displayContactList(contacts);
                    });
                }

            } else if (data instanceof Boolean) {

                // A Boolean payload is logged as an error with no further handling.
                Console.error("%s ERROR, Boolean not expected", tag + " On success ::");

            } else {

                // Any other payload, null included, goes through onFailure, which hides progress
                // and shows the list error dialog.
                Console.error("%s Received null data", tag + " On success ::");

                onFailure(new IllegalStateException("Received null data"));
            }
        }

        @Override
        public void onFailure(@NonNull Throwable exception) {

            Console.error("%s %s", tag + " On failure", exception.getMessage());

            // On failure the loading state is cleared and the error is shown from the UI thread.
            runOnUiThread(() -> {

                hideProgress();

                showError(R.string.error_cant_get_contact_list);
            });
        }
    };

    /**
     * Used for deletions driven by DELETED notifications; a Long result reloads the repository
     * list without applying the search filter.
     */
    private final ApiCallback deleteContactCallback = new ApiCallback() {

        @Override
        public <RES> void onSuccess(RES data) {

            if (data instanceof Long) {

                getContacts(false, false);

            } else {

                String error = "Unexpected data type of: " + data.getClass().getSimpleName();

                onFailure(new IllegalArgumentException(error));
            }
        }

        @Override
        public void onFailure(@NonNull Throwable throwable) {

            Console.warning(throwable);
        }
    };

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it requests the
     * permission and returns false, and onRequestPermissionsResult starts the phonebook load
     * later; a null context also gives false, without a request.
     */
    private boolean checkAndRequestPermissions() {

        Context context = getActivity();

        if (context == null) {

            Console.error("Context is null");

            return false;
        }

        int permissionReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionReadContacts != PackageManager.PERMISSION_GRANTED) {

            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }

        if (!listPermissionsNeeded.isEmpty()) {

            requestPermissions(listPermissionsNeeded.toArray(new String[0]), Const.REQUEST_PERMISSIONS);

            return false;

        } else {

            return true;
        }
    }

    /**
     * Switches between the list with its fast scroller and the empty-state text by adapter item
     * count; zero items hides the list and shows the text.
     */
    private void checkIfThereIsData() {

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            runOnUiThread(() -> {

                // Calling initAdapter from within initAdapter's own setup does no harm: by then
                // the adapter is attached, so the guard returns at once.
                initAdapter();

                if (adapter.getItemCount() == 0) {

                    recyclerView.setVisibility(View.GONE);
                    fastScroller.setVisibility(View.GONE);
                    noContactsTextView.setVisibility(View.VISIBLE);
                } else {

                    recyclerView.setVisibility(View.VISIBLE);
                    fastScroller.setVisibility(View.VISIBLE);
                    noContactsTextView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Starts chat creation; the result returns through the messaging callback, first onChatCreated
     * and then onChatListReceived, which only fires while registerMessagingCallback is in effect.
     */
    private void createChat(Set<Long> contactIDs) {

        showProgress();

        if (contactIDs == null || contactIDs.isEmpty()) {

            Console.error("No contact ids");

            return;
        }

        Messaging.INSTANCE.createChat(contactIDs);
    }

    /**
     * Requests the full list into contactsCallback. The filter is used only when applyFilter is
     * set and filter is non-empty, and the last flag is force or offline; e.g. applyFilter true,
     * filter 'An', online and not forced pass (true, showBlockedContacts, 'An', contactsCallback,
     * false).
     */
    private void getContacts(boolean applyFilter, boolean force) {

        Executor.MAIN.execute(() -> {

            boolean isOffline = NetworkUtil.isOffline();

            ContactsRepositorySingletonImpl.INSTANCE.getContacts(

                    !TextUtils.isEmpty(filter) && applyFilter, showBlockedContacts, filter,

                    contactsCallback, force || isOffline);
        });    
    }

    /**
     * Reloads the single contact whose block state changed and tells chat screens to refresh
     * through a broadcast.
     */
    private void handleBlockedUnblockedAction(ContactActionNotification notification) {

        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {

            return;
        }

        // Notifications with a null or zero id can't be looked up, so they are dropped here.
        if (notification.getContactId() == null || notification.getContactId() == 0) {

            Console.error("Invalid contact ID from the notification");

            return;
        }

        Executor.MAIN.execute(() -> {

            boolean isOffline = NetworkUtil.isOffline();

            ContactsRepositorySingletonImpl.INSTANCE.getContact(

                    false, notification.getContactId(),

                    contactDetailsCallback, isOffline);

            // The refresh-chats broadcast carries a cause string as an extra and is sent from the
            // same MAIN task, after the reload request has been issued.
            Intent intent = new Intent();

            intent.setAction(Const.BROADCAST_REFRESH_CHATS);
            intent.putExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE, "handleBlockingAction");

            activity.sendBroadcast(intent);
        });
    }

    /**
     * Reloads the newly added contact so contactDetailsCallback can decide whether it is shown;
     * the id isn't validated on this path.
     */
    private void handleContactAddedAction(ContactActionNotification notification) {

        Executor.MAIN.execute(() -> {

            boolean isOffline = NetworkUtil.isOffline();

            ContactsRepositorySingletonImpl.INSTANCE.getContact(

                    false, notification.getContactId(),

                    contactDetailsCallback, isOffline);
        });
    }

    /**
     * Deletes through the repository with true as first argument; deleteContactCallback then
     * reloads the list.
     */
    private void handleContactDeletedAction(ContactActionNotification notification) {

        ContactsRepositorySingletonImpl.INSTANCE.deleteContact(

                true, notification.getContactId(), deleteContactCallback);
    }

    /**
     * INVISIBLE keeps the button's layout space while hiding it.
     */
    private void hideButtons() {

        addContactButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the adapter and wires the list, scroller, refresh and search listeners. The guard
     * returns early when the current adapter is already attached, so repeated calls are cheap;
     * with no view yet, nothing is set up.
     */
    private void initAdapter() {

        if (adapter != null && recyclerView != null && recyclerView.getAdapter() == adapter) {

            return;
        }

        View contentView = getView();

        if (contentView == null) {

            Console.error("View is null");

            return;
        }

        runOnUiThread(() -> {

            // The adapter is built over the contacts field together with the request and row-tap
            // handlers.
            adapter = new ContactListAdapter(contacts, contactRequestCallback, actions);

            // A fixed size tells RecyclerView that adapter content changes don't change its own
            // size, so it skips relayout of itself.
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(manager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), manager.getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setAdapter(adapter);
            // The fast scroller's letter index comes from the adapter; each later list change
            // rebuilds it with setUpAlphabet.
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setUpAlphabet(adapter.getAlphabetItems());
            checkIfThereIsData();

            // Pull-to-refresh checks connectivity on the MAIN executor; offline it just stops the
            // spinner, online it clears the filter, shows progress and reloads.
            swipeRefreshLayout.setOnRefreshListener(() -> {

                Executor.MAIN.execute(() -> {

                    boolean isOffline = NetworkUtil.isOffline();

                    if (isOffline) {

                        Console.log("Offline ...");

                        swipeRefreshLayout.setRefreshing(false);

                    } else {

                        refreshContactList();
                    }
                });

            });

            SearchView searchView = contentView.findViewById(R.id.actionSearch);
            // Each keystroke filters the adapter locally; submitting is consumed and does nothing
            // more.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    filterContactList(newText);

                    return true;
                }
            });

            // Opening the search hides the add button; closing shows it again and returns false so
            // the SearchView's default close handling still runs.
            searchView.setOnSearchClickListener(v -> addContactButton.setVisibility(View.INVISIBLE));

            searchView.setOnCloseListener(() -> {

                showButtons();

                return false;
            });

            // Gaining focus shows the add button and losing it hides it.
            searchView.setOnFocusChangeListener((v, hasFocus) -> {

                if (hasFocus) {

                    showButtons();
                } else {

                    hideButtons();
                }
            });
        });
    }

    /**
     * True when the current user is known and isn't the recorded blocker, meaning the other side
     * set the block; false without a user or a contact.
     */
    private boolean isExternalBlock(Contact contact, boolean isOffline) {

        boolean external = false;

        User user = UserRepositorySingletonImpl.INSTANCE.getUser(isOffline);

        if (user != null && contact != null) {

            external = !user.getSipUsername().equals(contact.getStatusBlocker());
        }

        return external;
    }

    /**
     * Handles the three phonebook loads as a chain: phones fill phoneMap and start the emails
     * load, emails fill emailMap and start the details load, and details build phonebook entries
     * from both maps.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {

            case PhonebookUtil.LOAD_CONTACT_DETAILS:

                if (data != null) {

                    List<PhonebookContact> contacts = new LinkedList<>();

                    // The isClosed check stops reading if the cursor has been closed in the
                    // meantime.
                    while (!data.isClosed() && data.moveToNext()) {

                        String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String photo = data.getString(data.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                                         
                        // Rows without a display name are skipped, since both maps are keyed by
                        // name.
                        if (name == null) {
                            
                            continue;
                        }
                        
                        // Names missing from a map get empty lists, so a contact known only by
                        // name still becomes an entry with no numbers or emails.
                        ArrayList<String> numbers = new ArrayList<>();
                        if (phoneMap.containsKey(name)) {
                            
                            numbers = phoneMap.get(name);
                        }

                        ArrayList<String> emails = new ArrayList<>();
                        if (emailMap.containsKey(name)) {
                            
                            emails = emailMap.get(name);
                        }

                        Uri
                            uri = null;

                        // A null photo column leaves the Uri null.
                        if (photo != null) {

                            uri = Uri.parse(photo);
                        }

                        // If building an entry throws, the error is logged and that row skipped,
                        // and the rest of the cursor is still read.
                        try {

                            contacts.add(new PhonebookContact(name,

                                    (List<String>) Objects.requireNonNull(emails),

                                    (List<String>) Objects.requireNonNull(numbers),

                                    uri));

                        } catch (Exception e) {

                            Console.error(e);
                        }
                    }

                    data.close();

                    setPhonebookData(contacts);
                }
                
                break;
                
            case PhonebookUtil.LOAD_CONTACT_PHONES:
                              
                // Phone numbers by contact name, then query the emails:
                //
                if (data != null) {

                    // A fresh map replaces the previous load's numbers, so numbers don't pile up
                    // across repeated loads.
                    phoneMap = new HashMap<>();

                    while (!data.isClosed() && data.moveToNext()) {

                        String name = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String phone = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        // Numbers gather per name: two rows for 'Ann' yield one list holding both
                        // numbers.
                        if (phoneMap.containsKey(name)) {

                            Objects.requireNonNull(phoneMap.get(name)).add(phone);

                        } else {

                            phoneMap.put(name, new ArrayList<>(Collections.singletonList(phone)));
                        }
                    }

                    data.close();
                }

                // The emails load starts even when this cursor was null, so the chain still
                // reaches the details step.
                LoaderManager.getInstance(this).initLoader(PhonebookUtil.LOAD_CONTACT_EMAILS, null, this);
                
                break;
                
            case PhonebookUtil.LOAD_CONTACT_EMAILS:

                // Email addresses by contact name, then query the contacts:
                //
                if (data != null) {

                    // A fresh map replaces the previous load's addresses, as with phoneMap.
                    emailMap = new HashMap<>();

                    while (!data.isClosed() && data.moveToNext()) {

                        String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String email = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        if (emailMap.containsKey(name)) {

                            Objects.requireNonNull(emailMap.get(name)).add(email);

                        } else {

                            emailMap.put(name, new ArrayList<>(Collections.singletonList(email)));
                        }
                    }

                    data.close();
                }

                // The details load starts even when the email cursor was null.
                LoaderManager.getInstance(this).initLoader(PhonebookUtil.LOAD_CONTACT_DETAILS, null, this);
                
                break;
        }

        // Each finished loader is destroyed so the next initLoader with that id runs a fresh query
        // instead of handing back the cached loader's last result.
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    /**
     * Nothing to release here, as each cursor is closed in onLoadFinished.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Starts the phonebook chain with the phones load, only while the activity is alive.
     */
    private void obtainPhonebookContacts() {

        // Phone numbers first, then emails, then the contacts themselves

        Console.log("We are about to obtain phonebook contacts");

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            LoaderManager.getInstance(this).initLoader(PhonebookUtil.LOAD_CONTACT_PHONES, null, this);
        }
    }

    /**
     * After a non-decline response the contact is deleted through the repository with true as
     * first argument and the list refreshed whether that succeeds or fails; without a valid id it
     * only refreshes.
     */
    final void onContactResponded(Contact contact) {

        if (contact.getId() != null && contact.hasValidId()) {

            ContactsRepositorySingletonImpl.INSTANCE.deleteContact(true, contact.getId(), new ApiCallback() {
                @Override
                public <RES> void onSuccess(RES data) {
                    
                    refresh();
                }

                @Override
                public void onFailure(@NonNull Throwable t) {

                    Console.error(t);

                    refresh();
                }
            });

        } else {

            refresh();
        }
    }

    /**
     * Stores the toggle and reloads the list with the search filter applied.
     */
    final void onShowBlockedContactsToggled(boolean checked) {

        showBlockedContacts = checked;

        getContacts(true, false);
    }

    /**
     * Turning phonebook on loads entries only if READ_CONTACTS is already held, otherwise the
     * permission result handler carries on; turning it off removes the entries.
     */
    final void onShowPhonebookContactsToggled(boolean checked) {

        if (checked) {

            // The permission request, and a result Android hands back at once, need the main thread too.
            runOnUiThread(() -> {

                if (checkAndRequestPermissions()) {

                    obtainPhonebookContacts();
                }
            });

        } else {

            removePhonebookContacts();
        }
    }

    /**
     * From the UI thread it calls cancelFilter, shows progress and reloads without applying the
     * filter.
     */
    private void refreshContactList() {

        runOnUiThread(() -> {
            
            cancelFilter();

            showProgress();

            getContacts(false, false);
        });
    }

    /**
     * Removes every entry of the app's phonebook contact type from the shared list, then pushes
     * the list to the adapter and rebuilds the letter index.
     */
    private void removePhonebookContacts() {

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            runOnUiThread(() -> {

                contacts.removeIf(contact -> contact instanceof ch.dalnelin.privatalk.commons.data.contact.PhonebookContact);

                initAdapter();

                adapter.setContactList(contacts);

                fastScroller.setUpAlphabet(adapter.getAlphabetItems());
            });
        }
    }

    /**
     * Replaces phonebook entries with a new load: earlier ones are removed first, then each device
     * contact is wrapped in the app's phonebook contact type and added.
     */
    private void setPhonebookData(List<PhonebookContact> contacts) {

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            removePhonebookContacts();

            runOnUiThread(() -> {

                for (PhonebookContact contact : contacts) {

                    ch.dalnelin.privatalk.commons.data.contact.PhonebookContact

                            phonebookContact =  new ch.dalnelin.privatalk.commons.data.contact.PhonebookContact(contact);

                    // Removing before adding keeps one copy per equal entry, e.g. two device
                    // contacts that compare equal leave a single entry.
                    this.contacts.remove(phonebookContact);
                    this.contacts.add(phonebookContact);
                }

                initAdapter();

                adapter.setContactList(this.contacts);

                fastScroller.setUpAlphabet(adapter.getAlphabetItems());
            });
        }
    }

    private void showButtons() {

        addContactButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Adds one contact through the adapter and refreshes the index and empty state; does nothing
     * once the activity is gone or finishing.
     */
    @Override
    public void addContact(Contact contact) {

        if (getActivity() != null && !getActivity().isFinishing()) {

            getActivity().runOnUiThread(() -> {

                adapter.addItem(contact);
                fastScroller.setUpAlphabet(adapter.getAlphabetItems());
                checkIfThereIsData();
            });
        }
    }


    @Override
    public void cancelFilter() {

    }

    @Override
    public void closeView() {

    }

    /**
     * Merges a new repository list into the shared list instead of replacing it, so phonebook
     * entries survive a reload.
     */
    @Override
    public void displayContactList(List<Contact> contacts) {

        Console.log("displayContactList()");

        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {

            return;
        }

        if (getView() == null) {

            Console.error("View is null");

            return;
        }

        // Each incoming contact replaces any equal entry in both lists, so the fresh object is the
        // one shown.
        for (Contact contact : contacts) {

            this.contacts.remove(contact);
            this.contacts.add(contact);

            sekurContacts.remove(contact);
            sekurContacts.add(contact);
        }

        // Tracked entries missing from the new list are dropped from both lists; e.g. tracked {A,
        // B} with incoming {B, C} leave {B, C}, while a phonebook entry P stays because it isn't
        // tracked.
        List<Contact> contactsToRemove = new LinkedList<>();

        for (Contact contact : sekurContacts) {

            if (!contacts.contains(contact)) {

                contactsToRemove.add(contact);
            }
        }

        sekurContacts.removeAll(contactsToRemove);

        this.contacts.removeAll(contactsToRemove);

        Console.debug("Received new contact list with %d contacts to display.", this.contacts.size());

        // The first list creates the adapter over the updated contacts list; later lists are
        // pushed to the existing adapter.
        if (adapter == null) {

            initAdapter();

        } else {

            adapter.setContactList(this.contacts);
        }

        fastScroller.setUpAlphabet(adapter.getAlphabetItems());
        checkIfThereIsData();
    }

    /**
     * Stores the filter for later repository queries and single-contact checks, then filters the
     * adapter and rebuilds the letter index.
     */
    public void filterContactList(final String filter) {

        this.filter = filter;

        initAdapter();

        adapter.applyFilter(filter);

        fastScroller.setUpAlphabet(adapter.getAlphabetItems());
    }

    /**
     * Ends the loading state on the UI thread: clears the flag, stops the spinner, re-enables the
     * add button and hides the loading label.
     */
    @Override
    public void hideProgress() {

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            activity.runOnUiThread(() -> {

                loadingInProgress = false;
                swipeRefreshLayout.setRefreshing(false);
                addContactButton.setEnabled(true);
                loadingLabel.setVisibility(View.GONE);
            });
        }
    }

    public boolean isLoadingInProgress() {
        
        return loadingInProgress;
    }

    /**
     * Routes contact actions: block changes reload the contact and refresh chats, additions load
     * it, deletions remove it; other actions are ignored.
     */
    @Override
    public void onContactAction(ContactActionNotification notification) {

        switch (notification.getAction()) {
            
            case BLOCKED:
            case UNBLOCKED:

                handleBlockedUnblockedAction(notification);

                break;
                
            case ADDED:

                handleContactAddedAction(notification);

                break;
                
            case DELETED:

                handleContactDeletedAction(notification);

                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        // Register broadcast receivers

        Context context = getActivity();

        if (context != null) {

            // From Android 13 the receivers are registered as not exported, so broadcasts from
            // other apps don't reach them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                context.registerReceiver(presenceReceiver, new IntentFilter(Const.BROADCAST_PRESENCE),
                        Context.RECEIVER_NOT_EXPORTED);

                context.registerReceiver(contactActionReceiver, new IntentFilter(Const.BROADCAST_CONTACT),
                        Context.RECEIVER_NOT_EXPORTED);

            } else {

                context.registerReceiver(presenceReceiver, new IntentFilter(Const.BROADCAST_PRESENCE));

                context.registerReceiver(contactActionReceiver, new IntentFilter(Const.BROADCAST_CONTACT));
            }
        }
    }

    /**
     * Maps each loader id to its provider URI and projection; any other id gets a loader over all
     * contact columns.
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {

        switch (id) {

            case PhonebookUtil.LOAD_CONTACT_DETAILS: // Contacts

                return new CursorLoader(requireActivity(), ContactsContract.Contacts.CONTENT_URI, PhonebookUtil.getDetailsProjection(),

                        null, null, null);

            case PhonebookUtil.LOAD_CONTACT_PHONES: // Phone numbers

                return new CursorLoader(requireActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PhonebookUtil.getNumberProjection(),

                        null, null, null);

            case PhonebookUtil.LOAD_CONTACT_EMAILS: // Emails

                return new CursorLoader(requireActivity(), ContactsContract.CommonDataKinds.Email.CONTENT_URI, PhonebookUtil.getEmailProjection(),

                        null, null, null);
        }

        return new CursorLoader(requireActivity(), ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
    }

    /**
     * Keeps the menu and rebuilds it, then restores both toggles from storage, defaulting to true,
     * and applies them, which starts the list and phonebook loads.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        
        super.onCreateOptionsMenu(menu, inflater);

        this.menu = menu;
        
        // Clearing first avoids duplicate items when the menu is built again.
        menu.clear();
        
        inflater.inflate(R.menu.contact_list, menu);

        // Stored values are read on the MAIN executor and check marks set on the UI executor,
        // while the toggle handlers are called from the MAIN task.
        Executor.MAIN.execute(() -> {

            boolean blocked = Storage.INSTANCE.get(Const.SHOW_BLOCKED_CONTACTS, true, "ContactListFragment.onCreateOptionsMenu");

            Executor.UI.execute(() -> {

                MenuItem item = menu.findItem(R.id.show_blocked_contacts);

                if (item != null) {

                    item.setChecked(blocked);
                }
            });

            onShowBlockedContactsToggled(blocked);

            boolean phonebook = Storage.INSTANCE.get(Const.SHOW_PHONEBOOK_CONTACTS, true, "ContactListFragment.onCreateOptionsMenu.2");

            Executor.UI.execute(() -> {

                MenuItem item = menu.findItem(R.id.show_phonebook_contacts);

                if (item != null) {

                    item.setChecked(phonebook);
                }
            });

            onShowPhonebookContactsToggled(phonebook);
        });
    }
    
    /**
     * Inflates the layout and binds views; adapter setup is left to initAdapter, which needs
     * getView and so can't work until this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Console.log("onCreateView()");

        View contentView = inflater.inflate(R.layout.fragment_contact_list, container, false);

        addContactButton = contentView.findViewById(R.id.add_contact_floating_button);
        noContactsTextView = contentView.findViewById(R.id.no_contacts_text_view);
        recyclerView = contentView.findViewById(R.id.recyclerViewContactList);
        loadingLabel = contentView.findViewById(R.id.loading);
        fastScroller = contentView.findViewById(R.id.fast_scroller);
        swipeRefreshLayout = contentView.findViewById(R.id.swipe_refresh);

        // The add button checks connectivity first: offline it shows a toast, online it disables
        // itself and opens the add-contact screen, and onResume enables it again.
        addContactButton.setOnClickListener((View.OnClickListener) view -> Executor.MAIN.execute(() -> {

            if (NetworkUtil.isOffline()) {

                Executor.UI.execute(() -> Toast.makeText(

                        getActivity(), R.string.cant_interact_offline,

                        Toast.LENGTH_SHORT

                ).show());

            } else {

                Executor.UI.execute(() -> {

                    addContactButton.setEnabled(false);
                    
                    Navigator.startContactAddActivity(getActivity());
                });

            }
        }));

        return contentView;
    }

    /**
     * Unregisters the receivers that onCreate registered against the same activity.
     */
    @Override
    public void onDestroy() {

        Context context = getActivity();

        if (context != null) {

            context.unregisterReceiver(presenceReceiver);
            context.unregisterReceiver(contactActionReceiver);
        }

        super.onDestroy();
    }

    /**
     * Dismisses any open request dialog so it doesn't outlive the view, then empties the adapter.
     */
    @Override
    public void onDestroyView() {

        Console.log("onDestroyView()");

        if (contactRequestActionDialog != null) {

            contactRequestActionDialog.dismiss();
        }

        super.onDestroyView();

        initAdapter();

        if (adapter != null) {

            adapter.removeAllItems();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            
            
            case R.id.menu_refresh:
                refresh();
                
                return true;

            // The check mark is flipped by hand, persisted on the MAIN executor and applied at
            // once.
            case R.id.show_blocked_contacts: {

                boolean checked = !item.isChecked();
                item.setChecked(checked);

                Executor.MAIN.execute(() -> Storage.INSTANCE.put(Const.SHOW_BLOCKED_CONTACTS, checked));

                onShowBlockedContactsToggled(checked);

                return true;
            }

            case R.id.show_phonebook_contacts: {

                boolean checked = !item.isChecked();
                item.setChecked(checked);

                Executor.MAIN.execute(() -> Storage.INSTANCE.put(Const.SHOW_PHONEBOOK_CONTACTS, checked));

                onShowPhonebookContactsToggled(checked);

                return true;
            }

            // Name sort shows the fast scroller and gives the list zero width with weight 1, so it
            // takes the space left beside the scroller; id and presence sorts hide the scroller
            // and let the list fill the width, -1 being MATCH_PARENT.
            case R.id.sort_by_name:
                
                // Choosing the sort that is already checked does nothing.
                if (!item.isChecked()) {
                    
                    item.setChecked(true);
                    
                    initAdapter();
                    
                    adapter.setSortCriteria(ContactComparator.Criteria.LAST_NAME);
                    
                    fastScroller.setVisibility(View.VISIBLE);
                    
                    recyclerView.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
                }
                
                return true;
                
            case R.id.sort_by_id:
                
                if (!item.isChecked()) {
                    
                    item.setChecked(true);
                    
                    initAdapter();
                    
                    adapter.setSortCriteria(ContactComparator.Criteria.USER_ID);
                    
                    fastScroller.setVisibility(View.GONE);
                    
                    recyclerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                }
                
                return true;
                
            case R.id.sort_by_presence:
                
                if (!item.isChecked()) {
                    
                    item.setChecked(true);
                    
                    initAdapter();
                    
                    adapter.setSortCriteria(ContactComparator.Criteria.PRESENCE);
                    
                    fastScroller.setVisibility(View.GONE);
                    
                    recyclerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                }
                
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        
        super.onPause();

        // The add button stays disabled while the fragment is paused and is enabled again in
        // onResume.
        addContactButton.setEnabled(false);
    }
    
    @Override
    public void onPresenceChanged(PresenceNotification presenceNotification) {

        // Presence changes are written through the repository on the MAIN executor;
        // updatePresenceCallback then redraws the list.
        Executor.MAIN.execute(() -> ContactsRepositorySingletonImpl.INSTANCE.updatePresence(presenceNotification.getContactId(),
                presenceNotification.getPresence(), updatePresenceCallback));
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {

        // For this fragment's request code, any denial shows an error, unchecks and persists the
        // phonebook toggle as off, and returns; otherwise the phonebook load starts and the toggle
        // is checked. An empty result array skips the loop and takes the granted path.
        if (requestCode == Const.REQUEST_PERMISSIONS) {
            
            for (int result : grantResults) {

                if (result != PackageManager.PERMISSION_GRANTED) {

                    showError(R.string.error_missing_all_contacts_permission);

                    if (menu != null) {

                        MenuItem item = menu.findItem(R.id.show_phonebook_contacts);

                        if (item != null) {

                            item.setChecked(false);
                        }

                        Executor.MAIN.execute(() -> Storage.INSTANCE.put(Const.SHOW_PHONEBOOK_CONTACTS, false));
                    }

                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    
                    return;
                }
            }

            obtainPhonebookContacts();

            MenuItem item = menu.findItem(R.id.show_phonebook_contacts);
                
            if (item != null) {

                item.setChecked(true);
            }
        }
        
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override // When returning from another activity
    public void onResume() {
        
        super.onResume();

        addContactButton.setEnabled(true);

        // Forces a full reload with the current filter each time the fragment resumes.
        getContacts(true, true);
    }
    
    /**
     * Marks loading in progress and reloads from the UI thread; used after deletes, block changes
     * and request responses.
     */
    public void refresh() {

        runOnUiThread(() -> {

            loadingInProgress = true;
            
            refreshContactList();
        });
    }

    /**
     * Chat creation from sendMessage only ends in an opened chat while this callback is
     * registered, since onChatCreated arrives through it.
     */
    public void registerMessagingCallback() {
        
        Console.log("Messaging callback: Registering");
        
        Messaging.INSTANCE.register(callback);
    }

    /**
     * Removes the row by id through the adapter and refreshes the index and empty state.
     */
    @Override
    public void removeContact(long contactId) {

        runOnUiThread(() -> {

            adapter.removeItem(contactId);
            fastScroller.setUpAlphabet(adapter.getAlphabetItems());
            checkIfThereIsData();
        });
    }

    /**
     * Opens a chat with a single contact; id 0 is rejected before createChat is called.
     */
    public void sendMessage(long contactId) {

        if (contactId == 0) {

            Console.error("Contact ID is 0");

            return;
        }

        Set<Long> contactIds = new HashSet<>();

        contactIds.add(contactId);

        createChat(contactIds);
    }

    /**
     * Builds the bottom sheet for one contact: messaging is hidden for blocked contacts or when
     * messaging is off, blocking is hidden when the other side blocked, and deleting is shown only
     * when there is an id.
     */
    public void showBottomSheetMenu(Long id, String contactName, boolean blocked,

                                    boolean isExternallyBlocked, @Nullable String subtitle) {

        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {

            return;
        }

        final com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog =
                new com.google.android.material.bottomsheet.BottomSheetDialog(activity);

        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        bottomSheetDialog.setContentView(R.layout.bottom_menu_contact_details);

        View title = bottomSheetDialog.findViewById(R.id.bottom_menu_title);

        if (title != null) {

            if (subtitle != null) {

                ((TextView) title).setText(subtitle);
            } else {

                title.setVisibility(View.GONE);
            }
        }

        View messageButton = bottomSheetDialog.findViewById(R.id.bottom_menu_send_message);

        if (messageButton != null) {

            messageButton.setVisibility(blocked || !Features.HAS_MESSAGING ? View.GONE : View.VISIBLE);
            messageButton.setOnClickListener(v -> {

                bottomSheetDialog.dismiss();

                sendMessage(id);
            });
        }

        View blockButton = bottomSheetDialog.findViewById(R.id.bottom_menu_block);

        if (blockButton != null) {

            // A block set by the other side can't be lifted here, so the button is hidden; blocked
            // with external true hides it, and blocked with external false shows Unblock.
            if (blocked && isExternallyBlocked) {

                blockButton.setVisibility(View.GONE);
            } else {

                blockButton.setVisibility(View.VISIBLE);
            }

            TextView blockTextView = (TextView) blockButton;
            blockTextView.setText(blocked ? R.string.action_unblock_contact : R.string.action_block_contact);
            blockTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(blocked ? R.drawable.ic_unblock_user : R.drawable.ic_block_circle,

                    0, 0, 0);
            blockButton.setOnClickListener(v -> {

                bottomSheetDialog.dismiss();

                // The contact is re-read from the repository so the action follows its stored
                // block flag: a blocked contact is unblocked at once, others need confirmation
                // first.
                Executor.MAIN.execute(() -> {

                    boolean isOffline = NetworkUtil.isOffline();

                    Contact contact = ContactsRepositorySingletonImpl.INSTANCE.getContactById(

                            id, isOffline);

                    if (contact.getBlocked()) {

                        toggleBlock(contact);

                    } else {

                        runOnUiThread(() -> {

                            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.DialogTheme);

                            (new androidx.appcompat.app.AlertDialog.Builder(ctw, R.style.DialogTheme))

                                    .setTitle(getString(R.string.message_are_you_sure_to_block_contact,

                                            Objects.toString(contact.getFirstName(), ""), Objects.toString(contact.getLastName(), "")))

                                    .setMessage(R.string.message_blocking_contact_takes_time)

                                    .setPositiveButton(R.string.action_yes, (dialog, which) -> {

                                        toggleBlock(contact);
                                        dialog.dismiss();
                                    })

                                    .setNegativeButton(R.string.action_no, (dialog, which) -> dialog.dismiss())

                                    .show();
                        });
                    }
                });
            });
        }

        View deleteButton = bottomSheetDialog.findViewById(R.id.bottom_menu_delete);

        if (deleteButton != null) {

            if (id != null) {

                deleteButton.setVisibility(View.VISIBLE);
            } else {

                deleteButton.setVisibility(View.GONE);
            }

            deleteButton.setOnClickListener(v -> {

                bottomSheetDialog.dismiss();

                // Deleting needs confirmation; the confirm action rechecks the id, deletes with
                // false as first argument and refreshes only on success.
                DialogFactory.createConfirmationDialog((BaseActivity) activity, getString(R.string.message_are_you_sure_to_delete_contact, contactName), R.string.message_success,

                        () -> {

                            if (id == null || id == 0) {

                                return;
                            }

                            ContactsRepositorySingletonImpl.INSTANCE.deleteContact(

                                    false, id, new ApiCallback() {

                                        @Override
                                        public <RES> void onSuccess(RES data) {
                                               
                                            refresh();
                                        }

                                        @Override
                                        public void onFailure(@NonNull Throwable t) {

                                            Console.error(t);
                                        }
                                    }

                            );

                        }, () -> {

                        });
            });
        }

        bottomSheetDialog.show();
    }

    @Override
    public void showError(int errorMessageKey,Object... messageParameters) {

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            activity.runOnUiThread(() -> {

                hideProgress();

                // Progress is hidden first so the spinner doesn't keep running behind the alert
                // dialog.
                DialogFactory.createAlertDialog(((BaseActivity) getActivity()), R.string.message_error, errorMessageKey);
            });
        }
    }

    @Override
    public void showErrorAndClose(int errorMessageKey,Object... messageParameters) {

    }

    @Override
    public void showInformation(int informationMessageKey,Object... messageParameters) {

    }

    @Override
    public void showInformationAndClose(int informationMessageKey,Object... messageParameters) {

    }

    @Override
    public void showProgress(int progressMessageKey,Object... messageParameters) {

    }

    /**
     * Starts the loading state on the UI thread; loadingInProgress itself is only set by refresh.
     */
    @Override
    public void showProgress() {

        runOnUiThread(() -> {

            swipeRefreshLayout.setRefreshing(true);

            addContactButton.setEnabled(false);

            loadingLabel.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Flips the block state through the repository, sending the user's SIP username with it, and
     * refreshes on success; a null contact, id or user aborts with an error log.
     */
    public void toggleBlock(Contact contact) {

        User user = UserRepositorySingletonImpl.INSTANCE.getUser(false);

        if (contact == null || contact.getId() == null || user == null) {

            Console.error("Can't block, the data is invalid");

            return;
        }

        ContactsRepositorySingletonImpl.INSTANCE.updateBlockStatus(false, !contact.getBlocked(),

                contact.getId(), user.getSipUsername(), new ApiCallback() {
                    @Override
                    public <RES> void onSuccess(RES data) {

                        refresh();
                    }

                    @Override
                    public void onFailure(@NonNull Throwable t) {

                        Console.error(t);
                    }
                });
    }
    
    public void unregisterMessagingCallback() {
        
        Console.log("Messaging callback: Unregistering");
        
        Messaging.INSTANCE.unregister(callback);
    }

    /**
     * Redraws all rows instead of replacing the stored contact, then rebuilds the index and empty
     * state.
     */
    @Override
    public void updateContact(final Contact contact) {

        if (getActivity() != null && !getActivity().isFinishing()) {

            runOnUiThread(() -> {

                initAdapter();

                adapter.notifyDataSetChanged();

                if (fastScroller != null) {

                    fastScroller.setUpAlphabet(adapter.getAlphabetItems());
                }

                checkIfThereIsData();
            });
        }
    }

    // Messaging begin

    private final MessagingCallback callback = new MessagingCallback() {

        @Override
        public void onMessageSent(MessageEntity message) {

        }

        @Override
        public void onMessageFailed(MessageEntity message) {

        }

        @Override
        public void onMessageDeleted(boolean messageDeleted) {

        }

        @Override
        public void onDownloadStarted(long messageId) {

        }

        @Override
        public void onDownloadFailed(long messageId) {

        }

        @Override
        public void onDownloadProgress(MessageEntity message,long bytes) {

        }

        @Override
        public void onDownloadCompleted(long messageId) {

        }

        @Override
        public void onUploadStarted(MessageEntity message) {

        }

        @Override
        public void onUploadFailed(MessageEntity message,long bytes) {

        }

        @Override
        public void onUploadProgress(MessageEntity message,long bytes) {

        }

        @Override
        public void onUploadSent(MessageEntity message) {

        }

        @Override
        public void onMessageCreated(MessageEntity message) {

        }

        @Override
        public void onMessageMarked(MessageEntity message,boolean fromDownload) {

        }

        @Override
        public void onMessageDeletionFailed(Exception exception) {

        }

        // Remembers the new chat and requests the chat list; the chat is opened once
        // onChatListReceived arrives.
        @Override
        public void onChatCreated(Long id,UUID sharedKey,String imagePath) {
            
            openChat = true;

            chatId = id;

            Messaging.INSTANCE.getChatList(false);
        }

        @Override
        public void onCreateChatError(Throwable cause) {

            Activity activity = getActivity();

            if (activity != null && !activity.isFinishing()) {

                showError(R.string.error_local_data);
            }
        }

        @Override
        public void onChatListReceived(List<ChatEntity> chats) {

            // Progress is hidden for every list received, whether or not a chat is pending.
            runOnUiThread(() -> hideProgress());

            if (openChat) {

                // openChat is cleared before the activity check, so a pending open is dropped when
                // the activity is already finishing.
                openChat = false;
                
                FragmentActivity activity = getActivity();

                if (activity != null && !activity.isFinishing()) {

                    Navigator.startMessagingActivity(activity.getApplicationContext(), chatId);

                    chatId = 0;
                }
            }
        }

        @Override
        public void onChatListError(Throwable cause) {

        }

        @Override
        public void onChatDetailsReceived(ChatEntity chat) {

        }

        @Override
        public void onChatDetailsError(Throwable cause) {

        }

        @Override
        public void onRegionsListReceived(List<Region> regions) {

        }

        @Override
        public void onRegionsListError(Throwable cause) {

        }
    };

    // Messaging end

    // Contact requests: Begin

    private final ContactRequestCallback contactRequestCallback = new ContactRequestCallback() {

        // Shared by delete: refreshes after a successful deletion and only logs failures.
        private final ApiCallback deleteCallback = new ApiCallback() {

            @Override
            public <RES> void onSuccess(RES data) {

                refresh();
            }

            @Override
            public void onFailure(@NonNull Throwable t) {

                Console.error(t);
            }
        };

        // Deletes a request through the repository with false as first argument; an invalid id is
        // logged and nothing is sent.
        final void delete(Contact contact) {

            if (contact.getId() == null || !contact.hasValidId()) {

                Console.error("Contact does not have valid id: %s", contact);

                return;
            }

            ContactsRepositorySingletonImpl.INSTANCE.deleteContact(false,

                    contact.getId(), deleteCallback);
        }

        // Shows a confirmation and keeps it in contactRequestActionDialog; confirming runs the
        // action and then clears the field, cancelling only clears it. Nothing happens once the
        // activity is gone.
        private void dialog(final Runnable action, final int confirmMessage, final int confirmTitle) {

            final Activity activity = getActivity();

            if (activity == null || activity.isFinishing()) {

                return;
            }

            contactRequestActionDialog = DialogFactory.createConfirmationDialog((BaseActivity) activity, confirmTitle, confirmMessage,

                    () -> {
                        
                        action.run();

                        if (contactRequestActionDialog != null) {

                            contactRequestActionDialog = null;
                        }

                    },

                    () -> {

                        if (contactRequestActionDialog != null) {

                            contactRequestActionDialog = null;
                        }
                    }

            );
        }

        // Sends an accept or decline for the request with the cached user's SIP username; without
        // a cached user nothing is sent.
        private void respond(final Contact contact, CONTACT_REQUEST_RESPONSE response) {

            User user = UserCacheSingletonImpl.INSTANCE.get();

            if (user != null) {

                String sipUsername = user.getSipUsername();

                RestApiImpl.INSTANCE.respondContact(sipUsername, String.valueOf(contact.getId()),

                    String.valueOf(contact.getAccountId()), response.getResponse()).enqueue(new Callback<ResponseData>() {

                    @Override
                    public void onResponse(@NonNull Call<ResponseData> call,@NonNull Response<ResponseData> response1) {

                        // On success a decline deletes the contact, and any other response goes
                        // through onContactResponded.
                        if (response1.isSuccessful()) {

                            if (CONTACT_REQUEST_RESPONSE.Decline.getResponse().equals(response.getResponse())) {

                                delete(contact);

                            } else {

                                onContactResponded(contact);
                            }

                        } else {

                            // Error responses are only logged, with the error body text when there
                            // is one.
                            if (response1.body() != null) {

                                Console.error("%s (1)", "Contact rejection, error");

                            } else {

                                if (response1.errorBody() != null) {

                                    try {

                                        Console.error("%s (2): %s", "Contact rejection, error",

                                                response1.errorBody().string());

                                    } catch (IOException e) {

                                        Console.error(e);
                                    }

                                    return;
                                }

                                Console.error("%s (4)", "Contact rejection, error");
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseData> call,@NonNull Throwable throwable) {

                        // Transport failures show the reject error for accepts as well as
                        // declines.
                        Console.error(throwable);

                        showError(R.string.error_reject_contact);
                    }
                });
            }
        }

        @Override
        public void acceptContact(Contact contact) {

            // Accepting always asks for confirmation before the response is sent.
            Console.log("Accepting contact: %s", contact.getUsername());

            dialog(() -> respond(contact, CONTACT_REQUEST_RESPONSE.Accept),

                    R.string.message_are_you_sure_to_accept_contact, R.string.title_accept_contact);
        }

        @Override
        public void rejectContact(Contact contact) {

            Console.log("Rejecting contact: %s", contact.getUsername());

            Runnable action;

            int confirmMessage;
            int confirmTitle;

            // Chosen by status: pending and declined entries are deleted, anything else is
            // declined at the server, and each case uses its own confirmation texts.
            if (CONTACT_STATUS.Pending.getStatus().equals(contact.getStatus())) {

                action = () -> delete(contact);
                confirmMessage = R.string.message_are_you_sure_to_cancel_contact_request;
                confirmTitle = R.string.title_cancel_contact_request;

            } else if (CONTACT_STATUS.Declined.getStatus().equals(contact.getStatus())) {

                action = () -> delete(contact);
                confirmMessage = R.string.message_are_you_sure_to_delete_declined_contact_request;

                confirmTitle = R.string.title_delete_declined_contact_request;

            } else {

                action = () -> respond(contact, CONTACT_REQUEST_RESPONSE.Decline);
                confirmMessage = R.string.message_are_you_sure_to_reject_contact;
                confirmTitle = R.string.title_reject_contact;
            }

            dialog(action, confirmMessage, confirmTitle);
        }
    };

    // Contact requests: End
}
