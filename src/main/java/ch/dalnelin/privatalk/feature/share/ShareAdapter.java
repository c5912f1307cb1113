/*
 * Lists share targets, which are contacts and existing chats, for a screen that is sharing a file
 * and text. Choosing a chat opens the home activity with that chat, the file and the text, then
 * finishes the activity. Choosing a contact asks Messaging to create a chat. The
 * ShareMessagingCallback registered in the constructor then opens the new chat or reports the
 * error. Each row shows a contact photo, initials over a placeholder, or a group placeholder.
 * terminate must be called to drop the registration.
 */
package ch.dalnelin.privatalk.feature.share;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.SekurActivity;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.util.GlideUtil;
import ch.dalnelin.privatalk.navigation.Navigator;

import com.bumptech.glide.Glide;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.circleimageview.CircleImageView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShareAdapter extends BaseAdapter {

    private final List<ShareItem> items;
    /**
     * context, file and text are package-private because ShareMessagingCallback reads them when a
     * chat is created.
     */
    final SekurActivity context;
    private final ShareCallback shareCallback;
    final File file;
    final String text;
    /**
     * A single instance is kept so the same object that was registered can be unregistered in
     * terminate.
     */
    private final MessagingCallback callback = new ShareMessagingCallback(this);

    @Override
    public ShareItem getItem(int position) {
        return items.get(position);
    }

    public ShareAdapter(SekurActivity context, List<ShareItem> items,
                        File file, String text, ShareCallback shareCallback) {
        this.file = file;
        this.text = text;
        this.items = items;
        this.context = context;
        this.shareCallback = shareCallback;

        // Registration starts here, so Messaging holds this adapter, and through it the activity,
        // until terminate runs.
        Messaging.INSTANCE.register(callback);
    }

    private void createChat(long contactId) {
        // An id of zero or below is only logged, so no chat is requested and no creation callback
        // follows.
        if (contactId > 0L) {
            Messaging.INSTANCE.createChat(Long.valueOf(contactId));
        } else {
            Console.error("Chat id is invalid");
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids do not stay with items if the list changes.
        return position;
    }

    private void setContactImage(CircleImageView contactImage, String img) {

        // Glide shows the single-contact drawable while loading and on load errors; an exception
        // thrown while starting the load is only logged.
        try {
            Glide.with(contactImage.getContext())
                    .load(GlideUtil.getUrl(img))
                    .centerCrop()
                    .placeholder(R.drawable.ic_privatalk_single)
                    .error(R.drawable.ic_privatalk_single)
                    .into(contactImage);
        } catch (Exception e) {

            Console.error(e);
        }
    }

    private void setInitials(TextView initials, String initialsText) {

        // INVISIBLE rather than GONE keeps the initials' layout space.
        if (TextUtils.isEmpty(initialsText)) {

            initials.setVisibility(View.INVISIBLE);
            return;
        }

        initials.setText(initialsText);
        initials.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder itemHolder;

        // New rows inflate the layout and look up their views once, then keep them in the tag;
        // recycled rows reuse that holder.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.chat_select_row, parent,
                    false);

            itemHolder = new ViewHolder();
            itemHolder.position = position;

            itemHolder.initials = convertView.findViewById(R.id.chat_select_row_initials);
            itemHolder.contactNameTextView = convertView.findViewById(
                    R.id.chat_select_row_contact_name
            );
            itemHolder.contactImage = convertView.findViewById(
                    R.id.chat_select_row_image
            );

            convertView.setTag(itemHolder);

        } else {
            itemHolder = (ViewHolder) convertView.getTag();
        }

        ShareItem item = getItem(position);

        String initialsText = "";

        if (item.isContact()) {

            Contact contact = item.getContact();
            setContactImage(itemHolder.contactImage, contact.getImg512());

            // Initials are built only when the contact has no image URL, e.g. "ada" and "lovelace"
            // give "AL", and a first name alone gives "A".
            if (TextUtils.isEmpty(contact.getImg512())) {

                if (!TextUtils.isEmpty(contact.getFirstName())) {
                    initialsText += contact.getFirstName().substring(0, 1).toUpperCase();
                }

                if (!TextUtils.isEmpty(contact.getLastName())) {
                    initialsText += contact.getLastName().substring(0, 1).toUpperCase();
                }
            }

            setInitials(itemHolder.initials, initialsText);

        } else {

            int contactSize = item.getChatEntity().takeContactIdsParsed("shareAdapter").size();

            // More than one participant gets the group placeholder. Clearing Glide first cancels a
            // pending load from the recycled row that could overwrite it. setInitials is not
            // called here; the pass at the end hides the initials.
            if (contactSize > 1) {
                Glide.with(itemHolder.contactImage.getContext()).clear(itemHolder.contactImage);
                itemHolder.contactImage.setImageResource(R.drawable.ic_privatalk_group_placeholder);
            } else {
                ChatEntity chat = item.getChatEntity();
                Contact contact = null;
                List<Contact> contacts = new LinkedList<>();

                // A chat with a single participant is shown as its first contact from the
                // ContactsManager map. Lookup errors are logged and treated as having no contacts.
                if (chat != null && chat.getId() != null && chat.hasValidId()) {

                    Map<Long, Contact> con = null;

                    try {

                        con = ContactsManager.Companion
                                .obtain()
                                .obtain().getContactsByChatId(chat.getId());

                    } catch (Throwable e) {

                        Console.error(e);
                    }

                    if (con != null) {
                        contacts.addAll(con.values());
                    }

                }

                if (!contacts.isEmpty()) {
                    contact = contacts.get(0);
                }

                if (contact != null) {
                    setContactImage(itemHolder.contactImage, contact.getImg512());
                } else {
                    Glide.with(itemHolder.contactImage.getContext()).clear(itemHolder.contactImage);
                    itemHolder.contactImage.setImageResource(R.drawable.ic_privatalk_single);
                }

                if (contact != null && TextUtils.isEmpty(contact.getImg512())) {

                    if (!TextUtils.isEmpty(contact.getFirstName())) {
                        initialsText += contact.getFirstName().substring(0, 1).toUpperCase();
                    }

                    if (!TextUtils.isEmpty(contact.getLastName())) {
                        initialsText += contact.getLastName().substring(0, 1).toUpperCase();
                    }
                }

                setInitials(itemHolder.initials, initialsText);
            }
        }

        itemHolder.contactNameTextView.setText(item.getTitle());

        // The listener is set on every bind so it captures this item rather than the one the
        // recycled row last showed.
        convertView.setOnClickListener(view -> {

            if (item.isContact()) {

                Long contactId = item.getContact().getId();

                if (contactId != null) {

                    shareCallback.onCreateChatTriggered();
                    createChat(contactId);
                }

            } else {
                // An existing chat needs no creation step, so navigation happens directly; finish
                // is skipped if the activity is already finishing.
                Navigator.startHomeActivity(context, item.getChatEntity().getId(), file, text);

                if (!context.isFinishing()) {
                    context.finish();
                }
            }
        });

        // With initials present, the image drops to the single placeholder behind them; without,
        // the initials are hidden and the image is shown. This also settles group rows.
        if (TextUtils.isEmpty(initialsText)) {

            itemHolder.initials.setVisibility(View.INVISIBLE);
            itemHolder.contactImage.setVisibility(View.VISIBLE);

        } else {

            itemHolder.contactImage.setImageResource(R.drawable.ic_privatalk_single);
            itemHolder.initials.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {

        TextView contactNameTextView;
        CircleImageView contactImage;
        TextView initials;
        int position;
    }

    /**
     * Unregisters the callback added in the constructor; chat creation results no longer reach
     * this adapter afterwards.
     */
    public void terminate() {

        Messaging.INSTANCE.unregister(callback);
    }

}
