/*
 * Runs one airtime balance check over USSD and exposes its progress as Compose state. refresh
 * checks the app, account, permissions and selected SIM on the main thread, then enqueues a job on
 * ForegroundUssdQueue that dials *144# through AccountUssd. A parsed balance is stored in the
 * "dashboard" preferences per subscription id, both when the response is read and again in finish,
 * and revision is incremented on each store. finish releases the queue slot, reports to
 * RemoteBalanceRequest and then posts a drain of the other USSD queues.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AirtimeBalance {
    private val handler = Handler(Looper.getMainLooper())
    private val tasks = UssdOwnedTasks("balance", handler)
    /**
     * True from the moment a check is accepted until finish or the cancel callback clears it;
     * refresh returns early while it is set.
     */
    var busy by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    /**
     * Incremented whenever a balance is written, either early in onResponseRead or in finish.
     */
    var revision by mutableStateOf(0); private set
    /**
     * Diagnostic text, set only when a check ends without storing a balance or after the SIM
     * changed; null when there is nothing to show.
     */
    var details by mutableStateOf<String?>(null); private set

    fun dismissDetails() { details = null }

    fun clearMessage() { message = "" }

    fun refresh(context: Context) {
        if (AppProcessing.stopped(context)) {
            message = "App stopped. Long press Start on the dashboard."
            return
        }
        // Throws IllegalStateException off the main thread; the busy test and set below are not
        // atomic, so they rely on running on one thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (!AccountSession.signedIn(context)) {
            message = "Sign in to refresh your balance."
            return
        }
        if (busy) return
        val requiredPermissions = listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        // A missing permission aborts before any state changes, so busy stays false.
        if (requiredPermissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            message = "Allow phone permissions to refresh the balance."
            return
        }
        val subscription: SubscriptionInfo = TokenTransfer.subscription(context) ?: run {
            message = "Select an active USSD SIM in Settings."
            return
        }
        val appContext = context.applicationContext
        // State changes only after every check passed; from here busy must be cleared by finish or
        // by the cancel callback.
        busy = true
        message = "Waiting for the current USSD session to finish…"
        details = null
        // The token is captured now so the guard and finish can detect a sign-out or account
        // switch that happens while the job waits.
        val accountToken = AccountSession.token(appContext)
        // The queued job only runs while the app, account and SIM are unchanged.
        ForegroundUssdQueue.enqueue("balance", 0, {
            !AppProcessing.stopped(appContext) && AccountSession.token(appContext) == accountToken &&
                TokenTransfer.subscription(appContext)?.subscriptionId == subscription.subscriptionId
        }, {
            // Cancellation path: finish is not called here, so busy is cleared and the remote
            // request is completed directly.
            busy = false
            message = "Balance check cancelled: app, account or SIM changed."
            RemoteBalanceRequest.completed(appContext, message)
        }) { completeUssd ->
        message = "Refreshing…"
        UssdPerformance.started(appContext, "balance", 1)
        // finish can be reached from the result callback and from the failed start below; the flag
        // lets only the first call count, so completeUssd and revision++ run once.
        var completed = false
        fun finish(raw: String?, failure: String) {
            if (completed) return
            tasks.cancel("timeout")
            UssdPerformance.ended(raw != null)
            completed = true
            busy = false
            // Releases the queue slot; the steps after it only update state and schedule work.
            completeUssd()

            val currentSubscription = TokenTransfer.subscription(appContext)
            val balance = raw?.let(AirtimeBalanceParser::parse)
            val sameSubscription = currentSubscription?.subscriptionId ==
                subscription.subscriptionId
            // Checks run in order: a SIM change wins over a sign-out, and only then is the parsed
            // value used; e.g. raw "Your airtime balance is KSH 1,234.50" parses to 123450, stored
            // under balance_<id> with a timestamp under balanceAt_<id>.
            message = when {
                !sameSubscription -> "USSD SIM changed. Refresh again."
                !AccountSession.signedIn(appContext) || AccountSession.token(appContext) != accountToken -> "Sign in to refresh your balance."
                balance != null -> {
                    appContext.getSharedPreferences("dashboard", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("balance_${subscription.subscriptionId}", balance)
                        .putLong(
                            "balanceAt_${subscription.subscriptionId}",
                            System.currentTimeMillis()
                        )
                        .apply()
                    // failure can be non-blank even when a balance was parsed, so it is appended
                    // rather than dropped.
                    if (failure.isBlank()) "Balance updated." else "Balance updated. $failure"
                }
                // The response arrived but did not parse, so the stored balance is not
                // overwritten.
                raw != null -> "Carrier did not return a recognised airtime balance. Previous balance kept."
                else -> failure
            }
            if (balance == null || !sameSubscription) {
                // simSlotIndex is zero-based, so slot 0 is shown as SIM 1.
                val prefix = "Requested *144# on SIM ${subscription.simSlotIndex + 1}."
                details = buildString {
                    appendLine(prefix)
                    appendLine()
                    appendLine(message)
                    appendLine()
                    if (raw != null) {
                        append("Response received:\n").append(raw)
                    } else {
                        append("No balance response received.\n").append(failure)
                    }
                }
            }
            RemoteBalanceRequest.completed(appContext, message)
            revision++
            // Let the other USSD queues continue now that this session is done.
            tasks.post("drain") {
                // Runs as a posted task, after finish has released the slot and updated state.
                UssdHealthWatchdog.inspect(appContext, true)
                ExpressUssd.drain()
                AutomaticUssd.drain()
            }
        }
        // onResponseRead stores a balance as soon as one parses, under the same token and SIM
        // checks as finish, and returns true in every case; finish parses the response it receives
        // again and may store the same value twice.
        if (!AccountUssd.start(appContext, AccountUssd.Kind.Balance, "*144#",
                subscription.subscriptionId, onResponseRead = { text ->
                    AirtimeBalanceParser.parse(text)?.let { balance ->
                        if (AccountSession.token(appContext) == accountToken &&
                            TokenTransfer.subscription(appContext)?.subscriptionId ==
                            subscription.subscriptionId) {
                            appContext.getSharedPreferences("dashboard", Context.MODE_PRIVATE)
                                .edit()
                                .putLong("balance_${subscription.subscriptionId}", balance)
                                .putLong(
                                    "balanceAt_${subscription.subscriptionId}",
                                    System.currentTimeMillis()
                                )
                                .apply()
                            revision++
                        }
                    }
                    true
                }, result = { response, error -> finish(response, error) })) {
            // When start returns false the job still goes through finish, so busy, the queue slot
            // and the remote request are all released.
            finish(null, "Normal USSD could not start. Enable BP Accessibility assistance and phone permissions, then check the selected SIM.")
        }
        }
    }
}
