/*
 * Holds one row of the selectable contact list and wraps its widgets: the name, the initials, the
 * checkbox, the profile image and the clickable layout. The adapter sets every part on each bind.
 * Taps are taken on the whole row layout, while the ticked and enabled states are shown only on
 * the checkbox.
 */
package ch.dalnelin.privatalk.feature.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.util.GlideUtil;

import com.bumptech.glide.Glide;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.circleimageview.CircleImageView;

public class SelectableContactListItemViewHolder

        extends RecyclerView.ViewHolder {

    TextView contactName;
    TextView initials;

    CheckBox checkBox;
    CircleImageView contactImage;

    LinearLayout layout;

    public SelectableContactListItemViewHolder(View itemView) {

        super(itemView);
        contactName = itemView.findViewById(R.id.name);
        initials = itemView.findViewById(R.id.initials);
        checkBox = itemView.findViewById(R.id.checkBox);
        layout = itemView.findViewById(R.id.layout_select_contact);
        contactImage = itemView.findViewById(R.id.img_profile);
    }

    public void setContactName(String contactName) {

        this.contactName.setText(contactName);
    }

    public void setEnabled(boolean enabled) {

        // Only the checkbox is disabled; whether the row reacts to taps depends on
        // setOnClickListener.
        this.checkBox.setEnabled(enabled);
    }

    public void setInitials(String abbreviation) {

        // Empty initials hide the view instead of showing blank text.
        if (TextUtils.isEmpty(abbreviation)) {

            initials.setVisibility(View.INVISIBLE);
            return;
        }

        initials.setText(abbreviation);
        initials.setVisibility(View.VISIBLE);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {

        // Clicks are attached to the row layout, so tapping anywhere on the row triggers them, and
        // passing null removes them.
        layout.setOnClickListener(onClickListener);
    }

    public void setProfileImageFromUrl(String url, Context context) {

        try {

            // The URL goes through GlideUtil.getUrl, and the generic contact image is used as the
            // placeholder and on error.
            Glide

                    .with(context)

                    .load(GlideUtil.getUrl(url))

                    .centerCrop()

                    .placeholder(R.drawable.contact_generic)

                    .error(R.drawable.contact_generic)

                    .into(contactImage);

        } catch (Exception e) {

            // A failed image request is only logged, so binding the rest of the row continues.
            Console.error(e);
        }
    }

    public void setSelected(boolean isChecked) {

        checkBox.setChecked(isChecked);
    }
}
