/*
 * Drives AppViewModel and TaskCheckWorker against a running PortalStub with the default seed. The
 * stub starts when the test instance is created, and the test WorkManager is set up in init,
 * before any view model or worker is built. seed is kept because a test edits it in place and
 * relies on the stub serving the edited data. View-model work finishes on the main looper, so
 * tests call until() after each asynchronous action. portal.server.requestCount measures how many
 * calls an action made.
 */
package cz.pelvimex.hrs.app

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PortalStub

/** AppViewModel's rules and TaskCheckWorker's, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val seed = PortalStub.defaultSeed()
    private var portal = PortalStub(seed).start(PortalStub.PORT)
    private val hrs: HrsApp = ApplicationProvider.getApplicationContext()

    init { WorkManagerTestInitHelper.initializeTestWorkManager(hrs) }

    @After
    fun stop() = portal.shutdown()

    /**
     * Polls the condition and fails with "timed out" after 10 s. Each pass runs pending
     * main-looper tasks, then sleeps 5 ms so background work can progress.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Logs in through Api so the tokens are stored before the view model exists. It then waits
     * until the first procedure load has finished.
     */
    private fun loggedInVm(): AppViewModel {
        runBlocking { hrs.api.login(JANA, PASS) }
        return AppViewModel(hrs).also { vm -> until { vm.proceduresLoaded && !vm.refreshing } }
    }

    @Test
    fun answerIsOptimisticDropsRepeatsAndRevertsOnError() {
        val vm = loggedInVm()
        // The step shows as done at once, before the server replies, so doneCount goes from 0 to
        // 1. A second answer for the same step while it is saving is ignored. Once saving ends,
        // the step is back to not done because the first answer failed at the server.
        vm.answer("p1", 3, true, "")
        val shown = vm.procedure("p1")!!
        assertTrue(shown.steps[3].done)
        assertEquals(1, shown.doneCount)
        vm.answer("p1", 3, false)
        assertTrue(vm.procedure("p1")!!.steps[3].done) // dropped while saving
        until { vm.savingSteps.isEmpty() }
        assertFalse(vm.procedure("p1")!!.steps[3].done)
        assertEquals(0, vm.procedure("p1")!!.doneCount)
    }

    @Test
    fun onDoneOnlyWhenTheAnswerCompletesTheProcedure() {
        val vm = loggedInVm()
        var done = 0
        // p2 starts completed, so answering true again does not call onDone. Unchecking the step
        // and then checking it again completes the procedure, and onDone runs exactly once.
        vm.answer("p2", 0, true) { done++ } // already completed
        until { vm.savingSteps.isEmpty() }
        assertEquals(0, done)
        vm.answer("p2", 0, false) { done++ }
        until { vm.savingSteps.isEmpty() }
        assertFalse(vm.procedure("p2")!!.completed)
        vm.answer("p2", 0, true) { done++ }
        until { vm.savingSteps.isEmpty() }
        assertEquals(1, done)
    }

    @Test
    fun busyAllowsOneAuthActionAtATime() {
        val vm = AppViewModel(hrs)
        // Waiting for the update check keeps its request out of the count taken in before.
        until { vm.update != null }
        val before = portal.server.requestCount
        // While busy is set, the second login and the register are dropped. Only one login goes
        // out, followed by me and procedures: 3 requests.
        vm.login(JANA, PASS) {}
        vm.login(JANA, PASS) {}
        vm.register("Karel Nový", "karel@example.cz", "", "DlouheHeslo1") {}
        until { vm.auth == AuthState.LoggedIn && !vm.busy && vm.proceduresLoaded && !vm.refreshing }
        assertEquals(3, portal.server.requestCount - before) // one login, then me and procedures
    }

    @Test
    fun stationsAreCachedUntilForcedOrEmpty() {
        val vm = loggedInVm()
        val count = { portal.server.requestCount }
        val start = count()
        vm.loadStations()
        until { !vm.stationsLoading && vm.stations.size == 3 }
        // This second load is served from the cache, so the count stays at start + 1. A forced
        // load adds one, giving start + 2. After the seed's stations are emptied, a forced load
        // returns nothing (+1), and the next unforced load fetches again because the cache is
        // empty (+1), giving start + 4.
        vm.loadStations()
        assertEquals(start + 1, count())
        vm.loadStations(force = true)
        until { !vm.stationsLoading }
        assertEquals(start + 2, count())
        val stations = seed.getJSONArray("stations")
        while (stations.length() > 0) stations.remove(0)
        vm.loadStations(force = true)
        until { !vm.stationsLoading }
        vm.loadStations()
        until { !vm.stationsLoading }
        assertEquals(start + 4, count())
    }

    /**
     * Builds the worker and calls doWork() directly, without scheduling it through WorkManager.
     */
    private fun check(): Result = runBlocking { TestListenableWorkerBuilder<TaskCheckWorker>(hrs).build().doWork() }

    @Test
    fun workerNotifiesOnlyNewOpenProceduresAfterItsFirstRun() {
        assertEquals(Result.success(), check()) // logged out: nothing asked
        assertEquals(0, portal.server.requestCount)
        runBlocking { hrs.api.login(JANA, PASS) }
        shadowOf(hrs).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(hrs.getSystemService(NotificationManager::class.java))
        // With p1 already known, this is not a first run. Of the three new procedures, "Hotový" is
        // completed and p2 was completed in the seed. Only "Nový A" and "Nový B" are open and new,
        // hence "(2)" and the first title followed by "a další". Afterwards every id, completed
        // ones too, is stored as known.
        hrs.store.knownProcedureIds = setOf("p1")
        portal.assign(JANA, JSONObject().put("title", "Hotový").put("steps", org.json.JSONArray()
            .put(JSONObject().put("title", "a").put("done", true))))
        portal.assign(JANA, JSONObject().put("title", "Nový A"))
        portal.assign(JANA, JSONObject().put("title", "Nový B"))
        assertEquals(Result.success(), check())
        val n = notifications.allNotifications.single()
        assertEquals("Nové úkoly (2)", n.extras.getString("android.title"))
        assertEquals("Nový A a další", n.extras.getString("android.text"))
        assertEquals(setOf("p1", "p2", "p3", "p4", "p5"), hrs.store.knownProcedureIds)
    }

    @Test
    fun workerRetriesOfflineButNotRefusals() {
        runBlocking { hrs.api.login(JANA, PASS) }
        // Tokens the stub rejects give a 401 and a refused refresh, and the worker treats that as
        // success. Once the stub is down, the worker asks to retry.
        hrs.store.saveTokens("revoked", "revoked")
        assertEquals(Result.success(), check()) // 401, refresh refused
        portal.shutdown()
        hrs.store.saveTokens("a", "r")
        assertEquals(Result.retry(), check())
    }
}
