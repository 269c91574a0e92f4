/*
 * Handles incoming SMS broadcasts off the main thread and decides whether each message is a
 * carrier verification, a customer reply or a payment to record. onReceive keeps the broadcast
 * open with goAsync, hands the intent to a single-thread executor, and arms a six-second deadline
 * that releases the broadcast and starts inbox recovery if the work runs late. process filters by
 * sender, SIM and paybill setting, writing each outcome to the "sms_capture" preferences, then
 * calls record, which parses, deduplicates by reference and saves the payment. The executors and
 * the recovery flag live in the companion object, so every receiver instance shares them.
 */
package com.draterex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SubscriptionManager
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class PaymentSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val app = context.applicationContext
        val arrivedAt = System.currentTimeMillis()
        // Both the deadline task and the worker's finally block call completion.finish, and
        // runCatching keeps any exception from pendingResult.finish from escaping either thread.
        val pendingResult = goAsync(); val completion = BroadcastCompletion{ runCatching{pendingResult.finish()} }
        // If processing takes too long, release the broadcast and let inbox recovery pick the message up.
        val deadline = deadlines.schedule(Runnable {
            completion.finish(); scheduleRecovery(app)
        }, 6000, TimeUnit.MILLISECONDS)
        // Any exception from process is swallowed and replaced by a recovery notice, and the
        // finally cancels the deadline so a finished message does not also trigger recovery. If
        // all 64 queue slots are full, execute throws RejectedExecutionException and the message
        // goes straight to inbox recovery.
        try { executor.execute { try { process(app, intent, arrivedAt) } catch (_: Exception) {
            app.getSharedPreferences("sms_capture", Context.MODE_PRIVATE).edit().putString("lastResult", "SMS processing will be checked by inbox recovery.").apply()
        } finally { deadline.cancel(false); completion.finish() } } } catch (_: RejectedExecutionException) { deadline.cancel(false); completion.finish(); scheduleRecovery(app) }
    }
    private fun process(context: Context, intent: Intent, arrivedAt: Long) {
        val prefs = context.getSharedPreferences("sms_capture", Context.MODE_PRIVATE)
        // PDUs that cannot be read, or an empty result, end processing without writing any status.
        val parts = runCatching { Telephony.Sms.Intents.getMessagesFromIntent(intent) }.getOrNull() ?: return
        val approved = CustomerPreferences.approvedSenders(context)
        if (parts.isEmpty()) return
        val sender = parts.first().originatingAddress?.let { CustomerPreferences.senderKey(it) } ?: "unknown sender"
        // A trusted sender is routed to VerificationWatch only when every part has the same sender
        // key. Parts are joined in order, and a zero or negative timestamp falls back to the
        // arrival time.
        if (VerificationPolicy.trusted(sender) && parts.map{ it.originatingAddress?.let { address -> CustomerPreferences.senderKey(address) } }.distinct().size==1) { val body=parts.joinToString("") { it.messageBody ?: "" }; val ts=parts.first().timestampMillis.takeIf{it>0}; VerificationWatch.receive(context,sender,body,ts ?: arrivedAt, resolveSlot(intent),arrivedAt); return }
        // Only single-sender messages from a number that normalizePhone accepts reach
        // CustomerEngagement. If handle throws, it counts as not handled and the message continues
        // to the payment checks.
        if (parts.map { it.originatingAddress?.let { address -> CustomerPreferences.senderKey(address) } }.distinct().size == 1 && CustomerPreferences.normalizePhone(sender) != null) {
            val body = parts.joinToString("") { it.messageBody ?: "" }
            if (runCatching { CustomerEngagement.handle(context, sender, body) }.getOrDefault(false)) { processReport(prefs, "Customer engagement reply received."); return }
        }
        // Each part's address is checked, so a single unapproved part blocks the whole message.
        val senderBlocked = parts.any { !PaymentRecording.acceptsSender(it.originatingAddress, approved) }
        if (senderBlocked) {
            processReport(prefs, "SMS from $sender skipped: sender is not authorised. Save the sender number in Settings.")
            return
        }
        if (parts.map { it.originatingAddress?.let { address -> CustomerPreferences.senderKey(address) } }.distinct().size != 1) {
            processReport(prefs, "SMS skipped: message parts have different senders.")
            return
        }
        val slot = resolveSlot(intent)
        if (!PaymentSimFilter.accepts(slot, prefs.getBoolean("receive_sim_1", true), prefs.getBoolean("receive_sim_2", true))) {
            // Slots are zero-based, so slot 1 is reported as "SIM 2".
            processReport(prefs, if (slot == null) "SMS from $sender skipped: the phone did not identify its SIM. Enable both payment SIMs." else "SMS from $sender skipped: payment processing for SIM ${(slot + 1)} is off.")
            return
        }
        val body = parts.joinToString("") { it.messageBody ?: "" }
        // Paybill processing defaults to off when the setting has never been saved.
        if (PaymentParser.type(body) == "paybill" && !customerPreferences(context).getBoolean("process_paybill", false)) {
            processReport(prefs, "Paybill payment skipped: processing is off in Settings.")
            return
        }
        val received = parts.first().timestampMillis.takeIf { it > 0 }
        // Exceptions from record propagate to the catch in onReceive, which writes the recovery
        // notice instead of this result.
        val result = record(context, sender, body, slot, received ?: arrivedAt, arrivedAt)
        prefs.edit().putString("lastResult", result).putLong("lastReceivedAt", arrivedAt).apply()
    }
    private fun resolveSlot(intent: Intent): Int? {
        // The keys are tried in order, and the first non-negative value wins; -1 marks a missing
        // extra.
        listOf("android.telephony.extra.SLOT_INDEX", "slot", "phone").forEach { k -> val v = runCatching { intent.getIntExtra(k, -1) }.getOrDefault(-1); if (v >= 0) return v }
        // On Android Q and later, a subscription id is mapped to its slot, and a negative slot
        // from that lookup is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) listOf("android.telephony.extra.SUBSCRIPTION_INDEX", "subscription").forEach { k -> val sub = runCatching { intent.getIntExtra(k, -1) }.getOrDefault(-1); if (sub >= 0) runCatching { SubscriptionManager.getSlotIndex(sub) }.getOrDefault(-1).let { if (it >= 0) return it } }
        return null
    }
    /**
     * Stamps the time of the report, whereas a recorded payment stores the message's arrival time.
     */
    private fun processReport(prefs: android.content.SharedPreferences, result: String) { prefs.edit().putString("lastResult", result).putLong("lastReceivedAt", System.currentTimeMillis()).apply() }
    /**
     * The executor has one worker and a queue of 64, and its idle thread exits after 30 seconds.
     * removeOnCancelPolicy drops cancelled deadlines from the scheduler queue so finished messages
     * do not leave them behind.
     */
    companion object { private val executor=ThreadPoolExecutor(1,1,30,TimeUnit.SECONDS,ArrayBlockingQueue(64)).apply{allowCoreThreadTimeOut(true)}; private val deadlines=ScheduledThreadPoolExecutor(1).apply{removeOnCancelPolicy=true}; private val recovery=Executors.newSingleThreadExecutor(); private val recovering=AtomicBoolean(false)
        /**
         * compareAndSet lets only one recovery run at a time, and requests made meanwhile are
         * dropped rather than queued. The finally clears the flag even if recovery throws.
         */
        private fun scheduleRecovery(app: Context) { if (recovering.compareAndSet(false,true)) recovery.execute { try { SmsInboxRecovery.schedule(app); SmsInboxRecovery.recover(app) } finally { recovering.set(false) } } }
        /**
         * Repeats the sender, SIM and paybill checks itself and returns a short status string
         * instead of writing preferences.
         */
        internal fun record(context: Context, sender: String, body: String, slot: Int?, receivedAt: Long = System.currentTimeMillis(), arrivedAt: Long = receivedAt): String {
            if (VerificationPolicy.trusted(sender)) return if (VerificationWatch.receive(context,sender,body,receivedAt,slot,arrivedAt)) "Carrier verification received." else "No unique waiting order matches this verification."
            val sourceApproved = PaymentRecording.acceptsSender(sender, CustomerPreferences.approvedSenders(context))
            if (!sourceApproved) return "Sender not selected."
            val capture=context.getSharedPreferences("sms_capture",Context.MODE_PRIVATE); if(!PaymentSimFilter.accepts(slot,capture.getBoolean("receive_sim_1",true),capture.getBoolean("receive_sim_2",true))) return "SIM not selected."
            val isPaybill=PaymentParser.type(body)=="paybill"; if(isPaybill && !customerPreferences(context).getBoolean("process_paybill",false)) return "Paybill processing is off."
            val receipt=PaymentParser.parse(body) ?: return "Payment format not recognised."
            if(TransactionDatabase.get(context).containsReference(receipt.reference)) return "Already recorded."
            val rules = RuleStore(context).load(); val blocked = CustomerPreferences.blocked(context)
            // A slot of 1 gives the source "Incoming payment SMS (SIM 2)", and a null slot gives
            // "Incoming payment SMS".
            val candidate = PaymentRecording.prepare(receipt, rules, "Incoming payment SMS${slot?.let{" (SIM ${it+1})"}.orEmpty()}", blocked, body).copy(recordedAt=receivedAt)
            val (sale, saveStatus) = SalesStore(context).recordIncoming(candidate)
            // Throwing here makes the worker in onReceive store the recovery notice.
            if(!saveStatus.startsWith("Payment recorded.") && !saveStatus.startsWith("Already recorded.")) throw IllegalStateException("Unable to save incoming payment")
            // USSD is queued only for a newly recorded sale that carries a ussd value and is not
            // marked "Pending: app stopped".
            if(sale.status!="Pending: app stopped" && saveStatus.startsWith("Payment recorded.") && sale.ussd!=null) AutomaticUssd.enqueue(context,sale)
            return saveStatus
        } } }
