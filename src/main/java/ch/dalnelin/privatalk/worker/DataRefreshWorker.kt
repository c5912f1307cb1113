package ch.dalnelin.privatalk.worker

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import ch.dalnelin.privatalk.commons.loading.DataLoadingManager
import ch.dalnelin.privatalk.commons.util.BuildConfigUtil
import ch.dalnelin.privatalk.commons.util.NetworkUtil
import com.dalrovia.commons.logging.Console
import java.util.concurrent.TimeUnit

/**
 * Wrapper for data refresh using WorkManager for system-level reliability.
 *
 * - WorkManager: System-scheduled background work (survives app death)
 * - PeriodicWorkRequest: Automatic refresh every 15 minutes (WorkManager minimum)
 * - Network constraints: Only runs when network available
 * - Auto-retry: Returns retry on failures (up to 3 attempts), WorkManager handles retries
 *
 * The WorkManager schedule runs alongside the in-app refresh, which checks
 * BuildConfigUtil.getBackgroundRefreshInterval() before actually refreshing.
 */
class DataRefreshWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * Both refresh outcomes count as success. Only a missing network or an exception leads to
     * retry or failure.
     */
    override fun doWork(): Result {
        // Determine build mode for logging
        val mode = if (BuildConfigUtil.isDebugBuild()) "DEBUG" else "RELEASE"

        Console.log("DataRefreshWorker :: Starting background data refresh work [$mode mode]")

        return try {
            // Check if network is available
            if (!NetworkUtil.isNetworkAvailable()) {
                Console.log("DataRefreshWorker :: No network available, retry later")
                // This path retries whatever the runAttemptCount, so it never ends in failure.
                return Result.retry()
            }

            // Initialize DataLoadingManager
            DataLoadingManager.initialize(applicationContext)

            // Check and refresh data if needed
            if (DataLoadingManager.refreshDataIfNeeded("WorkManager_periodic")) {
                Console.log("DataRefreshWorker :: Data refresh completed successfully")
                // A false result means nothing was refreshed. It still returns success, so
                // WorkManager does not retry.
                Result.success()
            } else {
                Console.log("DataRefreshWorker :: Data refresh not needed or skipped")
                Result.success()
            }

        } catch (e: Exception) {
            Console.error("DataRefreshWorker :: Error during data refresh: ${e.message}")

            // Retry with exponential backoff if under max attempts
            if (runAttemptCount < 3) {
                Console.log("DataRefreshWorker :: Retrying (attempt ${runAttemptCount + 1})")
                // runAttemptCount starts at 0. Counts 0, 1 and 2 retry and count 3 fails, giving
                // at most four runs. The delay comes from WorkManager's default backoff because
                // this request sets none.
                Result.retry()
            } else {
                Console.error("DataRefreshWorker :: Max retries reached, failing")
                Result.failure()
            }
        }
    }

    companion object {

        private const val TAG = "DataRefreshWorker"
        /**
         * The unique name links enqueueing and cancelling, so both calls must use it. The tag
         * added below is a separate string with the same text.
         */
        private const val WORK_NAME = "SekurDataRefresh"
        /**
         * Shorter periodic intervals are raised to 15 minutes by WorkManager, so the in-app
         * interval check decides whether a run actually refreshes.
         */
        private const val PERIODIC_REFRESH_MINUTES = 15L  // WorkManager minimum (Android limitation)

        /**
         * Schedule periodic background data refresh using WorkManager.
         *
         * WorkManager advantages:
         * - Survives app process death
         * - Survives device reboot
         * - Automatic retry with exponential backoff
         * - System-managed battery optimization
         * - Network constraints
         *
         * Schedule:
         * - Interval: 15 minutes (WorkManager minimum)
         * - Flex window: 5 minutes (prevents exact timing, improves battery)
         *
         * @param context Application context
         */
        fun schedulePeriodicRefresh(context: Context) {
            // If the periodic enqueue throws, the immediate refresh is never queued and the
            // exception reaches the caller.
            try {
                // Determine actual refresh interval based on build mode
                val refreshIntervalMillis = BuildConfigUtil.getBackgroundRefreshInterval()
                val buildMode = if (BuildConfigUtil.isDebugBuild()) "DEBUG" else "RELEASE"

                Console.log("DataRefreshWorker :: Scheduling periodic data refresh [$buildMode mode]")
                // The interval is in milliseconds and integer division truncates, e.g. 300000 logs
                // as 300s and 1500 logs as 1s.
                Console.log("DataRefreshWorker :: Actual in-app refresh: ${refreshIntervalMillis / 1000}s")
                Console.log("DataRefreshWorker :: WorkManager interval: $PERIODIC_REFRESH_MINUTES minutes (minimum allowed)")

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)  // Need network
                    .setRequiresBatteryNotLow(false)
                    .setRequiresStorageNotLow(false)
                    .build()

                // Use minimum 15 minutes for WorkManager (Android limitation)
                // The actual in-app refresh will check if it's time to refresh (BuildConfig interval)
                val workManagerMinutes = PERIODIC_REFRESH_MINUTES  // 15 minutes minimum (Android limitation)
                // The flex must be at least 5 minutes and no longer than the interval. With 15/5,
                // each run falls in the last 5 minutes of a period, between minutes 10 and 15.
                val workManagerFlex = 5L  // 5 minutes flex (within PeriodicWorkRequest requirements)

                val workRequest = PeriodicWorkRequestBuilder<DataRefreshWorker>(
                    workManagerMinutes,
                    TimeUnit.MINUTES,
                    workManagerFlex,
                    TimeUnit.MINUTES
                )
                    .setConstraints(constraints)
                    .addTag("SekurDataRefresh")
                    .build()

                // UPDATE changes an existing schedule's spec in place without restarting its
                // timing, so calling this on every start keeps one schedule.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,  // Update existing schedule if changed
                    workRequest
                )

                Console.log("DataRefreshWorker :: Periodic refresh scheduled successfully")

                // Immediately trigger a one-time refresh as well
                scheduleImmediateRefresh(context)

            } catch (e: Exception) {
                Console.error("DataRefreshWorker :: Failed to schedule periodic refresh: ${e.message}")
                throw e
            }
        }

        /**
         * Schedules an immediate one-time refresh.
         *
         * @param context Application context
         */
        private fun scheduleImmediateRefresh(context: Context) {
            Console.log("DataRefreshWorker :: Scheduling immediate one-time refresh (expedited for Doze mode)")

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val requestBuilder = OneTimeWorkRequestBuilder<DataRefreshWorker>()
                .setConstraints(constraints)
                .addTag("SekurDataRefresh_Immediate")

            // On Android 12+ (API 31) mark the work expedited, falling back to regular work when out of quota
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Below API 31 the request stays regular work. If the expedited quota is used up,
                // it runs as regular work instead of being dropped.
                requestBuilder.setExpedited(
                    OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
                )
            }

            val immediateRequest = requestBuilder.build()

            // REPLACE cancels any pending or running request with this name, so repeated calls
            // leave only the newest immediate refresh queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "SekurDataRefresh_Immediate",
                ExistingWorkPolicy.REPLACE,
                immediateRequest
            )

            Console.log("DataRefreshWorker :: Immediate refresh scheduled (will run even in Doze mode)")
        }

        /**
         * Cancel the scheduled periodic refresh work.
         *
         * @param context Application context
         */
        fun cancelPeriodicRefresh(context: Context) {
            try {
                Console.log("DataRefreshWorker :: Cancelling periodic data refresh")

                // Only the periodic work is cancelled. A queued SekurDataRefresh_Immediate request
                // still runs.
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)

            } catch (e: Exception) {
                // Failures are only logged here, unlike schedulePeriodicRefresh, which rethrows.
                Console.error("DataRefreshWorker :: Failed to cancel periodic refresh: ${e.message}")
            }
        }
    }
}
