/*
 * Builds a phone label of at most 80 characters from the manufacturer and model, or returns
 * "Android phone" when both are blank.
 */
package com.draterex.app

internal object PhoneDisplay {
    fun name(manufacturer: String, model: String): String {
        val brand = manufacturer.trim().uppercase()
        val mdl = model.trim().removePrefix("SM-")
        // "acme" with "SM-X1" gives "ACME X1", while "acme" with "Acme Z" stays "Acme Z".
        return (if (mdl.startsWith(brand, true)) mdl else "$brand $mdl").trim().take(80).ifBlank { "Android phone" }
    }
}
