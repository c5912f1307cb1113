/*
 * A list preference that shows a round profile photo with an initials overlay; tapping it offers
 * camera, gallery or remove, and the choice goes to a registered Callbacks listener. onCreateView
 * caches the two views, and onBindView reads the stored photo URL under "PROFILE_KEYS.PHOTO" and
 * loads it with Glide. setInitialsText supplies the overlay text, which is shown only when there
 * is no URL, so callers set the text before the URL.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.dalnelin.privatalk.R;

import com.bumptech.glide.Glide;
import com.dalrovia.widget.circleimageview.CircleImageView;

/**
 *  User interface for changing profile photo
 */
public class ProfilePhotoPreference extends ListPreference {

    /**
     * Dialog item indexes 0, 1 and 2 map to these three methods in order.
     */
    public interface Callbacks {
        void photoFromCamera();
        void photoFromGallery();
        void removeProfilePhoto();
    }
    
    /**
     * The view fields stay null until onCreateView runs, and the methods below check for that.
     */
    private TextView initials;
    private String initialsText;
    private Callbacks listener;
    private CircleImageView profileImage;

    public ProfilePhotoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ProfilePhotoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfilePhotoPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ProfilePhotoPreference(Context context) {
        super(context);
    }

    /**
     * The overlay is shown only when initialsText is non-empty and the URL is empty. For example,
     * "AB" with a null URL is shown, and "AB" with any URL is hidden. INVISIBLE keeps the
     * overlay's space in the layout.
     */
    private void setInitials(String imageURL) {

        if(initials != null) {

            if(TextUtils.isEmpty(initialsText) || !TextUtils.isEmpty(imageURL)){

                initials.setVisibility(View.INVISIBLE);

            }
            else {

                initials.setText(initialsText);
                initials.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

        SharedPreferences preferences = getSharedPreferences();

        // null means no photo URL is stored, which lets the initials show.
        String url = preferences.getString("PROFILE_KEYS.PHOTO", null);

        setProfileImageUrl(url);

        setInitials(url);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        View rootView = super.onCreateView(parent);
        initials = rootView.findViewById(R.id.initials);
        profileImage = rootView.findViewById(R.id.profile_photo);

        return rootView;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // The theme must be set on the builder's context before the items are added.
        builder.getContext().setTheme(R.style.AppTheme_Dialog_ProfilePreferences);
        // The order of the items fixes the indexes in the switch below, so the two must change
        // together.
        builder.setItems(new CharSequence[]{
                getContext().getString(R.string.title_camera),
                getContext().getString(R.string.title_gallery),
                getContext().getString(R.string.title_remove)}, (dialog, which) -> {

            // Taps made after unregisterListener are ignored.
            if(listener == null){
                return;
            }

            switch (which) {
                case 0:
                    listener.photoFromCamera();
                    break;
                case 1:
                    listener.photoFromGallery();
                    break;
                case 2:
                    listener.removeProfilePhoto();
                    break;
                default:
            }
        });
        // Null buttons remove the OK and Cancel buttons the list preference would add, so picking
        // an item is the only action.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    public void registerListener(Callbacks photoListener) {
        listener = photoListener;
    }

    public void setInitialsText(String text) {
        initialsText = text;
    }

    public void setProfileImageUrl(String url) {

        setInitials(url);

        // Before the view exists, only the initials state is touched. onBindView loads the photo
        // later from the stored URL.
        if (profileImage == null) {
            return;
        }

        Glide.with(getContext()).load(url).centerCrop().placeholder(R.drawable.profile_photo_placeholder).into(profileImage);
    }

    public void unregisterListener() {
        listener = null;
    }
}
