/*
 * Runs the app's screens against PortalStub and checks the messages and navigation each rule
 * produces. Every class extends UiHarness: the host rule starts the stub and runs beforeStart, and
 * then MainActivity is launched, automatically unless autoLaunch is false. Tests find fields and
 * buttons by their visible Czech text. They wait for the expected text rather than sleeping, so
 * each step sees the result of the previous one. State changes made through `portal` or
 * `hrs.store` take effect only for calls the app makes after them.
 */
package cz.pelvimex.hrs.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import cz.pelvimex.hrs.app.ui.SUPPORT_EMAIL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.PortalStub

/** The gate screens' checks, in the order the user meets them. */
class GateRulesTest : UiHarness() {

    @Test
    fun loginChecksEmailFirstThenPasswordThenAccount() {
        // No password is typed, so `gone` proves the screen stops at the first failed check and
        // does not also report the empty password.
        type("E-mail", "jana@")
        click("Přihlásit se")
        waitFor("Zadejte platný e-mail.")
        assertTrue(gone("Zadejte heslo."))
        // The field is found by its current text, so the replacement targets the node still
        // showing "jana@".
        app.onNodeWithText("jana@").performTextReplacement("eva.blokovana@example.cz")
        click("Přihlásit se")
        waitFor("Zadejte heslo.")
        type("Heslo", "spatne")
        click("Přihlásit se")
        // "spatne" has six letters, so the masked password field shows six bullets, which is how
        // the next line finds it.
        waitFor("Nesprávný e-mail nebo heslo.")
        app.onNodeWithText("••••••").performTextReplacement(PASS)
        click("Přihlásit se")
        // With the right PASS, the stub's login answers 403 "Account not active" only when the
        // seed gives this address a status other than active or pending.
        waitFor("Účet je zablokovaný. Kontaktujte podporu.")
    }

    @Test
    fun registrationNeedsConsentAndAFreeEmail() {
        click("Registrace")
        click("Zaregistrovat se")
        // Unlike login, the empty registration form shows several errors at once: both the name
        // and the password-length messages are awaited.
        waitFor("Zadejte jméno a příjmení.")
        waitFor("Heslo musí mít aspoň 10 znaků.")
        type("Jméno a příjmení", "Jana Nováková")
        type("E-mail", JANA)
        type("Telefon (nepovinné)", "777")
        type("Heslo", "DlouheHeslo1")
        type("Heslo znovu", "DlouheHeslo1")
        click("Zaregistrovat se")
        // A bare "777" is rejected as a phone number even though the field is optional.
        waitFor("Zadejte telefon, např. +420 777 123 456.")
        app.onNodeWithText("777").performTextReplacement("+420 777 123 456")
        click("Zaregistrovat se")
        // Consent is checked only after all field checks pass, so it is reached last.
        waitFor("Pro registraci je potřeba souhlas.")
        click("Souhlasím se zpracováním osobních údajů")
        click("Zaregistrovat se")
        // JANA is a seeded account, so the stub's register answers 409 email_taken with this Czech
        // message, and the screen shows it.
        waitFor("Účet s tímto e-mailem už existuje.")
    }

    @Test
    fun forgotPasswordWithoutEmailResetOffersSupportMail() {
        // This is set before the forgot-password screen opens, so the stub's password/status
        // answers that e-mail reset is off.
        portal.emailReset = false
        click("Zapomenuté heslo?")
        click("Napsat podpoře")
        // Robolectric records the mail intent instead of opening a mail app; `started` takes the
        // next one recorded.
        val i = started()
        assertEquals(Intent.ACTION_SENDTO, i.action)
        assertEquals("mailto:$SUPPORT_EMAIL", i.dataString)
        assertTrue(gone("Napsat podpoře"))
    }
}

/** A refused token refresh ends the session. */
class SignOutRulesTest : UiHarness() {
    /**
     * The real tokens are overwritten with a value the stub never issued, so the first authorised
     * call gets 401 and the refresh is refused as invalid_refresh_token.
     */
    override fun beforeStart() {
        storedLogin()
        hrs.store.saveTokens("revoked", "revoked")
    }

    @Test
    fun refusedRefreshReturnsToLogin() {
        waitFor("Přihlášení vypršelo. Přihlaste se prosím znovu.")
        waitFor("Vítejte zpět")
        assertFalse(hrs.store.isLoggedIn)
    }
}

/** Station states, search and the availability filter; a failed load and its retry. */
class StationRulesTest : UiHarness() {
    override fun seed(): JSONObject = PortalStub.defaultSeed().apply {
        // The test expects "Údržba" and not "Mimo provoz" for this station, so the maintenance
        // state takes precedence over offline.
        getJSONArray("stations").getJSONObject(2).put("maintenance", true) // offline too
    }

    /**
     * The login is stored before launch, so the app opens past the login screen.
     */
    override fun beforeStart() = storedLogin()

    @Test
    fun chipsFollowStateOrderAndFiltersCombine() {
        click("Stanice")
        waitFor("3 powerbanky")
        waitFor("Bez volné powerbanky")
        app.onNode(hasScrollAction()).performScrollToNode(hasText("Ostrava – Forum"))
        waitFor("Údržba")
        assertTrue(gone("Mimo provoz"))
        waitFor("30 Kč/hod · až 24 h · záloha 200 Kč")
        type("Hledat stanici", "Plzeňská")
        waitFor("Praha – Anděl")
        click("Jen s volnou powerbankou")
        // The search already narrows the list to one station, and adding the availability filter
        // empties it, so the two filters combine.
        waitFor("Teď nemá žádná stanice volnou powerbanku.")
    }

    @Test
    fun failedLoadOffersRetry() {
        // Stopping the started stub makes the station request fail to connect.
        portal.shutdown()
        click("Stanice")
        waitFor("Stanice se nenačetly")
        waitFor("Nelze se spojit se serverem.")
        // A fresh stub starts with only the default seed and knows none of the old tokens, so
        // logging in again is needed before the retry.
        val again = PortalStub().start(PortalStub.PORT)
        try {
            storedLogin()
            click("Zkusit znovu")
            waitFor("Brno – Hlavní nádraží")
        } finally {
            // stop() shuts down only the first `portal`, so this instance must be closed here.
            again.shutdown()
        }
    }
}

/** "system" follows the device's night mode; "light" and "dark" do not. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeRulesTest : UiHarness() {
    /**
     * The night qualifier has to be set before MainActivity starts, so launching is left to the
     * test.
     */
    override val autoLaunch = false

    /**
     * Draws the decor view into a bitmap and reads the pixel 5 px from its left and bottom edges;
     * NATIVE graphics mode makes Robolectric render real pixels.
     */
    private fun background(): Int {
        var pixel = 0
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            pixel = bmp.getPixel(5, v.height - 5)
        }
        return pixel
    }

    @Test
    fun themeChoice() {
        // themeMode is not set here, so under the night qualifier the expected pixel is the dark
        // background.
        RuntimeEnvironment.setQualifiers("+night")
        launch()
        assertEquals(0xFF070B12.toInt(), background())
        // The first activity is closed before relaunching; stop() closes the second.
        scenario.close()
        // The night qualifier is still active, so the light pixel shows that an explicit choice
        // overrides the device mode.
        hrs.store.themeMode = "light"
        launch()
        assertEquals(0xFFF5F7FB.toInt(), background())
    }
}
