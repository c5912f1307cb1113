/*
 * Offers four ways to attach something to a chat: gallery media, a new camera photo, any openable
 * document, or a recorded audio message. Each button closes the dialog and starts an activity for
 * a result on the SekurActivity with a request code from Const, so the results arrive in that
 * activity. For the camera, the target file and its FileProvider Uri are kept in fields, and
 * getOutputFile lets the owner read that file once the result comes back. The dialog is built
 * lazily in show and cleared in dismiss, so calling show while it is open only logs a warning.
 */
package ch.dalnelin.privatalk.activity.message;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import ch.dalnelin.privatalk.R.id;
import ch.dalnelin.privatalk.R.layout;
import ch.dalnelin.privatalk.R.string;
import ch.dalnelin.privatalk.R.style;
import ch.dalnelin.privatalk.activity.AudioMessagingActivity;
import ch.dalnelin.privatalk.activity.SekurActivity;
import ch.dalnelin.privatalk.commons.audio.AudioMessaging;
import ch.dalnelin.privatalk.commons.audio.IAudioMessaging;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import java.io.File;

public class AttachFileDialog {

    /**
     * Null whenever no dialog is open; show builds one only when this is null.
     */
    private Dialog dialog;
    /**
     * Set by the camera button to the empty .jpg the camera app is asked to write into;
     * setOutputFile lets the owner set it directly.
     */
    private File outputFile;
    private Uri outputFileUri;
    private final SekurActivity context;

    AttachFileDialog(final SekurActivity context) {

        this.context = context;
    }

    public void dismiss() {

        if (dialog != null) {

            Console.log("We are about to dismiss file attach dialog.");

            dialog.dismiss();
            dialog = null;
        }
    }

    File getOutputFile() {

        return outputFile;
    }

    void setOutputFile(File outputFile) {

        this.outputFile = outputFile;
    }

    public void show(long chatId) {

        if (dialog == null) {

            View view = LayoutInflater.from(context)
                    .inflate(layout.dialog_message_activity_attach_file, null);

            ContextThemeWrapper ctw = new ContextThemeWrapper(context, style.AlertDialog);
            dialog = new AlertDialog.Builder(ctw, style.AlertDialog)
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(dialogInterface -> {

                        // Back or an outside touch goes through dismiss, so the field is cleared
                        // and the next show builds a fresh dialog.
                        dismiss();

                    }).create();

            View buttonGallery = view.findViewById(id.button_message_activity_attach_file_gallery);
            View buttonCamera = view.findViewById(id.button_message_activity_attach_file_camera);
            View buttonDocument = view.findViewById(id.button_message_activity_attach_file_document);
            View buttonAudio = view.findViewById(id.button_message_activity_attach_file_audio);

            // Request codes: 1001 camera, 1002 gallery, 1003 documents, 1004 audio
            if (buttonGallery != null) {

                buttonGallery.setOnClickListener((View v) -> {

                    dismiss();

                    Console.log("We are about to attach file from gallery.");

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.putExtra(
                            Intent.EXTRA_MIME_TYPES,

                            new String[]{
                                    "image/*",
                                    "video/*",
                                    "audio/*"
                            }
                    );
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    String title = context.getString(string.dialog_message_activity_attach_file_title);
                    context.startActivityForResult(Intent.createChooser(intent, title), Const.REQUEST_GALLERY_PHOTO);
                });
            }

            if (buttonCamera != null) {

                buttonCamera.setOnClickListener(v -> {

                    dismiss();

                    Console.log("We are about to attach file from camera.");

                    try {

                        // App-specific external storage; getExternalFilesDir returns null when
                        // that storage is unavailable, and that case is only logged below.
                        File file = context.getExternalFilesDir(null);

                        if (file != null) {

                            // Directory is the external files dir plus the page_title_login string
                            // with spaces turned into underscores. The file name is
                            // System.currentTimeMillis() followed by .jpg.
                            String pictureFilePathNew = file.getAbsolutePath() +
                                    File.separator +
                                    context.getString(string.page_title_login)
                                            .replace(" ", "_") +
                                    File.separator;

                            File newFile = new File(pictureFilePathNew);

                            if (!newFile.exists()) {

                                // A failed mkdirs is only logged, and the flow goes on.
                                if (!newFile.mkdirs()) {

                                    Console.error("Could not make directory: %s", newFile.getAbsolutePath());
                                }
                            }

                            pictureFilePathNew += System.currentTimeMillis() + ".jpg";

                            outputFile = new File(pictureFilePathNew);
                            try {

                                if (!outputFile.createNewFile()) {

                                    Console.error("Could not create file: %s", outputFile);
                                }

                            } catch (Exception e) {

                                Console.error(e);
                            }

                            String packageName = context.getApplicationContext().getPackageName();
                            // The authority is the package name plus .generic.provider. It must
                            // match a FileProvider declared for the app whose paths cover this
                            // directory; otherwise getUriForFile throws, and the outer catch logs
                            // the exception.
                            String authority = packageName + ".generic.provider";

                            outputFileUri = FileProvider.getUriForFile(context, authority, outputFile);

                            Console.debug("File output uri: %s", outputFileUri);

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // EXTRA_OUTPUT makes the camera app write the full-size image into
                            // outputFileUri, and the grant flags let it write through that content
                            // Uri.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            String title = context.getString(string.dialog_message_activity_attach_capture_title);
                            context.startActivityForResult(Intent.createChooser(intent, title), Const.REQUEST_CAMERA_PHOTO);

                        } else {

                            Console.error("External file is null");
                        }

                    } catch (Exception e) {

                        Console.error(e);
                    }
                });
            }

            if (buttonDocument != null) {

                buttonDocument.setOnClickListener(v -> {

                    dismiss();

                    Console.log("We are about to attach file from documents.");

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");

                    // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    context.startActivityForResult(Intent.createChooser(intent,

                            context.getString(string.dialog_message_activity_attach_file_documents_title)),
                            Const.REQUEST_DOCUMENT);
                });
            }

            if (buttonAudio != null) {

                buttonAudio.setOnClickListener(v -> {

                    dismiss();

                    IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;

                    // Playback is stopped before the audio screen opens. A failure to stop is
                    // logged, and the activity still starts.
                    if (audioMessaging.isPlaying()) {

                        try {

                            audioMessaging.stopPlaying();

                        } catch (Exception e) {

                            Console.error(e);
                        }
                    }

                    Intent intent = new Intent(context, AudioMessagingActivity.class);
                    // The chat id travels to AudioMessagingActivity as the CHAT_ID extra.
                    intent.putExtra(Const.CHAT_ID, chatId);

                    // Started for a result in this task either way (a new task would cancel the
                    // result at once).
                    if (audioMessaging.isPlaying() || audioMessaging.isRecording()) {

                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    } else {

                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }

                    context.startActivityForResult(intent, Const.REQUEST_AUDIO);
                });
            }

            Console.log("We are about to show file attach dialog.");

            dialog.show();

        } else {

            Console.warning("File attach dialog is already opened.");
        }
    }
}
