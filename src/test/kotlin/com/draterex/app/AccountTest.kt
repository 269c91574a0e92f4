package com.draterex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import com.draterex.app.AppTestSupport.type
import com.draterex.app.AppTestSupport.waitForText
import com.draterex.app.stubs.Account
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, PIN reset, the name page and sign-out against the token backend stand-in (sign-up: AccountUssdTest). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = AppTestSupport.backend()

    private var app: ActivityScenario<MainActivity>? = null

    @After fun stop() { app?.close(); backend.close() }

    // Buttons low on a long form lie below the screen, so each is scrolled to first.
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun gate() {
        AppTestSupport.context.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit().putBoolean("permissions_setup_complete", true).commit()
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun account(email: String, pin: String, first: String = "Jane") =
        Account(email, pin, first, "Doe").apply { verified = true }.also { backend.accounts[email] = it }

    @Test
    fun signsInRefusesAWrongPinAndAnEmptyEmail() {
        account("jane@shop.test", "2468")
        gate()
        compose.type("Four-digit PIN", "2468")
        compose.onAllNodesWithText("Sign in")[1].assertIsNotEnabled()
        assertTrue(backend.received.none { it.path == "/account/login" })
        compose.type("Email", "jane@shop.test")
        compose.onNodeWithText("Four-digit PIN").performTextClearance()
        compose.type("Four-digit PIN", "1111")
        compose.onAllNodesWithText("Sign in")[1].performScrollTo().performClick()
        compose.waitForText("Incorrect email or PIN.")
        compose.onNodeWithText("Four-digit PIN").performTextClearance()
        compose.type("Four-digit PIN", "2468")
        compose.onAllNodesWithText("Sign in")[1].performScrollTo().performClick()
        compose.waitForText("Airtime balance")
        assertEquals("jane@shop.test", AccountSession.email(AppTestSupport.context))
    }

    @Test
    fun resetsAForgottenPin() {
        account("jane@shop.test", "2468")
        gate()
        click("Forgot PIN?")
        compose.type("Email", "jane@shop.test")
        click("Send email code")
        compose.waitForText("If this email is registered, a reset code has been sent.")
        compose.type("Email code", backend.account("jane@shop.test")!!.code!!)
        compose.type("New four-digit PIN", "1357"); compose.type("Confirm PIN", "1357")
        click("Save new PIN")
        compose.waitForText("PIN changed. Sign in with your new PIN.")
        compose.type("Four-digit PIN", "1357")
        compose.onAllNodesWithText("Sign in")[1].performScrollTo().performClick()
        compose.waitForText("Airtime balance")
    }

    @Test
    fun asksForTheNameAfterSignInThenOpensTheApp() {
        account("jane@shop.test", "2468", first = "")
        gate()
        compose.type("Email", "jane@shop.test"); compose.type("Four-digit PIN", "2468")
        compose.onAllNodesWithText("Sign in")[1].performScrollTo().performClick()
        compose.waitForText("What is your name?")
        // The fields stay disabled until the device is registered and the access check is done.
        compose.waitUntil(15_000) { SemanticsProperties.Disabled !in compose.onNodeWithText("First name").fetchSemanticsNode().config }
        compose.type("First name", "Jane"); compose.type("Last name", "Wanjiru")
        click("Continue")
        compose.waitForText("Airtime balance")
        assertEquals("Wanjiru", backend.account("jane@shop.test")!!.lastName)
        assertEquals("active", backend.account("jane@shop.test")!!.devices.values.single().state)
    }

    @Test
    fun aSessionTheBackendRefusesReturnsToSignIn() {
        account("jane@shop.test", "2468", first = "")
        AccountSession.save(AppTestSupport.context, JSONObject().put("token", "ab".repeat(32)).put("email", "jane@shop.test"))
        gate()
        compose.waitForText("Create an account")
        assertTrue(backend.received.any { it.path == "/account/access" })
        assertEquals("", AccountSession.token(AppTestSupport.context))
    }

    @Test
    fun signsOutFromTheLogoutPage() {
        AppTestSupport.signIn(backend)
        gate()
        compose.waitForText("Airtime balance")
        compose.onNodeWithText("☰").performClick()
        click("Logout")
        compose.waitForText("Signed in as amina@example.com. Tokens belong to this phone. Use Backup and restore in Settings to move them.")
        // Offline, the session stays until the server has ended it.
        val url = System.getProperty("draterex.backend.url")
        System.setProperty("draterex.backend.url", "http://127.0.0.1:1")
        compose.onAllNodesWithText("Sign out")[1].performClick()
        compose.waitForText("Connect to the internet to sign out securely.")
        System.setProperty("draterex.backend.url", url)
        compose.onAllNodesWithText("Sign out")[1].performClick()
        compose.waitForText("Create an account")
        assertTrue(backend.sessions.isEmpty())
    }
}
