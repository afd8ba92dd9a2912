/*
 * A WorkManager job that reloads the active playlist through a new IPTVRepository; it reports
 * success when loading returns true and asks for a retry otherwise.
 */
package com.example.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.network.IPTVRepository

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (IPTVRepository(applicationContext).loadActivePlaylist(isBackgroundSync = true)) Result.success() else Result.retry()
}
