package cz.pelvimex.hrs.app.data

import org.json.JSONArray
import org.json.JSONObject

/** The string at [key]; "" when the key is missing or JSON null (optString would give "null"). */
fun JSONObject.optStringOrEmpty(key: String): String = if (isNull(key)) "" else optString(key)

/** The objects of [array], skipping entries that are not objects. */
fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
