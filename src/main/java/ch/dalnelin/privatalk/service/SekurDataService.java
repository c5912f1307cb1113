/*
 * Starts in the foreground with a minimal-priority ongoing notification, then asks
 * DataRefreshWorker to schedule its periodic refresh. A static AtomicBoolean, set in onCreate and
 * cleared in onDestroy, answers isServiceRunning. When the foreground start throws or the system
 * calls onTimeout, a separate key is set to true in the private preferences file and the service
 * stops itself.
 */
package ch.dalnelin.privatalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.worker.DataRefreshWorker;

import com.dalrovia.commons.logging.Console;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that keeps the app's process, and with it the SIP connection, alive, and
 * schedules the periodic data refresh. When Android refuses or times it out, a flag in its
 * preferences asks the home screen to start it again.
 */
public class SekurDataService extends Service {

    private static final String CHANNEL_ID = "sekur_data_service";

    private static final int NOTIFICATION_ID = 7;

    /**
     * Static, so it outlives single instances but starts as false again in a new process.
     */
    private static final AtomicBoolean running = new AtomicBoolean();

    public static boolean isServiceRunning() {

        return running.get();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        running.set(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Console.log("PrivaTalk data service :: Started");

        try {

            goForeground();

        } catch (RuntimeException e) {

            // Starting in the foreground is not allowed now; the home screen retries later.
            Console.warning(e, "PrivaTalk data service :: Foreground start refused");

            flag("start_on_foreground");

            stopSelf();

            // Not sticky, so the system does not recreate the service after this stop.
            return START_NOT_STICKY;
        }

        try {

            // Runs on every start command. A failure here is only logged, and the service stays in
            // the foreground.
            DataRefreshWorker.Companion.schedulePeriodicRefresh(getApplicationContext());

        } catch (Exception e) {

            Console.error(e);
        }

        // Sticky, so the system may recreate the service after killing its process and call this
        // again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {

        Console.warning("PrivaTalk data service :: Timed out");

        // The system calls this when the time allowed for this foreground service type runs out.
        // This key marks the stop as a timeout rather than a refused start.
        flag("restart_after_timeout");

        stopSelf();
    }

    @Override
    public void onDestroy() {

        running.set(false);

        super.onDestroy();
    }

    private void flag(String key) {

        // apply writes asynchronously. Keys are only ever set to true here, and nothing in this
        // class clears them.
        getSharedPreferences("SekurDataService", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
    }

    private void goForeground() {

        NotificationManager manager = getSystemService(NotificationManager.class);

        // Notification channels exist from API 26. Creating one that exists already only updates
        // its name.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_notification_bar)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();

        // The type argument exists from API 29 and must be among the types declared for this
        // service in the manifest, or startForeground throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

        } else {

            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
