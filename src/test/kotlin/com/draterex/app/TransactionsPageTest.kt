package com.draterex.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.draterex.app.AppTestSupport.back
import com.draterex.app.AppTestSupport.click
import com.draterex.app.AppTestSupport.context
import com.draterex.app.AppTestSupport.sale
import com.draterex.app.AppTestSupport.start
import com.draterex.app.AppTestSupport.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Transactions page, in a JVM of its own: a USSD run that a sibling test leaves behind keeps Compose busy. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class TransactionsPageTest {
    /**
     * The rule opens no activity itself; start launches the app on the named page, and use closes
     * the scenario when the block ends.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Each test gets a fresh backend, which stop closes after it.
     */
    private val backend = AppTestSupport.backend()

    @After fun stop() = backend.close()

    @Test
    fun transactionsListFilterSearchDetailsAndDelete() {
        AppTestSupport.signIn(backend)
        // One fulfilled and one failed sale, so the status filter can tell them apart, and the
        // chips count them as All (2) and Failed (1).
        AppTestSupport.sales(sale("QHA1", "Fulfilled", name = "Jane Wanjiku"), sale("QHA2", "Failed", phone = "0722000111", name = "Peter Otieno"))
        compose.start("Transactions").use { scenario ->
            compose.waitForText("Peter Otieno")
            compose.onNodeWithText("Jane Wanjiku").assertExists()
            compose.click("Failed (1)")
            // The filter has taken effect once the fulfilled sale's name is gone from the tree.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Jane Wanjiku").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Failed transactions").assertExists()
            compose.click("All (2)")
            compose.onNodeWithContentDescription("Search").performClick()
            compose.onNodeWithText("Search").performTextInput("Jane")
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Peter Otieno").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Jane Wanjiku").performClick()
            compose.waitForText("Status")
            // The details page shows a check mark before the display form of the stored status.
            compose.onNodeWithText("✓ ${TransactionCategories.displayStatus("Fulfilled")}").assertExists()
            // Back leaves the details for the list; a long press selects, and delete asks first.
            scenario.back()
            compose.waitForText("All transactions")
            // The long press below needs Peter Otieno on the list again after the search for Jane
            // hid him.
            compose.onNodeWithContentDescription("Search").performClick()
            compose.onNodeWithText("Peter Otieno").performTouchInput { longClick() }
            compose.waitForText("1 selected")
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.waitForText("Delete 1 transactions?")
            compose.onNodeWithText("Confirm").performClick()
            // The delete finishes on the main looper, which the test runs while it waits.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
            assertEquals("1 transactions deleted.", ShadowToast.getTextOfLatestToast())
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Peter Otieno").fetchSemanticsNodes().isEmpty() }
            // Only QHA1 remains in storage, so the deleted sale has left SalesStore too.
            assertEquals(listOf("QHA1"), SalesStore(context).load().map { it.payment.reference })
        }
    }
}
