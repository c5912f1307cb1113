/*
 * Runs a started, bindable service that shows a high-priority foreground notification while an
 * audio message is playing or recording and the app is not in front. launch stores the activity
 * class and icon in static fields, then starts the service. onCreate registers a receiver for
 * audio-message-state broadcasts, and each broadcast's payload goes to setMessage as the
 * notification text. setMessage only acts while running is true, which onStartCommand sets and
 * onDestroy clears; onDestroy also unregisters the receiver and drops the foreground notification.
 * terminate stops the service, and Binder hands bound callers the live instance.
 */
package ch.dalnelin.privatalk.commons.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ch.dalnelin.privatalk.commons.R;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.util.ApplicationUtil;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

public class AudioMessagingService extends Service {

    /**
     * Set by launch and read by setMessage; they are static so the values reach the instance the
     * system creates after launch returns.
     */
    private static int notificationIcon;
    private static Class clazz;

    /**
     * True only between onStartCommand and onDestroy; a service that was bound but never started
     * keeps it false, so setMessage does nothing.
     */
    private boolean running;

    private final Binder binder = new AudioMessagingService.Binder();

    /**
     * Registered in onCreate and unregistered in onDestroy; a null intent is ignored, but a
     * missing payload still reaches setMessage as null text.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                String payload = intent.getStringExtra(Const.BROADCAST_PAYLOAD);

                setMessage(payload);
            }
        }
    };

    private NotificationManager getNotificationManager() {

        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Stores the arguments before starting the service so they are in place when broadcasts
     * arrive; any exception from startService is only logged, so the caller cannot tell the start
     * failed.
     */
    public static void launch(Class clazz, int notificationIcon) {

        Context context = ContextProviderImpl.INSTANCE.getContext();

        AudioMessagingService.clazz = clazz;
        AudioMessagingService.notificationIcon = notificationIcon;

        try {

            Intent intent = new Intent(context, AudioMessagingService.class);

            context.startService(intent);

        } catch (Exception e) {

            Console.error(e);
        }
    }

    /**
     * Stopping leads to onDestroy, which does the cleanup; failures here are logged as warnings
     * only.
     */
    public static void terminate() {

        try {

            Context context = ContextProviderImpl.INSTANCE.getContext();
            Intent intent = new Intent(context, AudioMessagingService.class);

            context.stopService(intent);

        } catch (Exception e) {

            Console.warning(e);
        }
    }

    /**
     * Removes the foreground state and its notification but leaves the service running, so a later
     * setMessage can show it again.
     */
    public void dismissNotification() {

        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {

        Console.log("onBind");

        return binder;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Console.log("onCreate");

        try {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it; older versions use the two-argument form.
            IntentFilter filter = new IntentFilter(Const.BROADCAST_AUDIO_MESSAGE_STATE);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stateReceiver, filter);
            }

        } catch (Exception e) {

            Console.error(e);
        }
    }

    @Override
    public void onDestroy() {

        Console.log("onDestroy()");

        // Cleared first so any later setMessage call is a no-op.
        running = false;

        try {

            // A failed registration in onCreate makes this throw; the error is logged so the rest
            // of the teardown still runs.
            unregisterReceiver(stateReceiver);

        } catch (Exception e) {

            Console.error(e);
        }

        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        Console.log("onStartCommand");

        running = true;

        // START_STICKY asks the system to recreate the service after killing it, and
        // onStartCommand sets running again.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        Console.log("onUnbind");

        return super.onUnbind(intent);
    }

    /**
     * Three gates in order: the service must be running; if the app is in the foreground, the
     * notification is dropped instead; and audio must be playing or recording. If neither is
     * active, nothing changes and any notification already shown stays.
     */
    public void setMessage(String message) {

        if (running) {

            boolean appInForeground = ApplicationUtil.isInForeground(clazz);

            if (appInForeground) {

                stopForeground(true);

                return;
            }

            IAudioMessaging audioMessaging = AudioMessaging.INSTANCE;

            if (audioMessaging.isPlaying() || audioMessaging.isRecording()) {

                NotificationManager notificationManager = getNotificationManager();

                if (notificationManager != null) {

                    Intent act = new Intent(this, clazz);

                    act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // One-shot lets the full-screen intent fire once; an explicit mutability flag
                    // is required on recent Android versions.
                    int intentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;

                    PendingIntent pIntent = PendingIntent.getActivity(this, 0, act, intentFlags);

                    String channelId = "sekur_audio_messaging_channel";
                    String channel_name = "Sekur Application";

                    // Recreated on each call; reusing the same id does not change the importance
                    // of a channel that already exists. Lights, vibration and sound are off so
                    // high importance gives a heads-up without noise.
                    NotificationChannel chan = new NotificationChannel(
                            channelId, channel_name, NotificationManager.IMPORTANCE_HIGH);

                    chan.enableLights(false);
                    chan.enableVibration(false);
                    chan.setSound(null, null);

                    notificationManager.createNotificationChannel(chan);

                    Bitmap icon = BitmapFactory.decodeResource(getResources(), notificationIcon);

                    Notification notification = new NotificationCompat.Builder(this, channelId)

                            .setChannelId(channelId)
                            .setSound(null)
                            .setSmallIcon(R.drawable.ic_mic_24dp)
                            .setLargeIcon(icon)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(message)
                            .setAutoCancel(false)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("call")
                            .setFullScreenIntent(pIntent, true)
                            .build();

                    // Id 3 is constant, so repeated calls replace the same notification. From API
                    // 33 the service type is a bitmask: media playback always, plus microphone
                    // while recording, giving MEDIA_PLAYBACK | MICROPHONE during a recording.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                        startForeground(3, notification);
                    }
                    else {

                        int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;

                        if (audioMessaging.isRecording()) {

                            serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                        }

                        startForeground(3, notification, serviceType);
                    }
                }
            }
        }
    }

    public class Binder extends android.os.Binder {

        public AudioMessagingService getService() {

            return AudioMessagingService.this;
        }
    }
}
