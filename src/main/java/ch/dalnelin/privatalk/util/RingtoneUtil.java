/*
 * Plays the default notification sound once, with notification usage attributes, through the
 * application context held by ContextProviderImpl. The method is synchronized, so concurrent
 * callers run one at a time. Any exception while fetching or playing the sound is logged as a
 * warning and not thrown.
 */
package ch.dalnelin.privatalk.util;

import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;

import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;

public class RingtoneUtil {

    public static synchronized void play() {

        BaseApplication context = ContextProviderImpl.INSTANCE.getContext();

        try {

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Ringtone r = RingtoneManager.getRingtone(context, notification);

            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            r.setAudioAttributes(aa);

            // play returns at once while the sound keeps playing.
            r.play();

        } catch (Exception e) {

            Console.warning(e);
        }
    }
}
