/*
 * Checks how Api turns HTTP replies into ApiException messages, how it refreshes an expired token,
 * and how the data classes parse incomplete JSON. A MockWebServer bound to the portal's host and
 * port serves the replies queued by answer() in order, one per request. Each test therefore queues
 * exactly the sequence it expects Api to consume. takeRequest() then returns the sent requests in
 * that same order. hrs.store holds the tokens that both the test and Api read and write.
 */
package cz.pelvimex.hrs.app

import androidx.test.core.app.ApplicationProvider
import cz.pelvimex.hrs.app.data.ApiException
import cz.pelvimex.hrs.app.data.Procedure
import cz.pelvimex.hrs.app.data.Station
import cz.pelvimex.hrs.app.data.Step
import cz.pelvimex.hrs.app.data.StepAction
import java.net.InetAddress
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PortalStub

/** Api's error mapping and its token refresh, against a scripted server; the parsing fallbacks. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), PortalStub.PORT) }
    private val hrs: HrsApp = ApplicationProvider.getApplicationContext()
    private val api get() = hrs.api

    @After
    fun stop() { runCatching { server.shutdown() } }

    private fun answer(status: Int, body: String) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    /**
     * Returns the ApiException the call throws. If the call returns normally, fail() raises an
     * AssertionError, which is not an ApiException and so escapes the catch. The throw after
     * fail() only gives the try branch the type Nothing.
     */
    private fun failure(call: suspend () -> Unit): ApiException = runBlocking {
        try { call(); fail("no error"); throw AssertionError() } catch (e: ApiException) { e }
    }

    @Test
    fun knownCodesWinOverStatusesAndServerTextComesLast() {
        // Each key is "status body", split at the first space. A known code in the detail beats
        // the status's own text: 429 with wrong_password gives the password message. A known
        // status beats the server's message: 503 ignores "Jiná zpráva". A 418 with a non-JSON body
        // falls back to the generic text that carries the number.
        mapOf(
            """429 {"detail":"wrong_password"}""" to "Heslo není správné.",
            "429 {}" to "Příliš mnoho pokusů. Zkuste to později.",
            "401 {}" to "Přihlášení vypršelo. Přihlaste se znovu.",
            """503 {"detail":{"code":"x","message":"Jiná zpráva"}}""" to "Server má potíže. Zkuste to za chvíli.",
            """409 {"detail":{"code":"email_taken","message":"Účet už existuje."}}""" to "Účet už existuje.",
            """422 {"detail":[{"loc":["email"]}]}""" to "Zkontrolujte zadané údaje.",
            "418 není json" to "Něco se nepovedlo (chyba 418).",
        ).forEach { (reply, text) ->
            answer(reply.substringBefore(' ').toInt(), reply.substringAfter(' '))
            // The reply string is the assertion message, so a failure names the case that broke.
            assertEquals(reply, text, failure { api.forgotPassword("a@b.cz") }.message)
        }
    }

    @Test
    fun unreachableServerIsOffline() {
        // With the server closed, the connection itself fails. Api reports that as offline with
        // detail "offline" rather than as an HTTP code.
        server.shutdown()
        val e = failure { api.stations() }
        assertTrue(e.isOffline)
        assertEquals("offline", e.detail)
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheRequestRetried() {
        hrs.store.saveTokens("old", "r1")
        // Queued in the order Api must consume them: a 401 for the first try, the refresh answer,
        // then "[]" for the retry. The asserts below check that order and that r2 replaces r1 in
        // the store.
        answer(401, "{}")
        answer(200, """{"access_token":"new","refresh_token":"r2"}""")
        answer(200, "[]")
        assertEquals(emptyList<Station>(), runBlocking { api.stations() })
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/v1/auth/refresh", refresh.path)
        assertEquals("r1", JSONObject(refresh.body.readUtf8()).getString("refresh_token"))
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("r2", hrs.store.refreshToken)
    }

    @Test
    fun aSecondUnauthorizedAfterTheRefreshGivesUp() {
        hrs.store.saveTokens("old", "r1")
        answer(401, "{}")
        answer(200, """{"access_token":"new","refresh_token":"r2"}""")
        // The retry after a successful refresh also gets a 401. Api then throws it as 401 without
        // a second refresh, so exactly 3 requests are made.
        answer(401, "{}")
        assertEquals(401, failure { api.me() }.code)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun refusedRefreshSignsOut() = runBlocking {
        hrs.store.saveTokens("old", "r1")
        hrs.store.themeMode = "dark"
        // UNDISPATCHED starts collecting loggedOut on this thread at once, so the collector is
        // already waiting when the sign-out is emitted.
        val signal = async(start = CoroutineStart.UNDISPATCHED) { hrs.store.loggedOut.first() }
        answer(401, "{}")
        // The refused refresh signs the user out. Tokens are cleared, but the theme mode stays
        // "dark".
        answer(401, """{"detail":"invalid_refresh_token"}""")
        assertEquals(401, failure { api.procedures() }.code)
        signal.await()
        assertFalse(hrs.store.isLoggedIn)
        assertEquals("", hrs.store.refreshToken)
        assertEquals("dark", hrs.store.themeMode)
    }

    @Test
    fun wrongCredentialsAreNotRefreshed() {
        hrs.store.saveTokens("old", "r1")
        // A 401 from login with this detail maps to the wrong-credentials text and is not treated
        // as an expired session. So only one request is made and the stored tokens stay.
        answer(401, """{"detail":"Invalid credentials"}""")
        assertEquals("Nesprávný e-mail nebo heslo.", failure { api.login("a@b.cz", "x") }.message)
        assertEquals(1, server.requestCount)
        assertTrue(hrs.store.isLoggedIn)
    }

    @Test
    fun relativeApkUrlResolvesAgainstTheServer() {
        // A relative apk_url is resolved against the server's base URL, and null notes become "".
        // A reply of "{}" yields no release at all.
        answer(200, """{"version_code":5,"version_name":"2.0","apk_url":"/files/a.apk","notes":null}""")
        val r = runBlocking { api.latestRelease() }!!
        assertEquals("http://127.0.0.1:${PortalStub.PORT}/files/a.apk", r.apkUrl)
        assertEquals("", r.notes)
        answer(200, "{}")
        assertEquals(null, runBlocking { api.latestRelease() })
    }

    @Test
    fun parsingFallsBackOnMissingKeys() {
        // Missing or odd values fall back. A null location becomes "", a non-numeric rate 0.0, a
        // missing currency "Kč", and missing payUrl and online become "" and false. An unknown
        // action name such as "scan" becomes CONFIRM.
        val s = Station.from(JSONObject("""{"id":"s","location":null,"hourly_rate":"x"}"""))
        assertEquals(listOf("", 0.0, "Kč", "", false), listOf(s.location, s.hourlyRate, s.currency, s.payUrl, s.online))
        assertEquals(StepAction.LINK, StepAction.of("LINK"))
        assertEquals(StepAction.CONFIRM, StepAction.of("scan"))
        val step = Step.from(JSONObject("""{"title":"T","value":null}"""))
        assertEquals(listOf(0, StepAction.CONFIRM, ""), listOf(step.index, step.action, step.value))
        // The non-object "x" is skipped and the numeric id 7 becomes "7". One of the two steps is
        // done, so doneCount is 1 and the procedure is not completed.
        val p = Procedure.listFrom("""[{"id":7,"title":"P","steps":[{"index":0,"done":true},{"index":1}]}, "x"]""").single()
        assertEquals(listOf("7", 1, false, ""), listOf(p.id, p.doneCount, p.completed, p.description))
        assertEquals(emptyList<Step>(), Procedure.from(JSONObject("{}")).steps)
    }
}
