package com.draterex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.draterex.app.AppTestSupport.open
import org.robolectric.annotation.GraphicsMode
import com.draterex.app.AppTestSupport.waitForText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppNavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = AppTestSupport.backend()

    @After fun stop() = backend.close()

    @Test
    fun everyDrawerEntryOpensItsPage() {
        AppTestSupport.signIn(backend)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Airtime balance")
            // Each entry, and a text only its page shows.
            listOf(
                "Sales" to "Orders since launch", "Transactions" to "All transactions", "Statistics" to "Daily sales totals",
                "Remote access" to "Enable web portal", "Pilot Connect" to "Phone pairing code", "Offers" to "Add offer",
                "Fallback plans" to "Save fallback", "Tokens" to "Redeem promo code", "Quick dial" to "Customer number",
                "Schedule order" to "Kenya time (EAT)", "Site Link" to "Shop name", "Automatic replies" to "Enable automatic replies",
                "Hybrid Connect" to "Fulfillment SIM preference", "Community" to "Save your community invitation",
                "Contacts" to "Import from this phone", "Settings" to "Check permissions", "App updates" to "Installed version",
                "Logout" to "Signed in as amina@example.com", "Home" to "Airtime balance",
            ).forEach { (entry, text) ->
                compose.open(entry)
                compose.waitForText(text, substring = true)
            }
        }
    }
}
