package ch.dalnelin.privatalk.commons.audio;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;

import com.dalrovia.commons.obtain.OnObtain;

/**
 * Adapts the share insert result back to a message obtainer: whether the insert succeeds or fails,
 * the outcome goes to the wrapped obtainer.
 */
class ShareMessageCallback implements OnObtain<FileShareEntity> {

    final OnObtain obtainer;
    final MessageEntity message;

    ShareMessageCallback(MessageEntity message, final OnObtain obtainer) {

        this.message = message;
        this.obtainer = obtainer;
    }

    @Override
    public void onCompleted(FileShareEntity result) {

        // The inserted share is ignored; the waiting obtainer gets the message the share was built
        // for, so the upload can start.
        obtainer.onCompleted(message);
    }

    @Override
    public void onFailure(@NonNull Throwable exception) {

        obtainer.onFailure(exception);
    }
}
