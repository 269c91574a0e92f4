/*
 * Decides whether a screen is a carrier USSD dialog from its lowercased control labels, view
 * identifiers and whether it has an editable field. Cancel-label matching is reused by the final
 * reply-screen check.
 */
package com.draterex.app

/** Recognizes carrier-owned USSD screens without depending on Android. */
object ExternalUssdPolicy {
    private val cancelLabels = setOf("cancel", "cancel ussd", "cancel session", "ghairi")

    fun cancelLabel(value: String): Boolean {
        val label = value.trim().lowercase()
        return label in cancelLabels
    }

    fun looksLikeUssd(
        labels: List<String>,
        editable: Boolean,
        identifiers: List<String>,
    ): Boolean {
        val controls = labels.map { it.trim().lowercase() }
        if (AccountDialogPolicy.titlelessAccountResult(labels, editable, false)) return true
        if (identifiers.any { it.contains("ussd", ignoreCase = true) }) return true
        if (controls.any {
                it in setOf("ussd", "ussd code", "ussd running", "carrier info", "safaricom message", "ussd response")
            }
        ) return true
        // A reply screen needs all three: an editable field, a send-type label and a cancel label.
        // For example, an editable screen with " Tuma " and "Ghairi" matches after trimming.
        return editable && controls.any { it in setOf("send", "reply", "submit", "tuma") } &&
            controls.any(::cancelLabel)
    }
}
