package cz.pelvimex.hrs.app.data

/**
 * A failed portal call. [code] is the HTTP status, 0 when the server could not be reached;
 * [detail] the portal's error code ("offline" for transport failures); the message is the text
 * shown to the user.
 */
class ApiException(val code: Int, val detail: String, message: String) : Exception(message) {
    val isOffline: Boolean get() = code == 0
}
