/*
 * Runs a customer-engagement session on a paid sale. begin opens a session after a carrier
 * response, handle applies the customer's SMS reply, acceptTopup merges an incoming payment into
 * an open session, and expire closes sessions that are past their deadline. begin, handle and
 * expire hold SalesStore.writeLock while they load the full sale list, swap one entry and save it,
 * then arm RescheduleScheduler. Some paths also start ScheduledUssdService through wake. messages
 * compares sale lists from before and after a change and sends one templated SMS for each sale
 * whose engagement count or state moved.
 */
package com.draterex.app

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.pm.PackageManager

object CustomerEngagement {
    /**
     * The flag defaults to false, so engagement stays off until it is set.
     */
    fun enabled(context: Context) = context.getSharedPreferences("customer_engagement", MODE_PRIVATE)
        .getBoolean("enabled", false)

    fun begin(
        context: Context,
        reference: String,
        from: String,
        response: String
    ) = synchronized(SalesStore.writeLock) {
        // If the feature is off, processing is stopped or automatic replies are not allowed, the
        // method returns false before anything is loaded or saved.
        if (!enabled(context) || AppProcessing.stopped(context) ||
            !AutomaticReplies.canSend(context)) return@synchronized false
        // Engagement needs SMS and phone-state access.
        if (listOf(
                "android.permission.SEND_SMS",
                "android.permission.RECEIVE_SMS",
                "android.permission.READ_PHONE_STATE"
            ).any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        ) return@synchronized false
        val store = SalesStore(context)
        val sales = store.load()
        // singleOrNull yields null both when nothing matches and when several sales share this
        // reference and status, so duplicates also abort.
        val sale = sales.singleOrNull {
            it.payment.reference == reference && it.status == from
        } ?: return@synchronized false
        // Only sales whose source starts with "Incoming payment SMS" or is exactly "Pilot Relay"
        // can be engaged.
        val relayEligible = sale.source.startsWith("Incoming payment SMS") ||
            sale.source == "Pilot Relay"
        // The response must already be recommended for the sale's phone, and the sale's contact
        // must not be blocked.
        if (!relayEligible || !FallbackPolicy.alreadyRecommended(response, sale.payment.phone) ||
            CustomerPreferences.blocked(context).contains(EngagementPolicy.contact(sale))) {
            return@synchronized false
        }
        val now = System.currentTimeMillis()
        // Keeps one session per contact: any other sale that is active at now for the same contact
        // blocks a new one.
        if (sales.any {
                EngagementPolicy.active(it, now) &&
                    EngagementPolicy.contact(it) == EngagementPolicy.contact(sale)
            }) return@synchronized false
        // The loaded sale is matched by equality. A failed save returns false without arming the
        // scheduler.
        val updated = store.save(sales.map {
            if (it == sale) EngagementPolicy.begin(it, response, now) else it
        })
        if (!updated) return@synchronized false
        RescheduleScheduler.arm(context)
        true
    }

    fun handle(context: Context, sender: String, text: String): Boolean =
        synchronized(SalesStore.writeLock) {
        // Expiring first keeps a late reply from matching a stale session. The nested synchronized
        // on the same lock is reentrant, so it does not deadlock.
        expire(context)
        if (!enabled(context)) return@synchronized false
        val store = SalesStore(context)
        val sales = store.load()
        val now = System.currentTimeMillis()
        val sale = EngagementPolicy.find(sales, sender, now)
            ?: return@synchronized false
        // For blocked contacts, and for disabled-offer sessions below, the method returns true so
        // the message counts as handled, but the sale is left unchanged.
        if (CustomerPreferences.blocked(context).contains(EngagementPolicy.contact(sale))) {
            return@synchronized true
        }
        if (sale.disabledAlternativeId.isNotBlank()) {
            return@synchronized true
        }
        // An unrecognised reply returns null here, so the text is consumed with no change.
        val choice = EngagementPolicy.reply(text) ?: return@synchronized true
        val rule = ManualOrder.matchedRule(sale, RuleStore(context).load())
        val executionPreferences = context.getSharedPreferences(
            "ussd_execution",
            MODE_PRIVATE
        )
        // The "advanced" preference chooses the queue status; it defaults to Express.
        val queuedStatus = if (executionPreferences.getBoolean(
                "advanced",
                false
            )) "Queued for Advanced USSD" else
            "Queued for Express USSD"
        val updated = EngagementPolicy.apply(
            sale,
            choice,
            rule,
            queuedStatus,
            now,
            CustomerPreferences.blocked(context)
        ) ?: return@synchronized true
        // The list is saved only when apply changed the sale. wake runs only once the status
        // leaves "Engage customer", so sessions still waiting on the customer do not start the
        // USSD service.
        if (updated != sale) {
            val replaced = store.save(sales.map { if (it == sale) updated else it })
            if (!replaced) return@synchronized true
            RescheduleScheduler.arm(context)
            if (updated.status != "Engage customer") {
                wake(context)
            }
        }
        true
    }

    /**
     * The caller supplies the store, and this method takes no lock itself. It returns null when no
     * session, or more than one session, accepts the payment. Disabled-offer sessions qualify even
     * when the feature is off, and the account must be blank or equal the signed-in email,
     * ignoring case.
     */
    fun acceptTopup(
        context: Context,
        store: SalesStore,
        incoming: Sale
    ): Pair<Sale, String>? {
        val standardEnabled = enabled(context)
        val now = System.currentTimeMillis()
        val session = store.engagementSessions().filter {
            (standardEnabled || it.disabledAlternativeId.isNotBlank()) &&
                (it.customerAccount.isBlank() ||
                    it.customerAccount.equals(AccountSession.email(context), true)) &&
                EngagementTopup.accepts(it, incoming, now)
        }.singleOrNull() ?: return null
        val advanced = context.getSharedPreferences(
            "ussd_execution",
            MODE_PRIVATE
        ).getBoolean("advanced", false)
        // A stopped app takes precedence over the advanced setting.
        val queued = when {
            AppProcessing.stopped(context) -> "Pending: app stopped"
            advanced -> "Queued for Advanced USSD"
            else -> "Queued for Express USSD"
        }
        val merged = EngagementTopup.merge(
            session,
            incoming,
            RuleStore(context).load(),
            queued,
            now,
            CustomerPreferences.blocked(context)
        ) ?: return null
        // The receipt is put at the head of the list, and the session's order is replaced by
        // reference. A failed save throws IllegalStateException through error.
        if (!store.save(listOf(merged.receipt) + store.load().map {
                if (it.payment.reference == session.payment.reference) merged.order else it
            })) error("Unable to save top-up")
        RescheduleScheduler.arm(context)
        if (merged.order.status != "Engage customer") wake(context)
        return merged.receipt to "Payment recorded. Top-up linked to ${session.payment.reference}."
    }

    /**
     * With all set to true, every session expires no matter what its deadline is.
     */
    fun expire(context: Context, all: Boolean = false) = synchronized(SalesStore.writeLock) {
        val store = SalesStore(context)
        val now = System.currentTimeMillis()
        store.engagementSessions().filter {
            all || it.engagementExpiresAt <= now
        }.forEach { sale ->
            if (sale.disabledAlternativeId.isNotBlank()) {
                // Disabled-offer sessions move straight to review and skip the expiry record.
                store.completeUssd(sale.payment.reference, "Engage customer", "Needs review: disabled-offer top-up expired", "Disabled offer top-up expired. Ksh ${EngagementTopup.money(sale.orderAmountMinor)} recorded; review required.")
                return@forEach
            }
            // The history gains an expiry note and is cut to its last 6000 characters.
            val expired = sale.copy(
                engagementState = "expired",
                engagementExpiresAt = 0L,
                engagementHistory = (sale.engagementHistory +
                    "\nEngagement expired without a decision.").takeLast(6000)
            )
            // The sale is replaced only while it is still in "Engage customer", so a sale whose
            // status has moved on is left alone.
            val replaced = store.save(store.load().map {
                if (it.payment.reference == sale.payment.reference &&
                    it.status == "Engage customer") expired else it
            })
            if (!replaced) return@forEach
            // Sessions that hold a top-up are marked Failed for review instead of being requeued.
            if (sale.topupMinor > 0) {
                store.completeUssd(sale.payment.reference, "Engage customer", "Failed", "Top-up session expired. Ksh ${EngagementTopup.money(sale.orderAmountMinor)} recorded; review required.")
                return@forEach
            }
            // An auto-reschedule is tried first, then the fallback queue. If neither takes the
            // sale, it is marked Failed with the carrier response.
            if (queueAutoReschedule(context, sale.payment.reference, "Engage customer", sale.carrierResponse)) return@forEach
            val advanced = context.getSharedPreferences("ussd_execution", MODE_PRIVATE)
                .getBoolean("advanced", false)
            if (!queueFallback(context, sale.payment.reference, "Engage customer", sale.carrierResponse, if (advanced) "Queued for Advanced USSD" else "Queued for Express USSD")) {
                store.completeUssd(sale.payment.reference, "Engage customer", "Failed", sale.carrierResponse)
            }
        }
    }

    /**
     * wake does nothing while processing is stopped. If starting the foreground service throws,
     * RescheduleScheduler.resume runs instead.
     */
    private fun wake(context: Context) {
        if (AppProcessing.stopped(context)) return
        runCatching { context.startForegroundService(Intent(context, ScheduledUssdService::class.java)) }
            .onFailure { RescheduleScheduler.resume(context) }
    }

    fun messages(context: Context, before: List<Sale>, after: List<Sale>) {
        // Sales that are missing from before have a null previous value, so the comparison below
        // fails and they get a message.
        val prior = before.associateBy { it.payment.reference }
        after.filter { it.disabledAlternativeId.isBlank() }.forEach { sale ->
            val previous = prior[sale.payment.reference]
            // A sale with count 2 and state "choice" on both sides is skipped. A change to either
            // value sends the template again.
            if (previous?.engagementCount == sale.engagementCount &&
                previous?.engagementState == sale.engagementState) return@forEach
            val template = when (sale.engagementState) {
                "choice" -> "Hi {firstname}, you have purchased a Bingwa offer today. Reply 1 to recommend another number, 2 to schedule tomorrow, or 3 to top up for another offer. You can also send another phone number directly. Reply within 30 minutes. Ref: {txnId}."
                "number" -> "Please send the phone number to receive your {offer}. Ref: {txnId}."
                "topup" -> {
                    val upgrades = EngagementTopup.upgrades(
                        sale.orderAmountMinor,
                        RuleStore(context).load(),
                        System.currentTimeMillis()
                    )
                    // Each upgrade line shows its price and the difference from the current order
                    // amount. An empty list falls back to the contact notice.
                    val options = if (upgrades.isEmpty()) "No higher offer is currently available. Contact us. Ref: {txnId}." else "Available: " + upgrades.joinToString("; ") {
                        "${it.name} (Ksh ${EngagementTopup.money(it.amountMinor)}): add Ksh ${EngagementTopup.money(it.amountMinor - sale.orderAmountMinor)}"
                    } + ". Ref: {txnId}."
                    "Your order has Ksh {amount}. Send the top-up using the same customer number before this session expires. $options"
                }
                "topup_ready" -> "Top-up received. Your Ksh {amount} {offer} order is recorded and will run when processing is on. Ref: {txnId}."
                "scheduled" -> "Your {offer} is scheduled for {scheduled_time}. Ref: {txnId}."
                "redirected" -> "Your {offer} request will run for {phone}. Ref: {txnId}."
                else -> return@forEach
            }
            // The template is passed with its braced placeholders still in place.
            AutomaticReplies.engagement(context, sale, template)
        }
    }
}
