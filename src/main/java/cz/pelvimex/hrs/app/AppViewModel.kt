/*
 * Holds app-wide screen state as Compose-observable properties. They are seeded from the stored
 * cache and then updated by coroutines in viewModelScope that call the API. The auth flows move
 * auth between LoggedOut, Pending and LoggedIn. Entering LoggedIn schedules the background task
 * check and runs refreshAll, which loads the profile and the procedures. A collector on
 * store.loggedOut clears state whenever the store signals a logout. Step answers are applied
 * locally first, locked per step through savingSteps, and reverted if the server call fails;
 * messages for the user pass through a buffered channel.
 */
package cz.pelvimex.hrs.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cz.pelvimex.hrs.app.data.ApiException
import cz.pelvimex.hrs.app.data.AppRelease
import cz.pelvimex.hrs.app.data.Me
import cz.pelvimex.hrs.app.data.Procedure
import cz.pelvimex.hrs.app.data.Station
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Global app state shared between screens. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the running Application to be HrsApp; any other class makes construction
     * throw ClassCastException.
     */
    private val hrs = app as HrsApp
    private val api = hrs.api
    private val store = hrs.store

    /**
     * The starting state comes only from the store's login flag; the internal setter lets other
     * code in the module change it.
     */
    var auth: AuthState by mutableStateOf(if (store.isLoggedIn) AuthState.LoggedIn else AuthState.LoggedOut)
        internal set

    /**
     * login, register, retryPending and forgotPassword return early while this is true, so a
     * second tap cannot start a parallel request.
     */
    var busy by mutableStateOf(false)
        private set

    // Cached
    var me: Me? by mutableStateOf(
        store.cachedMe.takeIf { it.isNotBlank() }?.let { runCatching { Me.from(JSONObject(it)) }.getOrNull() }
    )
        private set
    /**
     * A blank cache, or cached text that fails to parse, gives an empty list because runCatching
     * swallows the parse error.
     */
    var procedures: List<Procedure> by mutableStateOf(
        store.cachedProcedures.takeIf { it.isNotBlank() }?.let { runCatching { Procedure.listFrom(it) }.getOrNull() }
            ?: emptyList()
    )
        private set
    /** False until a procedure list has been cached or fetched. */
    var proceduresLoaded by mutableStateOf(store.cachedProcedures.isNotBlank())
        private set
    var refreshing by mutableStateOf(false)
        private set
    /**
     * Only refreshAll changes this: it becomes true when the last refresh failed with an offline
     * error and false after a successful refresh.
     */
    var offline by mutableStateOf(false)
        private set

    /**
     * Stations are not cached in the store; they load on demand through loadStations, and
     * stationsError keeps the last failure message until a load succeeds.
     */
    var stations: List<Station> by mutableStateOf(emptyList())
        private set
    var stationsLoading by mutableStateOf(false)
        private set
    var stationsError by mutableStateOf<String?>(null)
        private set

    /** "procId:stepIndex" keys of steps currently being saved (after an
     *  immediate optimistic update). */
    var savingSteps: Set<String> by mutableStateOf(emptySet())
        private set

    /** Update offer when a newer release is available. */
    var update: AppRelease? by mutableStateOf(null)
        private set

    var themeMode: String by mutableStateOf(store.themeMode)
        private set
    var notificationsEnabled: Boolean by mutableStateOf(store.notificationsEnabled)
        private set

    /** One-shot user-facing messages (errors, confirmations). */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * With receiveAsFlow, each message reaches only one collector. trySend in say ignores its
     * result, so a message is lost if the buffer is full.
     */
    val messages = _messages.receiveAsFlow()

    /** Server → can the "forgot password" flow work by email? null = unknown. */
    var emailReset by mutableStateOf<Boolean?>(null)
        private set

    init {
        // The logout collector is started before the first refresh, so an expiry signalled during
        // that refresh also resets the state.
        viewModelScope.launch {
            store.loggedOut.collect {
                resetState()
                auth = AuthState.LoggedOut
                say("Přihlášení vypršelo. Přihlaste se prosím znovu.")
            }
        }
        if (auth == AuthState.LoggedIn) onLoggedIn()
        // The update check runs silently at startup whatever the auth state is.
        checkUpdate(silent = true)
    }

    internal fun say(msg: String) { _messages.trySend(msg) }

    /**
     * The background check follows the stored notification preference and is scheduled before the
     * data refresh begins.
     */
    private fun onLoggedIn() {
        hrs.scheduleTaskCheck(store.notificationsEnabled)
        refreshAll()
    }

    /** Login. Switches to the awaiting-approval state (not an error) when the account is pending. */
    fun login(email: String, password: String, onError: (String) -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                api.login(email, password)
                auth = AuthState.LoggedIn
                onLoggedIn()
            } catch (e: ApiException) {
                // A pending account is not treated as an error. The trimmed email and the raw
                // password are kept in the Pending state so that retryPending can log in again
                // with them.
                if (e.detail == "PENDING_APPROVAL") {
                    auth = AuthState.Pending(email.trim(), password)
                } else {
                    onError(e.message ?: "Přihlášení se nepovedlo.")
                }
            } finally {
                busy = false
            }
        }
    }

    fun register(fullName: String, email: String, phone: String, password: String,
                 onError: (String) -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                api.register(fullName, email, phone, password)
                // A successful registration always goes to Pending; it never logs in directly.
                auth = AuthState.Pending(email.trim(), password)
            } catch (e: ApiException) {
                onError(e.message ?: "Registrace se nepovedla.")
            } finally {
                busy = false
            }
        }
    }

    /** Pending: re-login to see if the account got approved. */
    fun retryPending(onStillPending: () -> Unit) {
        // This does nothing unless auth is Pending, so no stored credentials means no request.
        val pending = auth as? AuthState.Pending ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                api.login(pending.email, pending.password)
                auth = AuthState.LoggedIn
                onLoggedIn()
                say("Účet je schválený. Vítejte!")
            } catch (e: ApiException) {
                // If the error has no message, say sends an empty string.
                if (e.detail == "PENDING_APPROVAL") onStillPending()
                else say(e.message ?: "")
            } finally {
                busy = false
            }
        }
    }

    /**
     * Leaving Pending drops the credentials it held.
     */
    fun backToLogin() { auth = AuthState.LoggedOut }

    /**
     * emailReset stays null until this call finishes, and any ApiException counts as unavailable.
     */
    fun checkEmailReset() {
        viewModelScope.launch {
            emailReset = try {
                api.emailResetAvailable()
            } catch (_: ApiException) {
                false
            }
        }
    }

    fun forgotPassword(email: String, onSent: () -> Unit, onError: (String) -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                api.forgotPassword(email)
                onSent()
            } catch (e: ApiException) {
                // The server error code also marks email reset as unavailable, so the screen can
                // react before onError is called.
                if (e.detail == "email_unavailable") emailReset = false
                onError(e.message ?: "")
            } finally {
                busy = false
            }
        }
    }

    /**
     * The steps run in this order: cancel the scheduled task check, clear persisted data, then
     * clear the in-memory state. The server is not contacted.
     */
    fun logout() {
        hrs.scheduleTaskCheck(false)
        store.clear()
        resetState()
        auth = AuthState.LoggedOut
    }

    /**
     * Only the user data is cleared; savingSteps, offline, update and the settings keep their
     * values.
     */
    internal fun resetState() {
        me = null
        procedures = emptyList()
        proceduresLoaded = false
        stations = emptyList()
    }

    // -------- Procedures --------

    fun refreshAll() {
        // While a refresh is running, further calls are ignored.
        if (refreshing) return
        refreshing = true
        viewModelScope.launch {
            try {
                // The profile is fetched before the procedures. If fetching procedures fails, the
                // new profile stays set and proceduresLoaded keeps its earlier value.
                me = api.me()
                procedures = api.procedures()
                proceduresLoaded = true
                offline = false
                markProceduresSeen()
            } catch (e: ApiException) {
                // Offline failures only set the flag; all other failures are also shown to the
                // user.
                offline = e.isOffline
                if (!e.isOffline) say(e.message ?: "")
            } finally {
                refreshing = false
            }
        }
    }

    /** Adds the currently loaded procedure IDs to the stored set of known IDs. */
    private fun markProceduresSeen() {
        store.knownProcedureIds = store.knownProcedureIds + procedures.map { it.id }
    }

    /**
     * This is a linear search that returns null when the id is not in the current list.
     */
    fun procedure(id: String): Procedure? = procedures.firstOrNull { it.id == id }

    /**
     * Optimistic step persist: updates locally immediately, then syncs with
     * the server. [onDone] fires once when the procedure becomes completed.
     */
    fun answer(
        procedureId: String,
        index: Int,
        done: Boolean,
        value: String? = null,
        onDone: (Procedure) -> Unit = {},
    ) {
        // For example, procedure "p1" step 3 gives the key "p1:3", which blocks only that step.
        val key = "$procedureId:$index"
        // A repeat tap on a step that is still saving is ignored, and so is an unknown procedure
        // id, before any state changes.
        if (key in savingSteps) return
        val prev = procedure(procedureId) ?: return
        val wasCompleted = prev.completed
        savingSteps = savingSteps + key

        // Optimistic local update.
        val optimistic = prev.copy(
            steps = prev.steps.map {
                // A null value keeps the step's earlier value, so toggling done does not erase
                // what was entered.
                if (it.index == index) it.copy(done = done, value = value ?: it.value) else it
            },
            doneCount = prev.steps.count { if (it.index == index) done else it.done },
        )
        replace(optimistic)

        viewModelScope.launch {
            try {
                val updated = api.answerStep(procedureId, index, done, value)
                replace(updated)
                // wasCompleted was captured before the optimistic change, so onDone fires only on
                // the change from not completed to completed.
                if (updated.completed && !wasCompleted) onDone(updated)
            } catch (e: ApiException) {
                // This restores the snapshot taken before the optimistic update.
                replace(prev) // revert
                say(e.message ?: "Uložení se nepovedlo.")
            } finally {
                // The lock is released whatever the outcome, so the step can be answered again.
                savingSteps = savingSteps - key
            }
        }
    }

    private fun replace(p: Procedure) {
        // If no procedure matches the id, for example after resetState, the list is left
        // unchanged.
        procedures = procedures.map { if (it.id == p.id) p else it }
    }

    fun loadStations(force: Boolean = false) {
        // Loaded stations are reused unless force is true, and a load already running is never
        // duplicated.
        if (stationsLoading || (stations.isNotEmpty() && !force)) return
        stationsLoading = true
        viewModelScope.launch {
            try {
                stations = api.stations()
                stationsError = null
            } catch (e: ApiException) {
                stationsError = e.message
            } finally {
                stationsLoading = false
            }
        }
    }

    // -------- Profile --------

    fun saveProfile(fullName: String, phone: String, onOk: () -> Unit, onError: (String) -> Unit) {
        // Unlike the auth flows, this sets busy without checking it first.
        busy = true
        viewModelScope.launch {
            try {
                me = api.updateProfile(fullName, phone)
                say("Profil uložen.")
                onOk()
            } catch (e: ApiException) {
                onError(e.message ?: "")
            } finally {
                busy = false
            }
        }
    }

    fun changePassword(current: String, new: String, onOk: () -> Unit, onError: (String) -> Unit) {
        busy = true
        viewModelScope.launch {
            try {
                api.changePassword(current, new)
                say("Heslo změněno.")
                onOk()
            } catch (e: ApiException) {
                onError(e.message ?: "")
            } finally {
                busy = false
            }
        }
    }

    fun deleteAccount(password: String, onError: (String) -> Unit) {
        busy = true
        viewModelScope.launch {
            try {
                api.deleteAccount(password)
                // Local data is cleared only after the server confirms the deletion; the
                // confirmation message is sent afterwards.
                logout()
                say("Účet byl zrušen a osobní údaje odstraněny.")
            } catch (e: ApiException) {
                onError(e.message ?: "")
            } finally {
                busy = false
            }
        }
    }

    // -------- Settings --------

    fun setTheme(mode: String) {
        store.themeMode = mode
        themeMode = mode
    }

    fun setNotifications(enabled: Boolean) {
        store.notificationsEnabled = enabled
        notificationsEnabled = enabled
        // The background check is scheduled only when notifications are enabled and a login is
        // stored.
        hrs.scheduleTaskCheck(enabled && store.isLoggedIn)
    }

    // -------- App updates --------

    fun checkUpdate(silent: Boolean = false) {
        viewModelScope.launch {
            try {
                val rel = api.latestRelease()
                // An update is offered only for a strictly greater versionCode. Example: 12
                // against build 11 sets update, while 11 against 11 clears it.
                update = if (rel != null && rel.versionCode > BuildConfig.VERSION_CODE) rel else null
                // Only a manual check tells the user the app is already up to date.
                if (!silent && update == null) say("Máte nejnovější verzi.")
            } catch (e: ApiException) {
                if (!silent) say(e.message ?: "")
            }
        }
    }
}
