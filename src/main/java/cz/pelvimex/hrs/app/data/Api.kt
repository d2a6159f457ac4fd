/*
 * Wraps the portal's JSON HTTP API as suspend functions that run their requests on Dispatchers.IO
 * and keep tokens and cached responses in the SessionStore. Each public method builds a JSONObject
 * body, passes it to call() with one of two OkHttp clients, and parses the returned text. The
 * plain client carries no credentials and serves login, registration, password reset, the version
 * probe and the token refresh. The authed client adds the stored bearer token through an
 * interceptor, and its authenticator refreshes tokens after a 401. Failures surface as
 * ApiException, which carries a Czech user-facing message chosen by toError.
 */
package cz.pelvimex.hrs.app.data

import cz.pelvimex.hrs.app.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import org.json.JSONArray
import org.json.JSONObject

/**
 * Portal API client backed by [SessionStore] for tokens.
 * All calls are suspend (run on Dispatchers.IO) and throw [ApiException] on failure.
 */
class Api(private val store: SessionStore) {

    /**
     * The trailing slash is trimmed because every path starts with "/", so base + path has exactly
     * one slash at the join.
     */
    private val base = BuildConfig.API_BASE.trimEnd('/')
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * This client never sets Authorization, so the refresh call below cannot re-enter the
     * authenticator through its own header logic.
     */
    private val plain = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Refreshes the access token on 401 and retries the request once with the new bearer header. */
    private val authenticator = object : Authenticator {
        // Returning null hands the 401 back to the caller, and call() then maps it through
        // toError.
        override fun authenticate(route: Route?, response: Response): Request? {
            // Never try refresh for the auth endpoints themselves (avoids loops).
            if (response.request.url.encodedPath.contains("/auth/")) return null
            // The first 401 counts as 1. If the retried request also gets a 401, that response has
            // a priorResponse, so the count is 2 and the authenticator gives up.
            if (response.responseCount() >= 2) return null

            // The lock is the authenticator object, so concurrent 401s refresh one at a time.
            // Later waiters see the new token at the check below instead of spending the refresh
            // token again.
            synchronized(this) {
                // When the request went out with no header, sentToken is empty, so any non-blank
                // stored token counts as newer.
                val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ").orEmpty()
                // If another request already refreshed the token, reuse it.
                if (store.accessToken.isNotBlank() && store.accessToken != sentToken) {
                    return response.request.newBuilder()
                        .header("Authorization", "Bearer ${store.accessToken}")
                        .build()
                }
                // Without a refresh token there is nothing to exchange, so the 401 stands.
                val refresh = store.refreshToken
                if (refresh.isBlank()) return null
                return try {
                    val body = JSONObject().put("refresh_token", refresh)
                        .toString().toRequestBody(json)
                    // This call runs synchronously while the lock is held, on the thread OkHttp
                    // used to deliver the 401.
                    plain.newCall(
                        Request.Builder().url("$base/auth/refresh").post(body).build()
                    ).execute().use { r ->
                        if (!r.isSuccessful) {
                            // Only a non-2xx refresh response clears the session. Network or parse
                            // failures fall through to the catch and leave the tokens untouched.
                            store.clear(true) // refresh failed -> sign out
                            return null
                        }
                        val o = JSONObject(r.body?.string().orEmpty())
                        // getString throws if either token is missing. In that case nothing is
                        // saved and the catch returns null.
                        store.saveTokens(o.getString("access_token"), o.getString("refresh_token"))
                        response.request.newBuilder()
                            .header("Authorization", "Bearer ${store.accessToken}")
                            .build()
                    }
                } catch (e: Exception) {
                    // Any exception, including IOException or JSONException, cancels the retry
                    // without signing out.
                    null
                }
            }
        }
    }

    /**
     * Counts this response plus every earlier one in the redirect/auth chain, for example 1 → 2
     * after one authenticated retry.
     */
    private fun Response.responseCount(): Int {
        var c = 1
        var r = priorResponse
        while (r != null) { c++; r = r.priorResponse }
        return c
    }

    /** Client that sends the bearer header and silently refreshes on 401 ([authenticator]). */
    private val authed: OkHttpClient = plain.newBuilder()
        .addInterceptor(Interceptor { chain ->
            val token = store.accessToken
            // With a blank token the request goes out without a header. Any resulting 401 still
            // reaches the authenticator.
            val req = if (token.isBlank()) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            chain.proceed(req)
        })
        .authenticator(authenticator)
        .build()

    // ------------------------------------------------------------------
    // Auth

    suspend fun login(email: String, password: String) {
        // The email is trimmed, but the password is sent exactly as typed.
        val body = JSONObject().put("email", email.trim()).put("password", password)
        val res = call(plain, "POST", "/auth/login", body)
        val o = JSONObject(res)
        store.saveTokens(o.getString("access_token"), o.getString("refresh_token"))
        // The trimmed email is stored only after both tokens parse and are saved.
        store.email = email.trim()
    }

    suspend fun register(fullName: String, email: String, phone: String, password: String) {
        val body = JSONObject()
            .put("full_name", fullName.trim())
            .put("email", email.trim())
            .put("phone", phone.trim().takeUnless { it.isBlank() } ?: JSONObject.NULL)
            .put("password", password)
        // The response is discarded and no tokens are stored, so the user must still log in
        // afterwards.
        call(plain, "POST", "/portal/register", body)
    }

    /** Probe whether the server can send password-reset e-mails right now. Call failures throw. */
    suspend fun emailResetAvailable(): Boolean {
        val res = call(plain, "GET", "/portal/password/status")
        // optBoolean yields false when the key is absent or not boolean.
        return JSONObject(res).optBoolean("email_reset")
    }

    suspend fun forgotPassword(email: String) {
        call(plain, "POST", "/portal/password/forgot", JSONObject().put("email", email.trim()))
    }

    // ------------------------------------------------------------------
    // Me

    suspend fun me(): Me {
        val res = call(authed, "GET", "/portal/me")
        // The raw JSON is cached before parsing, so the cache updates even if Me.from then throws.
        store.cachedMe = res
        return Me.from(JSONObject(res))
    }

    suspend fun updateProfile(fullName: String, phone: String): Me {
        val body = JSONObject()
            .put("full_name", fullName.trim())
            .put("phone", phone.trim())
        // A blank phone is sent as an empty string here, unlike register, which sends JSON null.
        val res = call(authed, "PATCH", "/portal/me", body)
        store.cachedMe = res
        return Me.from(JSONObject(res))
    }

    suspend fun changePassword(current: String, newPassword: String) {
        val body = JSONObject().put("current_password", current).put("new_password", newPassword)
        call(authed, "POST", "/portal/password", body)
    }

    suspend fun deleteAccount(password: String) {
        call(authed, "POST", "/portal/account/delete", JSONObject().put("password", password))
    }

    // ------------------------------------------------------------------
    // Procedures

    suspend fun procedures(): List<Procedure> {
        val res = call(authed, "GET", "/portal/procedures")
        // The raw response text is cached before it is parsed into the list.
        store.cachedProcedures = res
        return Procedure.listFrom(res)
    }

    suspend fun answerStep(procedureId: String, index: Int, done: Boolean, value: String?): Procedure {
        // A null value is sent as an explicit JSON null rather than omitting the key.
        val body = JSONObject().put("done", done).put("value", value ?: JSONObject.NULL)
        // The step index goes into the path, and the server returns the whole updated procedure.
        val res = call(authed, "POST", "/portal/procedures/$procedureId/steps/$index", body)
        return Procedure.from(JSONObject(res))
    }

    // ------------------------------------------------------------------
    // Stations map

    suspend fun stations(): List<Station> {
        val res = call(authed, "GET", "/portal/stations")
        return objects(JSONArray(res)).map { Station.from(it) }
    }

    /**
     * Latest published app build, or null when the server has no build registered.
     * A relative `apk_url` is resolved against the server origin.
     */
    suspend fun latestRelease(): AppRelease? {
        val res = call(plain, "GET", "/portal/app-version")
        val o = JSONObject(res)
        val versionCode = o.optInt("version_code")
        // optInt returns 0 when version_code is missing or non-numeric, which this treats as "no
        // build".
        if (versionCode <= 0) return null // no build id yet
        var apkUrl = o.optString("apk_url")
        // For a base ending in /api/v1, everything from "/api/" on is dropped and the relative
        // path is appended to the remaining origin. If base has no "/api/", substringBefore
        // returns all of base.
        if (apkUrl.startsWith("/")) apkUrl = base.substringBefore("/api/") + apkUrl
        return AppRelease(
            versionCode,
            o.optString("version_name"),
            apkUrl,
            o.optStringOrEmpty("notes"),
        )
    }

    // ------------------------------------------------------------------
    // Transport + error mapping

    private suspend fun call(
        client: OkHttpClient,
        method: String,
        path: String,
        body: JSONObject? = null,
    ): String = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(base + path)
        if (method == "GET") builder.get() else {
            // Non-GET calls without a body send "{}" rather than an empty payload.
            val payload = (body ?: JSONObject()).toString().toRequestBody(json)
            builder.method(method, payload)
        }
        val response = try {
            client.newCall(builder.build()).execute()
        } catch (e: IOException) {
            // Only transport IOExceptions become status 0 with code "offline". HTTP errors are
            // handled below.
            throw ApiException(0, "offline", "Nelze se spojit se serverem. Zkontrolujte internet.")
        }
        response.use { r ->
            val text = r.body?.string().orEmpty()
            // Any non-2xx status becomes an ApiException. The body was read first so toError can
            // inspect it.
            if (!r.isSuccessful) throw toError(r.code, text)
            text
        }
    }

    /**
     * Reads FastAPI-style "detail" in three shapes: an object gives code and message, an array
     * means "validation", and a string is used as the code itself.
     */
    private fun toError(status: Int, body: String): ApiException {
        var code = ""
        var message = ""
        try {
            val detail = JSONObject(body).opt("detail")
            when (detail) {
                is JSONObject -> {
                    code = detail.optString("code")
                    message = detail.optString("message")
                }
                is JSONArray -> code = "validation"
                is String -> code = detail
            }
        } catch (_: Exception) { /* not JSON */ }

        // Branch order matters: known codes win over status. A 401 whose detail is "Invalid
        // credentials" gets the credentials message, not the session-expired one. The server's own
        // message is used only when no code or status branch matches.
        val friendly = when {
            code == "PENDING_APPROVAL" -> "Registrace čeká na schválení."
            code == "Invalid credentials" -> "Nesprávný e-mail nebo heslo."
            code == "Account not active" -> "Účet je zablokovaný. Kontaktujte podporu."
            code == "portal_not_allowed" -> "Tento účet je správcovský — použijte aplikaci Acme Admin."
            code == "wrong_password" -> "Heslo není správné."
            code == "same_password" -> "Nové heslo musí být jiné než současné."
            code == "value_required" -> "Vyplňte odpověď."
            code == "procedure_not_found" -> "Úkol už není dostupný."
            code == "email_unavailable" -> "Obnova hesla e-mailem teď není k dispozici. Napište podpoře."
            code == "stations_unavailable" -> "Seznam stanic je teď nedostupný. Zkuste to za chvíli."
            code == "validation" -> "Zkontrolujte zadané údaje."
            status == 429 -> "Příliš mnoho pokusů. Zkuste to později."
            status == 401 -> "Přihlášení vypršelo. Přihlaste se znovu."
            status >= 500 -> "Server má potíže. Zkuste to za chvíli."
            message.isNotBlank() -> message
            else -> "Něco se nepovedlo (chyba $status)."
        }
        // code stays empty when the body is not JSON or has no detail. Callers then have only
        // status and the message.
        return ApiException(status, code, friendly)
    }
}
