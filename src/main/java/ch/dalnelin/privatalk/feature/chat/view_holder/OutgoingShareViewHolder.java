/*
 * Renders a sent file share made of a file image, status label, failed-send icon, and a bubble
 * built from the text, inner container and triangle backgrounds. Tapping the file calls
 * executeShare, and tapping the failed icon calls resendMessage. A long press while the message is
 * still sending broadcasts an upload-abort intent with the chat id, plus the file's absolute path
 * once getShareEntity resolves with a file. Every setFileIcon call first resets the icon to the
 * audio or unknown default and applies a given icon only when the message is not sending. The
 * name, initials and avatar hooks are empty.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

import annotations.FieldKeep;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.message.MessageActivityDialogHandler;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.MessageRetryCallback;

import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

public class OutgoingShareViewHolder extends MessageShareViewHolder {

    /**
     * The inner container; showProgress and hideProgress switch its background, but the error
     * methods leave it unchanged.
     */
    private View messageBackground;

    private TextView statusTextView;

    private ImageView fileImageView, failedImageView;

    private View triangleView;

    public OutgoingShareViewHolder(
            View itemView,
            MessageRetryCallback callback,
            MessageActivityDialogHandler dialogHandler) {

        super(itemView, callback, dialogHandler);
    }

    @Override
    protected void initializeView() {

        super.initializeView();
    }

    @Override
    protected void instantiateViews() {

        fileImageView = root.findViewById(R.id.fileImage);
        fileImageView.setOnClickListener(view -> executeShare());

        statusTextView = root.findViewById(R.id.status);

        triangleView = root.findViewById(R.id.triangle);

        failedImageView = root.findViewById(R.id.failedImage);
        failedImageView.setOnClickListener(view -> resendMessage());

        messageBackground = root.findViewById(R.id.innerContainer);

        // Returns true, consuming the long press, only while the message is sending; otherwise it
        // returns false and leaves the press unconsumed.
        fileImageView.setOnLongClickListener(view -> {

            if (message.isSending()) {

                Console.log("We are about to present abort upload dialog");

                // The context and intent are captured here because the broadcast is sent later,
                // from the getShareEntity callback.
                Context context = root.getContext();
                Intent intent = new Intent(Const.BROADCAST_UPLOAD_ABORT_DIALOG);
                intent.putExtra(Const.BROADCAST_UPLOAD_ABORT_CHAT_ID, message.chatId);

                // The broadcast is sent only from onCompleted; if getShareEntity fails, the error
                // is logged and no abort request goes out, even though the long press was already
                // consumed.
                getShareEntity(message, new OnObtain<FileShareEntity>() {

                    @Override
                    public void onCompleted(FileShareEntity entity) {

                        // Without an entity or file, the intent is still sent, carrying only the
                        // chat id.
                        if (entity != null && entity.file != null) {

                            intent.putExtra(Const.BROADCAST_UPLOAD_ABORT_SHARE,
                                    entity.file.getAbsolutePath());
                        }

                        context.sendBroadcast(intent);
                    }

                    @Override
                    public void onFailure(@FieldKeep Throwable ex) {

                        Console.error(ex);
                    }

                });

                return true;
            }

            return false;
        });
    }

    @Override
    protected void setDefaultFileIcon() {

        int resource;

        // Both branches choose the icon the same way: an audio share gets the audio icon, and
        // anything else, including a null share, gets the unknown icon.
        if (this.message != null && this.message.isSending()) {

            if (this.share != null && this.share.isAudioMessage()) {

                resource = R.drawable.audio_message_flat;

            } else {

                resource = R.drawable.unknown_m;
            }

            if (this.fileImageView != null) {

                // This sets the drawable directly rather than through setFileIcon, which itself
                // calls this method and would otherwise recurse.
                Drawable icon = ContextCompat.getDrawable(getContext(), resource);

                this.fileImageView.setImageDrawable(icon);
            }

        } else {

            if (this.share != null && this.share.isAudioMessage()) {

                resource = R.drawable.audio_message_flat;

            } else {

                resource = R.drawable.unknown_m;
            }

            if (this.fileImageView != null) {

                Drawable icon = ContextCompat.getDrawable(getContext(), resource);

                this.fileImageView.setImageDrawable(icon);
            }
        }
    }

    @Override
    public void setFileIcon(Drawable icon) {

        // The default is applied first on every call. For example, a finished upload given a
        // thumbnail ends showing the thumbnail, while the same call during sending, or with a null
        // icon, ends showing the default.
        setDefaultFileIcon();

        if (!message.isSending() && icon != null) {

            fileImageView.setImageDrawable(icon);
        }
    }

    @Override
    public void setParticipantName(String name) {
    }

    @Override
    public void setInitials(String value) {
    }

    @Override
    public void setProfileImageFromUrl(String url) {
    }

    @Override
    public void setMessageStatus(String status) {

        // Null hides the label with GONE; any other string, including an empty one, is shown.
        if (status == null) {

            statusTextView.setVisibility(View.GONE);

        } else {

            statusTextView.setText(status);
            statusTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showProgress() {

        // Unlike the outgoing text holder, this also changes the inner container's background, and
        // the file icon is refreshed through the parent's no-argument setFileIcon.
        messageTextView.setBackgroundResource(R.drawable.custom_background);
        messageBackground.setBackgroundResource(R.drawable.custom_background);
        triangleView.setBackgroundResource(R.drawable.custom_status_background);

        setFileIcon();
    }

    @Override
    public void showProgress(int progress) {

    }

    @Override
    public void hideProgress() {

        // Restores all three normal backgrounds but, unlike showProgress, does not refresh the
        // file icon.
        messageTextView.setBackgroundResource(R.drawable.right_bubble_background);
        messageBackground.setBackgroundResource(R.drawable.right_bubble_background);
        triangleView.setBackgroundResource(R.drawable.triangle_background_outgoing);
    }

    @Override
    public void showErrorIcon() {

        // The error state changes only messageTextView and the triangle; messageBackground keeps
        // whatever background it had.
        failedImageView.setVisibility(View.VISIBLE);

        messageTextView.setBackgroundResource(R.drawable.custom_error_background);

        messageTextView.setTextColor(
                ContextCompat.getColor(getContext(), R.color.colorReceivedMessageText));

        triangleView.setBackgroundResource(R.drawable.custom_error_status_background);
    }

    @Override
    public void showErrorAndClose(int messageId) {
    }

    @Override
    public void closeView() {
    }

    @Override
    public void hideErrorIcon() {

        // Reverses showErrorIcon: it hides the icon and restores the text background, sent text
        // color and triangle, leaving messageBackground unchanged.
        failedImageView.setVisibility(View.GONE);

        messageTextView.setBackgroundResource(R.drawable.right_bubble_background);

        messageTextView.setTextColor(
                ContextCompat.getColor(getContext(), R.color.colorSentMessageText));

        triangleView.setBackgroundResource(R.drawable.triangle_background_outgoing);
    }
}
