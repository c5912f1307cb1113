/*
 * Fills one contact row: the constructor looks up the row's views once, and the setters write the
 * name, initials, avatar, presence dot and status label into them. The presence dot depends on
 * call order. setBlocked(true) draws the blocked dot and sets a flag, and later setPresence calls
 * keep that dot. setBlocked(false) only clears the flag, so the dot changes only when setPresence
 * runs next. canShowContactStatus is fixed at construction and decides whether a non-accepted
 * status label is shown at all.
 */
package ch.dalnelin.privatalk.feature.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.CONTACT_STATUS;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.util.GlideUtil;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.circleimageview.CircleImageView;

public class ContactListItemViewHolder extends RecyclerView.ViewHolder {

    TextView initials;
    TextView contactStatus;
    TextView contactName;
    ConstraintLayout layout;
    CircleImageView contactImage;
    CircleImageView presenceIndicator;
    FloatingActionButton acceptContact;
    FloatingActionButton rejectContact;
    /**
     * Read by setPresence; while true, it overrides any presence value.
     */
    private boolean blocked;
    /**
     * When false, non-accepted status text is still set but the label stays GONE.
     */
    private boolean canShowContactStatus;

    ContactListItemViewHolder(View itemView, boolean canShowContactStatus) {
        super(itemView);

        initials = itemView.findViewById(R.id.initials);
        contactStatus = itemView.findViewById(R.id.contact_status);
        contactName = itemView.findViewById(R.id.contact_fullname);
        layout = itemView.findViewById(R.id.layout);
        contactImage = itemView.findViewById(R.id.contact_image);
        presenceIndicator = itemView.findViewById(R.id.online_indicator);
        // The accept and reject buttons are looked up inside the layout view rather than the whole
        // item view.
        acceptContact = layout.findViewById(R.id.accept_contact);
        rejectContact = layout.findViewById(R.id.reject_contact);
        this.canShowContactStatus = canShowContactStatus;
    }
    /**
     * Used as the Glide context, so avatar loads are tied to the row's view context.
     */
    public Context getContext() {
        return layout.getContext();
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        // Only true redraws the dot; false keeps the blocked dot until setPresence is called
        // again.
        if (blocked) {
            presenceIndicator.setImageResource(R.drawable.dot_blocked);
        }
    }

    public void setFullName(String fullName) {
        contactName.setText(fullName);
    }

    public void setInitials(String initials) {
        // Null or empty initials hide the view with INVISIBLE, so it keeps its space; the earlier
        // text stays but is not shown.
        if (TextUtils.isEmpty(initials)) {
            this.initials.setVisibility(View.INVISIBLE);
            return;
        }
        this.initials.setText(initials);
        this.initials.setVisibility(View.VISIBLE);
    }

    public void setPresence(PRESENCE presence) {
        if (blocked) {
            presenceIndicator.setImageResource(R.drawable.dot_blocked);
            return;
        }

        // A null presence makes this enum switch throw a NullPointerException, so callers must
        // pass a value.
        switch (presence) {
            case Online:
                presenceIndicator.setImageResource(R.drawable.dot_presence_online);
                break;
            case Away:
                presenceIndicator.setImageResource(R.drawable.dot_presence_away);
                break;
            case Busy:
                presenceIndicator.setImageResource(R.drawable.dot_presence_busy);
                break;
            // Offline and any enum value not listed above both get the offline dot.
            case Offline:
            default:
                presenceIndicator.setImageResource(R.drawable.dot_presence_offline);
                break;
        }
    }

    public void setProfileImageFromUrl(String url) {
        try {
            // The placeholder shows while loading and also on a load error; exceptions thrown
            // while building the request are logged, and the image view keeps whatever it showed.
            Glide
                    .with(getContext())
                    .load(GlideUtil.getUrl(url))
                    .centerCrop()
                    .placeholder(R.mipmap.avatar_placeholder)
                    .error(R.mipmap.avatar_placeholder)
                    .into(contactImage);
        } catch (Exception exx) {
            Console.error(exx);
        }
    }

    /**
     * Sets the status for a contact in the list.
     * If the status is "Accepted" the status text is hidden.
     * Status values of "Declined" will appear as red, all others as gray.
     * @param contact_status status as defined in CONTACT_STATUS
     */
    public void setStatus(CONTACT_STATUS contact_status) {
        Context context = contactStatus.getContext();
        String localizedStatus = contact_status.getStatusLocalized(context);

        // Statuses are compared by their status strings; for Accepted, the label is hidden with
        // GONE and its text and colour are left as they were.
        if (contact_status.getStatus().equals(CONTACT_STATUS.Accepted.getStatus())) {
            contactStatus.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(localizedStatus)) {
                // Uppercases only the first character, e.g. "waiting" becomes "Waiting"; the rest
                // keeps its case.
                String finalStatus = localizedStatus.substring(0, 1).toUpperCase() + localizedStatus.substring(1);
                contactStatus.setText(finalStatus);
            } else {
                // Clears text a recycled row may still show from another contact.
                contactStatus.setText("");
            }

            if (canShowContactStatus) {
                contactStatus.setVisibility(View.VISIBLE);
            } else {
                contactStatus.setVisibility(View.GONE);
            }

            // If a colour lookup fails, the error is logged and the label keeps its previous
            // colour.
            try {
                int colorGray = ContextCompat.getColor(context, R.color.text_secondary);
                int color = colorGray;
                if (CONTACT_STATUS.Declined.getStatus().equals(contact_status.getStatus())) {
                    color = ContextCompat.getColor(context, R.color.red);
                }
                contactStatus.setTextColor(color);
            } catch (Exception ex) {
                Console.error(ex);
            }
        }
    }
}
