/*
 * Application subclass that creates the shared SessionStore and Api at startup, registers the
 * notification channel for new tasks, and turns the periodic task check on or off. The store and
 * api fields are lateinit, so they can be read only after onCreate has run. TaskCheckWorker
 * reaches both through the application context. scheduleTaskCheck manages unique periodic work
 * under WORK_TASKS, and the worker posts its notifications to CHANNEL_TASKS.
 */
package cz.pelvimex.hrs.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import cz.pelvimex.hrs.app.data.Api
import cz.pelvimex.hrs.app.data.SessionStore
import java.util.concurrent.TimeUnit

class HrsApp : Application() {
    /**
     * Other classes can read this, but only onCreate assigns it. Reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var store: SessionStore
        private set
    lateinit var api: Api
        private set

    override fun onCreate() {
        super.onCreate()
        store = SessionStore(this)
        // The Api is built from the same store instance, so both use one session.
        api = Api(store)

        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_TASKS,
            "Nové úkoly",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Upozornění, když vám přibude nový úkol nebo postup."
        }
        // This runs on every process start. Registering an existing channel id again does not
        // reset the importance the user has changed.
        nm.createNotificationChannel(ch)
    }

    /**
     * Synchronizuje periodickou kontrolu úkolů s nastavením (viz [TaskCheckWorker]).
     * Vypnutí = zrušit naplánovanou práci.
     */
    fun scheduleTaskCheck(enabled: Boolean) {
        val wm = WorkManager.getInstance(this)
        if (!enabled) {
            // Cancelling by unique name drops any pending run, whether or not a check was ever
            // scheduled.
            wm.cancelUniqueWork(WORK_TASKS)
            return
        }
        // A check runs about every 3 hours, and only while a network connection is available.
        val request = PeriodicWorkRequestBuilder<TaskCheckWorker>(3, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // KEEP: již naplánovanou práci nenahrazujeme.
        wm.enqueueUniquePeriodicWork(WORK_TASKS, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    companion object {
        const val CHANNEL_TASKS = "tasks"
        const val WORK_TASKS = "task-check"
    }
}
