/*
 * Backs a RecyclerView of app contacts that the user ticks to pick chat members, and feeds an
 * alphabet fast scroller with letters taken from last names. setContactList sorts the incoming
 * contacts, appends those not yet held, resets the filter and the selection, and scrolls to the
 * top. setFilter narrows the shown list by first or last name. The selection is kept in two id
 * sets: selectedContacts holds every ticked id, and newSelectedContacts holds only the ids ticked
 * by taps, which lets preset ids stay ticked but locked. Only accepted, unblocked contacts can be
 * tapped, and setDisableSelected locks every row.
 */
package ch.dalnelin.privatalk.feature.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.CONTACT_STATUS;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.feature.contact.details.impl.ContactComparator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.fastscrolleralphabet.RecyclerViewFastScroller;
import com.dalrovia.widget.fastscrolleralphabet.models.AlphabetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectableContactListAdapter

        extends RecyclerView.Adapter<SelectableContactListItemViewHolder>

        implements RecyclerViewFastScroller.BubbleTextGetter {

    /**
     * All contacts held, in sorted insertion order; the filtered list is always rebuilt from this
     * one.
     */
    private final List<Contact> contactList = new ArrayList<>();
    /**
     * What the list shows; counts, ids, bubbles and alphabet letters all index into this list.
     */
    private final List<Contact> filteredList = new ArrayList<>();
    /**
     * Every ticked id, whether preset through setSelectedContacts or tapped; getSelectedIds
     * returns this same set object.
     */
    private final Set<Long> selectedContacts = new HashSet<>();
    /**
     * Ids ticked by taps only; these rows stay tappable so the user can untick them again.
     */
    private final Set<Long> newSelectedContacts = new HashSet<>();
    private final ContactComparator comparator = new ContactComparator();
    /**
     * Lower-cased by setFilter; null, as after setContactList, means no filter.
     */
    private String filter;
    private SelectionChangedListener listener;
    /**
     * Set only while attached; onBindViewHolder and setContactList both use it, so they need the
     * adapter attached.
     */
    private RecyclerView recyclerView;
    private boolean disableSelected;

    public SelectableContactListAdapter() {

        super();
        // Stable ids come from the contact ids returned by getItemId.
        setHasStableIds(true);
        listener = null;
    }

    private void filterContacts() {

        Console.debug("Filtering %d contacts with filter '%s'.",

                contactList.size(), filter);

        filteredList.clear();

        if (TextUtils.isEmpty(filter)) {

            Console.debug("No filter. Displaying all available contacts.");
            filteredList.addAll(contactList);

        } else {

            // A contact is kept when its lower-cased first or last name contains the filter; for
            // example, "er" keeps the first name "Erik" and the last name "Meier".
            for (Contact contact : contactList) {

                String firstName = contact.getFirstName() == null ? null : contact.getFirstName().toLowerCase();
                String lastName = contact.getLastName() == null ? null : contact.getLastName().toLowerCase();

                boolean includeContact = false;

                if (!TextUtils.isEmpty(firstName) && firstName.contains(filter)) {

                    includeContact = true;
                }

                if (!TextUtils.isEmpty(lastName) && lastName.contains(filter)) {

                    includeContact = true;
                }

                Console.debug("%s %s %s", includeContact, firstName, lastName);

                if (includeContact) {

                    filteredList.add(contact);
                }
            }
        }

        Console.debug("After filtering we have %d contacts available for selection.",

                filteredList.size());

        notifyDatasetChange();
    }

    private void notifyDatasetChange() {

        Console.log("notifyDatasetChange()");
        notifyDataSetChanged();
    }

    public List<AlphabetItem> getAlphabetItems() {

        List<AlphabetItem> mAlphabetItems = new ArrayList<>();
        List<String> strAlphabets = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();

        // Records each distinct first letter of a last name with the filtered position where it
        // first appears, with empty last names grouped under "#". For example, Berg, Bauer and
        // Adler at positions 0, 1 and 2 give B→0 and A→2.
        for (int i = 0; i < filteredList.size(); i++) {

            String name = filteredList.get(i).getLastName();

            if (TextUtils.isEmpty(name)) {

                name = "#";

            } else {

                name = name.substring(0, 1);
            }

            if (!strAlphabets.contains(name)) {

                strAlphabets.add(name);
                map.put(name, i);
            }
        }

        try {

            // The letters are sorted but keep their first positions, so the example gives A→2 and
            // then B→0; if sorting throws, the order of first appearance is kept.
            Collections.sort(strAlphabets);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            Console.error(e);
        }

        for (String alphabet : strAlphabets) {

            Integer index = map.get(alphabet);

            if (index != null) {

                mAlphabetItems.add(new AlphabetItem(index, alphabet, false));
            }
        }

        return mAlphabetItems;
    }

    @Override
    public int getItemCount() {

        return filteredList.size();
    }

    @Override
    public long getItemId(int position) {

        // Positions outside the filtered list give -1 instead of throwing.
        if (!filteredList.isEmpty() && position < filteredList.size()) {

            try {

                return filteredList.get(position).getId();

            } catch (Exception e) {

                Console.error(e);
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(SelectableContactListItemViewHolder holder, int position) {

        Contact contact = filteredList.get(position);

        // The image is requested first; initials are built only when there is no image URL, so
        // they don't cover the picture.
        holder.setProfileImageFromUrl(contact.getImg256(),
                recyclerView.getContext());

        // For example, "anna" and "berg" give "AB"; a missing name adds no letter.
        String initials = "";

        if (TextUtils.isEmpty(contact.getImg256())) {

            if (!TextUtils.isEmpty(contact.getFirstName())) {

                initials += contact.getFirstName().substring(0, 1)

                        .toUpperCase();
            }

            if (!TextUtils.isEmpty(contact.getLastName())) {

                initials += contact.getLastName().substring(0, 1)

                        .toUpperCase();
            }
        }

        holder.setInitials(initials);

        // Null names show as empty, so a contact with no last name appears as "Anna " with a
        // trailing space.
        holder.setContactName((contact.getFirstName() == null ? "" : contact.getFirstName())
                + " " + (contact.getLastName() == null ? "" : contact.getLastName()));

        // The listener reads the selection when it is tapped, not when the row is bound, so it
        // toggles from the current state, keeps both sets in step, and then notifies the listener.
        View.OnClickListener onClickListener = view -> {

            boolean selected = selectedContacts.contains(contact.getId());

            Console.debug("%s contact %d.", selected ? "Deselecting" : "Selecting",
                    contact.getId());

            holder.setSelected(!selected);

            if (selected) {

                selectedContacts.remove(contact.getId());
                newSelectedContacts.remove(contact.getId());

            } else {

                selectedContacts.add(contact.getId());
                newSelectedContacts.add(contact.getId());
            }

            Console.debug("There are %d selected contacts out of %d.", selectedContacts.size(),
                    contactList.size());

            if (listener != null) {

                Console.log("onSelectionChanged()");
                listener.onSelectionChanged();
            }
        };

        // Blocked contacts and contacts that are not accepted show unticked and can't be tapped,
        // whatever the sets hold.
        if (contact.getBlocked()

                || !CONTACT_STATUS.Accepted.getStatus().equals(contact.getStatus())) {

            holder.setSelected(false);
            holder.setEnabled(false);
            holder.setOnClickListener(null);

        } else {

            // In locked mode, the tick reflects the selection but no row responds to taps.
            if (disableSelected) {

                holder.setSelected(selectedContacts.contains(contact.getId()));
                holder.setEnabled(false);
                holder.setOnClickListener(null);

            } else {

                // A ticked id that was not tapped here, such as one preset by setSelectedContacts,
                // stays ticked but locked; tapped ids can still be unticked.
                if (selectedContacts.contains(contact.getId())) {

                    if (newSelectedContacts.contains(contact.getId())) {

                        holder.setSelected(true);
                        holder.setEnabled(true);
                        holder.setOnClickListener(onClickListener);

                    } else {

                        holder.setSelected(true);
                        holder.setEnabled(false);
                        holder.setOnClickListener(null);
                    }

                } else {

                    holder.setSelected(false);
                    holder.setEnabled(true);
                    holder.setOnClickListener(onClickListener);
                }
            }
        }
    }

    @NonNull
    @Override
    public SelectableContactListItemViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())

                .inflate(R.layout.layout_contact_row_select_item, parent, false);

        return new SelectableContactListItemViewHolder(view);
    }

    public int getSelectedCount() {

        return selectedContacts.size();
    }

    public Set<Long> getSelectedIds() {

        // The live set is returned, so later taps and resets show through to the caller.
        return selectedContacts;
    }

    public String getTextToShowInBubble(int position) {

        // The bubble shows the first letter of the last name, "#" when it is empty, and null when
        // the position lies outside the filtered list.
        if (!filteredList.isEmpty() && (position >= 0 && position < filteredList.size())) {

            String lastName = filteredList.get(position).getLastName();

            if (TextUtils.isEmpty(lastName)) {

                return "#";
            }

            return lastName.substring(0, 1);
        }

        return null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void setContactList(List<Contact> contacts) {

        // The copy is sorted with ContactComparator; if sorting throws, the exception is reported
        // and the unsorted order is used.
        List<Contact> notDups = new LinkedList<>(contacts);

        try {

            notDups.sort(comparator);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            Console.error(e);
        }

        // Contacts already held, by equals, are skipped and held contacts are kept, so repeated
        // calls add to the list rather than replace it.
        for (Contact contact : notDups) {

            if (!contactList.contains(contact)) {

                contactList.add(contact);
            }
        }

        filteredList.clear();
        filteredList.addAll(contactList);

        // The selection and the filter are reset, while newSelectedContacts is left unchanged.
        selectedContacts.clear();

        filter = null;

        notifyDatasetChange();
        // Needs the adapter to be attached, because recyclerView is used here.
        recyclerView.scrollToPosition(0);
    }

    public void setDisableSelected(boolean disableSelected) {

        this.disableSelected = disableSelected;
    }

    public void setFilter(String filter) {

        Console.debug("Setting filter to '%s'.", filter);
        // The filter is lower-cased once here so that filterContacts compares against lower-cased
        // names; a null filter can't be passed.
        this.filter = filter.toLowerCase();
        filterContacts();
    }

    public int setSelectedContacts(Set<Long> selectedIds) throws IllegalArgumentException {

        Console.log("setSelectedContacts()");

        // Null or empty input is rejected with IllegalArgumentException instead of clearing the
        // selection.
        if (null == selectedIds || selectedIds.isEmpty()) {

            throw new IllegalArgumentException("Set selected contacts, null or empty");
        }

        selectedContacts.clear();
        // The given ids replace the selection; newSelectedContacts is not touched, so these rows
        // bind as ticked and locked unless they were tapped earlier.
        selectedContacts.addAll(selectedIds);
        Console.log("Set selected contacts, count: %s", selectedContacts.size());
        notifyDatasetChange();
        return selectedContacts.size();
    }

    public void setSelectionChangedListener(SelectionChangedListener listener) {

        this.listener = listener;
    }

    public interface SelectionChangedListener {

        void onSelectionChanged();
    }
}
