/*
 * Runs no work of its own and exists for onTaskRemoved: when the task is removed from recents, it
 * resets the current session to 0 and stops playback, then recording, then kills the audio engine.
 * Each step has its own try, so a failure such as an IllegalStateException when nothing is playing
 * does not skip the later steps.
 */
package ch.dalnelin.privatalk.commons.context;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ch.dalnelin.privatalk.commons.audio.AudioMessaging;
import ch.dalnelin.privatalk.commons.session.UseSession;

import com.dalrovia.commons.logging.Console;

public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        UseSession.INSTANCE.getCURRENT().set(0);

        try {

            AudioMessaging.INSTANCE.stopPlaying();

        } catch (Exception e) {

            Console.warning(e.getMessage());
        }

        try {

            AudioMessaging.INSTANCE.stopRecording();

        } catch (Exception e) {

            Console.warning(e.getMessage());
        }

        try {

            AudioMessaging.INSTANCE.kill();

        } catch (Exception e) {

            Console.warning(e.getMessage());
        }
    }

    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId) {

        // Not sticky, so the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
