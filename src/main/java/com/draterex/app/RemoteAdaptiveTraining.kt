/*
 * Runs at most one portal-requested session that records a USSD menu walk for an offer and, after
 * review, stores the resulting adaptive profile on that offer. A request queues the session, drain
 * starts capture through AdaptiveLearning once no account USSD run is busy, and capture callbacks
 * move it to review or closed. Save then writes the profile through RuleStore. All state is one
 * volatile Training value replaced through update, and each public entry point checks the stored
 * account email and token against the current session.
 */
package com.draterex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

internal object RemoteAdaptiveTraining {
    /**
     * Immutable snapshot; stage is one of queued, running, review, closed or saved, and deadline
     * is in elapsedRealtime milliseconds.
     */
    private data class Training(
        val id: String,
        val offerId: String,
        val version: String,
        val sample: String,
        val account: String,
        val token: String,
        val deadline: Long,
        val stage: String = "queued",
        val message: String = "Waiting for the current USSD run",
        val steps: List<AdaptiveStep> = emptyList(),
        val total: Int = 0,
        val profile: AdaptiveProfile? = null,
    )

    @Volatile
    private var training: Training? = null
    /**
     * Set only by request, so tick does nothing until a session has been requested.
     */
    private var context: Context? = null
    private val handler = Handler(Looper.getMainLooper())
    private val wake = Runnable { tick() }

    /**
     * Returns an empty object when there is no session or the caller fails authorization. Phone
     * steps show the text Sample number in place of the captured number.
     */
    fun snapshot(c: Context): JSONObject {
        val item = training?.takeIf { authorized(c, it) } ?: return JSONObject()
        val menu = JSONArray().apply {
            item.steps.forEach { step ->
                put(JSONObject().put("prompt", step.prompt.take(400))
                    .put("choice", if (step.kind == "phone") "Sample number" else step.label.ifBlank { step.reply }.take(200)))
            }
        }
        return JSONObject().put("id", item.id).put("offerId", item.offerId)
            .put("stage", item.stage).put("message", item.message)
            .put("total", item.total).put("steps", menu)
    }

    private fun authorized(c: Context, item: Training): Boolean =
        RemoteAccess.enabled(c) && !AppDevice.blocked(c) &&
            item.account == AccountSession.email(c) && item.token == AccountSession.token(c)

    /**
     * Removing callbacks before posting keeps at most one pending wake. Closed and saved stages
     * stop the 500 ms ticking.
     */
    private fun update(value: Training) {
        training = value
        RemoteAccess.changed()
        handler.removeCallbacks(wake)
        if (value.stage in setOf("queued", "running", "review")) handler.postDelayed(wake, 500)
    }

    /**
     * Closes the session once authorization fails or the deadline passes, and stops a capture that
     * was running. While queued, it keeps nudging both USSD queues so drain gets another chance.
     */
    private fun tick() {
        val c = context ?: return
        val item = training ?: return
        if (!authorized(c, item) || SystemClock.elapsedRealtime() >= item.deadline) {
            update(item.copy(stage = "closed", message = "Training expired or access changed.", steps = emptyList(), profile = null))
            if (item.stage == "running") AdaptiveLearning.stop("Portal training ended.")
            return
        }
        if (item.stage == "queued") {
            AutomaticUssd.drain()
            ExpressUssd.drain()
        }
        // Reads training again because the drains may already have started or closed the session.
        handler.removeCallbacks(wake)
        if (training?.stage in setOf("queued", "running", "review")) handler.postDelayed(wake, 500)
    }

    /**
     * Returns null on success, otherwise a user message. Replies ["1", sample, "2"] pass; ["1",
     * sample] fails because the sample is last, and a single reply fails the size check. The
     * queued session gets 300 000 ms (5 minutes) to start.
     */
    fun request(c: Context, id: String, offer: BundleRule, version: String, number: String): String? {
        if (training?.stage in setOf("queued", "running", "review")) return "Finish or cancel the current training first."
        val sample = CustomerPreferences.normalizePhone(number) ?: return "Enter a valid Kenyan sample number."
        val plan = UssdTemplatePlan.from(offer.ussdTemplate, sample) ?: return "Save a valid USSD sequence first."
        if (plan.replies.size < 2 || !plan.replies.contains(sample) || plan.replies.last() == sample)
            return "The saved sequence needs a sample-number step and a final purchase step."
        context = c.applicationContext
        update(Training(id, offer.id, version, sample, AccountSession.email(c),
            AccountSession.token(c), SystemClock.elapsedRealtime() + 300_000, total = plan.replies.size))
        AutomaticUssd.drain()
        ExpressUssd.drain()
        return null
    }

    /**
     * Returns true while the session still waits or capture has started. Returns false when
     * nothing is queued, the session closes, or start reports an error.
     */
    fun drain(c: Context): Boolean {
        val item = training?.takeIf { it.stage == "queued" } ?: return false
        if (!authorized(c, item) || SystemClock.elapsedRealtime() >= item.deadline) {
            update(item.copy(stage = "closed", message = "Training expired or access changed."))
            return false
        }
        // Leaves the stage queued, so a later tick retries once the account run finishes.
        if (AccountUssd.busy) return true
        val offer = RuleStore(c).load().singleOrNull { it.id == item.offerId }
        if (offer == null || RemoteOfferCodec.version(offer) != item.version) {
            update(item.copy(stage = "closed", message = "The offer changed. Open it again to start training."))
            return false
        }
        // Capture gets 130 s; a ready profile then gets 600 s for review.
        update(item.copy(stage = "running", message = "Capturing menu steps", deadline = SystemClock.elapsedRealtime() + 130_000))
        // Both callbacks require the same id and the running stage, so callbacks arriving after
        // cancel or expiry change nothing. A null profile closes with AdaptiveLearning's message;
        // a profile that is not ready, or lost authorization, closes with generic text.
        val error = AdaptiveLearning.start(c, offer.ussdTemplate, item.sample,
            { steps -> training?.takeIf { it.id == item.id && it.stage == "running" }?.let { update(it.copy(steps = steps)) } }) { profile ->
            training?.takeIf { it.id == item.id && it.stage == "running" }?.let { current ->
                if (profile?.ready(offer.ussdTemplate) != true || !authorized(c, current)) update(current.copy(stage = "closed", message = profile?.let { "Training is no longer available." } ?: AdaptiveLearning.message.take(300)))
                else update(current.copy(stage = "review", message = "Review the steps before saving.", deadline = SystemClock.elapsedRealtime() + 600_000, profile = profile))
            }
        }
        if (error != null) update(item.copy(stage = "closed", message = error))
        return error == null
    }

    /**
     * Every identifier, the review stage, the deadline and authorization must all still hold. The
     * profile is checked again against the offer's current template before it is written.
     */
    fun save(c: Context, id: String, offerId: String, version: String): String? {
        val item = training?.takeIf { it.id == id && it.offerId == offerId && it.version == version && it.stage == "review" &&
            SystemClock.elapsedRealtime() < it.deadline && authorized(c, it) } ?: return "The training draft is no longer available."
        val profile = item.profile ?: return "Training did not finish."
        val error = updateOffer(c, offerId, version) { rule -> profile.takeIf { it.ready(rule.ussdTemplate) } }
        if (error == null) update(item.copy(stage = "saved", message = "Adaptive USSD saved on this phone.", profile = null))
        return error
    }

    /**
     * Keeps the offer's existing adaptive profile and only clears enabled; any training session is
     * left untouched.
     */
    fun disable(c: Context, offerId: String, version: String): String? =
        updateOffer(c, offerId, version) { it.adaptive.copy(enabled = false) }

    /**
     * The version comparison rejects offers edited since the portal read them. Because of
     * singleOrNull, a missing id and a duplicated id both give Offer unavailable.
     */
    private fun updateOffer(c: Context, offerId: String, version: String, profile: (BundleRule) -> AdaptiveProfile?): String? {
        val store = RuleStore(c)
        val rules = store.load()
        val offer = rules.singleOrNull { it.id == offerId } ?: return "Offer unavailable."
        if (RemoteOfferCodec.version(offer) != version) return "The offer changed. Open it again."
        val next = profile(offer) ?: return "The profile no longer matches the saved USSD sequence."
        store.save(rules.map { if (it.id == offerId) it.copy(adaptive = next) else it }, true)
        return null
    }

    fun cancel(c: Context, id: String): String? {
        val item = training ?: return "This training session is no longer active."
        if (item.id != id || !authorized(c, item) ||
            item.stage !in setOf("queued", "running", "review")) return "This training session is no longer active."
        update(item.copy(stage = "closed", message = "Training cancelled.", steps = emptyList(), profile = null))
        // Uses the stage captured before update, so only a capture that was actually running is
        // stopped.
        if (item.stage == "running") AdaptiveLearning.stop()
        return null
    }
}
