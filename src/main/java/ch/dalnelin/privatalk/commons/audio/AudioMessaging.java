/*
 * Coordinates recording, playback and sending of voice messages through one enum instance, whose
 * state is shared by every caller. Only one activity runs at a time: the recording, playing and
 * sending flags are checked before starting anything, and off() resets them. A message is sent in
 * this order. startRecording writes a temp .m4a file, stopRecording closes it but keeps the file,
 * chat id and elapsed seconds, and sendAudioMessage builds a message with a file share and inserts
 * the share before the upload use case runs. Upload results end in finishSending, which deletes
 * the file and clears all state. A once-per-second timer broadcasts status text, and events fan
 * out to weakly held subscribers.
 */
package ch.dalnelin.privatalk.commons.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.R;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntityBundle;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.storage.SekurDataDTO;
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.impl.UploadAudioMessageUseCase;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.interaction.JobExecutor;
import ch.dalnelin.privatalk.commons.interaction.UIThread;
import ch.dalnelin.privatalk.commons.util.ApplicationUtil;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that manages {@link MediaRecorder}, {@link MediaPlayer} and {@link AudioMessagingService}.
 */
public enum AudioMessaging implements IAudioMessaging {

    INSTANCE {

        // True from startPlaying until off(); paused is only meaningful while this is set.
        private final AtomicBoolean playing = new AtomicBoolean();
        private final AtomicBoolean paused = new AtomicBoolean();
        private final AtomicBoolean recording = new AtomicBoolean();
        // Set in startUpload and cleared only in finishSending, so it spans the asynchronous share
        // insert and the upload.
        private final AtomicBoolean sending = new AtomicBoolean();

        // Weak references let subscribers be collected without unsubscribing; cleared entries stay
        // in the queue and are skipped when events are dispatched.
        private final ConcurrentLinkedQueue<WeakReference<AudioMessagingCallback>> callbacks =
                new ConcurrentLinkedQueue<>();

        private final UploadAudioMessageUseCase uploadShareUseCase =
                new UploadAudioMessageUseCase(
                        new JobExecutor(), UIThread.INSTANCE, ChatsRepositorySingletonImpl.INSTANCE);
        // Routes the use case result into the local delivery handling, so success and failure both
        // end in finishSending.
        private final UploadAudioMessageUseCase.Callbacks uploadCallback = new UploadAudioMessageUseCase.Callbacks() {

            @Override
            public void onUploadFailed(Throwable exception) {

                Console.error(exception);

                // The message may be null, and it is forwarded to subscribers unchanged.
                String message = exception.getMessage();
                messageSendingFailed(message);
            }

            @Override
            public void onUploadComplete() {

                // Only logs; the cleanup is left to onUploadSuccessful and onUploadFailed.
                Console.debug("Audio message upload complete");
            }

            @Override
            public void onUploadSuccessful(MessageEntity messageEntity) {

                messageSendingSuccess(messageEntity);
            }
        };

        // Internal dispatcher that forwards each event to every live subscriber; iterating a
        // ConcurrentLinkedQueue does not throw if subscribers are added or removed meanwhile.
        private final AudioMessagingCallback callback = new AudioMessagingCallback() {

            @Override
            public void onKill() {

                for (WeakReference<AudioMessagingCallback> callback : callbacks) {

                    AudioMessagingCallback c = callback.get();

                    if (c != null) {

                        c.onKill();
                    }
                }
            }

            @Override
            public void onMessageSent() {

                for (WeakReference<AudioMessagingCallback> callback : callbacks) {

                    AudioMessagingCallback c = callback.get();

                    if (c != null) {

                        c.onMessageSent();
                    }
                }
            }

            @Override
            public void onPauseToggled(boolean paused) {

                for (WeakReference<AudioMessagingCallback> callback : callbacks) {

                    AudioMessagingCallback c = callback.get();

                    if (c != null) {

                        c.onPauseToggled(paused);
                    }
                }
            }

            @Override
            public void onPlayingCompleted() {

                for (WeakReference<AudioMessagingCallback> callback : callbacks) {

                    AudioMessagingCallback c = callback.get();

                    if (c != null) {

                        c.onPlayingCompleted();
                    }
                }
            }

            @Override
            public void onPlayingError(String error) {

                for (WeakReference<AudioMessagingCallback> callback : callbacks) {

                    AudioMessagingCallback c = callback.get();

                    if (c != null) {

                        c.onPlayingError(error);
                    }
                }
            }

            @Override
            public void onRecordingError(String error) {

                for (WeakReference<AudioMessagingCallback> callback : callbacks) {

                    AudioMessagingCallback c = callback.get();

                    if (c != null) {

                        c.onRecordingError(error);
                    }
                }
            }

            @Override
            public void onSendingError(String error) {

                for (WeakReference<AudioMessagingCallback> callback : callbacks) {

                    AudioMessagingCallback c = callback.get();

                    if (c != null) {

                        c.onSendingError(error);
                    }
                }
            }
        };

        // After a recorder failure, the partial temp file is deleted and output is nulled, so a
        // later sendAudioMessage throws instead of uploading a broken file.
        private final MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {

            @Override
            public void onError(MediaRecorder recorder, int what, int extra) {

                Console.error("Recording error");

                callback.onRecordingError("Recording error");

                recorder.release();

                cleanUpOutputTempFile();
                output = null;

                // Chat id is kept and only elapsed is reset; the recorder was already released
                // above, since off() only drops the reference.
                off(true, false);
            }
        };

        private final MediaPlayer.OnCompletionListener onCompletionListener =
                new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {

                        try {

                            // Natural end of playback goes through the normal stop path, which
                            // notifies subscribers with onPlayingCompleted.
                            stopPlaying();

                        } catch (Exception e) {

                            Console.error(e);

                            // If stopping fails, the state is still reset, so the instance is not
                            // left stuck as busy.
                            off(true, false);

                            callback.onPlayingError(e.getMessage());
                        }
                    }
                };

        private final MediaPlayer.OnErrorListener playerErrorListener = new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {

                // The player is released here because off() only nulls the field.
                player.release();

                off(true, false);

                callback.onPlayingError("Error playing audio message");

                // Returning true keeps MediaPlayer from also calling the completion listener after
                // this one.
                return true;
            }
        };

        // Seconds counted by the recording timer, one per tick; stopRecording keeps it, so it
        // becomes the share duration when the message is built.
        private int elapsed;
        // Target chat set by startRecording; stays set through stopRecording and sending until
        // off(..., true) zeroes it.
        private long chatId;
        private MediaPlayer player;
        private MediaRecorder recorder;
        private Timer timer;
        // input is the file being played; output is the recorded temp file, which is deleted by
        // finishSending, kill or the recording error paths.
        private File input, output;

        @Override
        public File getInput() {

            return input;
        }

        @Override
        public File getOutput() {

            return output;
        }

        @Override
        public long getChatId() {

            return chatId;
        }

        @Override
        public boolean isSending() {

            return sending.get();
        }

        @Override
        public void sendAudioMessage() throws IllegalArgumentException, IllegalStateException {

            // Recording must be stopped first, because stopRecording is what finalises the output
            // file.
            if (recording.get()) {

                throw new IllegalStateException("Audio message is being recorded");
            }

            if (sending.get()) {

                throw new IllegalStateException("Audio message is being sent");
            }

            // Only an existing file is uploaded; a null output (after an error or a completed
            // send) and a missing file each get their own exception message.
            if (output != null && output.exists()) {

                startUpload(output.getPath());

            } else {

                if (output != null) {

                    throw new IllegalArgumentException("File does not exist: " + output.getAbsolutePath());
                }

                throw new IllegalArgumentException("Null file does not exist");
            }
        }

        @Override
        public boolean isPlaying() {

            return playing.get();
        }

        @Override
        public void startPlaying(final Class audioScreen, final int id, final File input)
                throws IllegalStateException {

            // Throws IllegalStateException if recording, playing or sending is active, before any
            // state is touched.
            isBusy();

            Console.log("We are about to play audio from: %s", input.getAbsolutePath());

            // Flags are set before the try block, so the failure path can rely on off() to clear
            // them again.
            playing.set(true);
            paused.set(false);

            this.input = input;

            try {

                final Context context = ContextProviderImpl.INSTANCE.getContext();

                player = new MediaPlayer();
                player.setOnCompletionListener(onCompletionListener);
                player.setOnErrorListener(playerErrorListener);
                // prepare() is synchronous and runs before start(), so any data source error lands
                // in the catch block below rather than in the error listener.
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(input.getAbsolutePath());
                player.prepare();
                player.start();

                AudioMessagingService.launch(audioScreen, id);

                timer = new Timer();
                // The task first runs one second after scheduling and then every second, on the
                // Timer's own thread.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        int seconds = 0;

                        if (player != null) {

                            try {

                                // Position is in milliseconds and is truncated to whole seconds,
                                // e.g. 2500 ms gives 2.
                                seconds = player.getCurrentPosition() / 1000;
                            } catch (Exception e) {

                                Console.error(e);

                                // If the player throws (for example after it was released), this
                                // tick is skipped and no broadcast is sent.
                                return;
                            }
                        }

                        // An empty payload is broadcast whenever playback is no longer active.
                        String message = "";

                        if (playing.get()) {

                            if (paused.get()) {

                                int audio_message_paused = R.string.audio_message_paused;
                                int audio_message_paused_notification = R.string.audio_message_paused_notification;

                                // The paused text differs depending on whether the given screen is
                                // in the foreground.
                                boolean isForeground = ApplicationUtil.isInForeground(audioScreen);
                                int r = isForeground ? audio_message_paused : audio_message_paused_notification;

                                message = context.getString(r);

                            } else {

                                message = context.getString(
                                        R.string.audio_message_playing,
                                        seconds / Const.MINUTE,
                                        seconds % Const.MINUTE);
                            }
                        }

                        try {

                            Intent messageIntent = new Intent(Const.BROADCAST_AUDIO_MESSAGE_STATE);
                            messageIntent.putExtra(Const.BROADCAST_PAYLOAD, message);
                            context.sendBroadcast(messageIntent);

                        } catch (Exception e) {

                            Console.error(e);
                        }
                    }
                }, 1000, 1000);

            } catch (Exception e) {

                Console.error(e);

                callback.onPlayingError(e.getMessage());

                // The player may be null if the exception was thrown before it was constructed.
                if (player != null) {

                    player.release();
                }

                off(true, false);
            }
        }

        @Override
        public void stopPlaying() throws IllegalStateException {

            Console.log("We are about to stop audio");

            if (!playing.get()) {

                throw new IllegalStateException("Not playing");
            }

            // Relies on player being non-null while playing is true; startPlaying sets both
            // together, and off() clears both.
            player.stop();
            player.release();

            off(true, false);

            // Subscribers are notified only after state is reset, so their handlers see
            // isPlaying() as false.
            callback.onPlayingCompleted();
        }

        @Override
        public boolean isPaused() {

            return paused.get();
        }

        @Override
        public void togglePausePlaying() throws IllegalStateException {

            if (!playing.get()) {

                throw new IllegalStateException("Not playing");
            }

            // Each call flips the state and resumes or pauses the player to match; subscribers
            // receive the new paused value.
            if (paused.get()) {

                player.start();

                paused.set(false);

            } else {

                player.pause();

                paused.set(true);
            }

            callback.onPauseToggled(paused.get());
        }

        @Override
        public boolean isRecording() {

            return recording.get();
        }

        @Override
        public void startRecording(final Class audioScreen, final int id, long chatId)
                throws IllegalStateException, IllegalArgumentException {

            isBusy();

            // Zero and negative ids are rejected; zero is also the value off() uses for "no chat".
            if (chatId <= 0) {

                throw new IllegalArgumentException("Chat id is invalid: " + chatId);
            }

            this.chatId = chatId;
            this.elapsed = 0;

            recording.set(true);

            try {

                final Context context = ContextProviderImpl.INSTANCE.getContext();
                final String messageTitle = context.getString(R.string.audio_message_file_title_static);
                // The temp file goes in the default temp directory, with the string resource as
                // its name prefix; createTempFile rejects prefixes shorter than three characters,
                // which would land in the catch block.
                output = File.createTempFile(messageTitle, ".m4a");
                recorder = new MediaRecorder();
                recorder.setOnErrorListener(errorListener);
                // MediaRecorder requires this order: audio source, then output format, then
                // encoder and output file, then prepare and start.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                recorder.setOutputFile(output);
                recorder.prepare();
                recorder.start();

                AudioMessagingService.launch(audioScreen, id);

                timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // Incremented before the text is built, so the first broadcast, one second
                        // in, shows one second.
                        elapsed++;

                        String message = "";

                        if (recording.get()) {

                            message = context.getString(
                                    R.string.audio_message_recording,
                                    elapsed / Const.MINUTE,
                                    elapsed % Const.MINUTE);
                        }

                        try {

                            Intent messageIntent = new Intent(Const.BROADCAST_AUDIO_MESSAGE_STATE);
                            messageIntent.putExtra(Const.BROADCAST_PAYLOAD, message);
                            context.sendBroadcast(messageIntent);

                        } catch (Exception e) {

                            Console.error(e);
                        }
                    }

                }, 1000, 1000);

            } catch (Exception e) {

                Console.error(e);

                // The recorder may still be null if creating the temp file failed.
                if (recorder != null) {

                    recorder.release();
                }

                cleanUpOutputTempFile();
                output = null;

                callback.onRecordingError(e.getMessage());

                off(true, false);
            }
        }

        @Override
        public File stopRecording() throws IllegalStateException {

            if (!recording.get()) {

                throw new IllegalStateException("Not recording.");
            }

            // stop() can throw, for example when almost nothing was recorded; the error is
            // reported, but the file is still returned and the recorder is always released.
            try {

                recorder.stop();

            } catch (Exception e) {

                Console.error(e);

                callback.onRecordingError(e.getMessage());

            } finally {

                recorder.release();
            }

            // Elapsed and chat id are kept on purpose: createShareMessage later reads them for the
            // duration and the message's chat.
            off(false, false);

            return output;
        }

        @Override
        public void subscribe(AudioMessagingCallback callback) {

            // Subscribing the same callback twice adds two entries, so it receives every event
            // twice.
            WeakReference<AudioMessagingCallback> cb = new WeakReference<>(callback);

            callbacks.add(cb);
        }

        @Override
        public void unSubscribe(AudioMessagingCallback callback) {

            // Removes every entry whose referent is this callback by identity; passing null also
            // removes every cleared reference.
            for (WeakReference<AudioMessagingCallback> weakRef : callbacks) {

                AudioMessagingCallback c = weakRef.get();

                if (c == callback) {

                    callbacks.remove(weakRef);
                }
            }
        }

        // Force-stops everything: both media objects are released and the recorded file is
        // deleted. finishSending then clears the sending flag and all state before subscribers get
        // onKill.
        @Override
        public void kill() {

            if (player != null) {

                player.release();
            }

            if (recorder != null) {

                recorder.release();
            }

            AudioMessagingService.terminate();

            if (output != null && output.exists() && output.delete()) {

                Console.warning("Output forcefully cleaned up.");
            }

            output = null;

            finishSending();

            callback.onKill();
        }

        private void isBusy() throws IllegalStateException {

            boolean busy = recording.get() || playing.get() || sending.get();

            if (busy) {

                throw new IllegalStateException("Busy");
            }
        }

        // Any active playback is stopped first; the "Not playing" exception is expected when
        // nothing plays and is only logged.
        private void startUpload(final String filePath)
                throws IllegalStateException, IllegalArgumentException {

            try {

                stopPlaying();

            } catch (Exception e) {

                Console.warning(e.getMessage());
            }

            if (TextUtils.isEmpty(filePath)) {

                throw new IllegalArgumentException("Upload file path is empty");
            }

            // Set before the asynchronous work, so isBusy blocks new recordings or playback until
            // finishSending runs.
            sending.set(true);

            createShareMessage(filePath, new OnObtain<MessageEntity>() {

                @Override
                public void onCompleted(MessageEntity message) {

                    // Runs only after the share has been inserted into the data store, via
                    // ShareMessageCallback.
                    uploadShareUseCase.execute(new UploadAudioMessageUseCase.Observer(uploadCallback),
                            UploadAudioMessageUseCase.Params.forArguments(message));
                }

                @Override
                public void onFailure(@NonNull Throwable e) {

                    uploadCallback.onUploadFailed(e);
                }
            });
        }

        // Deletes the file but leaves the output field for callers to null.
        private void cleanUpOutputTempFile() {

            if (output != null && output.exists()) {

                if (!output.delete()) {

                    Console.error("Could not delete temp file: %s", output);
                }
            }
        }

        // Final step of every send path, success or failure, and of kill. It deletes the output
        // file and calls off(true, true), which also resets the chat id.
        private void finishSending() {

            sending.set(false);

            if (output != null && output.exists()) {

                if (output.delete()) {

                    Console.debug("Output cleaned up: %s", output.getAbsolutePath());

                } else {

                    Console.warning("Output WAS NOT cleaned up: %s", output.getAbsolutePath());
                }
            }

            output = null;

            off(true, true);
        }

        // Resets flags and drops references without releasing the player or recorder; callers must
        // release those first. resetElapsed and resetChatId control whether duration and chat id
        // survive, as they must between stopRecording and sending.
        private void off(boolean resetElapsed, boolean resetChatId) {

            if (resetChatId) {

                chatId = 0;
            }

            if (resetElapsed) {

                elapsed = 0;
            }

            playing.set(false);
            paused.set(false);
            recording.set(false);

            if (timer != null) {

                timer.cancel();
                timer.purge();
                timer = null;
            }

            input = null;

            player = null;
            recorder = null;

            AudioMessagingService.terminate();
        }

        private void messageSendingFailed(String error) {

            callback.onSendingError(error);

            // A null message takes the error branch in onMessageDelivered, which still reaches
            // finishSending.
            onMessageDelivered(null);
        }

        private void messageSendingSuccess(MessageEntity message) {

            callback.onMessageSent();

            onMessageDelivered(message);
        }

        private void onMessageDelivered(MessageEntity message) {

            // Only a positive id counts as delivered; the negative local id assigned in
            // createShareMessage does not pass, e.g. -1700000000000 fails the check.
            if (message != null && message.getId() != null && message.getId() > 0) {

                FileShareEntity share = null;

                try {

                    SekurDataDTO data = SekurDataManager.Companion.obtain().obtain();

                    if (data != null) {

                        share = data.getShares().getByMessageId(message.getId());
                    }

                } catch (InstantiationException e) {

                    Console.error(e);
                }

                if (share != null) {

                    Console.log("Cleaning tmp. file share.");

                    // Drops the stored share's file reference, since the local temp file is about
                    // to be deleted.
                    share.file = null;
                }

                Console.log("On message delivered: %b, %s",
                        message.isFileShare(), message.isFileShare() ? "File share message" : message.getText());

                // Deletion is posted to the main executor, while finishSending below runs right
                // away on the current thread.
                Executor.MAIN.execute(new Runnable() {

                    @Override
                    public void run() {

                        cleanUpOutputTempFile();
                    }
                });

            } else {

                Console.error("Message entity is null.");
            }

            finishSending();
        }

        private void createShareMessage(final String originalPath, final OnObtain<MessageEntity> obtainer)
                throws IllegalStateException, IllegalArgumentException {

            // All message building runs on the main executor; the result arrives later through the
            // obtainer, never as a return value.
            Executor.MAIN.execute(new Runnable() {

                @Override
                public void run() {

                    boolean isOffline = NetworkUtil.isOffline();
                    // The offline flag is passed to the user lookup; a null user ends the flow
                    // through onFailure, which leads to finishSending.
                    User user = UserRepositorySingletonImpl.INSTANCE.getUser(isOffline);

                    if (user == null) {

                        obtainer.onFailure(new IllegalStateException("Unable to obtain logged in user instance"));
                        return;
                    }

                    Console.debug("Creating share message for file %s", originalPath);

                    File f = new File(originalPath);

                    MessageEntity message = new MessageEntity();

                    String fileId = UUID.randomUUID().toString();
                    message.chatId = chatId;
                    // A pending message and its share take one negative local id until the server's id.
                    message.setId(-System.currentTimeMillis());
                    message.localId = fileId;
                    message.setPendingId(fileId);
                    message.dateCreated = new Date(System.currentTimeMillis());

                    MessageEntityBundle bundle = new MessageEntityBundle();
                    // The text is the bundle's content wrapped in three pairs of braces on each
                    // side.
                    message.setText(String.format("{{{%s}}}", bundle.getContent()));

                    FileShareEntity share = new FileShareEntity();
                    share.file = f;
                    // Size is read from the file at build time; length() returns 0 if the file is
                    // gone.
                    share.size = f.length();
                    share.filename = f.getName();
                    share.duration = elapsed;
                    // The share uses the message's negative local id both as its own id and as its
                    // message id, which is how onMessageDelivered finds it again.
                    share.setId(message.getId());
                    share.setMessageId(message.getId());

                    long accountId;

                    try {

                        // A non-numeric account id fails the whole send instead of sending with a
                        // wrong account.
                        accountId = Long.parseLong(user.getAccountID());

                    } catch (NumberFormatException e) {

                        obtainer.onFailure(e);
                        return;
                    }

                    message.accountId = accountId;
                    // Both account fields get the logged-in user's id.
                    message.contactAccountId = accountId;

                    // For a path ending in ".m4a" this yields "m4a", which is then mapped to a
                    // MIME type; if the lookup gives null, the fallback type below is used.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(f.getAbsolutePath());

                    if (extension != null) {

                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        extension = mime.getMimeTypeFromExtension(extension);
                    }

                    share.mimeType = extension != null ? extension : "application/unknown";

                    try {

                        SekurDataDTO dto = SekurDataManager.Companion.obtain().obtain();

                        if (dto != null) {

                            // On success the obtainer is called from this callback, once the share
                            // is inserted.
                            dto.getShares().insert(share, true, new ShareMessageCallback(message, obtainer));

                        } else {

                            obtainer.onFailure(new IllegalStateException("Unable to obtain data store"));
                        }

                    } catch (InstantiationException e) {

                        Console.error(e);

                        obtainer.onFailure(e);
                    }
                }
            });
        }
    };
}
