package cz.pelvimex.hrs.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Assigned procedure (task) parsed from JSON. */
data class Procedure(
    val id: String,
    val title: String,
    val description: String,
    val steps: List<Step>,
    val doneCount: Int,
    val completed: Boolean,
) {
    companion object {
        /**
         * Missing keys never throw: no steps give an empty list, a missing done count the number
         * of done steps, and a missing completed flag false.
         */
        fun from(o: JSONObject): Procedure {
            val steps = objects(o.optJSONArray("steps") ?: JSONArray()).map { Step.from(it) }
            return Procedure(
                id = o.optString("id"),
                title = o.optString("title"),
                description = o.optStringOrEmpty("description"),
                steps = steps,
                doneCount = o.optInt("done_count", steps.count { it.done }),
                completed = o.optBoolean("completed"),
            )
        }

        /** Parses a JSON array of procedures. */
        fun listFrom(json: String): List<Procedure> = objects(JSONArray(json)).map { from(it) }
    }
}
