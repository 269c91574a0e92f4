package com.draterex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.draterex.app.AppTestSupport.click
import com.draterex.app.AppTestSupport.start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
