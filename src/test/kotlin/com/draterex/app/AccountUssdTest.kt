package com.draterex.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.draterex.app.AppTestSupport.click
import com.draterex.app.AppTestSupport.start
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The seller's own USSD (AccountUssd): the airtime balance and paying for tokens from the phone's airtime. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AccountUssdTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = UssdTestPhone()

    @After
    fun close() = phone.close()

    /** Lets the carrier dialogs the app opens come up and runs the app until [text] is shown. */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        phone.carrier.placeCalls(phone.service)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun started() {
        phone.app.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit().putBoolean("permissions_setup_complete", true).commit()
        AppProcessing.setRunning(phone.app, true)
    }

    @Test
    fun refreshBalanceDialsTheBalanceCodeAndShowsTheBalance() {
        started()
        phone.carrier.airtimeMinor = 12_300
        compose.start().use {
            compose.click("Refresh balance")
            waitForText("Balance updated.")
            compose.onAllNodesWithText("Ksh 123").onFirst().assertExists()
            assertEquals(listOf("*144#"), phone.carrier.dialled)
        }
    }

    @Test
    fun buyingTokensChecksTheNumberAndSendsTheAirtimeButTheBackendKeepsThePurchasePending() {
        started()
        compose.start("Tokens").use {
            waitForText("Ksh 50")
            compose.onAllNodesWithText("Buy").onFirst().performClick()
            waitForText("Waiting for the payment receipt")
            assertEquals(listOf("*100*4*1*1#", "*140*50*${phone.backend.recipient}#"), phone.carrier.dialled)
            assertEquals(listOf("Ksh 50.00 airtime to ${phone.backend.recipient}"), phone.carrier.delivered)
            assertEquals("pending", phone.backend.purchases.values.single().status)
            assertFalse(tokenAccessAllowed(phone.app))
        }
    }
}
