/*
 * Runs the profile screen and the flow that turns a camera shot or gallery pick into a profile
 * bitmap. A storage-permission result launches the gallery, or a camera capture into a new file
 * shared through a FileProvider. onActivityResult passes the image Uri to setProfileImage. On
 * Executor.MAIN that method decodes the image, stages it as a JPEG, re-decodes it at profile size
 * and rotates it by the angle from getImageRotationDegrees. It then hands the bitmap to the
 * fragment's presenter. Going offline finishes the screen, and a profile-photo broadcast restarts
 * it.
 */
package ch.dalnelin.privatalk.feature.profile;

import annotations.FieldKeep;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.SekurActivity;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.feature.home.impl.ProfilePhotoChangedBroadcastReceiver;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.FileUtil;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.navigation.Navigator;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProfileActivity extends SekurActivity implements ProfilePhotoChangedBroadcastReceiver.Callbacks {

    /**
     * Content Uri the camera app writes into. It is set just before capture and read when the
     * result arrives, and it is kept in instance state because the activity can be recreated while
     * the camera is in front.
     */
    private Uri cameraOutputFileUri;
    /**
     * Created anew on every onCreate; setProfileImage reaches its presenter to deliver the final
     * bitmap.
     */
    private ProfileFragment profileFragment;
    /**
     * Registered in onCreate and unregistered in onDestroy; its callback is onProfilePhotoChanged
     * below.
     */
    private ProfilePhotoChangedBroadcastReceiver profilePhotoChangedBroadcastReceiver;

    @Override
    protected boolean getFitInsideSystemBoundaries() {

        return true;
    }

    @Override
    @FieldKeep
    @NonNull
    protected View mainView() {

        return findViewById(R.id.main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reads back the Uri stored under the same key in onSaveInstanceState, so a camera result
        // after recreation still finds its file.
        if (savedInstanceState != null) {

            cameraOutputFileUri = savedInstanceState.getParcelable("cameraOutputFileUri");
        }

        setContentView(R.layout.activity_profile);

        setupActionBar();

        profilePhotoChangedBroadcastReceiver = new ProfilePhotoChangedBroadcastReceiver(this);
        registerReceiver(profilePhotoChangedBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_PROFILE_PHOTO));

        profileFragment = new ProfileFragment();
        // commitAllowingStateLoss lets the add go through even if instance state has already been
        // saved.
        getFragmentManager().beginTransaction().add(R.id.profile_fragment, profileFragment).commitAllowingStateLoss();
    }

    @Override
    protected void handleStoragePermissionsResults(boolean granted) {

        super.handleStoragePermissionsResults(granted);

        if (granted) {

            // getForRequest says which action asked for storage access; codes other than gallery
            // and camera do nothing here.
            if (getForRequest() == Const.REQUEST_GALLERY_PHOTO) {

                Navigator.startGalleryActivity(this);

            } else if (getForRequest() == Const.REQUEST_CAMERA_PHOTO) {

                File rootDir = getExternalFilesDir(null);

                // With no external files directory available, no capture is launched.
                if (rootDir != null) {

                    // Subdirectory named by a string resource with spaces turned into underscores,
                    // so a name "A B" gives ".../A_B/".
                    String photoDirectory = rootDir.getAbsolutePath() + File.separator
                            + this.getString(2131886135).replace(" ", "_")
                            + File.separator;

                    File photoDir = new File(photoDirectory);

                    if (!photoDir.exists()) {

                        // A mkdirs failure is only logged, and so is a failure to create the file
                        // below; the capture is launched either way.
                        if (!photoDir.mkdirs()) {

                            Console.error("Could not make directory: %s", photoDir.getAbsolutePath());
                        }
                    }

                    // The file name is the current epoch milliseconds plus ".jpg", so a value of
                    // 123 gives "123.jpg".
                    String fileUri = photoDirectory + System.currentTimeMillis() + ".jpg";

                    File file = new File(fileUri);

                    try {

                        if (!file.createNewFile()) {

                            Console.error("Could not create file: %s", file);
                        }

                    } catch (Exception e) {

                        Console.error(e);
                    }

                    // The authority is the package name plus ".generic.provider"; FileProvider
                    // throws if no provider with that authority is declared.
                    cameraOutputFileUri = FileProvider.getUriForFile(
                            this, getApplicationContext().getPackageName() + ".generic.provider", file
                    );

                    Console.debug("File output uri: %s", cameraOutputFileUri);

                    Intent photoCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    photoCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputFileUri);
                    // Lets the camera app read and write the content Uri it was given as
                    // EXTRA_OUTPUT.
                    photoCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    photoCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    startActivityForResult(Intent.createChooser(photoCameraIntent, getString(R.string.select_profile_photo)),
                            Const.REQUEST_CAMERA_PHOTO);
                }
            }
        }
    }

    @Override
    protected void showStoragePermissionsErrorDialog() {

        DialogFactory.createInformationDialog(this, R.string.configuration_check_permissions_storage_profile_photo, R.string.error);
    }

    @Override
    protected void handleNetwork() {

        super.handleNetwork();

        // The offline check runs on Executor.MAIN, while the toast and finish are posted to
        // Executor.UI; isFinishing skips screens already closing.
        Executor.MAIN.execute(() -> {

            if (NetworkUtil.isOffline() && !isFinishing()) {

                Executor.UI.execute(() -> {

                    Toast.makeText(ProfileActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results arriving while the screen closes are dropped without reaching super.
        if (isFinishing()) {

            return;
        }

        // Cancelled or failed results return here; super still sees them (the base's access check).
        if (resultCode != Activity.RESULT_OK) {

            Console.error("Result not OK");

            super.onActivityResult(requestCode, resultCode, data);

            return;

        } else {

            switch (requestCode) {

                case Const.REQUEST_CAMERA_PHOTO:

                    // The camera wrote its image to EXTRA_OUTPUT, so the saved Uri is used rather
                    // than anything in data.
                    setProfileImage(cameraOutputFileUri);

                    break;

                case Const.REQUEST_GALLERY_PHOTO:

                    // A gallery pick returns the chosen image's Uri in the result intent.
                    Uri selectedImage = data.getData();

                    setProfileImage(selectedImage);

                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every failure path (null Uri, undecodable image, missing storage directory, IOException)
     * posts the impossible_to_load_image error to Executor.UI. Only success reaches the presenter.
     */
    private void setProfileImage(final Uri imageUri) {

        Executor.MAIN.execute(() -> {

            if (imageUri != null) {

                InputStream iS = null;

                int rotationInDegrees = getImageRotationDegrees(imageUri);

                int rotation = rotationInDegrees;

                if (rotationInDegrees < 0) {

                    rotation = -rotationInDegrees;
                }

                // Normalize to a multiple of 90 degrees below 360
                rotationInDegrees = rotation % 360;
                // For example, -450 becomes 450, then 90, and stays 90; 200 becomes 180, since
                // integer division drops the remainder.
                rotation = rotationInDegrees / 90 * 90;

                try {

                    iS = getContentResolver().openInputStream(imageUri);
                    // Decodes at full size; null means the stream is not a decodable image.
                    Bitmap selectedImage = BitmapFactory.decodeStream(iS);

                    if (selectedImage == null) {

                        Console.error("Could not decode image");
                        Executor.UI.execute(() -> showError(R.string.impossible_to_load_image));
                        return;
                    }

                    // The staging file is the fixed name Privatalk_Avatar.jpg in the app's
                    // external Downloads directory, so each new pick overwrites the last one.
                    String storagePathDir = Environment.DIRECTORY_DOWNLOADS;
                    File baseDir = ContextProviderImpl.INSTANCE.getContext().getExternalFilesDir(storagePathDir);

                    if (baseDir == null) {

                        Console.error("Storage dire. is null");
                        Executor.UI.execute(() -> showError(R.string.impossible_to_load_image));

                    } else {

                        FileOutputStream outputStream = null;
                        BufferedOutputStream bos = null;
                        File mediaStorageDir = new File(baseDir.getAbsolutePath(), "Privatalk_Avatar.jpg");

                        try {

                            outputStream = new FileOutputStream(mediaStorageDir);
                            bos = new BufferedOutputStream(outputStream);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The image is re-encoded as JPEG at quality 80. The full-size bitmap
                            // is recycled right after so its memory is freed before the sampled
                            // decode below.
                            selectedImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);

                            selectedImage.recycle();

                            selectedImage = null;
                            byte[] byteArray = stream.toByteArray();

                            bos.write(byteArray);
                            bos.flush();
                            bos.close();
                            // Streams are nulled once closed so the finally block does not close
                            // them again.
                            bos = null;

                            outputStream.close();
                            outputStream = null;

                            // Re-reads the staged file sampled toward PROFILE_PHOTO_WIDTH by
                            // PROFILE_PHOTO_HEIGHT. A null result skips rotation and is passed on
                            // as is.
                            Bitmap decodeBitmap = FileUtil.decodeSampledBitmapFromResource(mediaStorageDir.getAbsolutePath(), Const.PROFILE_PHOTO_WIDTH, Const.PROFILE_PHOTO_HEIGHT);

                            // After normalization only 90, 180 or 270 get here; 0 leaves the
                            // bitmap untouched.
                            if (rotation > 0 && decodeBitmap != null) {

                                Matrix mat = new android.graphics.Matrix();
                                mat.setRotate(rotation);

                                Bitmap bitmapRotated = Bitmap.createBitmap(decodeBitmap, 0, 0,
                                        decodeBitmap.getWidth(), decodeBitmap.getHeight(), mat, true);

                                // The unrotated bitmap is recycled once the filtered, rotated copy
                                // exists.
                                decodeBitmap.recycle();
                                decodeBitmap = bitmapRotated;
                            }

                            // Called on the executor thread, not the UI thread.
                            profileFragment.presenter.photoAcquired(decodeBitmap);

                        } catch (IOException exception) {

                            Console.error(exception);
                            Executor.UI.execute(() -> showError(R.string.impossible_to_load_image));

                        } finally {

                            // Closes only streams that an exception left open.
                            try {

                                if (bos != null) {

                                    bos.close();
                                }

                                if (outputStream != null) {

                                    outputStream.close();
                                }

                            } catch (IOException exception) {

                                Console.error(exception);
                            }
                        }
                    }

                } catch (IOException exception) {

                    Console.error(exception);
                    Executor.UI.execute(() -> showError(R.string.impossible_to_load_image));

                } finally {

                    try {

                        if (iS != null) {

                            iS.close();
                        }
                    } catch (IOException exception) {

                        Console.warning(exception);
                    }
                }

            } else {

                Console.error("Gallery image uri is null");
                Executor.UI.execute(() -> showError(R.string.impossible_to_load_image));
            }
        });
    }

    /**
     * First asks the content provider for the image's ORIENTATION column and returns any non-zero
     * value as is. Otherwise it reads the EXIF orientation tag and maps ROTATE_90, ROTATE_180 and
     * ROTATE_270 to 90, 180 and 270. Any other tag value, a missing tag or an IOException yields
     * 0.
     */
    public int getImageRotationDegrees(@NonNull Uri imageFile) {

        int rotation = 0;
        boolean rotationPresent = false;

        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = ContextProviderImpl.INSTANCE.getContext()
                .getContentResolver().query(imageFile, orientationColumn, null, null, null);

        if (cursor != null) {
            // A cursor with no columns or no rows leaves rotation at 0, which sends the lookup to
            // EXIF.
            if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
                rotation = cursor.getInt(cursor.getColumnIndex(orientationColumn[0]));
                rotationPresent = rotation != 0;
            }

        }

        if (cursor != null) {

            cursor.close();
        }

        if (rotationPresent) {

            return rotation;

        } else {

            InputStream is = null;

            try {

                is = getContentResolver().openInputStream(imageFile);
                ExifInterface exif = is != null ? new ExifInterface(is) : null;

                if (exif != null) {

                    // A missing tag reads as ORIENTATION_NORMAL, which falls through the switch to
                    // return 0.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {

                        case ExifInterface.ORIENTATION_ROTATE_90:

                            return 90;

                        case ExifInterface.ORIENTATION_ROTATE_180:

                            return 180;

                        case ExifInterface.ORIENTATION_ROTATE_270:

                            return 270;
                    }
                }
            } catch (IOException exception) {

                Console.error(exception);
            } finally {

                try {

                    if (is != null) {

                        is.close();
                    }
                } catch (IOException exception) {

                    Console.warning(exception);
                }
            }
        }

        return rotation;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);
        // Read back in onCreate; see the field comment.
        outState.putParcelable("cameraOutputFileUri", cameraOutputFileUri);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(profilePhotoChangedBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            // The toolbar's up arrow goes through the base class's onBack.
            onBack();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the layout's toolbar the action bar, with an up arrow and the profile title.
     */
    private void setupActionBar() {

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.profile);
        }
    }

    @Override
    public void onProfilePhotoChanged() {

        // Relaunches with the same intent after finishing, so the whole screen is rebuilt.
        Intent refresh = getIntent();
        finish();
        startActivity(refresh);
    }
}
