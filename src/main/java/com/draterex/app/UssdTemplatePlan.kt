package com.draterex.app

/** Splits a USSD template into the code to dial and the replies sent after it. */
data class UssdTemplatePlan(
    val startCode: String,
    val replies: List<String>
) {
    companion object {
        fun from(template: String, customerPhone: String, fullCode: Boolean = false): UssdTemplatePlan? {
            if (!isValidTemplate(template)) return null
            val phone = CustomerPreferences.normalizePhone(customerPhone) ?: return null
            if (fullCode) return UssdTemplatePlan(template.replace("BN", phone), emptyList())
            // The leading "*" and trailing "#" are stripped first, so "*180*5*BN#" dials "*180#"
            // and then sends the replies "5" and the phone.
            val parts = template.removePrefix("*").removeSuffix("#").split('*')
            // Empty segments such as "**" are rejected, and at most 20 replies may follow the
            // start code.
            if (parts.any { it.isBlank() } || parts.size > 21) return null
            val replies = parts.drop(1).map { it.replace("BN", phone) }
            // Each reply must be 1 to 40 digits or "#" characters after the phone is substituted.
            if (replies.any { !it.matches(Regex("[0-9#]{1,40}")) }) return null
            return UssdTemplatePlan("*${parts.first()}#", replies)
        }
    }
}

// A dialable code with the customer placeholder "BN": "*", then digits, "*", "#" and "BN", ending in "#".
fun isValidTemplate(template: String) = template.startsWith("*") && template.endsWith("#") && "BN" in template &&
    template.replace("BN", "").all { it.isDigit() || it == '*' || it == '#' }
