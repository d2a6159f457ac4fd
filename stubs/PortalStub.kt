// Portal stand-in: a small working replacement of the portal server that the app calls (BuildConfig.API_BASE
// + /auth/..., /portal/...), written from what data/Api.kt sends and reads. State lives in memory, seeded from
// portal-seed.json; HTTP is OkHttp's MockWebServer. The portal's admin side exists only as far as runs need it
// (approve a waiting account, assign a procedure). Errors use the shapes that Api.toError reads.
package stubs

import java.net.InetAddress
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the portal routes from in-memory maps, with dispatch and assign both synchronized on the
 * stub. dispatch strips everything up to /api/v1 and any query, parses a non-blank body as a JSON
 * object, and routes by method and path. Every /portal/ route except register, password status,
 * password forgot and app-version needs a bearer access token that maps to an existing account and
 * has not expired. A successful login or refresh issues a new random pair of access and refresh
 * tokens, and each refresh token is removed on use. Step answers update stored procedure objects
 * in place and recount done_count and completed.
 */
class PortalStub(seed: JSONObject = defaultSeed()) : Dispatcher() {

    private class Account(val email: String, var password: String, var fullName: String, var phone: String, var status: String) {
        val procedures = mutableListOf<JSONObject>()
        fun me() = JSONObject().put("full_name", fullName).put("email", email).put("phone", phone)
    }

    private class Token(val email: String, val expiresAt: Long)

    private val accounts = linkedMapOf<String, Account>()
    private val access = mutableMapOf<String, Token>()
    private val refresh = mutableMapOf<String, String>()
    private val stations: JSONArray = seed.optJSONArray("stations") ?: JSONArray()
    private val release: JSONObject = seed.optJSONObject("release") ?: JSONObject()
    private var nextProcedure = 1

    /** Lifetime of an access token; the system property portal.accessTokenSeconds overrides the seed. */
    var accessTokenMillis = 1000L * (System.getProperty("portal.accessTokenSeconds")?.toLong() ?: seed.optLong("access_token_seconds", 900))
    var emailReset = seed.optBoolean("email_reset", true)
    /** Addresses that asked for a reset link. */
    val resetLinksSent = mutableListOf<String>()

    val server = MockWebServer().also { it.dispatcher = this }

    init {
        val list = seed.optJSONArray("accounts") ?: JSONArray()
        for (i in 0 until list.length()) {
            val a = list.getJSONObject(i)
            val acc = Account(a.getString("email"), a.getString("password"), a.optString("full_name"), a.optString("phone"), a.optString("status", "active"))
            accounts[acc.email] = acc
            val ps = a.optJSONArray("procedures") ?: JSONArray()
            for (j in 0 until ps.length()) assign(acc.email, ps.getJSONObject(j))
        }
    }

    /** Listens on 127.0.0.1:[port]. */
    fun start(port: Int): PortalStub = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    /** Stops listening; a connection that the app keeps open may outlive it. */
    override fun shutdown() { runCatching { server.shutdown() } }

    // ---- admin side

    fun approve(email: String) { accounts.getValue(email).status = "active" }

    /** Assigns a new procedure ({title, description, steps: [{title, description, action, url, done, value}]}); returns its id. */
    @Synchronized
    fun assign(email: String, procedure: JSONObject): String {
        val id = "p${nextProcedure++}"
        val src = procedure.optJSONArray("steps") ?: JSONArray()
        val steps = JSONArray()
        for (i in 0 until src.length()) {
            val s = src.getJSONObject(i)
            steps.put(JSONObject().put("index", i).put("title", s.optString("title")).put("description", s.optString("description"))
                .put("action", s.optString("action", "confirm")).put("url", s.optString("url"))
                .put("done", s.optBoolean("done")).put("value", s.opt("value") ?: JSONObject.NULL))
        }
        accounts.getValue(email).procedures += count(JSONObject().put("id", id).put("title", procedure.optString("title"))
            .put("description", procedure.optString("description")).put("steps", steps))
        return id
    }

    /** Sets done_count and completed from the steps. */
    private fun count(p: JSONObject): JSONObject {
        val steps = p.getJSONArray("steps")
        val done = (0 until steps.length()).count { steps.getJSONObject(it).optBoolean("done") }
        return p.put("done_count", done).put("completed", steps.length() > 0 && done == steps.length())
    }

    // ---- HTTP

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringAfter("/api/v1").substringBefore("?")
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val method = request.method.orEmpty()
        return when {
            method == "POST" && path == "/auth/login" -> login(body)
            method == "POST" && path == "/auth/refresh" -> refresh(body)
            method == "POST" && path == "/portal/register" -> register(body)
            method == "GET" && path == "/portal/password/status" -> ok(JSONObject().put("email_reset", emailReset))
            method == "POST" && path == "/portal/password/forgot" ->
                if (!emailReset) error(503, "email_unavailable") else ok(JSONObject().also { resetLinksSent += body.optString("email") })
            method == "GET" && path == "/portal/stations" -> authed(request) { ok(stations) }
            method == "GET" && path == "/portal/app-version" -> ok(release)
            path.startsWith("/portal/") -> authed(request) { portal(method, path, body, it) }
            else -> error(404, "Not found")
        }
    }

    private fun login(body: JSONObject): MockResponse {
        val acc = accounts[body.optString("email")]
        return when {
            acc == null || acc.password != body.optString("password") -> error(401, "Invalid credentials")
            acc.status == "pending" -> error(403, "PENDING_APPROVAL")
            acc.status != "active" -> error(403, "Account not active")
            else -> tokens(acc.email)
        }
    }

    private fun refresh(body: JSONObject): MockResponse {
        val email = refresh.remove(body.optString("refresh_token")) ?: return error(401, "invalid_refresh_token")
        return if (accounts[email]?.status == "active") tokens(email) else error(401, "invalid_refresh_token")
    }

    private fun tokens(email: String): MockResponse {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = Token(email, System.currentTimeMillis() + accessTokenMillis)
        refresh[r] = email
        return ok(JSONObject().put("access_token", a).put("refresh_token", r).put("token_type", "bearer"))
    }

    private fun register(body: JSONObject): MockResponse {
        val email = body.optString("email")
        if (accounts.containsKey(email)) return error(409, JSONObject().put("code", "email_taken").put("message", "Účet s tímto e-mailem už existuje."))
        val phone = if (body.isNull("phone")) "" else body.optString("phone")
        accounts[email] = Account(email, body.optString("password"), body.optString("full_name"), phone, "pending")
        return ok(JSONObject().put("status", "pending"), 201)
    }

    private fun authed(request: RecordedRequest, handler: (Account) -> MockResponse): MockResponse {
        val token = access[request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")]
        val acc = token?.let { accounts[it.email] }
        if (acc == null || token.expiresAt < System.currentTimeMillis()) return error(401, "Not authenticated")
        return handler(acc)
    }

    private fun portal(method: String, path: String, body: JSONObject, acc: Account): MockResponse {
        val step = Regex("/portal/procedures/([^/]+)/steps/(\\d+)").matchEntire(path)
        return when {
            method == "GET" && path == "/portal/me" -> ok(acc.me())
            method == "PATCH" && path == "/portal/me" -> {
                acc.fullName = body.optString("full_name", acc.fullName)
                acc.phone = body.optString("phone", acc.phone)
                ok(acc.me())
            }
            method == "POST" && path == "/portal/password" -> when {
                body.optString("current_password") != acc.password -> error(400, "wrong_password")
                body.optString("new_password") == acc.password -> error(400, "same_password")
                else -> ok(JSONObject().also { acc.password = body.optString("new_password") })
            }
            method == "POST" && path == "/portal/account/delete" ->
                if (body.optString("password") != acc.password) error(400, "wrong_password")
                else ok(JSONObject().also {
                    accounts.remove(acc.email)
                    access.values.removeIf { it.email == acc.email }
                    refresh.values.removeIf { it == acc.email }
                })
            method == "GET" && path == "/portal/procedures" -> ok(JSONArray(acc.procedures))
            method == "POST" && step != null -> answer(acc, step.groupValues[1], step.groupValues[2].toInt(), body)
            else -> error(404, "Not found")
        }
    }

    private fun answer(acc: Account, id: String, index: Int, body: JSONObject): MockResponse {
        val p = acc.procedures.firstOrNull { it.optString("id") == id } ?: return error(404, "procedure_not_found")
        val steps = p.getJSONArray("steps")
        if (index !in 0 until steps.length()) return error(404, "procedure_not_found")
        val s = steps.getJSONObject(index)
        val value = if (body.isNull("value")) null else body.optString("value")
        val done = body.optBoolean("done")
        if (s.optString("action") == "text" && done && value.isNullOrBlank()) return error(422, "value_required")
        s.put("done", done)
        if (value != null) s.put("value", value)
        return ok(count(p))
    }

    private fun ok(body: Any, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, detail: Any) = ok(JSONObject().put("detail", detail), status)

    companion object {
        /** The port of the README's api.base. */
        const val PORT = 18765

        fun defaultSeed() = JSONObject(PortalStub::class.java.getResource("/portal-seed.json")!!.readText())
    }
}
