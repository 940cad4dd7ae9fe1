/*
 * Turns the auto-backup toggle into a single unique periodic WorkManager job that runs
 * BackupWorker. Disabling cancels the job by name, and enabling enqueues it, with any exception
 * swallowed.
 */
package app.sendi.chat

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/** Applies the auto-backup toggle to the WorkManager schedule (daily, unmetered). */
object BackupScheduler {
    private const val WORK_NAME = "sendi_auto_backup"

    fun apply(ctx: Context, enabled: Boolean) {
        runCatching {
            val wm = WorkManager.getInstance(ctx)
            if (!enabled) {
                wm.cancelUniqueWork(WORK_NAME)
                return@runCatching
            }
            // The job runs once a day on unmetered networks only, and the first run waits at least
            // an hour.
            val request = PeriodicWorkRequestBuilder<BackupWorker>(1, TimeUnit.DAYS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build()
                )
                .setInitialDelay(1, TimeUnit.HOURS)
                .build()
            // UPDATE keeps an already queued job with this name and updates its spec, so calling
            // apply(true) again does not create a duplicate.
            wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
