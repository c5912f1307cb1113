/*
 * Starts SekurDataService when WorkManager runs this worker, and skips the start when the service
 * reports it is already running. It tries a foreground start first and, if that call throws, a
 * plain startService with the same intent. Any exception that escapes both ends in the outer
 * handler, which asks WorkManager to retry or gives up.
 */
package ch.dalnelin.privatalk.worker

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import ch.dalnelin.privatalk.service.SekurDataService
import com.dalrovia.commons.logging.Console

/**
 * Worker to deferredly start SekurDataService from background.
 */
class ServiceStartWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        private const val TAG = "ServiceStartWorker"
    }

    override fun doWork(): Result {
        Console.log("ServiceStartWorker :: Starting deferred SekurDataService")

        return try {
            // Check if service is already running
            if (SekurDataService.isServiceRunning()) {
                Console.log("ServiceStartWorker :: SekurDataService already running")
                // Returns straight out of doWork, so no second start intent is sent.
                return Result.success()
            }

            // Start as foreground service, falling back to startService if that fails
            val intent = Intent(applicationContext, SekurDataService::class.java)

            // An exception from the foreground start is caught here so the plain start still gets
            // its chance; if startService then throws, nothing catches it locally and it reaches
            // the outer handler.
            try {
                applicationContext.startForegroundService(intent)
                Console.log("ServiceStartWorker :: SekurDataService started as foreground service")
            } catch (e: Exception) {
                Console.warning("ServiceStartWorker :: Failed to start as foreground service, trying background: ${e.message}")
                // Fallback to background service if foreground fails
                applicationContext.startService(intent)
                Console.log("ServiceStartWorker :: SekurDataService started as background service")
            }

            Result.success()

        } catch (e: Exception) {
            Console.error("ServiceStartWorker :: Failed to start SekurDataService: ${e.message}")

            // Retry with limit
            if (runAttemptCount < 2) {
                // runAttemptCount starts at 0, so runs 0 and 1 ask for a retry and run 2 fails,
                // giving at most three runs.
                Console.log("ServiceStartWorker :: Retrying service start (attempt ${runAttemptCount + 1})")
                Result.retry()
            } else {
                Console.error("ServiceStartWorker :: Max retries reached, failing")
                Result.failure()
            }
        }
    }
}
