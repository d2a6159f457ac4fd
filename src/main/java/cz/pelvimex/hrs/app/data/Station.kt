/*
 * Builds an immutable Station record from one org.json object. Each field is read with the lenient
 * opt* getters, so absent keys yield defaults instead of exceptions.
 */
package cz.pelvimex.hrs.app.data

import org.json.JSONObject

/** Rental station parsed from JSON. */
data class Station(
    val id: String,
    val name: String,
    val location: String,
    val online: Boolean,
    val maintenance: Boolean,
    val available: Boolean,
    val readyCount: Int,
    val hourlyRate: Double,
    val rentalHours: Int,
    val deposit: Double,
    val currency: String,
    val payUrl: String,
) {
    companion object {
        /**
         * Missing numeric keys give 0 and missing flags give false. For rate and deposit, a NaN
         * result is turned into 0.0. Currency falls back to Kč only when the key is absent.
         */
        fun from(o: JSONObject) = Station(
            id = o.optString("id"),
            name = o.optString("name"),
            location = o.optStringOrEmpty("location"),
            online = o.optBoolean("online"),
            maintenance = o.optBoolean("maintenance"),
            available = o.optBoolean("available"),
            readyCount = o.optInt("ready_count"),
            hourlyRate = o.optDouble("hourly_rate", 0.0).let { if (it.isNaN()) 0.0 else it },
            rentalHours = o.optInt("rental_hours"),
            deposit = o.optDouble("deposit", 0.0).let { if (it.isNaN()) 0.0 else it },
            currency = o.optString("currency", "Kč"),
            payUrl = o.optStringOrEmpty("pay_url"),
        )
    }
}
