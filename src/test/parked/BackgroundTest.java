package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;
import ch.dalnelin.privatalk.service.SekurDataService;
import ch.dalnelin.privatalk.worker.ServiceStartWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);

        // A device names the app's process after its package when the manifest does not; WorkManager
        // runs work only in that default process.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
    }

    @After
    public void stopServer() {

        server.stop();
    }

    @Test
    public void homeStartsDataServiceAndWorkManagerRunsTheRefresh() throws Exception {

        Activity activity = LaunchApp.logIn("alice", "alice-pass");

        for (int i = 0; i < 10 && !(activity instanceof HomeActivity); i++) {

            if (activity instanceof OnBoardingActivity) activity.findViewById(R.id.onboardingEnterButton).performClick();
            activity = LaunchApp.follow(activity, 3_000);
        }

        assertTrue(activity.getClass().getName(), activity instanceof HomeActivity);

        Intent start = startedService(SekurDataService.class);
        assertNotNull("Home did not start SekurDataService", start);

        // The system would now run the service.
        ServiceController<SekurDataService> service = Robolectric.buildService(SekurDataService.class, start).create().startCommand(0, 1);

        assertTrue(SekurDataService.isServiceRunning());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());

        assertEquals(WorkInfo.State.SUCCEEDED, await(() -> only(work.getWorkInfosForUniqueWork("SekurDataRefresh_Immediate").get())));
        assertEquals(WorkInfo.State.ENQUEUED, only(work.getWorkInfosForUniqueWork("SekurDataRefresh").get()));

        service.destroy();
        assertFalse(SekurDataService.isServiceRunning());
    }

    @Test
    public void serviceStartWorkerStartsTheDataService() throws Exception {

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }

        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ServiceStartWorker.class).build();
        UUID id = request.getId();
        work.enqueue(request);

        assertEquals(WorkInfo.State.SUCCEEDED, await(() -> work.getWorkInfoById(id).get().getState()));
        assertNotNull("the worker did not start SekurDataService", startedService(SekurDataService.class));
    }

    private static WorkInfo.State only(List<WorkInfo> infos) {

        assertEquals(1, infos.size());

        return infos.get(0).getState();
    }

    /** Idles the main looper until the work is finished, as WorkManager's own threads run it. */
    private static WorkInfo.State await(Callable<WorkInfo.State> state) throws Exception {

        long end = System.currentTimeMillis() + 20_000;
        WorkInfo.State now = state.call();

        while (!now.isFinished() && System.currentTimeMillis() < end) {

            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            now = state.call();
        }

        return now;
    }

    private static Intent startedService(Class<?> type) {

        Application app = RuntimeEnvironment.getApplication();

        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {

            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }

        return null;
    }
}
