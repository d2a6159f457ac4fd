package cz.pelvimex.hrs.app.data

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Login, cached portal answers and settings, kept in SharedPreferences. Missing keys read as ""
 * (tokens, e-mail, caches), false (login flag), "system" (theme), true (notifications) and an
 * empty set (known procedure ids).
 */
class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences("hrs_session", Context.MODE_PRIVATE)

    private val signOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Signals a sign-out that the user did not ask for ([clear] with `true`). */
    val loggedOut: SharedFlow<Unit> = signOut.asSharedFlow()

    /** The stored login flag, set with the tokens and removed by [clear]. */
    val isLoggedIn: Boolean get() = prefs.getBoolean(LOGGED_IN, false)
    val accessToken: String get() = prefs.getString(ACCESS, "").orEmpty()
    val refreshToken: String get() = prefs.getString(REFRESH, "").orEmpty()

    var email: String
        get() = prefs.getString(EMAIL, "").orEmpty()
        set(v) = prefs.edit { putString(EMAIL, v) }

    /** Raw JSON of the last `/portal/me` answer. */
    var cachedMe: String
        get() = prefs.getString(ME, "").orEmpty()
        set(v) = prefs.edit { putString(ME, v) }

    /** Raw JSON of the last `/portal/procedures` answer. */
    var cachedProcedures: String
        get() = prefs.getString(PROCEDURES, "").orEmpty()
        set(v) = prefs.edit { putString(PROCEDURES, v) }

    /** "system", "light" or "dark". */
    var themeMode: String
        get() = prefs.getString(THEME, "system").orEmpty()
        set(v) = prefs.edit { putString(THEME, v) }

    var notificationsEnabled: Boolean
        get() = prefs.getBoolean(NOTIFICATIONS, true)
        set(v) = prefs.edit { putBoolean(NOTIFICATIONS, v) }

    /** Ids of every procedure seen so far, for [cz.pelvimex.hrs.app.TaskCheckWorker]. */
    var knownProcedureIds: Set<String>
        get() = prefs.getStringSet(KNOWN, emptySet()).orEmpty().toSet()
        set(v) = prefs.edit { putStringSet(KNOWN, v.toSet()) }

    fun saveTokens(access: String, refresh: String) = prefs.edit {
        putString(ACCESS, access)
        putString(REFRESH, refresh)
        putBoolean(LOGGED_IN, true)
    }

    /**
     * Forgets the login and the user's data; theme and notification settings stay. [signal] is
     * set when the session ended by itself, and tells [loggedOut]; it may be called from any
     * thread.
     */
    fun clear(signal: Boolean = false) {
        val theme = themeMode
        val notifications = notificationsEnabled
        prefs.edit(commit = true) {
            clear()
            putString(THEME, theme)
            putBoolean(NOTIFICATIONS, notifications)
        }
        if (signal) signOut.tryEmit(Unit)
    }

    private companion object {
        const val LOGGED_IN = "logged_in"
        const val ACCESS = "access_token"
        const val REFRESH = "refresh_token"
        const val EMAIL = "email"
        const val ME = "cached_me"
        const val PROCEDURES = "cached_procedures"
        const val THEME = "theme_mode"
        const val NOTIFICATIONS = "notifications_enabled"
        const val KNOWN = "known_procedure_ids"
    }
}
