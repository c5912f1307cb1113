/*
 * Loads, writes and orients image files and copies raw resources. decodeSampledBitmapFromResource
 * first reads only an image's bounds, then lets calculateInSampleSize pick a power-of-two shrink
 * factor, decodes at that size and hands the result to fixImageOrientation. That method reads the
 * EXIF orientation and, where needed, calls rotateImage, which recycles its input.
 * copyFromResources, createFileFromBitmap and getPathFromUri each stand alone.
 */
package ch.dalnelin.privatalk.commons.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalrovia.commons.logging.Console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtil {

    private FileUtil() {

        // Prevents initialization
    }

    /**
     * Doubles the factor while both half-dimensions divided by it still exceed the request, so the
     * decoded image stays larger than requested. For 4000x3000 into 512x512 the halves are
     * 2000x1500: 1 gives 2000>512 and 1500>512, so 2; 2 gives 1000 and 750, so 4; 4 gives 500, so
     * it stops at 4 and decodes 1000x750. An image that already fits, or a failed bounds read
     * (outHeight of -1), gives 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {

                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static boolean copyFromResources(Context context, int resource, String path) throws IOException {

        File file = new File(path);

        // openFileOutput takes only the last name in path and writes into the app's private files
        // directory, while file.exists() below checks path as given. The result is therefore true
        // only when path names that same place, or a file already exists at path.
        FileOutputStream fileOutputStream = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
        InputStream inputStream = context.getResources().openRawResource(resource);

        byte[] buffer = new byte[8 * 1024];

        int read;

        // read returns -1 at the end of the stream, and only the first read bytes are written
        // because the last chunk is usually short.
        while ((read = inputStream.read(buffer)) != -1) {

            fileOutputStream.write(buffer, 0, read);
        }

        fileOutputStream.flush();
        fileOutputStream.close();
        inputStream.close();

        return file.exists();
    }

    public static File createFileFromBitmap(Bitmap bitmap) throws IOException, IllegalArgumentException {

        if (bitmap == null) {

            throw new IllegalArgumentException("Bitmap is null");
        }

        // The file goes in the default temp directory with prefix "ptt" and suffix ".png"; the
        // caller owns it and must delete it.
        File image = File.createTempFile("ptt", ".png");

        FileOutputStream fos = new FileOutputStream(image);

        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        fos.close();

        return image;
    }

    public static Bitmap decodeSampledBitmapFromResource(String imagePath, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels; the sample
        // size is chosen from those values before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        return fixImageOrientation(bitmap, imagePath);
    }

    private static Bitmap fixImageOrientation(Bitmap bitmap, String imagePath) {

        ExifInterface exif;
        try {

            exif = new ExifInterface(imagePath);

        } catch (Exception e) {

            Console.warning("Could not get EXIF information for %s.", imagePath, e);

            return bitmap;
        }

        // EXIF values 3, 6 and 8 are the 180, 90 and 270 degree rotations. Every other value,
        // including the mirrored ones and undefined, returns the bitmap unchanged.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        Bitmap bitmapOut = null;

        switch (orientation) {

            case 3:
                bitmapOut = rotateImage(bitmap, 180);
                break;
            case 6:
                bitmapOut = rotateImage(bitmap, 90);
                break;
            case 8:
                bitmapOut = rotateImage(bitmap, 270);
                break;
            default:
                return bitmap;
        }

        return bitmapOut;
    }

    public static String getPathFromUri(Uri uri, Context context) {

        // Asks the provider for the DATA column. Without a cursor, without a row or without the
        // column, it falls back to the Uri's own path component.
        String[] projection = {MediaStore.Images.Media.DATA};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        String picturePath;

        if (cursor != null) {

            try {

                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                if (cursor.moveToFirst() && idx >= 0) {

                    picturePath = cursor.getString(idx);

                } else {

                    picturePath = uri.getPath();
                }

            } finally {

                cursor.close();
            }

        } else {

            picturePath = uri.getPath();
        }

        return picturePath;
    }

    private static Bitmap rotateImage(Bitmap source, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);

        // The source bitmap is unusable after this call; callers must keep only the returned one.
        source.recycle();

        return bmRotated;
    }
}
