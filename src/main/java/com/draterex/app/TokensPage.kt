package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/** Token access: the access state, the plans, the open checkout and promo codes. */
@Composable
fun TokensPage(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { tokenPreferences(context) }
    val revision = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val promoCode = remember { mutableStateOf("") }
    val promoDialog = remember { mutableStateOf(false) }
    val promoMessage = remember { mutableStateOf("") }
    val promoBusy = remember { mutableStateOf(false) }
    var maintenance by remember { mutableStateOf(false) }
    var plans by remember { mutableStateOf<List<AccessPlan>?>(null) }
    val onAccessChanged = { if (AppProcessing.running(context)) { ExpressUssd.resume(context); AutomaticUssd.drain() } }
    LaunchedEffect(Unit) {
        TokenAccessRefresh(context, onAccessChanged, revision)()
        plans = runCatching {
            val reply = tokenApi("/plans")
            maintenance = reply.optBoolean("maintenance")
            val array = reply.getJSONArray("plans")
            (0 until array.length()).map { array.getJSONObject(it) }.filter { it.optBoolean("enabled") }
                .map { AccessPlan(it.getString("id"), it.optString("name", "${it.getInt("amountKsh")} Ksh"), it.getInt("amountKsh")) }
        }.getOrElse { message.value = "Unable to load plans. Check your connection."; emptyList() }
    }
    // Purchase and access changes written elsewhere (RemoteTokenPurchase, TokenTransfer) redraw the page.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision.intValue += 1 }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Read on every revision, so a status change shows at once.
    val tick = revision.intValue
    val purchase = prefs.getString("purchase", "").orEmpty()
    val status = prefs.getString("purchaseStatus", "").orEmpty()
    val secret = prefs.getString("secret", "").orEmpty()
    val pending = TokenCheckoutPolicy.pending(purchase, status)
    val timedOut = TokenCheckoutPolicy.timedOut(purchase, status, prefs.getLong("checkoutCreated", 0L), System.currentTimeMillis())
    // A checkout past its time is looked up once more, so the server can close it.
    LaunchedEffect(purchase, timedOut) { if (timedOut) requestExpiredPurchase(purchase, secret) }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Tokens", style = MaterialTheme.typography.headlineSmall)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(if (tick >= 0 && tokenAccessAllowed(context)) "Access active" else "No active access", style = MaterialTheme.typography.titleMedium)
                Text(tokenAccessLabel(context))
                OutlinedButton({ scope.launch { TokenAccessRefresh(context, onAccessChanged, revision)() } }) { Text("Refresh access") }
            }
        }
        // A purchase started here runs through RemoteTokenPurchase, which reports its stage.
        prefs.getString("remoteMessage", "").orEmpty().takeIf { it.isNotBlank() && tick >= 0 }?.let { Text(it) }
        if (pending) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Purchase pending", style = MaterialTheme.typography.titleMedium)
                Text(TokenPaymentPolicy.message(prefs.getString("transferState", "").orEmpty(), prefs.getString("transferMessage", "").orEmpty()))
                OutlinedButton({ scope.launch { TokenPurchaseFetch(purchase, secret)(); TokenAccessRefresh(context, onAccessChanged, revision)() } }) { Text("Check payment") }
                OutlinedButton({ busy.value = true; scope.launch(Dispatchers.Main) { sendTokenTransfer(context, prefs, purchase, message, revision, busy) } }, enabled = !busy.value && !TokenTransfer.busy) { Text("Send payment") }
                OutlinedButton({ scope.launch { TokenCancelCheckout(purchase, prefs, message, revision)() } }) { Text("Close checkout") }
            }
        }
        Text("Plans", style = MaterialTheme.typography.titleMedium)
        when {
            plans == null -> Text("Loading plans…")
            maintenance -> Text("Token purchases are paused.")
            plans!!.isEmpty() -> Text("No plans available.")
            else -> plans!!.forEach { plan ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(plan.name, style = MaterialTheme.typography.titleMedium)
                        Text("Ksh ${plan.amount}")
                        // Token transfers run on the main thread (TokenTransfer, SimNumberCache).
                        Button({ busy.value = true; scope.launch(Dispatchers.Main) { buyPlan(context, prefs, plan, message, revision, busy) } }, enabled = !busy.value && TokenCheckoutPolicy.mayPurchase(busy.value, prefs.getString("requestId", "").orEmpty().isNotBlank(), maintenance, pending, timedOut)) { Text("Buy") }
                    }
                }
            }
        }
        OutlinedButton({ promoMessage.value = ""; promoDialog.value = true }) { Text("Redeem promo code") }
        if (message.value.isNotBlank()) Text(message.value)
    }
    if (promoDialog.value) AlertDialog(
        onDismissRequest = { if (!promoBusy.value) promoDialog.value = false },
        title = { Text("Promo code") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(promoCode.value, { promoCode.value = it }, label = { Text("Code") }, singleLine = true)
                if (promoMessage.value.isNotBlank()) Text(promoMessage.value, color = BingwaColors.error)
            }
        },
        confirmButton = { TextButton({ promoBusy.value = true; scope.launch { redeemPromo(context, promoCode, onAccessChanged, revision, message, promoDialog, promoMessage, promoBusy) } }, enabled = !promoBusy.value && promoCode.value.isNotBlank()) { Text("Redeem") } },
        dismissButton = { TextButton({ promoDialog.value = false }, enabled = !promoBusy.value) { Text("Cancel") } },
    )
}

// Creates the checkout for a plan on this phone's sending number, then pays it like "Send payment".
private suspend fun buyPlan(context: Context, prefs: SharedPreferences, plan: AccessPlan, message: MutableState<String>, revision: MutableIntState, busy: MutableState<Boolean>) {
    val sub = TokenTransfer.subscription(context)
    val number = sub?.let {
        suspendCancellableCoroutine<String?> { continuation ->
            TokenTransfer.detectNumber(context, sub.subscriptionId) { detected, error -> if (detected == null) message.value = error; if (continuation.isActive) continuation.resume(detected) }
        }
    }
    if (sub == null || number == null) { if (sub == null) message.value = "Select an active token SIM and allow phone permissions."; busy.value = false; return }
    val requestId = UUID.randomUUID().toString()
    val secret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    prefs.edit().putString("requestId", requestId).putString("requestSecret", secret).putString("requestPlan", plan.id)
        .putString("requestPhone", number).putInt("requestSub", sub.subscriptionId).commit()
    val created = runCatching {
        tokenApi("/purchases", JSONObject().put("phone", number).put("planId", plan.id).put("requestId", requestId).put("clientSecret", secret), AccountSession.token(context), deviceId = AppDevice.id(context))
    }.getOrElse { message.value = it.message ?: "Unable to create the purchase."; busy.value = false; return }
    val purchase = created.getString("purchaseId")
    prefs.edit().putString("purchase", purchase).putString("secret", created.getString("clientSecret"))
        .putString("purchaseStatus", created.optString("status", "pending")).putLong("checkoutCreated", System.currentTimeMillis())
        .putInt("planAmount", created.getInt("amountKsh")).putInt("planHours", created.getInt("durationHours"))
        .remove("requestId").remove("requestSecret").commit()
    if (created.optString("status", "pending") != "pending" || created.getInt("amountKsh") != plan.amount) {
        message.value = "Checkout changed. No payment was sent."; busy.value = false; revision.intValue += 1; return
    }
    sendTokenTransfer(context, prefs, purchase, message, revision, busy)
}
