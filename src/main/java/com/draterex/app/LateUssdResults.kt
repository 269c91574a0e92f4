package com.draterex.app

/**
 * Remembers recent USSD attempts so that a delayed carrier result can be
 * matched to the single attempt whose customer phone it names. Results naming
 * the current phone, or no unique owner, are ignored.
 */
class LateUssdResults {
    data class Owner(
        val reference: String,
        val phone: String,
        val at: Long,
        val saveGate: SmsCloseSaveGate = SmsCloseSaveGate(),
    )

    private val owners = mutableListOf<Owner>()

    private fun prune(now: Long) {
        /**
         * This drops entries older than WINDOW_MS and entries stamped after now.
         */
        owners.removeAll { now - it.at !in 0..WINDOW_MS }
    }

    fun remember(reference: String, phone: String, now: Long) {
        prune(now)
        // Remembering a reference again replaces its entry and moves it to the end.
        owners.removeAll { it.reference == reference }
        // At 16 entries the oldest remembered owner is evicted.
        if (owners.size >= MAX_OWNERS) owners.removeAt(0)
        owners += Owner(reference, phone, now)
    }

    fun pending(now: Long): Boolean {
        prune(now)
        return owners.isNotEmpty()
    }

    fun match(text: String, currentPhone: String?, now: Long): Owner? {
        prune(now)
        val phones = PHONE_TOKEN.findAll(text)
            .mapNotNull { CustomerPreferences.normalizePhone(it.value) }
            .toSet()
        // Text that names no phone, or more than one distinct phone, matches nothing.
        val phone = phones.singleOrNull() ?: return null
        if (phone == currentPhone?.let(CustomerPreferences::normalizePhone)) return null
        // If two remembered owners share the phone, there is no match.
        return owners.filter { CustomerPreferences.normalizePhone(it.phone) == phone }
            .singleOrNull()
    }

    companion object {
        const val WINDOW_MS = 120_000L
        const val MAX_OWNERS = 16
        /**
         * The pattern accepts +254, 254, 0 or bare forms starting with 1 or 7, but not ones inside
         * a longer run of digits.
         */
        private val PHONE_TOKEN = Regex("""(?<!\d)(?:\+?254[17]\d{8}|0[17]\d{8}|[17]\d{8})(?!\d)""")

        fun dismissibleIdleError(text: String, editable: Boolean, busy: Boolean): Boolean =
            !editable && !busy && CarrierResult.mayCloseErrorPrompt(text)
    }
}
