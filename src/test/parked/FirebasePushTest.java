package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;
import ch.dalnelin.privatalk.fcm.SekurFcmService;

import com.dalrovia.commons.messaging.firebase.FirebaseConfigurationManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5 and job 18: Firebase starts with the app, a new token is registered, a push wakes the app. */
@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }

    /** Logs in as alice and follows the app to Home, past onboarding. */
    static Activity home() throws Exception {

        Activity activity = LaunchApp.logIn("alice", "alice-pass");
        long end = System.currentTimeMillis() + 60_000;
        while (!(activity instanceof HomeActivity) && System.currentTimeMillis() < end) {
            if (activity instanceof OnBoardingActivity) activity.findViewById(R.id.onboardingEnterButton).performClick();
            activity = LaunchApp.follow(activity, 5_000);
        }
        assertTrue(activity.getClass().getName(), activity instanceof HomeActivity);
        return activity;
    }

    static boolean logged(String text) {

        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    static void await(Activity activity, BooleanSupplier condition) throws Exception {

        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) LaunchApp.follow(activity, 300);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void firebaseStartsWithTheAppAndNewTokenIsRegistered() throws Exception {

        Activity activity = home();

        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
        assertNotNull(FirebaseCrashlytics.getInstance());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> (l.msg != null && l.msg.contains("FirebaseApp"))
                || (l.throwable != null && String.valueOf(l.throwable).contains("Firebase"))));

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        Robolectric.buildService(SekurFcmService.class, intent).create().startCommand(0, 1);

        await(activity, () -> logged("New FCM token has been registered: true"));
        assertTrue(logged("Registering push notification token " + token));
        assertFalse(FirebaseConfigurationManager.INSTANCE.getEnvironment().isEmpty());
    }

    @Test
    public void pushWakesTheScreenAndReachesFcmServiceOnlyWithASignedInUser() throws Exception {

        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        List<Intent> handed = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                handed.add(i);
            }
        }, new IntentFilter("com.dalrovia.commons.messaging.firebase.MESSAGE"));
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("participants", "bob.pt");

        Activity login = LaunchApp.follow(LaunchApp.launcher(), 15_000);
        Robolectric.buildService(SekurFcmService.class, push).create().startCommand(0, 1);
        await(login, () -> logged("onMessageReceived: SKIPPING, no user available."));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(handed.isEmpty());

        Activity activity = home();
        Robolectric.buildService(SekurFcmService.class, push).create().startCommand(0, 2);
        await(activity, () -> !handed.isEmpty());
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals("bob.pt", handed.get(0).getStringExtra("participants"));
    }
}
