/*
 * Runs one carrier USSD request at a time on the main thread. A chain of checks must pass first;
 * then a Runnable polls every 250 ms through the main-looper Handler. It first waits for no
 * carrier prompt to be showing and launches an ACTION_CALL on the resolved phone account. It then
 * watches the service's prompt for a terminal result, dismisses it and waits for the dialog to
 * close. The `active` ticket marks the running session, and finish clears it so `result` is called
 * once.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.TelecomManager
import android.telephony.TelephonyManager

/** Runs one authorised normal USSD prompt at a time and returns exactly one terminal result. */
object AccountUssd {
    enum class Kind { Number, Balance, Payment }
    data class Prompt(
        val present: Boolean,
        val text: String,
        val editable: Boolean,
        val `protected`: Boolean,
        val windowId: Int = -1,
        val closeable: Boolean = false
    )
    /**
     * Every poll is posted to the main looper, the same thread start insists on, so the locals
     * shared between start and poll are only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each session stores a fresh Any here, compared by identity, so a leftover poll or finish
     * from an earlier session cannot end a later one.
     */
    private var active: Any? = null
    val busy get() = active != null

    /**
     * Keeps only the latest record per kind, overwriting the previous one, as
     * time|transport|outcome|slot; the slot is -1 when no subscription is found.
     */
    fun note(c: Context, kind: Kind, transport: String, outcome: String) {
        tokenPreferences(c).edit().putString(
            "ussdDiagnostic_${kind.name}",
            "${System.currentTimeMillis()}|$transport|$outcome|slot=${TokenTransfer.subscription(c)?.simSlotIndex ?: -1}"
        ).apply()
    }

    fun start(
        c: Context, kind: Kind, code: String, sub: Int,
        onNumberRead: ((String) -> Boolean)? = null,
        onResponseRead: ((String) -> Boolean)? = null,
        onLaunch: (() -> Boolean)? = null,
        result: (String?, String) -> Unit
    ): Boolean {
        // check throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Every refusal up to the sameSim check returns false before any note or state change; a
        // true return means `result` will later be called.
        if (busy || AutomaticUssd.busy || ExpressUssd.busy || AdaptiveLearning.blocked || UssdSession.onEnd != null) return false
        if (AppProcessing.stopped(c)) return false
        if (!AccountUssdPolicy.allowed(kind.name, code) || c.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) return false
        val service = AutomaticUssd.service ?: return false
        // TelephonyManager.createForPhoneAccountHandle, used by sameSim, needs API 30.
        if (Build.VERSION.SDK_INT < 30) return false
        val account = SimAccountRouting.resolve(c) ?: return false
        // This is re-run on every poll; if the lookup throws or the account maps to no
        // subscription, it counts as a mismatch.
        fun sameSim(): Boolean {
            val mapped = runCatching {
                c.getSystemService(TelephonyManager::class.java).createForPhoneAccountHandle(account)?.subscriptionId
            }.getOrNull() ?: return false
            return AccountUssdPolicy.sameSim(
                TokenTransfer.subscription(c)?.subscriptionId ?: -1,
                sub,
                mapped
            )
        }
        if (!sameSim()) return false
        val simSelection = SimNumberCache.selection(c) ?: return false
        note(c, kind, "normal", "preparing")
        val owner = AccountSession.token(c)
        // The ticket is set before the first poll, so busy turns true as soon as start returns.
        val ticket = Any(); active = ticket
        val started = SystemClock.elapsedRealtime()
        val attempt = AccountUssdAttempt(started)
        val quiet = UssdDialogBoundary(250)
        // Once a terminal prompt is read, pending holds its text, pendingWindow its window, and
        // settlingAt when closing began.
        var submitted = false; var pending: String? = null; var pendingWindow = -1; var settlingAt = 0L; var clearedAttempted = false
        val handoff = onNumberRead?.let(::AccountNumberHandoff)
        fun finish(text: String?, error: String) {
            // Later calls after the first finish are ignored.
            if (active != ticket) return
            active = null
            note(c, kind, "normal", when {
                text != null -> "response"
                attempt.launched -> "unconfirmed"
                else -> "not-launched"
            })
            // Bring the app back to the front after the carrier dialog.
            if (attempt.launched) runCatching {
                c.packageManager.getLaunchIntentForPackage(c.packageName)?.let {
                    c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                }
            }
            // A blank reason means success and passes through as empty. A Balance reply that
            // parses keeps its reason unchanged; otherwise the policy rewords it using whether the
            // call was submitted.
            val reason = error.removeSuffix(" No payment started.")
            val finalReason = when {
                reason.isBlank() -> ""
                kind == Kind.Balance && text != null && AirtimeBalanceParser.parse(text) != null -> reason
                else -> AccountUssdPolicy.failure(kind.name, submitted, reason)
            }
            result(text, finalReason)
        }
        val poll = object : Runnable {
            override fun run() {
                if (active !== ticket) return
                val now = SystemClock.elapsedRealtime()
                // All session conditions are revalidated on each tick, so a change at any point
                // aborts.
                if (AutomaticUssd.service !== service || !sameSim() || SimNumberCache.selection(c) != simSelection || owner != AccountSession.token(c) || AppDevice.blocked(c) || AppProcessing.stopped(c)) return finish(null, "Normal USSD interrupted by a SIM, account or service change. No payment started.")
                // The 60 s limit counts from start and covers every phase.
                if (now - started >= 60_000) return finish(null, "Normal USSD timed out. No payment started.")
                val prompt = runCatching { service.accountPrompt() }.getOrNull()
                if (!attempt.launched) {
                    if (now - started > 8_000) return finish(null, "Another USSD session is still open. Finish it before starting a new request.")
                    // A null prompt counts as not absent, so launch waits until the service
                    // reports no dialog and the attempt's own boundary agrees, all within 8 s.
                    if (attempt.claim(prompt != null && !prompt.present, now)) {
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(code)}"))
                            .putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        note(c, kind, "normal", "launch-claimed")
                        if (onLaunch?.invoke() == false) return finish(null, "Request was not authorised by the current checkout.")
                        // Set before startActivity so the catch can reset it; the failure wording
                        // depends on it.
                        submitted = true
                        try { c.startActivity(intent) } catch (e: Exception) { submitted = false; return finish(null, "Android could not launch normal USSD. No payment started.") }
                    }
                    handler.postDelayed(this, 250); return
                }
                if (pending != null) {
                    // Success is reported only after this 250 ms boundary sees the dialog gone.
                    if (quiet.ready(prompt != null && !prompt.present, now)) return finish(pending, "")
                    if (prompt?.present == true) {
                        // A changed dialog still returns the captured text, but with an error.
                        if (prompt.windowId != pendingWindow || prompt.text != pending || prompt.editable || prompt.protected) return finish(pending, "Carrier dialog changed before closure was confirmed.")
                        // Dismissal is retried on each tick until one call returns true.
                        if (!clearedAttempted) clearedAttempted = service.dismissAccountPrompt(pending!!, pendingWindow)
                    }
                    // Five seconds after capture, the attempt gives up closing but still returns
                    // the text.
                    if (now - settlingAt > 5_000) return finish(pending, "The carrier dialog did not close.")
                    handler.postDelayed(this, 250); return
                }
                if (prompt?.present == true) {
                    // An editable or protected prompt asks for input, so the request ends without
                    // replying.
                    if (prompt.protected || prompt.editable) return finish(null, "Carrier requested additional input. No payment started.")
                    if (AccountUssdPolicy.terminalResult(kind.name, prompt.text, prompt.closeable, prompt.editable, prompt.protected)) {
                        if (kind == Kind.Number && handoff != null && !handoff.capture(prompt.text)) return finish(null, "Could not save the selected SIM number. No payment started.")
                        if (onResponseRead?.invoke(prompt.text) == false) return finish(null, "Could not save the carrier result.")
                        // Recording the text first makes the next tick take the closing branch.
                        pending = prompt.text; pendingWindow = prompt.windowId; settlingAt = now
                        clearedAttempted = service.dismissAccountPrompt(prompt.text, prompt.windowId)
                    }
                }
                handler.postDelayed(this, 250)
            }
        }
        handler.post(poll)
        return true
    }
}
