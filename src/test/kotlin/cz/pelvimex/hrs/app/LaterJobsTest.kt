/*
 * Three UiHarness classes that change how the app starts. TaskCheckJobTest turns autoLaunch off so
 * it can run the worker first and then open the app from the notification's intent.
 * SessionAndUpdateJobsTest seeds release version_code 2 and stores a login whose access token has
 * already expired. CachedStartJobTest fills the app's data while the stub is up, then shuts the
 * stub down before launch.
 */
package cz.pelvimex.hrs.app

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.PortalStub

/** The background check, its notification, and the tap that opens the task. */
class TaskCheckJobTest : UiHarness() {
    override val autoLaunch = false

    private fun check(): Result = runBlocking { TestListenableWorkerBuilder<TaskCheckWorker>(hrs).build().doWork() }

    @Test
    fun newTaskNotifiedAndTapOpensIt() {
        storedLogin()
        shadowOf(hrs).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(hrs.getSystemService(NotificationManager::class.java))
        // The first run only records the open procedures' ids and posts nothing.
        assertEquals(Result.success(), check())
        assertTrue(notifications.allNotifications.isEmpty()) // first run: only remembers
        portal.assign(JANA, JSONObject().put("title", "Výměna powerbanek")
            .put("steps", JSONArray().put(JSONObject().put("title", "Vyměňte powerbanky"))))
        assertEquals(Result.success(), check())
        val n = notifications.allNotifications.single()
        assertEquals(HrsApp.CHANNEL_TASKS, n.channelId)
        assertEquals("Výměna powerbanek", n.extras.getString("android.text"))
        // Launching the intent saved in the notification's PendingIntent opens the new task with
        // its step.
        launch(shadowOf(n.contentIntent).savedIntent)
        waitFor("Vyměňte powerbanky")
    }
}

/** Session refresh and the update check, with a portal that publishes no newer build. */
class SessionAndUpdateJobsTest : UiHarness() {
    override fun seed(): JSONObject = PortalStub.defaultSeed().apply { getJSONObject("release").put("version_code", 2) }

    private var expired = ""

    /**
     * A lifetime of 0 makes the stub issue an access token that is already expired at login. The
     * normal lifetime is then restored so the refreshed token is usable, and the 5 ms sleep makes
     * sure the expiry time has passed.
     */
    override fun beforeStart() {
        portal.accessTokenMillis = 0
        storedLogin()
        expired = hrs.store.accessToken
        portal.accessTokenMillis = 900_000
        Thread.sleep(5)
    }

    @Test
    fun expiredTokenRefreshedOnce() {
        waitFor("Instalace stanice Brno-střed")
        // A different access token shows that the refresh took place.
        assertNotEquals(expired, hrs.store.accessToken)
        assertTrue(hrs.store.isLoggedIn)
    }

    @Test
    fun upToDate() {
        click("Účet")
        click("Zkontrolovat aktualizace")
        waitFor("Máte nejnovější verzi.")
    }
}

/** The start with a stored login: the tab shell at once, from the cache while the portal cannot be reached. */
class CachedStartJobTest : UiHarness() {
    override fun beforeStart() {
        storedLogin()
        // Fetching the profile and the procedures while the stub is still up gives the app data to
        // show once it goes offline.
        runBlocking { hrs.api.me(); hrs.api.procedures() }
        portal.shutdown()
    }

    @Test
    fun storedLoginShowsCachedDataOffline() {
        waitFor("Instalace stanice Brno-střed")
        waitFor("Jste offline.")
        click("Účet")
        waitFor("Jana Nováková")
    }
}
