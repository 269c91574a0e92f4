package com.draterex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.draterex.app.AppTestSupport.click
import com.draterex.app.AppTestSupport.open
import com.draterex.app.AppTestSupport.start
import com.draterex.app.AppTestSupport.type
import com.draterex.app.AppTestSupport.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The seller's own USSD (AccountUssd): the airtime balance and paying for tokens from the phone's airtime. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AccountUssdTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = UssdTestPhone()

    @After
    fun close() = phone.close()

    @Test
    fun anAccountCreatedAndSignedInOnTheScreensRegistersThisPhoneWhichStartsAndBuysTokens() {
        AccountSession.clear(phone.app)
        AppProcessing.setRunning(phone.app, false)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click("Create an account")
            compose.type("First name", "Jane"); compose.type("Last name", "Doe")
            compose.click("Continue")
            compose.type("Email", "jane@shop.test"); compose.type("Four-digit PIN", "2468"); compose.type("Confirm PIN", "2468")
            compose.click("Send email code")
            compose.waitForText("Check your email for the six-digit verification code.")
            compose.type("Email code", phone.backend.account("jane@shop.test")!!.code!!)
            compose.click("Verify email")
            compose.waitForText("Email verified. Sign in to continue.")
            compose.type("Four-digit PIN", "2468")
            compose.click("Sign in")
            compose.waitForText("Airtime balance")
            // The phone registered itself on the new account: it is active there and here.
            assertEquals("active", phone.backend.account("jane@shop.test")!!.devices.getValue(AppDevice.id(phone.app)).state)
            assertEquals("active", AppDevice.state(phone.app))
            compose.onNodeWithText("Start").performTouchInput { longClick() }
            compose.waitForText("Stop")
            assertTrue(AppProcessing.running(phone.app))
            compose.open("Tokens")
            phone.waitForText(compose, "Ksh 50")
            compose.onAllNodesWithText("Buy").onFirst().performClick()
            phone.waitForText(compose, "Waiting for the payment receipt")
            assertEquals(listOf("*100*4*1*1#", "*140*50*${phone.backend.recipient}#"), phone.carrier.dialled)
        }
    }

    @Test
    fun refreshBalanceDialsTheBalanceCodeAndShowsTheBalance() {
        AppProcessing.setRunning(phone.app, true)
        phone.carrier.airtimeMinor = 12_300
        compose.start().use {
            compose.click("Refresh balance")
            phone.waitForText(compose, "Balance updated.")
            compose.onAllNodesWithText("Ksh 123").onFirst().assertExists()
            assertEquals(listOf("*144#"), phone.carrier.dialled)
        }
    }

    @Test
    fun buyingTokensChecksTheNumberAndSendsTheAirtimeButTheBackendKeepsThePurchasePending() {
        AppProcessing.setRunning(phone.app, true)
        compose.start("Tokens").use {
            phone.waitForText(compose, "Ksh 50")
            compose.onAllNodesWithText("Buy").onFirst().performClick()
            phone.waitForText(compose, "Waiting for the payment receipt")
            assertEquals(listOf("*100*4*1*1#", "*140*50*${phone.backend.recipient}#"), phone.carrier.dialled)
            assertEquals(listOf("Ksh 50.00 airtime to ${phone.backend.recipient}"), phone.carrier.delivered)
            assertEquals("pending", phone.backend.purchases.values.single().status)
            assertFalse(tokenAccessAllowed(phone.app))
        }
    }
}
