package com.zaldetor.presencia.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.zaldetor.presencia.storage.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Fetches the signed-in agent's pending notifications and posts them. Without a session nothing
 * is asked; an unreachable server is retried later, an error answer ends this run.
 */
class PresenciaNotificationSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        if (!SessionManager.isLoggedIn(ctx)) return@withContext Result.success()
        val request = Request.Builder()
            .url("${SessionManager.getServerUrl(ctx)}/notifications/${SessionManager.getAgentId(ctx)}")
            .get()
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use Result.failure()
                val notifications = JSONObject(response.body?.string().orEmpty()).optJSONArray("notifications") ?: JSONArray()
                for (i in 0 until notifications.length()) {
                    val item = notifications.getJSONObject(i)
                    PresenciaNotificationHelper.showNotification(
                        ctx, item.optString("id").hashCode(), item.optString("titre"), item.optString("message")
                    )
                }
                Result.success()
            }
        } catch (e: IOException) {
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC_WORK = "presencia_notification_sync"
        internal const val ONE_OFF_WORK = "presencia_notification_sync_now"

        private val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()

        private fun networkConstraint() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Syncs every 15 minutes while a network is up; an existing schedule is kept. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<PresenciaNotificationSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraint())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        /** Syncs once as soon as a network is up, replacing a pending one-off sync. */
        fun runOnce(context: Context) {
            val request = OneTimeWorkRequestBuilder<PresenciaNotificationSyncWorker>()
                .setConstraints(networkConstraint())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(ONE_OFF_WORK, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
