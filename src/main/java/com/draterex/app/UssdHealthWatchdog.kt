/*
 * Runs a throttled USSD health check on the main thread and reports runtime counters through
 * UssdPerformance. Each pass first recovers overdue automatic attempts and gathers busy flags and
 * pending counts into one stats map. If the sales store is ready, it also counts queued sessions
 * and recovers orphaned started rows. The idle cleanup of timers, session fields, wake leases and
 * the service cache runs only when IdleRecoveryPolicy allows it. The recovering flag shuts out
 * re-entrant calls while the store write or the idle cleanup is running.
 */
package com.draterex.app

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Looper
import android.os.SystemClock

// Periodic USSD health check on the main thread. It reports runtime counters,
// recovers orphaned started transactions, and releases idle timers, session
// fields and wake leases once nothing owns the carrier.
object UssdHealthWatchdog {
    /**
     * Time in elapsedRealtime milliseconds before which unforced calls return early.
     */
    private var nextCheck = 0L
    /**
     * Set only around the store write and the idle cleanup; finally blocks clear it even when a
     * step throws.
     */
    private var recovering = false
    private val refresh = IdleUssdRefreshPolicy()

    internal fun requestIdleRefresh() {
        refresh.request()
    }

    // Runs at most once every five seconds unless forced.
    fun inspect(ctx: Context, force: Boolean = false) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val now = SystemClock.elapsedRealtime()
        // This reads as (!force && now < nextCheck) || recovering, so force skips the throttle but
        // never the re-entry guard.
        if (!force && now < nextCheck || recovering) return
        // Set before any work, so a pass that throws still waits five seconds before the next
        // unforced check.
        nextCheck = now + 5_000L
        AutomaticUssd.recoverOverdue(ctx, now)
        val sessionActive = UssdSession.onEnd != null
        // Sums four busy flags into a value from 0 to 4; for example, airtime busy plus a live
        // session gives 2.
        val active = (if (AirtimeBalance.busy) 1 else 0) +
            (if (sessionActive) 1 else 0) + (if (ExpressUssd.busy) 1 else 0) + (if (TokenTransfer.busy) 1 else 0)
        val counts = UssdOwnedTasks.counts()
        val stats = mutableMapOf(
            "activeSessions" to active.toLong(),
            "pendingOwnedCallbacks" to counts.values.sum().toLong(),
            "carrierCleanupPending" to if (AutomaticUssd.cleanupPending) 1L else 0L,
            "carrierCleanupAgeMs" to AutomaticUssd.cleanupAge(now),
            "pendingHistoryLoads" to SalesStore.pendingReadyCount().toLong(),
            "verificationEnsurePending" to VerificationWatch.pendingEnsure().toLong(),
            "treeReadInFlight" to if (AutomaticUssd.service?.readingTree == true) 1L else 0L,
            "pendingAccessibilityScan" to (AutomaticUssd.service?.pendingScans?.toLong() ?: 0L),
            "pastSessionDeadline" to if (sessionActive && now > UssdSession.deadline) 1L else 0L,
        )
        if (SalesStore.ready(ctx)) {
            val store = SalesStore(ctx)
            stats["queuedSessions"] = store.loadQueued().size.toLong()
            recovering = true
            try {
                // Only SQLiteException is caught and counted; any other exception propagates after
                // finally resets the flag.
                UssdPerformance.recovered("orphan_started_transaction", store.recoverOrphanedStarted())
            } catch (e: SQLiteException) {
                UssdPerformance.observe("orphan_recovery_write_error", 1L)
            } finally {
                recovering = false
            }
        }
        // Reported before the idle gate, so counters go out even while sessions are active.
        UssdPerformance.runtime(stats)
        if (!IdleRecoveryPolicy.allowed(active, AutomaticUssd.hasActiveAttempt, AdaptiveLearning.active)) return
        recovering = true
        try {
            val timers = AutomaticUssd.cleanIdleTasks() + ExpressUssd.cleanIdleTasks() +
                AdaptiveLearning.cleanIdleTasks()
            UssdPerformance.recovered("obsolete_idle_timeout", timers)
            if (UssdSession.clearIdleFields()) {
                UssdPerformance.recovered("orphan_idle_session_fields", 1)
            }
            UssdPerformance.recovered("orphan_idle_wake_lease", UssdRunPower.releaseIdleLeases())
            val service = AutomaticUssd.service
            // The policy decides from the time, whether learning is unblocked, and whether a tree
            // read is in flight.
            if (service != null && refresh.take(now, !AdaptiveLearning.blocked, service.readingTree)) {
                val tick = SystemClock.elapsedRealtime()
                val cleared = service.refreshIdleCache()
                UssdPerformance.observe("idle_cache_refresh_ms", SystemClock.elapsedRealtime() - tick)
                if (cleared) {
                    UssdPerformance.recovered("slow_sessions_idle_cache_refresh", 1)
                } else {
                    UssdPerformance.observe("idle_cache_refresh_unavailable", 1L)
                }
            }
        } finally {
            recovering = false
        }
    }
}
