/*
 * Holds the views of one chat-list row and the setters that fill them. These include the name, the
 * avatar or group image with initials, the last-message preview (plain, unread, draft or
 * placeholder), its time and a presence dot. Text goes through TextViewUtil with fades turned off.
 * noLastMessage alone posts its work to the UI executor. The other setters touch views on the
 * calling thread, so they must be called on the UI thread.
 */
package ch.dalnelin.privatalk.feature.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.util.GlideUtil;
import ch.dalnelin.privatalk.util.TextViewUtil;

import com.bumptech.glide.Glide;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.circleimageview.CircleImageView;

public class ChatListItemViewHolder extends RecyclerView.ViewHolder {

    CircleImageView contactImage;
    CircleImageView presenceIndicator;
    TextView contactNameTextView;
    TextView lastMessageTextView;
    TextView lastMessageTimeTextView;
    TextView initials;
    View newMessageIndicator;
    ConstraintLayout mainLayout;

    /**
     * Passed to TextViewUtil at construction, so the text changes made through util are not
     * animated.
     */
    private final boolean fadeEffectsEnabled = false;
    private final TextViewUtil util = new TextViewUtil(fadeEffectsEnabled);

    ChatListItemViewHolder(View itemView) {

        super(itemView);

        initials = itemView.findViewById(R.id.initials);
        newMessageIndicator = itemView.findViewById(R.id.new_message_indicator);

        mainLayout = itemView.findViewById(R.id.item_main_layout);
        contactImage = itemView.findViewById(R.id.contact_image_view);
        presenceIndicator = itemView.findViewById(R.id.presence_indicator);
        contactNameTextView = itemView.findViewById(R.id.contact_name_text_view);
        lastMessageTimeTextView = itemView.findViewById(R.id.last_message_time_text_view);
        lastMessageTextView = itemView.findViewById(R.id.last_message_text_view);
        // Cleared at construction, so a fresh row shows no preview until one of the last-message
        // setters runs.
        lastMessageTextView.setText("");
    }

    /**
     * Posted to Executor.UI, so it can be called off the UI thread. Because the update runs later,
     * a direct setter called right after it can be overwritten by it. It clears any voice icon and
     * the time shown for the row.
     */
    void noLastMessage(String text) {

        Executor.UI.execute(() -> {

            lastMessageTextView.setTextColor(
                    ContextCompat.getColor(
                            lastMessageTextView.getContext(), R.color.color_ECEDF1));
            lastMessageTextView.setText(text);
            lastMessageTextView.setTypeface(null, Typeface.ITALIC);
            lastMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            lastMessageTextView.setVisibility(View.VISIBLE);

            util.setText(lastMessageTimeTextView, "");
        });
    }

    void setContactName(String name) {

        util.setText(contactNameTextView, name);
    }

    /**
     * Any exception from building the Glide request is only logged, and the row keeps its current
     * image. The group drawable shows while loading and also when loading fails.
     */
    void setGroupContactDefaultImage(String uri) {

        try {

            Context context = contactImage.getContext();

            Glide.with(context)
                    .load(GlideUtil.getUrl(uri))
                    .centerCrop()
                    .placeholder(R.drawable.contact_group_image)
                    .error(R.drawable.contact_group_image)
                    .into(contactImage);

        } catch (Exception e) {

            Console.warning(e.getMessage());
        }
    }

    /**
     * Shows the local group drawable and hides the initials through the empty-string branch of
     * setInitials.
     */
    void setGroupContactDefaultImage() {

        contactImage.setImageResource(R.drawable.contact_group_image);
        setInitials("");
    }

    void setInitials(String initialsString) {

        // INVISIBLE rather than GONE keeps the initials' space in the layout, so the avatar does
        // not shift.
        if (TextUtils.isEmpty(initialsString)) {

            initials.setVisibility(View.INVISIBLE);

        } else {

            initials.setText(initialsString);
            initials.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the draft resource text, ": " and the draft in the highlight color. For a draft
     * "hello", the preview is that label followed by ": hello". The time is cleared directly,
     * without util.
     */
    void setLastMessageDraft(String draft) {

        lastMessageTextView.setTextColor(
                ContextCompat.getColor(lastMessageTextView.getContext(), R.color.color_F44336));
        CharSequence text = lastMessageTextView.getResources().getText(R.string.draft);
        lastMessageTextView.setText(text + ": " + draft);
        lastMessageTextView.setTypeface(null, Typeface.ITALIC);
        lastMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        lastMessageTimeTextView.setText("");
        lastMessageTextView.setVisibility(View.VISIBLE);
    }

    void setLastMessageText(String text, boolean showIconForVoiceMessage, boolean asUnread) {

        Console.log("Setting the last message to: '%s'", text);

        lastMessageTextView.setTextColor(
                ContextCompat.getColor(
                        lastMessageTextView.getContext(), R.color.color_ECEDF1));

        // The mic icon goes in the start slot only for voice messages. Otherwise 0 clears any icon
        // left by a recycled row.
        lastMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                showIconForVoiceMessage ? R.drawable.ic_mic_gray : 0, 0, 0, 0);

        // Unread previews are italic and read ones normal. Each call sets the typeface explicitly,
        // since a recycled row may still carry the style of an earlier one.
        if (asUnread) {

            lastMessageTextView.setTypeface(null, Typeface.ITALIC);

        } else {

            lastMessageTextView.setTypeface(null, Typeface.NORMAL);
        }

        lastMessageTextView.setVisibility(View.VISIBLE);

        util.setText(lastMessageTextView, text);
    }

    void setLastMessageTime(String createdAt) {

        util.setText(lastMessageTimeTextView, createdAt);
    }

    void setOnClickListener(View.OnClickListener onClickListener) {

        mainLayout.setOnClickListener(onClickListener);
    }

    void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {

        mainLayout.setOnLongClickListener(onLongClickListener);
    }

    /**
     * presence must not be null, or the enum switch throws NullPointerException. Values other than
     * Busy, Online, Away and Other fall to the default color. The color resources are set as the
     * image, so the dot becomes a solid fill.
     */
    public void setPresence(PRESENCE presence) {

        switch (presence) {

            case Busy:
                presenceIndicator.setImageResource(R.color.color_F90000);
                break;

            case Online:
                presenceIndicator.setImageResource(R.color.color_1EBC61);
                break;

            case Away:
                presenceIndicator.setImageResource(R.color.color_F99A00);
                break;

            case Other:
                presenceIndicator.setImageResource(R.color.color_00F9F9);
                break;

            default:
                presenceIndicator.setImageResource(R.color.color_646464);
        }
    }

    /**
     * GONE removes the dot from the layout entirely, unlike the INVISIBLE used for the initials.
     */
    public void showPresence(boolean visible) {

        presenceIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
