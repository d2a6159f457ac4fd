/*
 * Background worker that fetches the procedure list and finds unfinished procedures whose ids are
 * not yet in the store. It adds every fetched id to the store and posts one summary notification
 * for the new ones. It does nothing unless the user is logged in and notifications are enabled,
 * and it depends on HrsApp having set up store and api. Offline and server failures ask
 * WorkManager to retry. Other API errors end the run as successful.
 */
package cz.pelvimex.hrs.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cz.pelvimex.hrs.app.data.ApiException

/**
 * Periodická kontrola, jestli do agendy nepřibyl nový úkol nebo postup.
 *
 * Nové nedokončené procedury se hledají porovnáním jejich ID s množinou ID,
 * která už jsme někdy viděli.
 */
class TaskCheckWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // This cast assumes the manifest declares HrsApp as the application class.
        val app = applicationContext as HrsApp
        val store = app.store
        // Success ends this run without a retry, and the periodic schedule stays in place.
        if (!store.isLoggedIn || !store.notificationsEnabled) return Result.success()

        val procedures = try {
            app.api.procedures()
        } catch (e: ApiException) {
            Log.w(TAG, "kontrola úkolů selhala: ${e.code} ${e.detail}")
            // For example, code 503 gives retry, while code 401 gives success, so the next attempt
            // waits for the next period.
            return if (e.isOffline || e.code >= 500) Result.retry() else Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "kontrola úkolů selhala", e)
            return Result.retry()
        }

        val known = store.knownProcedureIds
        // Zapamatujeme si ID všech procedur, i dokončených.
        val fresh = procedures.filter { it.id !in known && !it.completed }
        // The set only grows. A procedure first seen as completed is never reported, even if it is
        // fetched as unfinished later.
        store.knownProcedureIds = known + procedures.map { it.id }

        Log.i(TAG, "úkolů ${procedures.size}, známých ${known.size}, nových ${fresh.size}")

        // První běh (prázdná množina známých ID) nic neoznamuje.
        if (known.isNotEmpty() && fresh.isNotEmpty()) {
            // With three fresh procedures, the title reads "Nové úkoly (3)" and the text reads
            // "<first title> a další". Tapping opens the first of them.
            notify(count = fresh.size, title = fresh.first().title, id = fresh.first().id)
        }
        return Result.success()
    }

    private fun notify(count: Int, title: String, id: String) {
        val ctx = applicationContext
        // Oprávnění k oznámení (Android 13+): bez něj jen zalogujeme a skončíme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "bez povolení oznámení")
            return
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extra
        // with the latest id.
        val tap = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ).putExtra(MainActivity.EXTRA_PROCEDURE, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(ctx, HrsApp.CHANNEL_TASKS)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(ctx, R.color.hrs_orange))
            .setContentTitle(if (count == 1) "Nový úkol" else "Nové úkoly ($count)")
            .setContentText(if (count == 1) title else "$title a další")
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()

        // Because the id is fixed, each new notification replaces the previous one instead of
        // stacking.
        NotificationManagerCompat.from(ctx).notify(1001, notification)
    }

    companion object {
        private const val TAG = "HrsTaskCheck"
    }
}
