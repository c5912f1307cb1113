/*
 * Shows contacts in a RecyclerView and keeps two lists: fullContactList, the list handed to the
 * constructor, and contactList, a sorted and filtered copy that all positions refer to.
 * setContactList replaces the full list, sorts it with the shared ContactComparator and rebuilds
 * the displayed list through applyFilter, keeping the current filter text. Tapped rows open
 * contact details, accept and reject buttons depend on the contact's status, and each row shows a
 * profile image or initials. getAlphabetItems and getTextToShowInBubble derive letters from
 * contactList for the fast scroller, and setSortCriteria re-sorts the displayed list and scrolls
 * to the top.
 */
package ch.dalnelin.privatalk.feature.contact;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.CONTACT_STATUS;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.contact.PhonebookContact;
import ch.dalnelin.privatalk.commons.feature.contact.details.impl.ContactComparator;
import ch.dalnelin.privatalk.commons.util.SIPUtil;
import ch.dalnelin.privatalk.fragment.ContactRequestCallback;
import ch.dalnelin.privatalk.navigation.Navigator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.fastscrolleralphabet.RecyclerViewFastScroller;
import com.dalrovia.widget.fastscrolleralphabet.models.AlphabetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListItemViewHolder>
                                implements ContactRequestCallback, RecyclerViewFastScroller.BubbleTextGetter {

    /**
     * Layout inflated for each row; protected so a subclass can use another item layout.
     */
    protected int layoutResource = R.layout.li_contact_list_item;

    /**
     * When false, rows get no click listener; setActive does not notify, so only rows bound
     * afterwards change.
     */
    private boolean active = true;
    /**
     * Displayed list, rebuilt from fullContactList by applyFilter; positions, item ids and bubble
     * text all read from it.
     */
    private final List<Contact> contactList;
    /**
     * The same list object passed to the constructor, not a copy, so setContactList also changes
     * the caller's list.
     */
    private final List<Contact> fullContactList;
    @Nullable
    private final ContactListItemActions actions;
    private final ContactRequestCallback contactRequestCallback;

    private final ContactComparator comparator = new ContactComparator();

    /**
     * Set in onAttachedToRecyclerView; setSortCriteria uses it, so the adapter must be attached
     * first.
     */
    private RecyclerView recyclerView;

    /**
     * Null until setSortCriteria; USER_ID makes getFullName show usernames.
     */
    private ContactComparator.Criteria sortCriteria;
    /**
     * Last text given to applyFilter; setContactList applies it again.
     */
    String filter = "";

    @NonNull
    @Override
    public ContactListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(layoutResource, parent, false);

        // Each holder receives canShowContactStatus, a hook that subclasses may override.
        return new ContactListItemViewHolder(view, canShowContactStatus());
    }

    @Override
    public void onBindViewHolder(@NonNull ContactListItemViewHolder holder, int position) {

        Contact contact = contactList.get(position);

        // The listener is cleared when inactive because holders are reused and may still carry a
        // listener from another position.
        if (active) {

            holder.layout.setOnClickListener(view -> {

                // Only accepted contacts open details; any other status is logged and the tap does
                // nothing.
                if (isAccepted(contact)) {

                    Console.debug(

                            "Starting contact details activity for contact %d - %s %s",

                            contact.getId(), contact.getFirstName(), contact.getLastName()
                    );

                    Bundle args = new Bundle();

                    args.putBoolean(

                            "IS_PHONEBOOK_CONTACT_KEY", isPhonebookContact(contact)
                    );

                    // Phonebook contacts are passed with their phones, emails, avatar URL and
                    // names, while other contacts are passed by id alone.
                    if (contact instanceof PhonebookContact) {

                        PhonebookContact phonebookContact = (PhonebookContact) contact;

                        ArrayList<String> numbers = new ArrayList<>(phonebookContact.getPhones());
                        ArrayList<String> addresses = new ArrayList<>(phonebookContact.getEmails());

                        args.putStringArrayList("PHONE_NUMBER_KEY", numbers);
                        args.putStringArrayList("EMAIL_ADDRESS_KEY", addresses);
                        args.putString("AVATAR_URL_KEY", contact.getImg512());
                        args.putString("LAST_NAME_KEY", contact.getLastName());
                        args.putString("FIRST_NAME_KEY", contact.getFirstName());

                    } else {

                        args.putLong("CONTACT_ID_KEY", contact.getId());
                    }

                    Navigator.startContactDetailsActivity(holder.getContext(), args);

                } else {

                    if (contact != null) {

                        Console.warning(

                                "Contact not accepted: %s, %s",

                                contact.getUsername(),
                                contact.getStatus()
                        );

                    } else {

                        Console.error("Contact not accepted: contact is null.");
                    }
                }
            });
        } else {

            holder.layout.setOnClickListener(null);
        }

        // actions is fixed at construction, so either every row gets this listener or none does.
        if (actions != null) {

            holder.layout.setOnLongClickListener(view -> {

                actions.onLongClick(contact);

                return true;
            });
        }

        String fullName = getFullName(contact);

        holder.setFullName(fullName);
        holder.setStatus(CONTACT_STATUS.getStatus(contact.getStatus()));
        holder.setBlocked(contact.getBlocked());

        // Reject is hidden for accepted and phonebook contacts (see canHide) and shown for every
        // other status, including requests.
        if (holder.rejectContact != null) {

            if (canHide(contact)) {

                holder.rejectContact.setVisibility(View.GONE);

            } else {

                holder.rejectContact.setVisibility(View.VISIBLE);
                holder.rejectContact.setOnClickListener(view -> rejectContact(contact));
            }
        }

        // Accept appears only for a non-phonebook contact whose status is Requested.
        if (holder.acceptContact != null) {

            if (CONTACT_STATUS.Accepted.getStatus().equals(contact.getStatus())
                    || contact instanceof PhonebookContact) {

                holder.acceptContact.setVisibility(View.GONE);

            } else if (CONTACT_STATUS.Requested.getStatus().equals(contact.getStatus())) {

                holder.acceptContact.setVisibility(View.VISIBLE);
                holder.acceptContact.setOnClickListener(view -> acceptContact(contact));

            } else {

                holder.acceptContact.setVisibility(View.GONE);
            }
        }

        boolean initialsAdded = false;
        boolean foundProfileImage = false;

        if (holder.contactImage != null) {

            if (contact.getImg512() != null && contact.getImg512().startsWith("content://")) {

                Uri imageUri = Uri.parse(contact.getImg512());

                if (imageUri != null) {

                    holder.contactImage.setImageURI(imageUri);

                    Drawable drawable = holder.contactImage.getDrawable();

                    if (drawable != null) {

                        foundProfileImage = true;
                    }
                }

                initialsAdded = true;
            }

            // Anything else, including a content URI that produced no drawable, goes through
            // setProfileImageFromUrl.
            if (!foundProfileImage) {

                holder.setProfileImageFromUrl(contact.getImg512());
            }
        }

        String initials = "";

        // Initials are built only when there is no image string or a content URI failed; otherwise
        // an empty string is passed. Example: first "alpha" and last "beta" give "AB".
        if (contact.getImg512() == null ||
                TextUtils.isEmpty(contact.getImg512()) ||
                (initialsAdded && !foundProfileImage)) {

            if (contact.getFirstName() != null && !TextUtils.isEmpty(contact.getFirstName())) {

                initials += contact.getFirstName().substring(0, 1).toUpperCase();
            }

            if (contact.getLastName() != null && !TextUtils.isEmpty(contact.getLastName())) {

                initials += contact.getLastName().substring(0, 1).toUpperCase();
            }

            // The username and then the email are used only when the names gave nothing, and need
            // at least two characters: username "gamma" gives "GA".
            if (TextUtils.isEmpty(initials) && contact.getUsername() != null && contact.getUsername().length() >= 2) {

                initials += contact.getUsername().substring(0, 2).toUpperCase();
            }

            if (TextUtils.isEmpty(initials) && contact.getEmail() != null && contact.getEmail().length() >= 2) {

                initials += contact.getEmail().substring(0, 2).toUpperCase();
            }
        }

        holder.setInitials(initials);

        if (holder.presenceIndicator != null) {

            holder.setPresence(SIPUtil.presenceActivityTypeFromString(

                    contact.getPresence()
            ));
        }
    }

    /**
     * Only the displayed copy is sorted here; fullContactList keeps the caller's order until
     * setContactList sorts it, so an applyFilter before that shows the unsorted order.
     */
    public ContactListAdapter(List<Contact> contacts,
                              ContactRequestCallback contactRequestCallback,
                              @Nullable ContactListItemActions actions) {

        super();

        this.fullContactList = contacts;

        this.contactList = new LinkedList<>(contacts);
        this.actions = actions;
        this.contactRequestCallback = contactRequestCallback;

        // Ids come from getItemId.
        setHasStableIds(true);

        try {

            // A failed sort is recorded and logged, and the list keeps whatever order the sort
            // left.
            this.contactList.sort(comparator);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            Console.error(e);
        }
    }

    private boolean isAccepted(Contact contact) {

        return (contact != null && Objects.equals(contact.getStatus(), CONTACT_STATUS.Accepted.getStatus()));
    }

    private boolean isPhonebookContact(Contact contact) {

        return (contact instanceof PhonebookContact);
    }

    @Override
    public void acceptContact(Contact contact) {

        if (contactRequestCallback != null) {

            contactRequestCallback.acceptContact(contact);
        }
    }

    /**
     * Contacts already present by equals are ignored. The contact goes into the displayed list
     * only, so a later applyFilter or setContactList drops it unless fullContactList holds it.
     */
    public void addItem(Contact contact) {

        if (!this.contactList.contains(contact)) {

            this.contactList.add(contact);

            try {

                this.contactList.sort(comparator);

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);

                Console.error(e);
            }

            // The index is looked up after sorting so the insert notification uses the contact's
            // sorted position.
            notifyItemInserted(

                    this.contactList.indexOf(contact)
            );
        }
    }

    /**
     * An empty or null filter restores the full list. Otherwise a contact is kept when its
     * lowercased "first last phone email" text contains the lowercased filter: first "Alpha", no
     * last name and phone "0791" give "alpha  0791", which "79" matches. The order follows
     * fullContactList and is not re-sorted here.
     */
    public void applyFilter(String filter) {

        this.filter = filter;

        if (TextUtils.isEmpty(filter)) {

            this.contactList.clear();
            this.contactList.addAll(this.fullContactList);

        } else {

            this.contactList.clear();

            Iterator<Contact> iterator = this.fullContactList.iterator();

            while (iterator.hasNext()) {

                Contact contact = iterator.next();

                String fullText = String.format("%s %s %s %s", Objects.toString(contact.getFirstName(), ""),
                        Objects.toString(contact.getLastName(), ""), Objects.toString(contact.getPhone(), ""),
                        Objects.toString(contact.getEmail(), "")).toLowerCase().trim();

                // A contact with all four fields missing gives empty text and never matches.
                if (!TextUtils.isEmpty(fullText) && fullText.contains(filter.toLowerCase())) {

                    this.contactList.add(contact);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Hook used by onBindViewHolder; true hides the reject button.
     */
    protected boolean canHide(Contact contact) {

        return CONTACT_STATUS.Accepted.getStatus().equals(contact.getStatus())
                || contact instanceof PhonebookContact;
    }

    protected boolean canShowContactStatus() {

        return true;
    }

    /**
     * One entry per distinct first character of last names in contactList, pointing at its first
     * position, with "#" for a missing last name. Example: last names Berg, none, Bauer, Adler
     * give (1,"#"), (3,"A"), (0,"B").
     */
    public List<AlphabetItem> getAlphabetItems() {

        List<AlphabetItem> items = new ArrayList<>();
        List<String> strAlphabets = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();

        for (int i = 0; i < this.contactList.size(); i++) {

            Contact contact = this.contactList.get(i);
            String name = contact.getLastName();

            if (TextUtils.isEmpty(name)) {

                name = "#"; // set '#' for items with no name
            }

            String firstCharacter = name.substring(0, 1);

            if (!strAlphabets.contains(firstCharacter)) {

                strAlphabets.add(firstCharacter);
                map.put(firstCharacter, i);
            }
        }

        try {

            // Natural String order puts "#" before letters and uppercase before lowercase, and "a"
            // and "A" count as different entries.
            Collections.sort(strAlphabets);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            Console.error(e);
        }

        for (String singleItem : strAlphabets) {

            Integer index = map.get(singleItem);

            if (index != null) {

                AlphabetItem alphabetItem = new AlphabetItem(index, singleItem, false);
                items.add(alphabetItem);
            }
        }

        return items;
    }

    /**
     * A null first name with last name "beta" gives "beta"; an empty last name returns the first
     * name, which may itself be null.
     */
    protected String getFullName(Contact contact) {

        // With USER_ID sorting the username is shown instead of the name.
        if (this.sortCriteria != null && this.sortCriteria == ContactComparator.Criteria.USER_ID) {

            String username = contact.getUsername();

            Console.log("Username: %s", username);

            return username;
        }

        if (TextUtils.isEmpty(contact.getLastName())) {

            return contact.getFirstName();
        }

        return contact.getFirstName() == null ? contact.getLastName()
                : contact.getFirstName() + " " + contact.getLastName();
    }

    @Override
    public int getItemCount() {

        return contactList.size();
    }

    @Override
    public long getItemId(int position) {

        // Contacts without an id all report 0.
        Long id = this.contactList.get(position).getId();

        if (id != null) {

            return id;
        }

        return 0;
    }

    @Override
    public String getTextToShowInBubble(int position) {

        // Out-of-range positions give null, and a contact with no names gives "".
        if (this.contactList.isEmpty() || position < 0 || position >= this.contactList.size()) {

            return null;
        }

        if (!TextUtils.isEmpty(this.contactList.get(position).getLastName())) {

            return this.contactList.get(position).getLastName().substring(0, 1);
        }

        if (!TextUtils.isEmpty(this.contactList.get(position).getFirstName())) {

            return this.contactList.get(position).getFirstName().substring(0, 1);
        }

        return "";
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    @Override
    public void rejectContact(Contact contact) {

        if (contactRequestCallback != null) {

            contactRequestCallback.rejectContact(contact);
        }
    }

    public void removeAllItems() {

        setContactList(new ArrayList<>());
    }

    /**
     * The contact is found through Contact.equals against a probe carrying only the id; an unknown
     * id changes nothing and sends no notification.
     */
    public void removeItem(long contactId) {

        final Contact contact = new Contact();

        contact.setId(contactId);

        int position = this.contactList.indexOf(contact);

        if (position != -1) {

            // Only the displayed list changes; fullContactList still holds the contact.
            this.contactList.remove(position);

            try {

                this.contactList.sort(comparator);

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);

                Console.error(e);
            }

        } else {

            return;
        }

        notifyItemRemoved(position);
    }

    public void setActive(boolean active) {

        this.active = active;
    }

    /**
     * An equal list is not copied again, but the full list is always re-sorted and the current
     * filter reapplied, which notifies a full data change.
     */
    public void setContactList(List<Contact> contact) {

        if (!this.fullContactList.equals(contact)) {

            this.fullContactList.clear();
            this.fullContactList.addAll(contact);
        }

        try {

            this.fullContactList.sort(comparator);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            Console.error(e);
        }

        applyFilter(this.filter);
    }

    /**
     * Only the displayed list is sorted now; because the comparator is shared, fullContactList
     * uses the new criteria on its next sort in setContactList.
     */
    public void setSortCriteria(ContactComparator.Criteria criteria) {

        this.sortCriteria = criteria;
        this.comparator.setCriteria(criteria);

        try {

            this.contactList.sort(this.comparator);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            Console.error(e);
        }

        notifyDataSetChanged();

        // recyclerView is set only by onAttachedToRecyclerView, so this needs the adapter to be
        // attached.
        recyclerView.scrollToPosition(0);
    }
}
