/*
 * Renders a sent text message with a status label, a bubble and triangle, and a failed-send icon
 * that calls resendMessage when tapped. The backgrounds of the bubble and triangle switch between
 * normal, in-progress and error drawables. The name, initials, avatar and file-icon hooks are
 * empty. showErrorIcon and hideErrorIcon change backgrounds, text color and icon visibility
 * together, while hideProgress restores only the backgrounds, so only hideErrorIcon fully clears
 * the error look. The measured height adds the status label to the parent's.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.message.MessageActivityDialogHandler;
import ch.dalnelin.privatalk.feature.chat.MessageRetryCallback;

public class OutgoingMessageViewHolder extends MessageViewHolder {

    private TextView statusTextView;

    private ImageView failedImageView;

    /**
     * Its background is switched together with messageTextView's in every state change below, so
     * both parts of the bubble always show the same state.
     */
    private View triangleView;

    public OutgoingMessageViewHolder(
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

        triangleView = root.findViewById(R.id.triangle);

        statusTextView = root.findViewById(R.id.status);

        failedImageView = root.findViewById(R.id.failedImage);
        // Tapping the failed-send icon calls resendMessage from the parent.
        failedImageView.setOnClickListener(view -> resendMessage());
    }

    @Override
    public void setFileIcon(Drawable icon) {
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

        // Null hides the label with GONE, so it takes no space; any other string, including an
        // empty one, is shown.
        if (status == null) {

            statusTextView.setVisibility(View.GONE);

        } else {

            statusTextView.setText(status);
            statusTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showProgress() {

        // Switches both bubble parts to the in-progress drawables; no percentage is shown, since
        // showProgress(int) is empty.
        triangleView.setBackgroundResource(R.drawable.custom_status_background);
        messageTextView.setBackgroundResource(R.drawable.custom_background);
    }

    @Override
    public void showProgress(int progress) {

    }

    @Override
    public void hideProgress() {

        // Restores the normal outgoing drawables but leaves the text color and the failed icon
        // unchanged, so an error state is cleared only by hideErrorIcon.
        triangleView.setBackgroundResource(R.drawable.triangle_background_outgoing);

        messageTextView.setBackgroundResource(R.drawable.right_bubble_background);
    }

    @Override
    public void showErrorIcon() {

        failedImageView.setVisibility(View.VISIBLE);

        triangleView.setBackgroundResource(R.drawable.custom_error_status_background);
        messageTextView.setBackgroundResource(R.drawable.custom_error_background);

        // On the error background the text takes the received-message color; hideErrorIcon
        // switches it back to the sent color.
        int textColor = ContextCompat.getColor(getContext(), R.color.colorReceivedMessageText);
        messageTextView.setTextColor(textColor);
    }

    @Override
    public void showErrorAndClose(int messageId) {
    }

    @Override
    public void closeView() {
    }

    @Override
    public void hideErrorIcon() {

        failedImageView.setVisibility(View.GONE);

        triangleView.setBackgroundResource(R.drawable.triangle_background_outgoing);
        messageTextView.setBackgroundResource(R.drawable.right_bubble_background);

        int textColor = ContextCompat.getColor(getContext(), R.color.colorSentMessageText);
        messageTextView.setTextColor(textColor);
    }

    @Override
    public int getMeasuredHeight() {

        // Adds the status label's height to the base height; when the status is null the label is
        // GONE.
        return super.getMeasuredHeight() + measureViewHeight(statusTextView);
    }
}
