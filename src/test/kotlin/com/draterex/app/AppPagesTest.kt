package com.draterex.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.draterex.app.AppTestSupport.back
import com.draterex.app.AppTestSupport.click
import com.draterex.app.AppTestSupport.context
import com.draterex.app.AppTestSupport.open
import com.draterex.app.AppTestSupport.sale
import com.draterex.app.AppTestSupport.start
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

/** The pages the drawer opens, used the way the seller uses them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AppPagesTest {
    /**
     * The empty rule launches no activity itself; start launches MainActivity through
     * ActivityScenario, so signIn and any seeded data must come before it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = AppTestSupport.backend()

    @After fun stop() = backend.close()

    @Test
    fun homeStartsAndStopsAndShowsTodaysFigures() {
        AppTestSupport.signIn(backend)
        // Each seeded sale carries a cost of 1_900 and a commission of 100 minor units, which are
        // Ksh 19 and Ksh 1 in the figures checked below.
        AppTestSupport.sales(sale("QHB1", "Fulfilled"), sale("QHB2", "Failed"))
        compose.start().use {
            compose.waitForText("Successful: 1 · Failed: 1")
            compose.onNodeWithText("Cost: Ksh 19 · Commission: Ksh 1").assertExists()
            assertFalse(AppProcessing.running(context))
            // The toggle is pressed with a long click, and processing state is read back from
            // AppProcessing rather than only from the label.
            compose.onNodeWithText("Start").performTouchInput { longClick() }
            compose.waitForText("Stop")
            assertTrue(AppProcessing.running(context))
            compose.onNodeWithText("Stop").performTouchInput { longClick() }
            compose.waitForText("Start")
            assertFalse(AppProcessing.running(context))
        }
    }

    @Test
    fun offersAddEditRefuseInvalidTemplateAndOpenSubPages() {
        AppTestSupport.signIn(backend)
        compose.start("Offers").use { scenario ->
            compose.click("Add offer")
            compose.onNodeWithText("Name").performTextInput("2GB 24hrs")
            compose.onNodeWithText("Price (Ksh)").performTextInput("150")
            compose.onNodeWithText("USSD template").performTextInput("*180*9#")
            compose.click("Save offer")
            // The template *180*9# is refused, and the next line checks that the refusal stored no
            // offer under that name.
            compose.waitForText("Enter a valid USSD template", substring = true)
            assertTrue(RuleStore(context).load().none { it.name == "2GB 24hrs" })
            // The field is found by the text it now shows, so it can be cleared before the
            // accepted template is typed through its label.
            compose.onNodeWithText("*180*9#").performTextClearance()
            compose.onNodeWithText("USSD template").performTextInput("*180*5*2*BN*3*1#")
            compose.click("Access hours")
            compose.waitForText("Access duration")
            compose.click("Back")
            compose.waitForText("New offer")
            compose.click("Adaptive training")
            compose.waitForText("Train Adaptive USSD")
            // The system back key leaves training and returns to the unsaved form, whose values
            // must survive for the save below to record them.
            scenario.back()
            compose.waitForText("New offer")
            compose.click("Save offer")
            compose.waitForText("2GB 24hrs")
            val added = RuleStore(context).load().single { it.name == "2GB 24hrs" }
            // The price is kept in minor units: 150 Ksh × 100 = 15_000.
            assertEquals(15_000L, added.amountMinor)
            compose.click("2GB 24hrs")
            compose.onNodeWithText("150").performTextClearance()
            compose.onNodeWithText("Price (Ksh)").performTextInput("160")
            compose.onNodeWithText("*180*5*2*BN*3*1#").performTextClearance()
            compose.onNodeWithText("USSD template").performTextInput("*180*5*2*BN*4*1#")
            compose.click("Save offer")
            // The edited rule is polled from the store until its price reads 160 Ksh, 16_000 minor
            // units, before the template is compared.
            compose.waitUntil(5_000) { RuleStore(context).load().single { it.id == added.id }.amountMinor == 16_000L }
            assertEquals("*180*5*2*BN*4*1#", RuleStore(context).load().single { it.id == added.id }.ussdTemplate)
        }
    }

    @Test
    fun tokensShowAccessAndPlans() {
        AppTestSupport.signIn(backend)
        compose.start("Tokens").use {
            compose.waitForText("7 days")
            compose.onNodeWithText("Ksh 50").assertExists()
            compose.onNodeWithText(tokenAccessLabel(context)).assertExists()
            compose.onNodeWithText("No active access").assertExists()
            // Buying runs through the phone's own USSD (AccountUssdTest); here access is only looked up again.
            compose.click("Refresh access")
            compose.waitForIdle()
            assertFalse(tokenAccessAllowed(context))
        }
    }

    @Test
    fun quickDialAndScheduleOrderRecordAnOrderForTheCustomer() {
        AppTestSupport.signIn(backend)
        compose.start("Quick dial").use {
            compose.onNodeWithText("Customer number").performTextInput("0712345678")
            compose.click("1GB 1hr")
            compose.click("Run")
            compose.waitForText("All transactions")
            compose.open("Schedule order")
            compose.onNodeWithText("Customer number").performTextInput("0733444555")
            compose.click("250MB 24hrs")
            // Several clickable nodes read "Schedule order", and the first one is the one pressed.
            compose.onAllNodes(hasText("Schedule order") and hasClickAction()).onFirst().performClick()
            compose.waitForText("All transactions")
        }
        // Only the two orders placed on these pages carry the source "Dial pad", because signIn
        // seeds no sales.
        val orders = SalesStore(context).load().filter { it.source == "Dial pad" }
        assertEquals(2, orders.size)
        assertTrue(orders.any { it.payment.phone.endsWith("712345678") && it.offerName == "1GB 1hr" })
        assertTrue(orders.any { it.payment.phone.endsWith("733444555") && it.customerScheduled || it.rescheduleDueAt > System.currentTimeMillis() })
    }

    @Test
    fun fallbackPlanIsAddedForAnOffer() {
        AppTestSupport.signIn(backend)
        compose.start("Fallback plans").use {
            // The first "Choose offer" picker sets the offer the plan is for, and the remaining
            // one sets its fallback target.
            compose.onAllNodesWithText("Choose offer").onFirst().performClick()
            compose.onNodeWithText("1GB 1hr").performClick()
            compose.onNodeWithText("Choose offer").performClick()
            compose.onNodeWithText("250MB 24hrs").performClick()
            compose.click("Save fallback")
            compose.waitForText("Saved.")
            compose.onNodeWithText("→ 250MB 24hrs").assertExists()
        }
        // The id default-180-19, which sale() pairs with "1GB 1hr", must map to default-180-20,
        // the chosen fallback.
        assertEquals("default-180-20", FallbackPlanStore(context).target("default-180-19"))
    }
}
