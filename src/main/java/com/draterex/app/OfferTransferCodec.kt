/*
 * Converts bundle rules to a JSON array and back, running OfferTransferPolicy.validate on both
 * paths so invalid rows throw IllegalArgumentException instead of being written or returned.
 * encode copies each rule into a SharedOffer before checking it. decode rejects unknown keys and
 * non-integer amounts, and reads a missing cost or commission as zero.
 */
package com.draterex.app

import org.json.JSONArray
import org.json.JSONObject

/** JSON codec for offer transfer. Unsafe settings abort the exchange. */
object OfferTransferCodec {
    /**
     * Validation runs before any row is written, so one bad rule throws and no array is returned;
     * cost and commission keys are left out when zero, and decode reads them back as 0.
     */
    fun encode(rules: List<BundleRule>): JSONArray = JSONArray().also { out ->
        OfferTransferPolicy.validate(rules.map { SharedOffer(it.name, it.amountMinor, it.ussdTemplate, it.costMinor, it.commissionMinor) }).forEach { offer ->
            JSONObject().put("name", offer.name.trim()).put("amountMinor", offer.amountMinor).put("ussdTemplate", offer.ussdTemplate)
                .apply { if (offer.costMinor != 0L) put("costMinor", offer.costMinor) }
                .apply { if (offer.commissionMinor != 0L) put("commissionMinor", offer.commissionMinor) }.also(out::put)
        }
    }

    fun decode(array: JSONArray): List<SharedOffer> {
        // Checked before parsing, so an empty or oversized array fails before any row is read;
        // validate repeats the same bound.
        require(array.length() in 1..200)
        val known = setOf("name", "amountMinor", "ussdTemplate", "costMinor", "commissionMinor")
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            // Any key outside the five known names rejects the whole array; for example, a row
            // with "extra" throws.
            require(row.keys().asSequence().all(known::contains)) { "Unexpected offer settings" }
            // Type checks stop getString from turning a number into text; a missing name or
            // template makes get throw JSONException.
            require(row.get("name") is String && row.get("ussdTemplate") is String)
            SharedOffer(row.getString("name"), row.decodeMoney("amountMinor", true), row.getString("ussdTemplate"),
                row.decodeMoney("costMinor"), row.decodeMoney("commissionMinor"))
        }.let(OfferTransferPolicy::validate)
    }

    /**
     * An absent key gives 0 unless required; only Int or Long values pass, so 1.5 or "100" throw,
     * and Int 250 becomes 250L.
     */
    private fun JSONObject.decodeMoney(key: String, required: Boolean = false): Long {
        if (!has(key)) { require(!required); return 0 }
        val value = get(key)
        require(value is Long || value is Int) { "Invalid amount" }
        return (value as Number).toLong()
    }
}
