package com.draterex.app

object UssdCapturePolicy {
    private val closeLabels = setOf("ok", "dismiss", "close")

    /** A non-editable dialog with a close label and some other text also counts as a candidate. */
    fun candidate(labels: List<String>, editable: Boolean, identifiers: List<String>): Boolean {
        // Trimming and lowercasing let " OK " match a close label.
        val normalized = labels.map { it.trim().lowercase() }
        return ExternalUssdPolicy.looksLikeUssd(labels, editable, identifiers) ||
            (!editable && normalized.any { it in closeLabels } && normalized.any { it.isNotBlank() && it !in closeLabels })
    }

    /** Picks the only candidate; none or several give null. */
    fun select(candidates: List<Int>): Int? = candidates.singleOrNull()

    /**
     * The deadline itself still allows a reply.
     */
    fun mayReply(now: Long, deadline: Long, terminalOnly: Boolean) = !terminalOnly && now <= deadline

    /** Closes only when saving succeeded; otherwise returns null. */
    inline fun closeRecorded(save: () -> Boolean, close: () -> Boolean) = if (save()) close() else null
}
