/*
 * Builds a fingerprint of the chosen SIM slot plus every active SIM, and decides whether a saved
 * phone number can be reused. The number is reused only when both that fingerprint and a
 * generation value still match what was saved.
 */
package com.draterex.app

object SimNumberPolicy {
    private const val PREFIX = "1|"

    fun identity(slot: Int, active: List<SimNumberIdentity>): String? {
        // Returns null on a negative slot, any negative slot or subscription, a duplicated
        // subscription, or a slot that matches zero or several entries, so reusable then fails.
        if (slot < 0 || active.any { it.slot < 0 || it.subscription < 0 }) return null
        if (active.map { it.subscription }.distinct().size != active.size) return null
        val selected = active.singleOrNull { it.slot == slot } ?: return null
        // Sorting by slot and then subscription keeps the string independent of list order. Slot 0
        // with entries (1,5,c,o) and (0,3,d,p) gives "1|0:3|0:3:d:p;1:5:c:o".
        val inventory = active.sortedWith(
            compareBy<SimNumberIdentity> { it.slot }.thenBy { it.subscription },
        ).joinToString(";") {
            "${it.slot}:${it.subscription}:${it.carrier}:${it.operator}"
        }
        return PREFIX + "${selected.slot}:${selected.subscription}|$inventory"
    }

    fun reusable(
        savedIdentity: String?,
        identity: String?,
        savedGeneration: String?,
        generation: String?,
        number: String,
    ): Boolean =
        !identity.isNullOrBlank() && identity == savedIdentity &&
            !generation.isNullOrBlank() && generation == savedGeneration &&
            number.matches(Regex("""0[17][0-9]{8}"""))
}
