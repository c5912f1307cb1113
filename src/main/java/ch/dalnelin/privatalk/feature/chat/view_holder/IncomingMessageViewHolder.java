/*
 * Renders a received text message row by filling in the sender's name, initials and round avatar.
 * The status, file-icon, progress and error hooks of MessageViewHolder are empty here. The setters
 * use views bound in instantiateViews, so they need that to have run first. The avatar loads
 * through Glide. It falls back to the purple anonymous drawable when the context is missing, when
 * the hosting activity is ending, or when any exception is thrown during the load. The measured
 * height is the parent's height plus the name label.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.message.MessageActivityDialogHandler;
import ch.dalnelin.privatalk.commons.util.GlideUtil;
import ch.dalnelin.privatalk.feature.chat.MessageRetryCallback;

import com.bumptech.glide.Glide;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.circleimageview.CircleImageView;

public class IncomingMessageViewHolder extends MessageViewHolder {

    private CircleImageView contactImage;

    /**
     * Both labels are bound in instantiateViews and are null until then, so setParticipantName and
     * setInitials throw NullPointerException if called earlier.
     */
    private TextView initials, participantName;

    public IncomingMessageViewHolder(
            View itemView,
            MessageRetryCallback callback,
            MessageActivityDialogHandler dialogHandler) {

        super(itemView, callback, dialogHandler);
    }

    /**
     * No status is shown for this row type, so the status string is ignored.
     */
    @Override
    public void setMessageStatus(String status) {
    }

    @Override
    protected void initializeView() {

        super.initializeView();
    }

    @Override
    protected void instantiateViews() {

        // The incoming layout must contain these ids; findViewById returns null for a missing id,
        // and the later setters would then fail.
        initials = root.findViewById(R.id.initials);
        participantName = root.findViewById(R.id.contactName);
        contactImage = root.findViewById(R.id.contactImage);
    }

    @Override
    public void setFileIcon(Drawable icon) {
    }

    @Override
    public void setParticipantName(String name) {

        participantName.setText(name);
    }

    @Override
    public void setInitials(String value) {

        // Null or empty initials hide the label with INVISIBLE, which keeps its layout space so
        // the row does not shift; the avatar image is left unchanged.
        if (TextUtils.isEmpty(value)) {

            initials.setVisibility(View.INVISIBLE);

        } else {

            // When initials are shown, the avatar is reset to the anonymous drawable so the
            // letters sit on it rather than on whatever image the view showed before.
            contactImage.setImageResource(R.drawable.anonymous_purple);

            initials.setText(value);
            initials.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The url is resolved through GlideUtil.getUrl, and every early exit or failure leaves the
     * anonymous purple drawable in contactImage instead of a stale image.
     */
    @Override
    public void setProfileImageFromUrl(String url) {

        try {
            
            // Skip the load if the hosting activity is destroyed or finishing
            Context context = getContext();

            // instanceof is false for null, so a null context skips this block and is caught by
            // the separate check below, before getApplicationContext could throw on it.
            if (context instanceof Activity) {

                Activity activity = (Activity) context;

                if (activity.isDestroyed() || activity.isFinishing()) {

                    Console.log(IncomingMessageViewHolder.class.getSimpleName()
                            + " :: Skipping image load - activity is destroyed/finishing");

                    if (contactImage != null) {

                        contactImage.setImageResource(R.drawable.anonymous_purple);
                    }

                    return;
                }
            }

            // Additional defensive check
            if (context == null) {

                Console.log(IncomingMessageViewHolder.class.getSimpleName()
                        + " :: Skipping image load - context is null");

                if (contactImage != null) {

                    contactImage.setImageResource(R.drawable.anonymous_purple);
                }

                return;
            }

            // Prefer the application context for Glide
            Context appContext = context.getApplicationContext();

            // Both branches build the same request and differ only in the context passed to
            // Glide.with; with the application context the request is tied to the application
            // lifetime rather than to this screen.
            if (appContext != null) {

                Glide

                        .with(appContext)
                        .load(GlideUtil.getUrl(url))
                        .centerCrop()
                        .placeholder(R.drawable.anonymous_purple)
                        .error(R.drawable.anonymous_purple)
                        .into(contactImage);

            } else {

                // Fallback to regular context if application context is null

                Glide

                        .with(context)
                        .load(GlideUtil.getUrl(url))
                        .centerCrop()
                        .placeholder(R.drawable.anonymous_purple)
                        .error(R.drawable.anonymous_purple)
                        .into(contactImage);
            }

        } catch (IllegalArgumentException e) {

            // Log and suppress the error

            Console.error(IncomingMessageViewHolder.class.getSimpleName()
                    + " :: Glide IllegalArgumentException (likely destroyed activity): " + e.getMessage());

            // Ensure we have a fallback image
            if (contactImage != null) {

                contactImage.setImageResource(R.drawable.anonymous_purple);
            }

        } catch (Exception e) {

            // Catch any other unexpected exceptions during image loading

            Console.error(IncomingMessageViewHolder.class.getSimpleName()
                    + " :: Error loading profile image: " + e.getMessage());

            // Logs the full throwable as well as its message, which the IllegalArgumentException
            // branch above does not do.
            Console.error(e);

            // Ensure we have a fallback image
            if (contactImage != null) {

                contactImage.setImageResource(R.drawable.anonymous_purple);
            }
        }
    }

    /**
     * Progress, close and error callbacks are all empty for this row type, so calls to them have
     * no visible effect.
     */
    @Override
    public void showProgress() {

    }

    @Override
    public void showProgress(int progress) {

    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void hideErrorIcon() {
    }

    @Override
    public void showErrorAndClose(int messageId) {
    }

    @Override
    public void closeView() {
    }

    @Override
    public void showErrorIcon() {
    }

    @Override
    public int getMeasuredHeight() {

        // Adds the name label's height, measured with the parent's measureViewHeight, to the base
        // height so callers sizing the row count that extra line.
        return super.getMeasuredHeight() + measureViewHeight(participantName);
    }
}
