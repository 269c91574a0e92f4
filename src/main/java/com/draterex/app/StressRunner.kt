/*
 * Runs a synthetic load test of sale recording and USSD dispatch against caller-supplied persist
 * and reload callbacks, and returns a pass or check-results report. The run method first builds
 * count sales from fixtures, then drains every sale marked with the queued status, turning fixture
 * responses into fallback, reschedule, engagement, retry or final transitions chosen by each
 * sale's original index modulo 16. A virtual clock replaces real waiting. Another thread can set
 * paused or cancelled, and checkpoint checks them between steps. At the end the sales are saved
 * once more, reloaded and compared with the in-memory list to build the report.
 */
package com.draterex.app

import java.util.concurrent.atomic.AtomicBoolean

class StressRunner {
    /**
     * Atomic so another thread can change them while run is executing; both are read only inside
     * checkpoint.
     */
    val paused = AtomicBoolean(false)
    val cancelled = AtomicBoolean(false)

    /**
     * Polls every 40 ms while paused. Cancellation ends the wait even when paused, and the
     * InterruptedException is caught by run as a cancel, not reported as an error.
     */
    private fun checkpoint() {
        while (paused.get() && !cancelled.get()) Thread.sleep(40)
        if (cancelled.get()) throw InterruptedException("Cancelled")
    }

    fun run(
        count: Int,
        persist: (List<Sale>) -> Unit,
        reload: () -> List<Sale>,
        update: (String) -> Unit
    ): String {
        // Sits outside the try, so any other count throws IllegalArgumentException to the caller
        // before anything is persisted or reported.
        require(count in setOf(100, 1000, 10_000))
        val start = System.nanoTime()
        var peakMemoryBytes = 0L
        var attempts = 0
        var retries = 0
        var deliberateDuplicates = 0
        // Virtual clock; advanced to the next retry due time instead of sleeping
        var now = 1_800_000_000_000L
        val sales = ArrayList<Sale>(count)
        // Maps payment reference to the sale's slot in sales, so the dispatch loop can write each
        // result back in place; a repeated reference would point at the later index.
        val byReference = HashMap<String, Int>()
        // Recording uses only the first rule; the full list is passed when a fallback alternative
        // is looked up.
        val rules = listOf(StressFixtures.rule, StressFixtures.alternative)
        val queued = "Queued for Express USSD"
        var error = ""

        try {
            for (i in 0 until count) {
                checkpoint()
                val payment = StressFixtures.payment(i)
                val rawSale = PaymentRecording.prepare(payment, rules.take(1), "Stress simulation")
                val recorded = rawSale.copy(recordedAt = now)
                // Orders 12 and 13 of every 16 simulate an app stop before dispatch
                val sale = when (i % 16) {
                    12 -> StoppedOrderPolicy.release(
                        recorded.copy(status = "Pending: app stopped"),
                        run = true,
                        advanced = false,
                        rules = rules.take(1),
                        blocked = emptySet()
                    )
                    13 -> StoppedOrderPolicy.release(
                        recorded.copy(status = "Pending: app stopped"),
                        run = false,
                        advanced = false,
                        rules = rules.take(1),
                        blocked = emptySet()
                    )
                    else -> if (recorded.ussd != null) {
                        // Only sales with a ussd string get the queued status; the rest keep their
                        // prepared status and are never attempted.
                        recorded.copy(status = queued)
                    } else recorded
                }
                sales.add(sale)
                // This runs after every add, so the stored index always matches the sale's
                // position in sales.
                byReference[sale.payment.reference] = i

                // Checked only for i = 0, 20, 40 and so on. The check runs against a list that
                // already holds this sale, and the total feeds the "Duplicate inputs rejected"
                // line.
                if (i % 20 == 0 && PaymentRecording.isDuplicate(sales, sale)) deliberateDuplicates++
                if ((i + 1) % 100 == 0) {
                    // Interim save after every 100 sales; for count 1000 that is ten saves, each
                    // also sampling heap use.
                    peakMemoryBytes = save(persist, sales, peakMemoryBytes)
                    update("Recording ${i + 1}/$count")
                }
            }

            while (true) {
                checkpoint()
                // A null result means no queued sale is due at the current virtual time.
                val next = FallbackPolicy.nextQueued(sales, queued, now)
                if (next == null) {
                    // Jumps the clock to the earliest queued retry time; maxOf keeps time from
                    // moving backwards. The loop ends only when no sale holds the queued status.
                    val nextDue = sales.filter { it.status == queued }
                        .minOfOrNull { it.retryDueAt }
                    if (nextDue != null) {
                        now = maxOf(now, nextDue)
                        continue
                    }
                    break
                }
                val originalIndex = byReference.getValue(next.payment.reference)
                // Only sales that were given a retry time are claimed.
                val claimed = if (next.retryDueAt > 0L) RetryPolicy.claim(next) else next
                val active = claimed.copy(status = "Express USSD started", retryDueAt = 0L)
                attempts++
                val scenario = originalIndex % 16
                val response = StressFixtures.response(active, scenario)
                val verdict = CarrierResult.classify(response, active.payment.phone)
                val outcome = when (verdict) {
                    CarrierResult.Verdict.Success -> "Fulfilled"
                    CarrierResult.Verdict.Failure -> "Failed"
                    else -> "Express response: carrier result needs review"
                }
                // Turns on all four retry options for this run.
                val config = RetryConfig(true, true, true, true)
                val recommended = FallbackPolicy.alreadyRecommended(response, active.payment.phone)
                // Branches are tried in order. The first four apply only when a fallback was
                // already recommended, and the first one that matches wins.
                val afterAttempt = when {
                    recommended && scenario == 8 -> {
                        // Scenario 8 switches to the alternative offer, fills the phone number
                        // into its template where BN appears and requeues the sale.
                        val target = FallbackPolicy.alternative(active, response, "alternative", rules)!!
                        active.copy(
                            offerId = target.id,
                            offerName = target.name,
                            ussd = target.ussdTemplate.replace("BN", active.payment.phone),
                            status = queued,
                            fallbackAttempted = true,
                            fallbackResponse = response
                        )
                    }
                    // Scenario 9 leaves the queue, so it is not attempted again in this run.
                    recommended && scenario == 9 ->
                        active.copy(
                            status = "Auto rescheduled",
                            carrierResponse = response,
                            rescheduleDueAt = ReschedulePolicy.nextDay(now, 0)
                        )
                    recommended && scenario in setOf(10, 14, 15) -> {
                        val engagement = EngagementPolicy.begin(active, response, now)
                        when (scenario) {
                            // Scenario 10 replies with a padded number; index 10 gives
                            // "0790000010".
                            10 -> EngagementPolicy.apply(
                                engagement,
                                EngagementPolicy.Reply.Number("079" + originalIndex.toString().padStart(7, '0')),
                                StressFixtures.rule, queued, now, emptySet()
                            )!!
                            15 -> EngagementPolicy.apply(
                                engagement,
                                EngagementPolicy.Reply.Tomorrow,
                                StressFixtures.rule, queued, now, emptySet()
                            )!!
                            else -> {
                                // DURATION is 30 minutes. A failed check throws
                                // IllegalStateException and is reported as an error.
                                check(!EngagementPolicy.active(engagement, now + EngagementPolicy.DURATION))
                                // Scenario 14 lands here, after the check that the engagement is
                                // no longer active once DURATION has passed.
                                engagement.copy(
                                    status = "Failed",
                                    carrierResponse = response,
                                    engagementState = "expired",
                                    engagementExpiresAt = 0L
                                )
                            }
                        }
                    }
                    // The retry delay is measured from the virtual now and depends on how many
                    // retries of this kind are completed.
                    RetryPolicy.eligible(active, outcome, response, config) -> {
                        val retryType = RetryPolicy.kind(outcome, response, active.payment.phone)!!
                        retries++
                        active.copy(
                            status = queued,
                            carrierResponse = response,
                            retryHistory = active.retryHistory + "\n" + response,
                            retryKind = retryType.name,
                            retryDueAt = now + RetryPolicy.delayMillis(
                                RetryPolicy.completed(active, retryType),
                                retryType,
                                config
                            )
                        )
                    }
                    // fulfilledAt is set only when the classified outcome was Fulfilled.
                    RetryPolicy.exhausted(active, outcome, response, config) -> active.copy(status = "Failed", carrierResponse = response, fulfilledAt = if (outcome == "Fulfilled") now else 0L)
                    else -> active.copy(status = outcome, carrierResponse = response, fulfilledAt = if (outcome == "Fulfilled") now else 0L)
                }
                // Replaces the sale in its original slot; the list size never changes in this
                // loop.
                sales[originalIndex] = afterAttempt
                // Saves after every 100 attempts, counting retries as separate attempts.
                if (attempts % 100 == 0) {
                    peakMemoryBytes = save(persist, sales, peakMemoryBytes)
                    update("Processing: $attempts attempts, $retries retries")
                }
            }
        } catch (interrupted: InterruptedException) {
            // Partial results are kept, and the final save below still runs.
            error = "Cancelled; partial results retained"
        } catch (failure: Exception) {
            error = "Error: ${failure.javaClass.simpleName}: ${failure.message}"
        }

        // Always runs, even after a cancel or error, so storage reflects the last in-memory state.
        try { peakMemoryBytes = save(persist, sales, peakMemoryBytes) }
        catch (failure: Exception) { error += "\nStorage error: ${failure.message}" }

        // If reload fails, the list is empty, so missing equals count and the run cannot pass.
        val persisted = runCatching { reload() }.getOrDefault(emptyList())
        val elapsed = (System.nanoTime() - start) / 1_000_000_000.0
        val statusCounts = persisted.groupingBy { it.status }.eachCount()
        val missing = count - persisted.size
        // Counts repeated payment references in storage; with 100 records and 98 distinct
        // references the result is 2.
        val duplicateRecords = persisted.size - persisted.map { it.payment.reference }.toSet().size
        // Uses list equality, so any field that differs between the saved and reloaded sales
        // counts as a mismatch.
        val outcomeMismatch = persisted != sales
        val passed = error.isEmpty() && missing == 0 && duplicateRecords == 0 && !outcomeMismatch
        // The rate is based on stored records; coerceAtLeast avoids dividing by zero.
        val metrics = String.format(
            "Elapsed: %.2f s • %.1f transactions/s\nPeak sampled heap: %.1f MB\n",
            elapsed, persisted.size / elapsed.coerceAtLeast(0.001), peakMemoryBytes / 1048576.0
        )
        val report = buildString {
            append(if (passed) "PASS" else "INCOMPLETE / CHECK RESULTS")
            appendLine()
            appendLine("Requested: $count • Stored: ${persisted.size}")
            appendLine("Attempts: $attempts • Retries: $retries")
            appendLine("Duplicate inputs rejected: $deliberateDuplicates")
            appendLine("Missing: $missing • Duplicate records: $duplicateRecords • Save/load mismatch: ${if (outcomeMismatch) 1 else 0}")
            append(metrics)
            append(statusCounts.entries.joinToString("\n") { "${it.key}: ${it.value}" })
            appendLine().append(error)
            appendLine()
            append("Virtual time: retry delays advanced automatically. Real USSD, SMS delivery, Android alarm timing and the live dashboard are not exercised.")
        }
        update(report)
        return report
    }

    /**
     * Passes a copy of the list, so later writes to sales do not change what persist received.
     * Heap is sampled only at saves, so the peak is the highest value seen at those moments.
     */
    private fun save(persist: (List<Sale>) -> Unit, sales: ArrayList<Sale>, peakMemoryBytes: Long): Long {
        persist(sales.toList())
        val runtime = Runtime.getRuntime()
        return maxOf(peakMemoryBytes, runtime.totalMemory() - runtime.freeMemory())
    }
}
