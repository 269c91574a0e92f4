/*
 * Keeps the app's content behind an account sign-in and a name entry, and provides the sign-in,
 * sign-up, email verification, PIN reset and sign-out screens. AccountGate reads the signed-in
 * flag and first name through AccountSession and reads them again whenever the preferences from
 * AccountSession.prefs change. The screens below never navigate out themselves; the gate switches
 * screens only when those preferences change. AccountScreen is one composable driven by a string
 * mode, and it posts to /account/<route> through tokenApi. AccountNamePage asks a signed-in
 * account for a missing name, and AccountLogout starts sign-out through runAccountLogout.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AccountGate(content: @Composable () -> Unit) {
    val c = LocalContext.current
    // remember reads these only once, so without the listener below they would stay stale after
    // sign-in, profile saves or sign-out.
    var signedIn by remember { mutableStateOf(AccountSession.signedIn(c)) }
    var firstName by remember { mutableStateOf(AccountSession.firstName(c)) }

    // Keyed on the context, so a new context unregisters the old listener and registers a new one.
    // Any key change refreshes both values. The same listener instance is captured for onDispose,
    // so exactly that one is removed.
    DisposableEffect(c) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            signedIn = AccountSession.signedIn(c)
            firstName = AccountSession.firstName(c)
        }

        AccountSession.prefs(c)
            .registerOnSharedPreferenceChangeListener(listener)

        onDispose {
            AccountSession.prefs(c)
                .unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    when {
        // Order matters: the signed-out check comes first, so a signed-in account whose first name
        // is blank lands on the name page rather than the content.
        !signedIn -> AccountScreen()
        firstName.isBlank() -> AccountNamePage()
        else -> content()
    }
}

@Composable
private fun AccountNamePage() {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf("") }
    // Runs once each time this page enters composition. Failure to register the device is ignored.
    // The access call saves the profile on success, which can fill in the first name and let the
    // gate show content. AccountSignInRequired clears the session, so the gate falls back to
    // sign-in. Other failures are dropped silently. busy starts true, so the fields stay disabled
    // until this finishes.
    LaunchedEffect(Unit) {
        runCatching { AppDevice.register(c) }
        runCatching { tokenApi("/account/access", null, AccountSession.token(c), null, AppDevice.id(c)) }
            .onSuccess { AccountSession.saveProfile(c, it) }
            .onFailure { if (it is AccountSignInRequired) AccountSession.clear(c) }
        busy = false
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("What is your name?", style = MaterialTheme.typography.headlineMedium)
        Text("Add your name to personalise Bingwa Pilot.")
        // take(60) caps each name at 60 characters as it is typed.
        OutlinedTextField(firstName, { firstName = it.take(60) }, modifier = Modifier.fillMaxWidth(), label = { Text("First name") }, singleLine = true, enabled = !busy)
        OutlinedTextField(lastName, { lastName = it.take(60) }, modifier = Modifier.fillMaxWidth(), label = { Text("Last name") }, singleLine = true, enabled = !busy)
        if (message.isNotBlank()) Text(message)
        Button(
            onClick = {
                busy = true; message = ""
                scope.launch {
                    // Names are trimmed before sending. Unlike AccountScreen, this request carries
                    // the session token and the device id. A saved profile with a non-blank first
                    // name lets the gate move on. On failure the server's error text is shown. The
                    // also block clears busy after either outcome.
                    runCatching {
                        val body = JSONObject().put("firstName", firstName.trim()).put("lastName", lastName.trim())
                        tokenApi("/account/profile", body, AccountSession.token(c), null, AppDevice.id(c))
                    }.onSuccess {
                        AccountSession.saveProfile(c, it)
                    }.onFailure {
                        message = it.message ?: "Unable to save your name."
                    }.also { busy = false }
                }
            },
            enabled = !busy && firstName.isNotBlank() && lastName.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Please wait…" else "Continue") }
    }
}

@Composable
private fun AccountScreen() {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    // Sign-up runs login, names, signup, verify, then back to login. Reset runs login, reset,
    // resetConfirm, then back to login.
    var mode by remember { mutableStateOf("login") }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    fun submit() {
        if (busy) return
        // The names step makes no request; it only checks that both names are filled in before
        // moving to signup.
        if (mode == "names") {
            if (firstName.isBlank() || lastName.isBlank()) message = "Enter your first and last name."
            else { mode = "signup"; message = "" }
            return
        }
        // Regex.matches needs the whole string to match, so "123" fails and "1234" passes. The
        // field filter already limits input to four digits.
        if (mode in listOf("login", "signup", "resetConfirm") && !Regex("[0-9]{4}").matches(pin)) {
            message = "Enter a four-digit PIN."; return
        }
        if (mode in listOf("signup", "resetConfirm") && pin != confirm) {
            message = "PINs do not match."; return
        }
        // Only the length is checked here, because the code field keeps digits only.
        if (mode in listOf("verify", "resetConfirm") && code.length != 6) {
            message = "Enter the six-digit email code."; return
        }
        // busy, together with the early return above, stops a second tap from starting a second
        // request.
        busy = true; message = ""
        scope.launch {
            runCatching {
                // Maps the mode to the path. For example, reset posts to /account/reset/request.
                // The names mode never gets this far, so else covers only login.
                val route = when (mode) {
                    "signup" -> "signup"
                    "verify" -> "verify"
                    "reset" -> "reset/request"
                    "resetConfirm" -> "reset/confirm"
                    else -> "login"
                }
                // Every mode sends all five fields. Fields a step does not use go as empty
                // strings.
                val body = JSONObject()
                    .put("email", email.trim())
                    .put("pin", pin)
                    .put("code", code)
                    .put("firstName", firstName.trim())
                    .put("lastName", lastName.trim())
                // Only the path and body are passed here, so no token or device id is sent. The
                // login session is saved inside runCatching, so a failed save counts as a failed
                // sign-in.
                tokenApi("/account/$route", body).also { json ->
                    if (mode == "login") AccountSession.save(c, json)
                }
            }.onSuccess { json ->
                when (mode) {
                    "signup" -> { mode = "verify"; pin = ""; confirm = ""; message = "Check your email for the six-digit verification code." }
                    "reset" -> { mode = "resetConfirm"; pin = ""; confirm = ""; message = "If this email is registered, a reset code has been sent." }
                    "login" -> refreshTokenAccess(c)
                    else -> {
                        // verify and resetConfirm end here. The PIN and code are wiped and the
                        // email is kept, so the user can sign in again right away.
                        mode = "login"; pin = ""; confirm = ""; code = ""
                        message = json.optString("message", "Sign in to continue.")
                    }
                }
            }.onFailure {
                // The exception message is shown as is when present.
                message = it.message ?: "Unable to connect. Please try again."
            }
            // Runs after either branch. After a successful login the gate may already have
            // replaced this screen.
            busy = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Bingwa Pilot", style = MaterialTheme.typography.headlineLarge)
        Text(
            when (mode) {
                "signup" -> "Create your account"
                "verify" -> "Verify your email"
                "names" -> "What is your name?"
                "reset" -> "Reset your PIN"
                "resetConfirm" -> "Enter reset code and new PIN"
                else -> "Sign in"
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        if (mode == "names") {
            OutlinedTextField(firstName, { firstName = it.take(60) }, modifier = Modifier.fillMaxWidth(), label = { Text("First name") },
                singleLine = true)
            OutlinedTextField(lastName, { lastName = it.take(60) }, modifier = Modifier.fillMaxWidth(), label = { Text("Last name") },
                singleLine = true)
        } else {
            // The email is locked during verify and resetConfirm, so the code is checked against
            // the same address it was sent to.
            OutlinedTextField(email, { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") },
                enabled = !busy && mode !in listOf("verify", "resetConfirm"), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        }
        if (mode in listOf("verify", "resetConfirm")) {
            Text("The code expires after 10 minutes.")
            // Non-digits are dropped before the cap, so pasting "12 34-56" gives "123456".
            OutlinedTextField(code, { code = it.filter { ch -> ch in '0'..'9' }.take(6) }, modifier = Modifier.fillMaxWidth(), label = { Text("Email code") },
                singleLine = true, enabled = !busy, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }
        if (mode in listOf("login", "signup", "resetConfirm")) {
            // Keeps at most four digits, so the four-digit check in submit only fails on shorter
            // input.
            OutlinedTextField(pin, { pin = it.filter { ch -> ch in '0'..'9' }.take(4) }, modifier = Modifier.fillMaxWidth(), label = { Text(if (mode == "resetConfirm") "New four-digit PIN" else "Four-digit PIN") },
                singleLine = true, enabled = !busy, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        }
        if (mode in listOf("signup", "resetConfirm")) {
            OutlinedTextField(confirm, { confirm = it.filter { ch -> ch in '0'..'9' }.take(4) }, modifier = Modifier.fillMaxWidth(), label = { Text("Confirm PIN") },
                singleLine = true, enabled = !busy, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        }
        if (message.isNotBlank()) Text(message)
        // The names step needs no email. Every other step needs a non-blank email before submit
        // can run.
        Button(onClick = ::submit, enabled = !busy && (mode == "names" || email.isNotBlank()), modifier = Modifier.fillMaxWidth()) {
            Text(if (busy) "Please wait…" else when (mode) {
                "signup" -> "Send email code"
                "verify" -> "Verify email"
                "names" -> "Continue"
                "reset" -> "Send email code"
                "resetConfirm" -> "Save new PIN"
                else -> "Sign in"
            })
        }
        if (mode == "login") {
            // Sign-up starts on the names step, and the PIN is cleared so it is not carried over
            // from a login attempt.
            TextButton(onClick = { mode = "names"; message = ""; pin = "" }, enabled = !busy) { Text("Create an account") }
            TextButton(onClick = { mode = "reset"; message = ""; pin = "" }, enabled = !busy) { Text("Forgot PIN?") }
            Text("Each phone has separate tokens. Use Backup and restore in Settings when replacing a phone.")
        } else {
            if (mode == "signup") TextButton(onClick = { mode = "names"; message = "" }, enabled = !busy) { Text("Back") }
            // Resend steps back to signup or reset so the user resubmits that step. For signup the
            // PIN was already cleared on success, so it must be typed again.
            if (mode in listOf("verify", "resetConfirm")) TextButton(onClick = { mode = if (mode == "verify") "signup" else "reset"; code = ""; message = "" }, enabled = !busy) { Text("Resend code") }
            TextButton(onClick = { mode = "login"; message = ""; pin = ""; confirm = ""; code = "" }, enabled = !busy) { Text("Back to sign in") }
        }
    }
}

@Composable
fun AccountLogout(modifier: Modifier = Modifier) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than delegated vars, so runAccountLogout receives them
    // and can update the message and busy flag itself.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Sign out", style = MaterialTheme.typography.headlineSmall)
        Text("Signed in as ${AccountSession.email(c)}. Tokens belong to this phone. Use Backup and restore in Settings to move them.")
        if (message.value.isNotBlank()) Text(message.value)
        // Sign-out stays disabled while TokenTransfer.busy, AutomaticUssd.busy or ExpressUssd.busy
        // is set, as well as during its own request.
        Button(
            onClick = {
                busy.value = true
                // Clearing the session after the server's logout fires the gate's listener.
                scope.launch { runAccountLogout(c, message, busy) }
            },
            enabled = !busy.value && !TokenTransfer.busy && !AutomaticUssd.busy && !ExpressUssd.busy,
        ) { Text(if (busy.value) "Signing out…" else "Sign out") }
    }
}
