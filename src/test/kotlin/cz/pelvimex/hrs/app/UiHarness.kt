/*
 * Provides a Robolectric base for UI tests that run MainActivity against PortalStub on its fixed
 * port. The host rule is outermost: it resets the ViewModel factory, sets up a test WorkManager,
 * starts the stub through its lazy property and calls beforeStart. Only then does the compose rule
 * begin, and @Before launches the activity unless autoLaunch is false. @After closes the scenario
 * and stops the stub. Helpers find nodes by visible text and wait for them before acting.
 */
package cz.pelvimex.hrs.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PortalStub

const val JANA = "jana.novakova@example.cz"
const val PETR = "petr.svoboda@example.cz"
/**
 * storedLogin sends PASS for every address, so an address logs in only if the seed gives it this
 * password.
 */
const val PASS = "Heslo12345"

/** MainActivity as the app starts it, against the portal stand-in; [beforeStart] runs before the launch. */
@RunWith(RobolectricTestRunner::class)
abstract class UiHarness {
    open fun seed(): JSONObject = PortalStub.defaultSeed()
    /**
     * The stub is lazy and first touched in the host rule, so a subclass's seed() override is in
     * place when it starts.
     */
    val portal by lazy { PortalStub(seed()).start(PortalStub.PORT) }
    /**
     * The getter returns the current Application, which is a new one for each test.
     */
    val hrs: HrsApp get() = ApplicationProvider.getApplicationContext()

    open fun beforeStart() {}

    /** False where a test launches MainActivity itself ([launch]). */
    open val autoLaunch = true
    /**
     * stop() always closes this, so a test with autoLaunch false must call launch.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(intent: Intent = Intent(hrs, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        app.waitForIdle()
    }

    /**
     * Order 0 wraps the compose rule, so the portal, login and WorkManager are ready before the
     * activity starts.
     */
    @get:Rule(order = 0)
    val host = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // One process holds one Application on a device; here each test has its own, so the
                // factory that keeps the first one is forgotten.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }.set(null, null)
                WorkManagerTestInitHelper.initializeTestWorkManager(hrs)
                // The stub is started before beforeStart, which may log in through it.
                portal
                beforeStart()
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val app = createEmptyComposeRule()

    @Before
    fun start() { if (autoLaunch) launch() }

    @After
    fun stop() {
        scenario.close()
        portal.shutdown()
    }

    /** A stored login, as a previous run leaves it. */
    fun storedLogin(email: String = JANA) = runBlocking { hrs.api.login(email, PASS) }

    /**
     * Polls for up to 10 s and matches substrings; on timeout it prints the whole semantics tree,
     * then fails naming the text.
     */
    fun waitFor(text: String) = try {
        app.waitUntil(10_000) {
            app.waitForIdle()
            app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        println(app.onRoot().printToString(Int.MAX_VALUE))
        throw AssertionError("\"$text\" not shown", e)
    }

    fun click(text: String) {
        waitFor(text)
        // This takes the first exact match, whereas waitFor accepts a substring.
        val node = app.onAllNodesWithText(text)[0]
        // A node outside any scrollable container fails performScrollTo, so that error is ignored
        // and the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        app.waitForIdle()
    }

    /**
     * performTextInput adds to the field's existing text; tests use performTextReplacement to
     * change a value.
     */
    fun type(label: String, text: String) = app.onNodeWithText(label).performTextInput(text)

    /**
     * This checks at once without waiting, so it only holds after an earlier waitFor or click has
     * let the UI settle.
     */
    fun gone(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    fun started(): Intent = shadowOf(hrs).nextStartedActivity
}
