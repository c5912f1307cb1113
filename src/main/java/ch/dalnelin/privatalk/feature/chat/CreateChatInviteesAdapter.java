/*
 * A ListView adapter for the phonebook invitees picked while creating a chat. Each row shows up to
 * two uppercase initials or the invitee's avatar, the trimmed full name, and a delete button.
 * Delete removes the invitee from the list given at construction, refreshes the list, and then
 * notifies the callback, which may be null.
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
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovia.widget.circleimageview.CircleImageView;

import java.util.List;

public class CreateChatInviteesAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The list passed in is kept as is, so removals made here also change the caller's list.
     */
    private final List<PhonebookInvitee> invitees;
    private final CreateChatInviteesAdapterCallback callback;

    public CreateChatInviteesAdapter(Context context,
                                     List<PhonebookInvitee> invitees,
                                     CreateChatInviteesAdapterCallback callback) {

        this.context = context;
        this.invitees = invitees;
        this.callback = callback;
    }

    private void setInitials(TextView initials, String initialsString) {

        if (TextUtils.isEmpty(initialsString)) {

            initials.setVisibility(View.INVISIBLE);

        } else {

            initials.setText(initialsString);
            initials.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {

        return this.invitees.size();
    }

    @Override
    public PhonebookInvitee getItem(int position) {

        return this.invitees.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Row ids are positions, so they shift after a removal and do not identify a particular
        // invitee.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        int layout = R.layout.item_contact_group;

        // A view is inflated only when none is recycled. Its holder travels in the tag, and a
        // reused view's holder comes back from getTag.
        if (view == null) {

            viewHolder = new ViewHolder();
            viewHolder.position = position;
            view = LayoutInflater.from(context).inflate(layout, parent, false);

            viewHolder.initials = view.findViewById(R.id.initials);
            viewHolder.contactNameTextView = view.findViewById(2131296502);
            viewHolder.contactImage = view.findViewById(2131296511);
            viewHolder.delete = view.findViewById(R.id.delete_contact_from_chat);

            view.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) view.getTag();
        }

        final PhonebookInvitee item = this.getItem(position);

        // Takes the first letter of each non-empty name part, uppercased. Firstname "anna" and
        // lastname "berg" give "AB", and firstname "anna" alone gives "A".
        String initials = "";

        if (!TextUtils.isEmpty(item.getFirstname())) {

            initials += item.getFirstname().substring(0, 1).toUpperCase();
        }

        if (!TextUtils.isEmpty(item.getLastname())) {

            initials += item.getLastname().substring(0, 1).toUpperCase();
        }

        setInitials(viewHolder.initials, initials);

        // trim drops the space when one part is empty. For example, "Anna" and "" give "Anna".
        String fullName = item.getFirstname() + " " + item.getLastname();

        viewHolder.contactNameTextView.setText(fullName.trim());

        Uri avatar = item.getAvatar();

        // Without an avatar, the group image sits behind the initials, or is shown alone when there
        // are no initials. With an avatar, the initials are hidden.
        if (avatar == null) {

            if (TextUtils.isEmpty(initials)) {

                viewHolder.contactImage.setImageResource(R.drawable.contact_group_image);
                viewHolder.initials.setVisibility(View.INVISIBLE);
                viewHolder.contactImage.setVisibility(View.VISIBLE);

            } else {

                viewHolder.contactImage.setImageResource(R.drawable.contact_group_image);
                viewHolder.initials.setVisibility(View.VISIBLE);
            }

        } else {

            viewHolder.initials.setVisibility(View.INVISIBLE);
            viewHolder.contactImage.setVisibility(View.VISIBLE);
            viewHolder.contactImage.setImageURI(avatar);
        }

        // The listener captures this row's item. List.remove(Object) removes the first element
        // equal to it, so with duplicates an equal earlier entry goes. notifyDataSetChanged runs
        // before the callback, so the list is refreshed by the time the callback fires.
        viewHolder.delete.setOnClickListener(v -> {

            this.invitees.remove(item);
            notifyDataSetChanged();

            if (this.callback != null) {

                this.callback.onInviteeRemoved();
            }
        });

        return view;
    }

    /**
     * Caches the row's views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {

        TextView initials;
        TextView contactNameTextView;
        CircleImageView contactImage;
        FloatingActionButton delete;
        int position;
    }
}
