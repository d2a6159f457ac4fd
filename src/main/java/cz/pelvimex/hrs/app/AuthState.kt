package cz.pelvimex.hrs.app

/** Stav připojení proti backendu. */
sealed interface AuthState {
    /** Uložená session existuje. */
    data object LoggedIn : AuthState
    /** Žádná uložená session. */
    data object LoggedOut : AuthState
    /** Čekající přihlášení s uloženými údaji. */
    data class Pending(val email: String, val password: String) : AuthState
}
