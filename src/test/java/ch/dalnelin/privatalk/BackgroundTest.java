/*
 * Robolectric test of background behaviour. Reaching home must start the data service and the
 * clear-from-recents service. The data service goes to the foreground, its immediate refresh work
 * must succeed and the other unique work stays enqueued. After the service is destroyed,
 * ServiceStartWorker starts it again, and onTaskRemoved on the clear service brings the session
 * counter to zero. setUp gives the app its default process name and a validated network.
 */
package ch.dalnelin.privatalk;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ch.dalnelin.privatalk.commons.context.OnClearFromRecentService;
import ch.dalnelin.privatalk.commons.session.UseSession;
import ch.dalnelin.privatalk.service.SekurDataService;
import ch.dalnelin.privatalk.worker.ServiceStartWorker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends StandInTest {

    @Before
    public void setUp() throws Exception {

        // The device: the app runs in its default process, on a validated network with internet.
        Application app = RuntimeEnvironment.getApplication();
        // Both the application info and the shadow report the package name as the process name, so
        // code reading either one agrees.
        app.getApplicationInfo().processName = app.getPackageName();
        ShadowApplication.setProcessName(app.getPackageName());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network's capabilities are copied, VALIDATED is added, and the copy is
        // installed back for that network.
        NetworkCapabilities caps = new NetworkCapabilities(cm.getNetworkCapabilities(cm.getActiveNetwork()));
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void homeStartsDataServiceWhichSchedulesTheRefresh() throws Exception {

        LaunchApp.home("alice");
        // Both intents are captured now, before clearStartedServices below erases the record.
        Intent start = started(SekurDataService.class), clear = started(OnClearFromRecentService.class);
        assertNotNull("Home did not start SekurDataService", start);

        // The system runs the service it was asked to start.
        ServiceController<SekurDataService> service = Robolectric.buildService(SekurDataService.class, start).create().startCommand(0, 1);
        assertTrue(SekurDataService.isServiceRunning());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits for a finished state, then asserts SUCCEEDED, so a failed work gives a clear
        // assertion instead of a timeout.
        LaunchApp.waitFor("the immediate refresh ran", () -> state(work, "SekurDataRefresh_Immediate").isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, state(work, "SekurDataRefresh_Immediate"));
        assertEquals(WorkInfo.State.ENQUEUED, state(work, "SekurDataRefresh"));

        service.destroy();
        assertFalse(SekurDataService.isServiceRunning());

        // The deferred start: ServiceStartWorker starts the stopped service again.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        OneTimeWorkRequest restart = new OneTimeWorkRequest.Builder(ServiceStartWorker.class).build();
        work.enqueue(restart);
        LaunchApp.waitFor("the service start ran", () -> work.getWorkInfoById(restart.getId()).get().getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(restart.getId()).get().getState());
        assertNotNull(started(SekurDataService.class));

        // Swiping the app from recents ends the session.
        assertNotNull("the app did not start OnClearFromRecentService", clear);
        // The session must be counted before removal, or the later zero would prove nothing.
        assertTrue(UseSession.INSTANCE.getCURRENT().get() > 0);
        // Calls onTaskRemoved directly, as the system does when the app is swiped away.
        Robolectric.buildService(OnClearFromRecentService.class, clear).create().startCommand(0, 1).get().onTaskRemoved(null);
        assertEquals(0, UseSession.INSTANCE.getCURRENT().get());
    }

    private static Intent started(Class<?> type) {

        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Keeps the last match, so the most recent start wins; null when there is none.
            if (type.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    private static WorkInfo.State state(WorkManager work, String name) throws Exception {

        List<WorkInfo> infos = work.getWorkInfosForUniqueWork(name).get();
        // Exactly one work per unique name; otherwise the test fails with the name as its message.
        assertEquals(name, 1, infos.size());
        return infos.get(0).getState();
    }
}
