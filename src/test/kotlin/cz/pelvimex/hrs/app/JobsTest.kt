/*
 * Compose UI tests that act as a user would, typing, clicking and waiting for texts. Each test
 * then checks the store, the stub's records, or the intent that started() returns. GateJobsTest
 * starts without a stored login and so opens on the login screen. ShellJobsTest overrides
 * beforeStart to store a login first, so the app opens straight on the tab shell with the seeded
 * procedures.
 */
package cz.pelvimex.hrs.app

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import cz.pelvimex.hrs.app.ui.PRIVACY_URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a user does on the gate screens, from a fresh start. */
class GateJobsTest : UiHarness() {

    @Test
    fun startShowsBrandAndTabs() {
        waitFor("Vítejte zpět")
        app.onNodeWithContentDescription("HRS System — Power. Share. Earn.").assertExists()
        waitFor("Přihlášení")
        waitFor("Registrace")
    }

    @Test
    fun loginReachesTabShell() {
        type("E-mail", JANA)
        type("Heslo", PASS)
        click("Přihlásit se")
        waitFor("Instalace stanice Brno-střed")
        assertTrue(hrs.store.isLoggedIn)
    }

    @Test
    fun registerWaitsForApproval() {
        click("Registrace")
        type("Jméno a příjmení", "Karel Nový")
        type("E-mail", "karel@example.cz")
        type("Heslo", "DlouheHeslo1")
        type("Heslo znovu", "DlouheHeslo1")
        click("Souhlasím se zpracováním osobních údajů")
        click("Zaregistrovat se")
        waitFor("Účet čeká na schválení")
        waitFor("Registraci pro karel@example.cz jsme přijali.")
    }

    @Test
    fun pendingUntilApproved() {
        // PETR's account awaits approval. The first status check reports it as not approved yet.
        // After going back and logging in again, the stub approves him, and the next check moves
        // on to the task list.
        type("E-mail", PETR)
        type("Heslo", PASS)
        click("Přihlásit se")
        click("Zkontrolovat stav")
        waitFor("Zatím ještě neschváleno.")
        click("Zpět na přihlášení")
        waitFor("Vítejte zpět")
        type("E-mail", PETR)
        type("Heslo", PASS)
        click("Přihlásit se")
        portal.approve(PETR)
        click("Zkontrolovat stav")
        waitFor("Účet je schválený. Vítejte!")
        waitFor("Úkoly")
    }

    @Test
    fun forgotPasswordSendsLink() {
        type("E-mail", JANA)
        click("Zapomenuté heslo?")
        click("Odeslat odkaz")
        waitFor("Zkontrolujte e-mail")
        // The stub records the address of each reset link it sends, so this shows that exactly one
        // went to JANA.
        assertEquals(listOf(JANA), portal.resetLinksSent)
    }

    @Test
    fun privacyTermsOpenInBrowser() {
        click("Registrace")
        click("Podmínky zpracování osobních údajů")
        val i = started()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(PRIVACY_URL, i.dataString)
    }
}

/** What a user does in the tab shell, with a stored login. */
class ShellJobsTest : UiHarness() {
    override fun beforeStart() = storedLogin()

    @Test
    fun tasksListedAndRefreshedOnResume() {
        waitFor("K vyřízení")
        waitFor("Dokončené")
        waitFor("Školení BOZP")
        // The badge's "1" is found only in the unmerged tree, where it is not folded into its
        // tab's label.
        app.onNodeWithText("1", useUnmergedTree = true).assertExists() // badge: one open procedure
        portal.assign(JANA, JSONObject().put("title", "Výměna powerbanek"))
        // Moving the activity to STARTED and back to RESUMED makes the app reload the tasks, so
        // the newly assigned one appears without a restart.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Výměna powerbanek")
    }

    @Test
    fun workTaskStepByStep() {
        click("Instalace stanice Brno-střed")
        waitFor("Zkontrolujte obsah balení")
        app.onNode(isToggleable()).performClick() // the CHECKBOX step
        click("Beru na vědomí")
        click("Otevřít odkaz")
        assertEquals("https://example.cz/navod.pdf", started().dataString)
        // Saving an empty answer shows the validation message. Once a value is saved, 4 of the 5
        // steps are done.
        click("Uložit odpověď")
        waitFor("Vyplňte odpověď.")
        type("Odpověď", "SN-123")
        click("Uložit odpověď")
        waitFor("4 z 5 kroků")
        app.waitUntil(10_000) { app.waitForIdle(); gone("Vyplňte odpověď.") } // the snackbar covers the last step
        click("Potvrdit")
        waitFor("Úkol je hotový. Děkujeme!")
        waitFor("5 z 5 kroků")
    }

    @Test
    fun stationsSearchFilterRentNavigate() {
        click("Stanice")
        waitFor("Brno – Hlavní nádraží")
        // The search matches regardless of case, so "praha" finds "Praha – Anděl" and hides the
        // Brno station.
        type("Hledat stanici", "praha")
        waitFor("Praha – Anděl")
        assertTrue(gone("Brno – Hlavní"))
        app.onNodeWithText("praha").performTextClearance()
        // Once the search is cleared, this filter hides "Praha – Anděl", which has no free
        // powerbank.
        click("Jen s volnou powerbankou")
        assertTrue(gone("Praha – Anděl"))
        click("Půjčit")
        assertEquals("https://pay.example.cz/st-1", started().dataString)
        click("Navigovat")
        // The station's address is percent-encoded into the query of a geo URI.
        assertEquals("geo:0,0?q=N%C3%A1dra%C5%BEn%C3%AD%201%2C%20Brno", started().dataString)
    }

    @Test
    fun accountSettingsAndUpdateOffer() {
        click("Účet")
        waitFor("Jana Nováková")
        waitFor("+420 777 123 456")
        // The theme is saved to the store as soon as it is picked. Logging out later still leaves
        // it as "dark".
        click("Tmavý")
        assertEquals("dark", hrs.store.themeMode)
        app.onNode(isToggleable()).performClick()
        assertFalse(hrs.store.notificationsEnabled)
        waitFor("K dispozici je verze 1.2.0")
        click("Stáhnout aktualizaci")
        assertEquals("http://127.0.0.1:18765/downloads/hrs-1.2.0.apk", started().dataString)
        click("Odhlásit se")
        waitFor("Vítejte zpět")
        assertEquals("dark", hrs.store.themeMode)
        assertFalse(hrs.store.isLoggedIn)
    }

    @Test
    fun editProfile() {
        click("Účet")
        click("Upravit profil")
        app.onNodeWithText("Jana Nováková").performTextReplacement("Jana Malá")
        click("Uložit")
        waitFor("Profil uložen.")
        waitFor("Jana Malá")
        waitFor("Verze 1.1.0") // back on the account screen
    }

    @Test
    fun changePassword() {
        click("Účet")
        click("Změnit heslo")
        type("Současné heslo", "spatne")
        type("Nové heslo", "NoveHeslo123")
        type("Nové heslo znovu", "NoveHeslo123")
        click("Změnit heslo")
        waitFor("Heslo není správné.")
        // "spatne" has six letters, so the current-password field shows six dots. That masked text
        // is how the field is found and replaced with the correct password.
        app.onNodeWithText("••••••").performTextReplacement(PASS)
        click("Změnit heslo")
        waitFor("Heslo změněno.")
        waitFor("Verze 1.1.0")
    }

    @Test
    fun deleteAccount() {
        click("Účet")
        click("Zrušit účet")
        type("Heslo", PASS)
        click("Smazat účet")
        waitFor("Účet byl zrušen a osobní údaje odstraněny.")
        waitFor("Vítejte zpět")
        assertNotEquals(true, hrs.store.isLoggedIn)
    }
}
