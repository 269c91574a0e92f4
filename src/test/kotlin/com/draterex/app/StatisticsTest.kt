/*
 * Checks the statistics screen's totals for today and for the last seven days. The four stored
 * sales are three from now, one of them failed, and one from three days back.
 */
package com.draterex.app

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class StatisticsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * fulfilledAt is set to the sale time only for Fulfilled sales, and is 0 otherwise.
     */
    private fun sale(reference: String, paid: Long, status: String, at: Long, offer: String = "", cost: Long = 0, commission: Long = 0) =
        Sale(ParsedPayment(reference, paid, "0712345678", "JANE DOE"), null, status, recordedAt = at, costMinor = cost,
            commissionMinor = commission, fulfilledAt = if (status == "Fulfilled") at else 0, source = "Incoming payment SMS", offerName = offer)

    private fun waitForRow(label: String, value: String) {
        // Matches a value node that has a sibling with the label, searched in the unmerged tree;
        // the main looper is idled on each poll for up to 20 s.
        val row = hasText(value) and hasAnySibling(hasText(label))
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(row, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun showsTotalsAndOffersForTodayAndTheLastSevenDays() {
        val now = System.currentTimeMillis()
        val store = SalesStore(app)
        store.save(listOf(
            sale("R1", 2000, "Fulfilled", now, "1GB 1hr", 1900, 100),
            sale("R2", 2500, "Fulfilled", now, "250MB 24hrs", 2000, 150),
            sale("R3", 5000, "Failed", now),
            sale("R4", 2000, "Fulfilled", now - 3 * 86_400_000L, "1GB 1hr", 1900, 100),
        ))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { StatisticsScreen(store.load()) }

        // Today: cost 19 + 20 = 39, received 20 + 25 + 50 = 95 including the failed sale, margin
        // 95 − 39 = 56, commission 1.00 + 1.50 = 2.50; each offer row shows its airtime cost.
        waitForRow("Total sales \u00b7 Airtime cost", "Ksh 39.00")
        waitForRow("Total money received", "Ksh 95.00")
        waitForRow("Margin", "Ksh 56.00")
        waitForRow("Commission", "Ksh 2.50")
        waitForRow("1GB 1hr", "Ksh 19.00")
        waitForRow("250MB 24hrs", "Ksh 20.00")

        compose.onNodeWithText("Last 7 days").performClick()
        // Adding the sale from three days back gives cost 58, received 115, margin 57, commission
        // 3.50, and 1GB 1hr 19 + 19 = 38.
        waitForRow("Total sales \u00b7 Airtime cost", "Ksh 58.00")
        waitForRow("Total money received", "Ksh 115.00")
        waitForRow("Margin", "Ksh 57.00")
        waitForRow("Commission", "Ksh 3.50")
        waitForRow("1GB 1hr", "Ksh 38.00")
        waitForRow("250MB 24hrs", "Ksh 20.00")
    }
}
