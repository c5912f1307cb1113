/*
 * Lets the user record, play back, pause, stop and send a voice message for one chat by driving
 * the shared AudioMessaging.INSTANCE, and shows its state through four buttons with labels, a
 * status line and a send menu item. Setup waits until handleAudioRecordingPermissionsResults
 * reports the permissions as granted. It then subscribes the callback, resolves the chat id and
 * input file from the intent or from the singleton, binds AudioMessagingService and wires the
 * buttons. Callback events refresh the buttons, and several of them end the activity with
 * RESULT_OK or RESULT_CANCELED. A non-null input file means listening to an existing message,
 * while output holds a new recording waiting to be sent.
 */
package ch.dalnelin.privatalk.activity;

import annotations.FieldKeep;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.audio.AudioMessaging;
import ch.dalnelin.privatalk.commons.audio.AudioMessagingCallback;
import ch.dalnelin.privatalk.commons.audio.AudioMessagingService;
import ch.dalnelin.privatalk.commons.audio.IAudioMessaging;
import ch.dalnelin.privatalk.commons.util.ApplicationUtil;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovia.commons.logging.Console;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioMessagingActivity extends SekurActivity {

    /**
     * Status line for broadcast payloads and player messages; setMessage checks it for null, but
     * stop() writes to it directly.
     */
    private TextView status = null;

    private FloatingActionButton playButton = null;
    private FloatingActionButton stopButton = null;
    private FloatingActionButton pauseButton = null;
    private FloatingActionButton recordButton = null;

    private TextView playLabel = null;
    private TextView stopLabel = null;
    private TextView pauseLabel = null;
    private TextView recordLabel = null;

    private Menu menu = null;

    /**
     * When input is non-null the screen is in listening mode: recording is disabled, the send item
     * is hidden and the title reads as listening.
     */
    private File input = null;
    /**
     * Holds the file returned by stopRecording; it counts as an unsent recording until
     * discardOutputFile deletes it and sets it to null.
     */
    private File output = null;

    /**
     * Filled from the Const.CHAT_ID extra with -1 as the default, so a missing extra falls back to
     * the singleton's chat id.
     */
    private long chatId = 0;

    /**
     * Set once onMessageSent fires; after that the send item stays disabled, and going back or
     * finishing playback deletes the output and ends the activity.
     */
    private final AtomicBoolean sent = new AtomicBoolean();
    /**
     * bindService starts a new bind only when this flag is false and messagingService is null;
     * only onServiceConnected sets it true.
     */
    private final AtomicBoolean serviceBound = new AtomicBoolean(false);
    private AudioMessagingService messagingService = null;

    /**
     * At most one dialog is tracked, because every show method dismisses the previous one before
     * it builds a new one.
     */
    private AlertDialog dialog = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try {

                // A binder of any other type throws ClassCastException here; the catch leaves
                // serviceBound false and messagingService null.
                AudioMessagingService.Binder binder = (AudioMessagingService.Binder) service;
                messagingService = binder.getService();
                serviceBound.set(true);

                Console.log("Service connected and bound successfully");

                // The connection arrives asynchronously after bindService, so the notification is
                // dismissed here rather than only in onResume.
                messagingService.dismissNotification();

            } catch (Exception e) {

                Console.error("Error in onServiceConnected: " + e.getMessage());
                serviceBound.set(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            try {

                messagingService = null;
                serviceBound.set(false);

                Console.log("Service disconnected");

            } catch (Exception e) {

                Console.error("Error in onServiceDisconnected: " + e.getMessage());
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Whatever the service broadcasts under Const.BROADCAST_PAYLOAD replaces the status
            // text, including an empty or missing payload.
            if (null != intent) {

                setMessage(intent.getStringExtra(Const.BROADCAST_PAYLOAD));
            }
        }
    };

    private final AudioMessagingCallback messagingCallback = new AudioMessagingCallback() {

        @Override
        public void onKill() {

            // The isFinishing check keeps finish() and setResult from running twice when several
            // events arrive together.
            if (!isFinishing()) {

                setResult(RESULT_CANCELED);
                finish();
            }
        }

        @Override
        public void onMessageSent() {

            sent.set(true);

            IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;

            // If nothing is playing or recording, the activity finishes with RESULT_OK right away.
            // Otherwise it stays open, and onPlayingCompleted finishes it later because sent is
            // now true.
            if (!audioMessaging.isPlaying() && !audioMessaging.isRecording()) {

                discardOutputFile();

                if (!isFinishing()) {

                    setResult(RESULT_OK);
                    finish();
                }

            } else {

                updateMenu();
            }
        }

        @Override
        public void onPauseToggled(boolean paused) {

            Console.log("Pause toggled: %b", paused);

            setButtonsAndNavigation();
        }

        @Override
        public void onPlayingCompleted() {

            setButtonsAndNavigation();

            // Finishes only after a successful send; a normal end of playback without a send just
            // leaves the buttons refreshed.
            if (sent.get()) {

                if (!isFinishing()) {

                    discardOutputFile();

                    setResult(RESULT_OK);
                    finish();
                }
            }
        }

        @Override
        public void onPlayingError(String errorMessage) {

            Console.error(errorMessage);

            setButtonsAndNavigation();

            // Any playback error deletes the recording and cancels the screen, unlike a recording
            // error, which only refreshes the buttons.
            if (!isFinishing()) {

                discardOutputFile();
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        @Override
        public void onRecordingError(String errorMessage) {

            Console.error(errorMessage);

            setButtonsAndNavigation();
        }

        @Override
        public void onSendingError(String errorMessage) {

            Console.error(errorMessage);

            // Offers a retry: the dialog's yes button calls sendAndFinish again.
            showErrorSendingDialog();
        }
    };

    /**
     * Shared "discard" action: stops playback, deletes the recording (unless a send is in
     * progress) and closes the dialog. Both the back-navigation and re-record confirmations run it
     * before their own next step.
     */
    private final Runnable positive = () -> {

        stop();
        discardOutputFile();
        dismissDialog();
    };

    private final Runnable negative = this::dismissDialog;

    @Override
    public void finish() {

        Console.log("finish()");

        super.finish();
    }

    @Override
    protected boolean getFitInsideSystemBoundaries() {

        return true;
    }

    @Override
    protected void handleAudioRecordingPermissionsResults(boolean allGranted) {

        super.handleAudioRecordingPermissionsResults(allGranted);

        // When permissions are refused nothing is subscribed, bound or wired, so the buttons have
        // no click listeners.
        if (allGranted) {

            IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;
            audioMessaging.subscribe(messagingCallback);

            chatId = getIntent().getLongExtra(Const.CHAT_ID, -1);
            String inputFile = getIntent().getStringExtra(Const.APSOULTE_FILE_PATH);

            // A path in the intent wins over the singleton's input, so opening with a path always
            // starts in listening mode.
            if (null != inputFile && !TextUtils.isEmpty(inputFile)) {

                input = new File(inputFile);
            }

            // Fallback, for example when the intent has no path: the singleton's current input is
            // used, which may itself be null (recording mode).
            if (null == input) {

                input = audioMessaging.getInput();
            }

            Console.info("Input: %s", input);

            // Covers both the -1 default and a zero id by taking the chat id held by the
            // singleton.
            if (chatId <= 0) {

                chatId = audioMessaging.getChatId();
            }

            bindService();

            playButton.setOnClickListener(view -> play());
            stopButton.setOnClickListener(view -> stop());
            pauseButton.setOnClickListener(view -> togglePause());
            recordButton.setOnClickListener(view -> {

                setMessage("");
                toggleRecording();
            });

            // Registration failures are only logged, which is why onDestroy wraps
            // unregisterReceiver in its own try.
            try {

                IntentFilter intentFilter = new IntentFilter(Const.BROADCAST_AUDIO_MESSAGE_STATE);
                registerReceiver(stateReceiver, intentFilter);

            } catch (Exception e) {

                Console.error(e);
            }

            // Auto-play happens only for a path from the intent; an input taken from the singleton
            // waits for the play button.
            if (!TextUtils.isEmpty(inputFile)) {

                setButtonsAndNavigation();
                play();
            }
        }
    }

    @FieldKeep
    @Override
    protected View mainView() {

        return findViewById(R.id.main_layout);
    }

    @Override
    public void onBack() {

        // RESULT_CANCELED is set up front, so every exit through this method reports cancellation,
        // even after a successful send.
        setResult(RESULT_CANCELED);

        if (sent.get()) {

            discardOutputFile();
            super.onBack();

        } else {

            IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;

            // While a send is in progress, playback is stopped and the screen is left without a
            // prompt, and the output file is kept.
            if (audioMessaging.isSending()) {

                stop();
                super.onBack();

            } else {

                // Example: a recording was made and not sent, so output exists. The user gets a
                // confirmation; yes deletes the file and leaves, no closes the dialog and stays.
                if (null != output && output.exists()) {

                    if (!audioMessaging.isSending()) {

                        showDiscardRecordingDialog(() -> {

                            positive.run();
                            super.onBack();
                        });

                    } else {

                        super.onBack();
                    }

                } else {

                    super.onBack();
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The view lookups have to run before the permission check, because the permission result
        // handler wires these buttons.
        setContentView(R.layout.activity_audio_messaging);

        status = findViewById(R.id.status);

        playButton = findViewById(R.id.play);
        stopButton = findViewById(R.id.stop);
        pauseButton = findViewById(R.id.pause);
        recordButton = findViewById(R.id.record);

        playLabel = findViewById(R.id.play_label);
        stopLabel = findViewById(R.id.stop_label);
        pauseLabel = findViewById(R.id.pause_label);
        recordLabel = findViewById(R.id.record_label);

        // Subscription, service binding and button wiring are done in
        // handleAudioRecordingPermissionsResults rather than here.
        checkAndRequestPermissions(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_audio_messaging, menu);

        return true;
    }

    @Override
    protected void onDestroy() {

        // Unsubscribing stops the singleton from calling back into this destroyed activity.
        AudioMessaging.INSTANCE.unSubscribe(messagingCallback);

        try {

            // This can throw if the receiver was never registered (permissions refused or
            // registration failed); that is only logged as a warning.
            unregisterReceiver(stateReceiver);

        } catch (Exception e) {

            Console.warning(e);
        }

        dismissDialog();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBack();
                return true;

            case R.id.menu_toolbar_send:
                sendAndFinish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {

        ApplicationUtil.unregisterForeground(getClass());

        // The current status text goes to the service before unbindService clears
        // messagingService; an empty status is not sent.
        if (null != messagingService) {

            if (status != null) {

                String currentMessage = status.getText().toString();

                if (!TextUtils.isEmpty(currentMessage)) {

                    messagingService.setMessage(currentMessage);
                }
            }
        }

        unbindService();

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu reference is kept so updateMenu can change the send item later; before this
        // runs, updateMenu does nothing.
        this.menu = menu;

        updateMenu();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {

        // Rebinds because onPause always unbinds and sets messagingService to null.
        bindService();
        ApplicationUtil.registerForeground(getClass());

        // Usually still null here, because the connection arrives later; in that case
        // onServiceConnected dismisses the notification.
        if (null != messagingService) {

            messagingService.dismissNotification();
        }

        super.onResume();
        // The buttons are refreshed on every resume so they match whatever the singleton did while
        // the screen was away.
        setButtonsAndNavigation();
    }

    @Override
    protected void showAudioRecordingPermissionsErrorDialog() {

        // Confirming the dialog ends the activity with RESULT_CANCELED.
        DialogFactory.createInformationDialog(this, R.string.audio_messaging_title,
                R.string.audio_recording_permissions_error, () -> {

                    if (!isFinishing()) {

                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    private void bindService() {

        try {

            // Skips binding when a service reference or the bound flag is already present, so
            // repeated calls from onResume and startRecording do not stack binds.
            if (null == messagingService && !serviceBound.get()) {

                Context context = getApplicationContext();
                boolean isService = bindService(new Intent(context,
                        AudioMessagingService.class), serviceConnection, Context.BIND_AUTO_CREATE);

                // A false result leaves serviceBound false, so the next bindService call tries
                // again.
                if (!isService) {

                    Console.warning("Failed to bind service");
                    return;
                }

                Console.log("Service binding initiated");
            }

        } catch (Exception e) {

            Console.error("Error in bindService: " + e.getMessage());
            serviceBound.set(false);
        }
    }

    private void discardOutputFile() {

        // The file is kept while a send is in progress. If deletion fails, output is still set to
        // null, so the file is no longer tracked.
        if (null != output) {

            if (!AudioMessaging.INSTANCE.isSending()) {

                if (output.exists()) {

                    if (!output.delete()) {

                        Console.warning("Couldn't delete: %s", output.getAbsolutePath());
                    }
                }

                output = null;
            }
        }
    }

    private void play() {

        try {

            IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;
            Class<?> type = getClass();
            @RawRes int audioMessageStart = R.raw.start;

            // Plays the received message when there is one; otherwise it plays the user's own
            // recording.
            File inputToUse = input == null ? output : input;

            // The activity class and the R.raw.start resource are passed with the file; any
            // failure is logged and the buttons are refreshed anyway.
            audioMessaging.startPlaying(type, audioMessageStart, inputToUse);

        } catch (Exception e) {

            Console.error(e);
        }

        setButtonsAndNavigation();
    }

    /**
     * Despite its name, this never calls finish; the activity closes in onMessageSent or
     * onPlayingCompleted once the send completes.
     */
    private void sendAndFinish() {

        IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;

        if (audioMessaging.isSending()) {

            // The busy dialog's yes button calls this method again, so it reappears for as long as
            // a send is still in progress.
            showBusySendingDialog();

        } else {

            try {

                // An exception here shows the retry dialog and returns early, so the buttons are
                // not refreshed.
                audioMessaging.sendAudioMessage();

            } catch (Exception e) {

                Console.error(e);

                showErrorSendingDialog();

                return;
            }

            setButtonsAndNavigation();
        }
    }

    private void setButtonsAndNavigation() {

        IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;

        if (audioMessaging.isRecording()) {

            recordLabel.setText(R.string.tap_to_stop);

        } else {

            recordLabel.setText(R.string.tap_to_record);
        }

        if (audioMessaging.isPaused()) {

            pauseLabel.setText(R.string.tap_to_resume);

        } else {

            pauseLabel.setText(R.string.tap_to_pause);
        }

        // Example: output set and nothing active gives record=true, play=true, pause=false,
        // stop=false. During playback, pause and stop are both true and play is false.
        boolean record = input == null && !audioMessaging.isPlaying() && !audioMessaging.isSending();
        boolean play = (input != null || null != output) && !audioMessaging.isRecording()
                && !audioMessaging.isSending() && !audioMessaging.isPlaying();
        boolean pause = (input != null || null != output) && !audioMessaging.isRecording()
                && !audioMessaging.isSending() && audioMessaging.isPlaying();
        boolean stop = (input != null || null != output) && !audioMessaging.isRecording()
                && !audioMessaging.isSending() && audioMessaging.isPlaying();

        recordButton.setEnabled(record);
        recordLabel.setEnabled(record);

        playButton.setEnabled(play);
        playLabel.setEnabled(play);

        pauseButton.setEnabled(pause);
        pauseLabel.setEnabled(pause);

        stopButton.setEnabled(stop);
        stopLabel.setEnabled(stop);

        setTitleBar();
    }

    private void setMessage(String message) {

        if (null != status) {

            status.setText(message);
        }
    }

    private void setTitleBar() {

        // The toolbar is installed again on every refresh, so the title follows changes to input.
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (null != actionBar) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            String title = input != null ? getString(R.string.listen_audio_message)
                    : getString(R.string.send_audio_message);

            actionBar.setTitle(title);
        }
    }

    private void showBusySendingDialog() {

        Runnable mainRunnable = () -> sendAndFinish();

        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog_Alert),
                R.style.Theme_AppCompat_Dialog_Alert);

        this.dialog = builder.setMessage(R.string.message_busy_sending)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> mainRunnable.run())
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> negative.run())
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).create();

        dialog.show();
    }

    private void showDiscardRecordingDialog(Runnable toDo) {

        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog_Alert),
                R.style.Theme_AppCompat_Dialog_Alert);

        dialog = builder.setMessage(R.string.message_discard_recording)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> toDo.run())
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> negative.run())
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).create();

        dialog.show();
    }

    /**
     * Shown only when startRecording fails; its single button stops playback and ends the screen
     * with RESULT_CANCELED.
     */
    private void showErrorDialog() {

        Runnable mainRunnable = () -> {

            stop();
            dismissDialog();

            if (!isFinishing()) {

                setResult(RESULT_CANCELED);
                finish();
            }
        };

        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog_Alert),
                R.style.Theme_AppCompat_Dialog_Alert);

        dialog = builder.setMessage(R.string.message_error)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> mainRunnable.run())
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).create();

        dialog.show();
    }

    private void showErrorSendingDialog() {

        Runnable mainRunnable = () -> sendAndFinish();
        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog_Alert),
                R.style.Theme_AppCompat_Dialog_Alert);

        dialog = builder.setMessage(R.string.message_error_sending)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> mainRunnable.run())
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> negative.run())
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).create();

        dialog.show();
    }

    private void startRecording() throws IllegalStateException, IllegalArgumentException {

        try {

            IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;
            Class<?> type = getClass();
            @RawRes int audioMessageStart = R.raw.start;

            // The current chatId is passed along, so it must already be resolved by the permission
            // handler.
            audioMessaging.startRecording(type, audioMessageStart, chatId);

            // Binds right after recording starts; toggleRecording unbinds again before
            // stopRecording.
            bindService();

            updateMenu();
            setButtonsAndNavigation();

        } catch (Exception e) {

            Console.error(e);

            // All exceptions are caught here, so callers never see the declared exceptions; a
            // failure shows the error dialog, which ends the activity.
            showErrorDialog();
        }
    }

    private void stop() {

        try {

            AudioMessaging.INSTANCE.stopPlaying();
            // The "stopped" text is shown only if stopPlaying did not throw; the buttons are
            // refreshed either way.
            status.setText(R.string.player_stopped);

        } catch (Exception e) {

            Console.error(e);
        }

        setButtonsAndNavigation();
    }

    private void togglePause() {

        try {

            AudioMessaging.INSTANCE.togglePausePlaying();

        } catch (Exception e) {

            Console.error(e);
        }

        setButtonsAndNavigation();
    }

    private void toggleRecording() {

        try {

            IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;

            if (audioMessaging.isRecording()) {

                // The service is unbound before stopping, and the file returned by stopRecording
                // becomes the new output.
                unbindService();

                output = audioMessaging.stopRecording();

            } else {

                // An existing unsent recording must be confirmed for deletion before a new
                // recording replaces it.
                if (null != output && output.exists()) {

                    showDiscardRecordingDialog(() -> {

                        positive.run();
                        startRecording();
                    });

                } else {

                    startRecording();
                }
            }

        } catch (Exception e) {

            Console.error(e);
        }

        setButtonsAndNavigation();
    }

    private void unbindService() {

        try {

            // Both branches call unbindService, because a bind may be pending or already connected
            // while the fields still say otherwise.
            if (serviceBound.get() && null != messagingService) {

                unbindService(serviceConnection);

                Console.log("Service unbound successfully");

            } else {

                // Service may be marked as bound, or a bind may still be pending, with
                // messagingService null
                unbindService(serviceConnection);

                Console.log("Service unbound (messagingService was null)");
            }

        } catch (IllegalArgumentException e) {

            // Service was not bound
            Console.log("Service was not bound (expected): " + e.getMessage());

        } catch (Exception e) {

            Console.error("Unexpected error in unbindService: " + e.getMessage());

        } finally {

            // Both fields are reset whatever happened, so the next bindService call always starts
            // a new bind.
            serviceBound.set(false);
            messagingService = null;
        }
    }

    private void updateMenu() {

        if (null != menu) {

            MenuItem item = menu.findItem(R.id.menu_toolbar_send);

            IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;

            // Example: a recording exists, nothing is recording or sending, and sent is false, so
            // the item is enabled. After onMessageSent it is disabled. It is visible only in
            // recording mode (input null).
            boolean enabled = null != output && !audioMessaging.isRecording()
                    && !audioMessaging.isSending() && !sent.get();

            item.setEnabled(enabled);
            item.setVisible(input == null);
        }
    }
}
