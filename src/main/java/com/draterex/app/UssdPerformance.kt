package com.draterex.app

import android.content.Context
import android.os.SystemClock
import android.util.Log

/**
 * Local timing of USSD sessions. Each ended session goes to [UssdHealthModel]; a sustained slowdown
 * asks the watchdog for an idle accessibility cache refresh.
 */
object UssdPerformance {
    private val model = UssdHealthModel()
    private val counters = HashMap<String, Long>()
    private var preparingAt = 0L
    private var owner = ""
    private var steps = 0
    private var startedAt = 0L
    private var preparation = 0L
    private var firstPrompt = 0L
    private var lastPrompt = 0L

    @Synchronized
    fun preparing(reference: String) {
        preparingAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun abandonPreparing() {
        preparingAt = 0L
    }

    @Synchronized
    fun started(context: Context, owner: String, steps: Int) {
        val now = SystemClock.elapsedRealtime()
        this.owner = owner
        this.steps = steps
        startedAt = now
        preparation = if (preparingAt > 0L) now - preparingAt else 0L
        preparingAt = 0L
        firstPrompt = 0L
        lastPrompt = 0L
    }

    // A carrier reply or dialog arrived.
    @Synchronized
    fun prompt() {
        val now = SystemClock.elapsedRealtime()
        if (firstPrompt == 0L) firstPrompt = now
        lastPrompt = now
    }

    @Synchronized
    fun ended(success: Boolean) {
        if (startedAt == 0L) return
        val now = SystemClock.elapsedRealtime()
        val duration = now - startedAt
        val responseWait = if (lastPrompt > 0L) lastPrompt - startedAt else duration
        val timing = UssdSessionTiming(
            owner = owner,
            steps = steps,
            startedAt = startedAt,
            duration = duration,
            responseWait = responseWait,
            replyWork = duration - responseWait,
            firstWait = if (firstPrompt > 0L) firstPrompt - startedAt else 0L,
            preparation = preparation,
            baselineEligible = success,
        )
        startedAt = 0L
        if (model.completed(timing)) {
            Log.w("BingwaUssd", "Sustained USSD slowdown (${model.lastReason}) for $owner")
            UssdHealthWatchdog.requestIdleRefresh()
        }
    }

    @Synchronized
    fun observe(metric: String, count: Long) {
        counters[metric] = (counters[metric] ?: 0L) + count
    }

    fun recovered(kind: String, count: Int) {
        if (count <= 0) return
        observe("recovered_$kind", count.toLong())
        Log.i("BingwaUssd", "Recovered $count $kind")
    }

    @Synchronized
    fun runtime(stats: Map<String, Long>) {
        stats.forEach { (name, value) -> counters["runtime_$name"] = value }
    }
}
