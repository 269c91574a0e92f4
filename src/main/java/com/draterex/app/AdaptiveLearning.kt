/*
 * Runs one training USSD session at a time. start checks that nothing else is busy and that the
 * plan, SIM and network are usable, then resets UssdSession and dials the start code on the chosen
 * calling account. Each carrier menu and its reply go to observe, which learns a step through
 * AdaptiveMenu. At the last allowed reply, observe builds a profile without sending that reply and
 * closes the dialog. finish is registered as UssdSession.onEnd; it saves the message to
 * preferences, hands the result to the callback once and brings MainActivity to the front. A
 * dialog that fails to close leaves cleanupPackages set, which keeps the queues blocked.
 */
package com.draterex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.TelecomManager

object AdaptiveLearning {
    /**
     * Timeout and wake tasks all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ((AdaptiveProfile?) -> Unit)? = null
    private var progress: ((List<AdaptiveStep>) -> Unit)? = null
    private var code = ""
    private var returnContext: Context? = null
    /**
     * The steps learned in this run, in order; cleared at each start.
     */
    private val observed = mutableListOf<AdaptiveStep>()
    var message = ""
        private set
    var active = false
        private set
    var result: AdaptiveProfile? = null
        private set

    private val tasks = UssdOwnedTasks("training", handler)
    /**
     * Packages of a finished session whose dialog did not close; while this is non-empty, blocked
     * stays true.
     */
    private var cleanupPackages = emptySet<String>()
    /**
     * Lets both USSD queues re-check blocksQueue after a cleanup attempt or at the end of a run.
     */
    private val cleanupWake = Runnable { AutomaticUssd.drain(); ExpressUssd.drain() }
    private var totalSteps = 0

    // Blocked while training runs or a leftover training dialog still needs closing.
    val blocked get() = active || cleanupPackages.isNotEmpty()

    // Cancels a leftover timeout while no training is active; returns how many
    // tasks were removed.
    internal fun cleanIdleTasks(): Int {
        if (active) return 0
        // Example: with one pending timeout, before is 1 and the count after is 0, so 1 is
        // returned.
        val before = tasks.count()
        tasks.cancel("timeout")
        return before - tasks.count()
    }

    // While a leftover training dialog is open, retries closing it and keeps
    // the queue blocked until it closes.
    fun blocksQueue(): Boolean {
        if (active) return true
        if (cleanupPackages.isEmpty()) return false
        // A successful close clears the leftover and unblocks the queue at once.
        if (AutomaticUssd.service?.closeCurrentUssdDialog(cleanupPackages) == true) {
            cleanupPackages = emptySet()
            return false
        }
        // Removing before posting keeps at most one wake pending; the close is retried after 500
        // ms.
        handler.removeCallbacks(cleanupWake)
        handler.postDelayed(cleanupWake, 500)
        return true
    }

    fun start(
        context: Context,
        template: String,
        sample: String,
        progress: ((List<AdaptiveStep>) -> Unit)? = null,
        done: (AdaptiveProfile?) -> Unit,
    ): String? {
        if (blocked || AutomaticUssd.busy || ExpressUssd.busy || TokenRun.busy ||
            TokenTransfer.busy || AirtimeBalance.busy) return "Wait for the current USSD to finish."
        val plan = UssdTemplatePlan.from(template, sample) ?: return "Save a valid sequence first."
        // The customer number must be entered before a separate final purchase reply.
        val replies = plan.replies
        // With sample S, the replies 1, S, 2 pass; the replies 1, S fail because S is last, and S
        // alone fails because fewer than two replies are given.
        if (replies.size < 2 || replies.last() == sample || sample !in replies) {
            return "The sequence must include the customer number and a final purchase reply."
        }
        if (AutomaticUssd.service == null) return "Enable USSD Accessibility assistance."
        if (SimAccountRouting.missingPermissions(context).isNotEmpty()) {
            return "Allow phone permissions to identify the USSD SIM."
        }
        // A null account is explained by whether no SIM subscription is selected or the SIM has no
        // calling account.
        val account = SimAccountRouting.resolve(context) ?: return when {
            TokenTransfer.subscription(context) == null ->
                "Select an active SIM under SIM used for bundle USSD in app Settings."
            else -> "Android could not identify the selected SIM's calling account. " +
                "Select USSD call SIM in app Settings."
        }
        if (NetworkRecovery.unavailable(context)) {
            return "Restore mobile network first."
        }
        val service = AutomaticUssd.service
        // Any open dialog from an allowed package must close before training dials, or training is
        // refused.
        if (service == null || !service.closeCurrentUssdDialog(UssdPackages.allowed(context))) {
            return "Cancel the existing USSD dialog first."
        }
        // All shared state is reset here, before dialing, so nothing from an earlier run carries
        // over.
        active = true
        totalSteps = plan.replies.size
        returnContext = context.applicationContext
        result = null
        observed.clear()
        code = template.trim()
        callback = done
        message = "Learning step 1 of ${plan.replies.size}"
        this.progress = progress
        UssdPerformance.started(context, "training", plan.replies.size)
        UssdRunPower.begin(context, 120_000L, true)
        // Steps have empty prompts and the planned replies; observe fills in prompts as menus
        // arrive.
        UssdSession.steps = plan.replies.map { UssdStep("", it) }
        UssdSession.index = 0
        UssdSession.lastPrompt = ""
        UssdSession.adaptive = null
        UssdSession.adaptiveFailure = false
        UssdSession.customerPhone = sample
        UssdSession.successResponse = ""
        UssdSession.expectedCostMinor = 0
        UssdSession.terminalResponse = ""
        UssdSession.terminalDialogClosed = false
        UssdSession.interrupted = false
        UssdSession.packages = UssdPackages.allowed(context)
        // The two-minute deadline matches the power hold and the timeout posted below.
        UssdSession.deadline = SystemClock.elapsedRealtime() + 120_000L
        UssdSession.onEnd = ::finish
        // This reference identifies this run's session, so a late timeout cannot stop a newer one.
        val endHandler = UssdSession.onEnd
        val opened = runCatching {
            context.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(plan.startCode)}"))
                .putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // If dialing fails, the session is cancelled; the timeout is posted only while active is
        // still true.
        if (opened.isFailure) {
            message = "Android could not start training."
            UssdSession.cancel()
        }
        // Training stops if this session has not ended within two minutes.
        if (active) tasks.post("timeout", 120_000L) {
            if (active && UssdSession.onEnd === endHandler) stop("Training timed out; nothing saved.")
        }
        // Null means training started; every other return is a message for the user.
        return null
    }

    // Records one observed step; returns true while more steps remain.
    fun observe(menu: String, reply: String): Boolean {
        // An unrecognised menu ends training with no profile.
        val step = AdaptiveMenu.learn(menu, reply, UssdSession.customerPhone)
        if (step == null) {
            stop("Cannot identify step ${observed.size + 1}; nothing saved.")
            return false
        }
        // This is the final step when AdaptiveMenu says the reply at the current index may not be
        // sent.
        val terminal = !AdaptiveMenu.trainingMaySend(
            UssdSession.index, UssdSession.steps.size,
        )
        observed.add(step)
        // Progress gets a copy, so later additions do not change a list the caller holds.
        progress?.invoke(observed.toList())
        return if (terminal) {
            result = AdaptiveProfile(true, code, observed.toList())
            message = "Learned ${observed.size} steps. Purchase reply was not sent."
            // The profile is kept only if the carrier dialog closes.
            val closed = AutomaticUssd.service?.closeCurrentUssdDialog() == true
            // If the dialog stays open, the learned profile is dropped.
            if (!closed) {
                result = null
                message = "Could not close training. Cancel the USSD dialog; nothing saved."
            }
            UssdSession.terminalDialogClosed = closed
            UssdSession.cancel()
            false
        } else {
            // Example: after 1 observed step of 3, the message reads "Learning step 2 of 3".
            message = "Learning step ${observed.size + 1} of ${UssdSession.steps.size}"
            true
        }
    }

    fun stop(reason: String = "Training cancelled; nothing saved.") {
        // Does nothing when no training runs, so repeat or late calls are harmless.
        if (!active) return
        result = null
        message = reason
        // Records whether the dialog closed; finish uses this to decide whether cleanup is still
        // owed.
        UssdSession.terminalDialogClosed =
            AutomaticUssd.service?.closeCurrentUssdDialog() == true
        UssdSession.cancel()
    }

    // The carrier ended the session before training finished; nothing is saved.
    fun carrierEnded(response: String, closed: Boolean) {
        if (!active) return
        result = null
        message = TrainingEndFeedback.describe(
            observed.size, totalSteps, response, "Carrier ended training.")
        // The carrier's response is kept on the session so finish and the message can use it.
        UssdSession.terminalResponse = response
        UssdSession.terminalDialogClosed = closed
        UssdSession.cancel("Carrier ended training")
    }

    /**
     * Runs once per session as UssdSession.onEnd, with the outcome text given by the session.
     */
    private fun finish(outcome: String) {
        tasks.cancel("timeout")
        UssdPerformance.ended(result != null)
        // A message still starting "Learning" means no stop or terminal message was set, so an end
        // description replaces it.
        if (result == null && message.startsWith("Learning")) message =
            TrainingEndFeedback.describe(observed.size, totalSteps,
                UssdSession.terminalResponse, outcome)
        // The outcome is saved so it can be shown later.
        returnContext?.let {
            // Mode 0 is private to the app; apply writes asynchronously.
            it.getSharedPreferences("adaptive_training", 0).edit()
                .putString("lastResult", message)
                .putInt("completedSteps", observed.size).putInt("totalSteps", totalSteps)
                .apply()
        }
        // A dialog that did not close is retried later and blocks the queue meanwhile.
        if (!UssdSession.terminalDialogClosed) cleanupPackages = UssdSession.packages
        progress = null
        // active is cleared before the callback runs, so the callback sees training as ended.
        active = false
        UssdRunPower.end()
        val done = callback
        // The callback is cleared before it is invoked, so it runs at most once per run.
        callback = null
        done?.invoke(result)
        // Bring the app back to the front.
        returnContext?.let { ctx ->
            runCatching {
                ctx.startActivity(Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
        returnContext = null
        // Wakes the queues so work held back during training can continue.
        handler.post(cleanupWake)
    }
}
