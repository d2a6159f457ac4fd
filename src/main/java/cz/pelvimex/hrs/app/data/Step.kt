/*
 * Builds an immutable Step record from one org.json object. The action string is mapped through
 * StepAction.of, so an unknown or missing action becomes CONFIRM.
 */
package cz.pelvimex.hrs.app.data

import org.json.JSONObject

/** Step parsed from JSON. */
data class Step(
    val index: Int,
    val title: String,
    val description: String,
    val action: StepAction,
    val url: String,
    val done: Boolean,
    val value: String,
) {
    companion object {
        /**
         * An absent index gives 0, and an absent done flag gives false.
         */
        fun from(o: JSONObject) = Step(
            index = o.optInt("index"),
            title = o.optString("title"),
            description = o.optStringOrEmpty("description"),
            action = StepAction.of(o.optString("action")),
            url = o.optStringOrEmpty("url"),
            done = o.optBoolean("done"),
            value = o.optStringOrEmpty("value"),
        )
    }
}
