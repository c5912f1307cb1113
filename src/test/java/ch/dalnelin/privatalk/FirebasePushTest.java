/*
 * Follows push messaging through the app's life in one sequence. With the screen reported as not
 * interactive and a local receiver collecting forwarded messages, the launch must start Firebase
 * with no Firebase errors logged, and a push before sign-in is skipped with no wake lock taken.
 * After alice reaches home, her token is registered, a new-token event registers it again, and a
 * second push is forwarded with its participants while a wake lock is held. Progress is observed
 * through Robolectric's captured log.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.dalnelin.privatalk.fcm.SekurFcmService;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firebase starts with the app, Home and a new token register it, a push wakes a signed-in app. */
public class FirebasePushTest extends StandInTest {

    static boolean logged(String text) {

        // True when any captured message contains the text; entries with a null message are
        // skipped.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    @Test
    public void tokenIsRegisteredAndPushReachesOnlyASignedInApp() throws Exception {

        Context context = RuntimeEnvironment.getApplication();
        // The device is set to a non-interactive screen before any push is delivered.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        List<Intent> handed = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                handed.add(i);
            }
        }, new IntentFilter("com.dalrovia.commons.messaging.firebase.MESSAGE"));
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("participants", "bob.pt");

        LaunchApp.follow(LaunchApp.launcher(), 15_000);
        assertFalse(FirebaseApp.getApps(context).isEmpty());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> String.valueOf(l.throwable).contains("Firebase")));
        FirebaseCrashlytics.getInstance().recordException(new Exception("reported"));
        // create and startCommand hand the intent to the service as a messaging event; each
        // delivery in this test uses its own start id.
        Robolectric.buildService(SekurFcmService.class, push).create().startCommand(0, 1);
        LaunchApp.waitFor("push skipped", () -> logged("onMessageReceived: SKIPPING, no user available."));
        // No wake lock so far, so the non-null check later shows the signed-in push took one.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        Activity home = LaunchApp.home("alice");
        LaunchApp.waitFor("Home registers its token", () -> logged("FCM token obtained"));

        // Reads the token through the same messaging instance that Home used, as logged above.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Intent renewed = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        Robolectric.buildService(SekurFcmService.class, renewed).create().startCommand(0, 2);
        LaunchApp.waitFor("new token registered", () -> logged("New FCM token has been registered: true"));

        Robolectric.buildService(SekurFcmService.class, push).create().startCommand(0, 3);
        LaunchApp.waitFor("push handed on", () -> !handed.isEmpty());
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null);
        // The first forwarded intent must still carry the push's participants extra.
        assertEquals("bob.pt", handed.get(0).getStringExtra("participants"));
        assertTrue(home.getClass().getName(), !home.isFinishing());
    }
}
