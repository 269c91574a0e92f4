/*
 * Picks one active account key or null when unclear: a single valid mapping wins; with none, an
 * active explicit key, else the lone key when singleSim; with several, only an explicit match.
 */
package com.draterex.app

object SimAccountPolicy {
    fun choose(
        keys: List<String>,
        mapped: List<String>,
        explicit: String?,
        singleSim: Boolean
    ): String? {
        val active = keys.toSet()
        val valid = mapped.filter(active::contains).distinct()
        return when {
            valid.size == 1 -> valid.single()
            valid.isEmpty() ->
                explicit?.takeIf(active::contains)
                    ?: keys.singleOrNull()?.takeIf { singleSim }
            explicit in valid -> explicit
            else -> null
        }
    }
}
