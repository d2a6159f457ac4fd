package cz.pelvimex.hrs.app.data

/** Kind of action a step asks for. */
enum class StepAction {
    CONFIRM, CHECKBOX, INFO, LINK, TEXT;

    companion object {
        /**
         * Matching ignores case. Any other string, including an empty one, maps to CONFIRM.
         */
        fun of(s: String): StepAction = when (s.lowercase()) {
            "checkbox" -> CHECKBOX
            "info" -> INFO
            "link" -> LINK
            "text" -> TEXT
            else -> CONFIRM
        }
    }
}
