/*
 * Each valid sample joins a 128-entry history and feeds a baseline keyed by owner and steps, with
 * at most 16 keys and the oldest inserted evicted first. A baseline fixes its median from its
 * first eight eligible samples of at least 250, is rebased by three faster samples in a row, and
 * returns one degradation event after three slow samples in a row, rearmed by any non-slow sample.
 * Only completed, sessions and profileCount are synchronized.
 */
package com.draterex.app

import java.util.ArrayDeque

/** Tracks recent USSD session timings and flags sustained slowdowns per owner and step count. */
class UssdHealthModel {
    private class Baseline {
        val seed = mutableListOf<Long>()
        val fasterSamples = mutableListOf<Long>()
        var median = 0L
        var slowStreak = 0
        var degraded = false
    }

    private val history = ArrayDeque<UssdSessionTiming>()
    private val baselines = LinkedHashMap<String, Baseline>()

    var degradationEvents = 0
        private set

    var lastReason = "none"
        private set

    @Synchronized
    fun completed(sample: UssdSessionTiming): Boolean {
        if (sample.duration < 0 || sample.steps !in 0..20 ||
            sample.owner !in setOf("advanced", "express", "training", "balance", "number", "token-transfer")) return false
        if (history.size == 128) history.removeFirst()
        history.addLast(sample)

        val key = "${sample.owner}:${sample.steps}"
        // Unknown keys are created only by eligible samples; an ineligible sample for a new key
        // stays in history but is ignored here.
        if (key !in baselines && !sample.baselineEligible) return false
        if (key !in baselines && baselines.size == 16) baselines.remove(baselines.keys.first())
        val baseline = baselines.getOrPut(key) { Baseline() }
        if (baseline.seed.size < 8) {
            if (sample.baselineEligible && sample.duration >= 250) {
                baseline.seed += sample.duration
                // The median is the upper middle of eight, sorted index 4; for example, 300 to
                // 1000 in steps of 100 gives 700.
                if (baseline.seed.size == 8) baseline.median = baseline.seed.sorted()[4]
            }
            return false
        }

        // Both limits must hold; with median 10000 they are 7500 and 8000, so faster means under
        // 7500.
        val faster = sample.baselineEligible &&
            sample.duration >= 250 &&
            sample.duration < baseline.median * 3 / 4 &&
            sample.duration < baseline.median - 2_000
        if (faster) {
            baseline.fasterSamples += sample.duration
            if (baseline.fasterSamples.size == 3) {
                baseline.median = baseline.fasterSamples.sorted()[1]
                baseline.fasterSamples.clear()
                baseline.degraded = false
                baseline.slowStreak = 0
            }
        } else baseline.fasterSamples.clear()
        // With median 10000, slow means over 20000; with median 1000, it means over 3000.
        val slow = sample.duration > baseline.median * 2 &&
            sample.duration > baseline.median + 2_000
        baseline.slowStreak = if (slow) baseline.slowStreak + 1 else 0
        if (!slow) baseline.degraded = false
        if (baseline.slowStreak < 3 || baseline.degraded) return false
        baseline.degraded = true
        degradationEvents += 1
        // Attributed to waiting when responseWait is at least three quarters of the duration, for
        // example 7500 of 10000.
        lastReason = if (sample.responseWait >= sample.duration * 3 / 4) "response_or_dialog_wait"
        else "session_latency"
        return true
    }

    @Synchronized fun sessions(): List<UssdSessionTiming> = history.toList()
    @Synchronized fun profileCount(): Int = baselines.size
}
