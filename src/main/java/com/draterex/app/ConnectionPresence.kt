package com.draterex.app

// Remembers, per id, the most recent route proof; a proof expires after lifetimeMillis.
// clear() starts a new generation so that seen() calls from an older generation are ignored.
class ConnectionPresence(private val lifetimeMillis: Long = 45_000L) {
    private var epoch: Long = 0L
    private data class Proof(val route: String, val at: Long)
    private val proofs = mutableMapOf<String, Proof>()

    @Synchronized fun generation(): Long = epoch

    /**
     * The default generation is the current one. A caller that captured generation() before
     * clear() is ignored.
     */
    @Synchronized fun seen(id: String, route: String, now: Long, generation: Long = epoch) {
        if (generation != epoch) return
        // An empty route cannot prove anything, so it removes any earlier proof.
        if (route.isNotEmpty()) proofs[id] = Proof(route, now) else forget(id)
    }
    @Synchronized fun clear() { epoch++; proofs.clear() }
    @Synchronized fun forget(id: String) { proofs.remove(id) }
    @Synchronized fun connected(id: String, route: String, now: Long): Boolean {
        val proof = proofs[id] ?: return false
        // A proof timestamped after now is rejected. At 45 s, a proof at 1000 holds while now <
        // 46000.
        return route.isNotEmpty() &&
            route == proof.route &&
            now >= proof.at &&
            now - proof.at < lifetimeMillis
    }
}
