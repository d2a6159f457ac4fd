// The start: runs the app as its users do, here under Robolectric (the device's stand-in), against the portal
// stand-in (stubs/) on 127.0.0.1. The real HrsApp and MainActivity are launched; the only host part done here
// is WorkManager's initialisation, which a device's start-up provider would do. The visible screen's text is
// printed and a screenshot written to app/target/start-1.png. With -Dlogin=e-mail:password it then logs in
// through the form and shows the next screen too (start-2.png). Command: see README.
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import cz.pelvimex.hrs.app.MainActivity
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The stub is started when JUnit creates the test instance, so it already listens on
     * PortalStub.PORT before either rule runs and before the app sends its first request. stop()
     * shuts it down after the test.
     */
    private val portal = PortalStub().start(PortalStub.PORT)

    /**
     * The initialisation runs when JUnit applies this rule, which is before any rule's statement
     * is evaluated. So the test WorkManager exists before the compose rule launches MainActivity.
     * The rule hands back base unchanged and adds nothing around the test itself.
     */
    @get:Rule(order = 0)
    val host = TestRule { base, _ ->
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        base
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = portal.shutdown()

    @Test
    fun start() {
        show(1)
        // Without a login property that contains ':', the run ends after screen 1. The e-mail is
        // the text before the first colon, and the password is everything after it, so the
        // password may itself contain colons.
        val login = System.getProperty("login")?.takeIf { it.contains(':') } ?: return
        app.onNodeWithText("E-mail").performTextInput(login.substringBefore(':'))
        app.onNodeWithText("Heslo").performTextInput(login.substringAfter(':'))
        app.onNodeWithText("Přihlásit se").performClick()
        // Polls for up to 15 000 ms and idles Compose before each look. The wait ends at whichever
        // of three outcomes appears first: the task list, the pending-approval screen or the
        // wrong-credentials message. If none appears in time, waitUntil throws.
        app.waitUntil(15_000) {
            app.waitForIdle()
            listOf("Úkoly", "Účet čeká na schválení", "Nesprávný e-mail nebo heslo.").any {
                app.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()
            }
        }
        app.waitForIdle()
        show(2)
    }

    private fun show(n: Int) {
        println("---- screen $n")
        // The unmerged tree is read so that each text node is printed on its own instead of being
        // folded into its parent.
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        val file = File("target/start-$n.png")
        // The bitmap takes the decor view's width and height, and drawing the view into it
        // captures the whole window. onActivity runs the block on the activity's thread.
        app.activityRule.scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("---- screenshot: ${file.absolutePath}")
    }

    /**
     * Walks the tree depth-first and prints a node's entries before its children's. The entries
     * are editable text in brackets, non-blank text joined by spaces, and content description in
     * parentheses. For example, a field holding "a" with the label "E-mail" yields "[a]" and then
     * "E-mail".
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ) + node.children.flatMap { texts(it) }
}
