package com.draterex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.draterex.app.AppTestSupport.click
import com.draterex.app.AppTestSupport.start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Training an offer's carrier menu (AdaptiveTrainingPage → AdaptiveLearning) and the run that follows it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AdaptiveTrainingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = UssdTestPhone()

    @After
    fun close() = phone.close()

    @Test
    fun theTrainedMenuIsSavedWithTheOfferAndTheNextOrderFollowsIt() {
        phone.offer(BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour"))
        compose.start("Offers").use {
            compose.click("1GB 1 hour")
            compose.click("Adaptive training")
            compose.click("Learn")
            phone.waitForText(compose, "Learned 4 steps")
            // The purchase reply was not sent: nothing was bought.
            assertEquals(emptyList<String>(), phone.carrier.delivered)
            compose.click("Save adaptive formula")
            compose.click("Save offer")
            compose.waitUntil(5_000) { RuleStore(phone.app).load().single { it.id == "data-1gb" }.adaptive.enabled }
        }
        val trained = RuleStore(phone.app).load().single { it.id == "data-1gb" }.adaptive
        assertEquals(listOf("data bundles", "1gb valid 1hour @ ksh19.00", "", "accept"), trained.steps.map { it.label })
        assertEquals("phone", trained.steps[2].kind)

        // The carrier moves its menu about; the trained run still finds the data bundle by its name.
        phone.carrier.catalogue.reverse()
        phone.markPaid()
        phone.payment("QAD1CD2EH1", "19.00")
        phone.settle { phone.carrier.placeCalls(phone.service).isNotEmpty() }
        phone.await("QAD1CD2EH1", "Fulfilled")
        assertEquals(listOf("*180#", "*180#"), phone.carrier.dialled)
        assertEquals(listOf("1GB valid 1 hour to 0712345678"), phone.carrier.delivered)
    }
}
