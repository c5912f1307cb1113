/*
 * Asks whether to abort the upload of one message. Abort passes the held MessageEntity to
 * Messaging.abortUpload and closes the dialog; Cancel just closes it. The entity arrives only
 * through the one-argument constructor, so an instance made by the no-argument constructor
 * dismisses itself in onCreate before any view uses the entity.
 */
package ch.dalnelin.privatalk.activity.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R.id;
import ch.dalnelin.privatalk.R.layout;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.message.Messaging;

import com.dalrovia.commons.logging.Console;

import java.util.Objects;

public class AbortUploadDialog extends DialogFragment {

    private final MessageEntity entity;

    public AbortUploadDialog(MessageEntity entity) {

        this.entity = entity;
    }

    /**
     * Used by the framework when it restores the dialog; the message is not known then, so the
     * dialog closes and is shown again from its row.
     */
    public AbortUploadDialog() {

        this.entity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // dismissAllowingStateLoss is used because this can run while state is being restored,
        // when a plain dismiss may throw IllegalStateException.
        if (entity == null) {

            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The title must be removed before content is set, hence here in onCreateView. With
        // outside touches disabled, only the two buttons close the dialog.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(layout.dialog_message_abort_upload, container, false);

        View buttonAbort = view.findViewById(id.button_message_abort_upload_abort);
        View buttonCancel = view.findViewById(id.button_message_abort_upload_cancel);

        buttonAbort.setOnClickListener(v -> {

            Console.log("We are about to abort upload for chat ID: %s", entity.chatId);

            Messaging.INSTANCE.abortUpload(entity);

            dismiss();
        });

        buttonCancel.setOnClickListener(v -> dismiss());

        return view;
    }
}
