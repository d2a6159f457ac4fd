package cz.pelvimex.hrs.app.data

import org.json.JSONObject

/** The signed-in user, as `/portal/me` returns it. */
data class Me(
    val fullName: String,
    val email: String,
    val phone: String,
) {
    companion object {
        /** Missing keys never throw: each falls back to "". */
        fun from(o: JSONObject) = Me(
            fullName = o.optStringOrEmpty("full_name"),
            email = o.optStringOrEmpty("email"),
            phone = o.optStringOrEmpty("phone"),
        )
    }
}
