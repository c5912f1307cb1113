/*
 * Renders a received file share with a file image, the sender's name, initials and avatar, and a
 * spinner shown while a transfer is in progress. Tapping the file image calls executeShare from
 * the parent. The default icon depends on whether the share is audio. Through setFileIcon, no icon
 * replaces the current image while Messaging reports the message as downloading. Avatar loading
 * falls back to the purple anonymous drawable on a null or ending context and on any Glide
 * exception, and the status, percent-progress and error callbacks are empty.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.message.MessageActivityDialogHandler;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.util.GlideUtil;
import ch.dalnelin.privatalk.feature.chat.MessageRetryCallback;

import com.bumptech.glide.Glide;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.circleimageview.CircleImageView;

public class IncomingShareViewHolder extends MessageShareViewHolder {

    private CircleImageView contactImage;

    /**
     * Set to indeterminate in instantiateViews; after that only its visibility changes, in
     * showProgress and hideProgress.
     */
    private ProgressBar progressBar;

    private ImageView fileImageView;

    private TextView initials, participantName;

    public IncomingShareViewHolder(
            View itemView,
            MessageRetryCallback callback,
            MessageActivityDialogHandler dialogHandler) {

        super(itemView, callback, dialogHandler);
    }

    @Override
    public void setMessageStatus(String status) {
    }

    @Override
    protected void initializeView() {

        super.initializeView();
    }

    @Override
    protected void instantiateViews() {

        initials = root.findViewById(R.id.initials);

        fileImageView = root.findViewById(R.id.fileImage);
        // The listener is bound once here, and each tap calls the parent's executeShare.
        fileImageView.setOnClickListener(view -> executeShare());

        participantName = root.findViewById(R.id.contactName);

        contactImage = root.findViewById(R.id.contactImage);

        progressBar = root.findViewById(R.id.progress);
        progressBar.setIndeterminate(true);
    }

    @Override
    protected void setDefaultFileIcon() {

        int resource;

        // An audio share gets the audio icon; a null share or any non-audio share gets the generic
        // unknown icon.
        if (share != null && share.isAudioMessage()) {

            resource = R.drawable.audio_message_flat;

        } else {

            resource = R.drawable.unknown_m;
        }

        // Routed through setFileIcon, so during a download this default is dropped as well and the
        // current image stays.
        Drawable icon = ContextCompat.getDrawable(getContext(), resource);

        setFileIcon(icon);
    }

    @Override
    public void setFileIcon(Drawable icon) {

        // Nothing is applied while Messaging.INSTANCE reports this message as downloading, and a
        // null icon is ignored, so this path never blanks the image.
        if (!Messaging.INSTANCE.isDownloading(this.message) && icon != null) {

            fileImageView.setImageDrawable(icon);
        }
    }

    @Override
    public void setParticipantName(String name) {

        participantName.setText(name);
    }

    @Override
    public void setInitials(String value) {

        // Null or empty hides the label but keeps its space; otherwise the avatar is reset to the
        // anonymous drawable beneath the letters.
        if (TextUtils.isEmpty(value)) {

            initials.setVisibility(View.INVISIBLE);

        } else {

            contactImage.setImageResource(R.drawable.anonymous_purple);

            initials.setText(value);
            initials.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The null-context check comes before the activity check here; the outcome matches the reverse
     * order because instanceof is false for null.
     */
    @Override
    public void setProfileImageFromUrl(String url) {

        try {
            
            Context context = getContext();
            
            if (context == null) {
                
                Console.log(IncomingShareViewHolder.class.getSimpleName()
                        + " :: Skipping image load - context is null");
                
                if (contactImage != null) {
                    
                    contactImage.setImageResource(R.drawable.anonymous_purple);
                }
                
                return;
            }
            
            if (context instanceof Activity) {

                Activity activity = (Activity) context;

                if (activity.isDestroyed() || activity.isFinishing()) {

                    Console.log(IncomingShareViewHolder.class.getSimpleName()
                            + " :: Skipping image load - activity is destroyed/finishing");

                    if (contactImage != null) {

                        contactImage.setImageResource(R.drawable.anonymous_purple);
                    }
                    
                    return;
                }
            }

            // Prefer the application context for Glide
            Context appContext = context.getApplicationContext();
            
            // Both branches build the same request and differ only in the context given to
            // Glide.with; the anonymous drawable serves as both placeholder and error image.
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
            
            Console.error(IncomingShareViewHolder.class.getSimpleName()
                    + " :: Glide IllegalArgumentException (likely destroyed activity): " + e.getMessage());
            
            // Ensure we have a fallback image
            if (contactImage != null) {
                
                contactImage.setImageResource(R.drawable.anonymous_purple);
            }
            
        } catch (Exception e) {
            
            // Catch any other unexpected exceptions during image loading
            
            Console.error(IncomingShareViewHolder.class.getSimpleName()
                    + " :: Error loading profile image: " + e.getMessage());
            
            // Logs the full throwable in addition to the message logged just above.
            Console.error(e);
            
            // Ensure we have a fallback image
            if (contactImage != null) {
                
                contactImage.setImageResource(R.drawable.anonymous_purple);
            }
        }
    }

    @Override
    public void showProgress() {

        // After the spinner appears, the icon is refreshed through the parent's no-argument
        // setFileIcon.
        progressBar.setVisibility(View.VISIBLE);

        setFileIcon();
    }

    /**
     * The bar is indeterminate, so a percentage is not shown.
     */
    @Override
    public void showProgress(int progress) {

    }

    @Override
    public void hideProgress() {

        // INVISIBLE keeps the spinner's space in the layout, so the row does not change size when
        // progress ends.
        progressBar.setVisibility(View.INVISIBLE);

        setFileIcon();
    }

    /**
     * Error and close callbacks are empty for this row type.
     */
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
}
