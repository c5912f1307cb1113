package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import ch.dalnelin.privatalk.feature.profile.ProfileActivity;
import ch.dalnelin.privatalk.feature.profile.ProfileFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static ch.dalnelin.privatalk.ProfileTest.alice;
import static ch.dalnelin.privatalk.ProfileTest.open;
import static ch.dalnelin.privatalk.ProfileTest.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** alice picks a photo from the gallery or takes one with the camera; it is uploaded and her profile shows it instead of initials. */
public class ProfilePhotoUploadTest extends StandInTest {

    @Test
    public void galleryPhotoIsUploadedAndShown() throws Exception {

        ProfileFragment profile = profile();
        Activity activity = profile.getActivity();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initials).getVisibility());

        // The picked image: a real 1100 x 1100 PNG, as a file Uri.
        File png = new File(activity.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(1100, 1100, BufferedImage.TYPE_INT_RGB), "png", png);

        ShadowActivity.IntentForResult pick = choose(profile, 1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        String url = shownAfter(activity, "");
        // Sampled down by 2 to stay just above 512 x 512, sent as PNG.
        BufferedImage sent = ImageIO.read(new URL(url));
        assertEquals(550, sent.getWidth());
        assertEquals(550, sent.getHeight());
        waitFor("bob sees alice's photo", () -> LaunchApp.api("bob", "contacts", "list").toString().contains(url));
    }

    @Test
    public void cameraPhotoIsUploadedAndShown() throws Exception {

        ProfileFragment profile = profile();
        Activity activity = profile.getActivity();
        String before = alice().get("img512").getAsString();

        ShadowActivity.IntentForResult chooser = choose(profile, 0);
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera writes a real JPEG where the app's provider maps the Uri ("files" = the app's external files dir).
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(activity.getExternalFilesDir(null), output.getPath().substring("/files/".length()));
        assertTrue(ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        shownAfter(activity, before);
    }

    @Test
    public void cameraPhotoIsUploadedAfterTheScreenIsRecreated() throws Exception {

        ProfileFragment profile = profile();
        Activity activity = profile.getActivity();
        String before = alice().get("img512").getAsString();
        // FileProvider keeps the roots of an earlier test of this JVM, whose files dir was another.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();

        ShadowActivity.IntentForResult chooser = choose(profile, 0);
        Uri output = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(activity.getExternalFilesDir(null), output.getPath().substring("/files/".length()));
        assertTrue(ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo));

        // The system drops the screen while the camera is in front and builds it again from its saved state.
        Bundle saved = new Bundle();
        ReflectionHelpers.callInstanceMethod(activity, "onSaveInstanceState", ClassParameter.from(Bundle.class, saved));
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, activity.getIntent()).setup(saved).get();
        again.onActivityResult(1001, Activity.RESULT_OK, null);

        waitFor("new photo on the server", () -> !alice().get("img512").getAsString().equals(before));
    }

    // Taps Photo and the item (camera, gallery, remove), allows the storage access the app asks for, and returns what it starts.
    private static ShadowActivity.IntentForResult choose(ProfileFragment profile, int item) throws Exception {

        Activity activity = profile.getActivity();
        ((AlertDialog) open(profile, "PROFILE_KEYS.PHOTO").getDialog()).getListView().performItemClick(null, item, item);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        waitFor("photo source opened", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    // Waits until the server holds a photo of alice other than before; the profile screen rebuilds itself and shows it.
    private static String shownAfter(Activity activity, String before) throws Exception {

        waitFor("new photo on the server", () -> !alice().get("img512").getAsString().equals(before));

        Activity shown = LaunchApp.follow(activity, 5_000);
        assertTrue(shown != activity && shown instanceof ProfileActivity);
        waitFor("photo shown", () -> shown.findViewById(R.id.initials).getVisibility() == View.INVISIBLE
                && ((ImageView) shown.findViewById(R.id.profile_photo)).getDrawable() instanceof BitmapDrawable);

        return alice().get("img512").getAsString();
    }
}
