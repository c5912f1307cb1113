/*
 * Shows phone book contacts in a list, with each row giving the name, the first phone number or
 * first email, and an avatar or initial, and reports a tapped contact to the callback. The full
 * list given to the constructor is kept. A filtered copy drives every count, item and row, and
 * applyFilter rebuilds that copy and refreshes the list. The email flag chooses which detail a row
 * shows and which detail the filter searches, so it needs to be set before applyFilter and before
 * rows are drawn.
 */
package ch.dalnelin.privatalk.feature.chat;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.feature.PickFromAddressBookCallback;

import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.phonebook.PhonebookContact;
import com.dalrovia.widget.circleimageview.CircleImageView;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class PickFromAddressBookAdapter

        extends BaseAdapter {

    public PickFromAddressBookAdapter(

            Context context,

            List<PhonebookContact> contacts,

            PickFromAddressBookCallback callback) {

        this.context = context;
        this.contacts = contacts;
        this.callback = callback;

        // The list starts unfiltered: every contact is visible until applyFilter narrows it.
        filteredContacts.clear();
        filteredContacts.addAll(contacts);
    }

    private final Context context;

    private final PickFromAddressBookCallback callback;
    /**
     * The full source list; the filtered copy is rebuilt from it each time.
     */
    private final List<PhonebookContact> contacts;
    private final List<PhonebookContact> filteredContacts = new LinkedList<>();

    private boolean filteredByEmail;

    @Override
    public int getCount() {

        return filteredContacts.size();
    }

    @Override
    public PhonebookContact getItem(int position) {

        return filteredContacts.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Ids are positions in the filtered list, so they change whenever the filter changes.
        return position;
    }

    public void setFilteredByEmail(boolean filteredByEmail) {

        this.filteredByEmail = filteredByEmail;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {

            convertView = LayoutInflater.from(context)

                    .inflate(R.layout.list_item_contact_phonebook, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.position = position;

            viewHolder.name = convertView.findViewById(R.id.first_name);
            viewHolder.data = convertView.findViewById(R.id.phone_or_email);
            viewHolder.avatar = convertView.findViewById(R.id.avatar);
            viewHolder.initials = convertView.findViewById(R.id.initials);

            convertView.setTag(viewHolder);

        } else {

            // A recycled row reuses the holder stored in its tag instead of looking up its views
            // again.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final PhonebookContact item = getItem(position);
        viewHolder.name.setText(item.getName());

        // Only the first entry is shown, so the chosen email or phone collection must have at
        // least one element.
        if (filteredByEmail) {

            viewHolder.data.setText(item.getEmail().get(0));

        } else {

            viewHolder.data.setText(item.getPhone().get(0));
        }

        // The listener is set again on every bind so that a recycled row reports the contact it
        // now shows.
        convertView.setOnClickListener(v -> {

            Console.log("System contact: " + item.getName());
            callback.onContactPicked(item);
        });

        // Only the first letter of the name is used; for example, "anna" gives "A".
        String initials = "";

        if (!TextUtils.isEmpty(item.getName())) {

            initials += item.getName().substring(0, 1).toUpperCase();
        }

        setInitials(viewHolder.initials, initials);

        Uri uri = item.getAvatar();

        // With no avatar URI, the generic image is set and the initial is laid over it when there
        // is one; otherwise the generic image shows alone.
        if (uri == null) {

            if (TextUtils.isEmpty(initials)) {

                viewHolder.initials.setVisibility(View.INVISIBLE);
                viewHolder.avatar.setImageResource(R.drawable.contact_generic);
                viewHolder.avatar.setVisibility(View.VISIBLE);

            } else {

                viewHolder.avatar.setImageResource(R.drawable.contact_generic);
                viewHolder.initials.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        // With an avatar URI, the image is shown and the initials are hidden.
        viewHolder.initials.setVisibility(View.INVISIBLE);
        viewHolder.avatar.setVisibility(View.VISIBLE);
        viewHolder.avatar.setImageURI(uri);

        return convertView;
    }

    static class ViewHolder {

        int position;

        TextView name;

        TextView data;

        CircleImageView avatar;

        TextView initials;
    }

    private void setInitials(TextView initials, String abbreviation) {

        if (TextUtils.isEmpty(abbreviation)) {

            initials.setVisibility(View.INVISIBLE);
            return;
        }

        initials.setText(abbreviation);
        initials.setVisibility(View.VISIBLE);
    }

    public void applyFilter(String filter) {

        if (TextUtils.isEmpty(filter)) {

            filteredContacts.clear();
            filteredContacts.addAll(contacts);

        } else {

            filteredContacts.clear();

            for (PhonebookContact contact : contacts) {

                String filteredText;

                if (filteredByEmail) {

                    // The search text joins the name and the string form of the chosen detail, is
                    // lower-cased, and is trimmed so that a missing name adds no leading space.
                    filteredText = String.format("%s %s",

                            Objects.toString(contact.getName(), ""), Objects.toString(contact.getEmail(), "")).toLowerCase().trim();

                } else {

                    filteredText = String.format("%s %s",

                            Objects.toString(contact.getName(), ""), Objects.toString(contact.getPhone(), "")).toLowerCase().trim();

                }

                // Matching is a case-insensitive substring test; for example, the filter "MUS"
                // matches the name "Anna Muster".
                if (!TextUtils.isEmpty(filteredText) && filteredText.contains(filter.toLowerCase())) {

                    filteredContacts.add(contact);
                }
            }
        }

        // The list is refreshed after both branches, so clearing the filter also redraws the rows.
        notifyDataSetChanged();
    }
}
