package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.view.WindowManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.draterex.app.AppTestSupport.context
import com.draterex.app.AppTestSupport.open
import com.draterex.app.AppTestSupport.waitForText
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** The app's frame: the drawer, first launch, Settings, the theme and the idle prompt. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class AppNavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = AppTestSupport.backend()

    @After fun stop() = backend.close()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    // The switch (or radio button) on the same row as the label.
    private fun switchBeside(label: String, control: SemanticsMatcher = isToggleable()): SemanticsNodeInteraction {
        val row = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(control)
        return switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }]
    }

    @Test
    fun everyDrawerEntryOpensItsPage() {
        AppTestSupport.signIn(backend)
        launch().use {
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

    @Test
    fun firstLaunchAsksForPermissionsThenOpensTheAppAndSettingsReopensIt() {
        AppTestSupport.signIn(backend, setupDone = false)
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        launch().use { scenario ->
            compose.waitForText("Set up Bingwa Pilot")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertTrue(Manifest.permission.RECEIVE_SMS in request.requestedPermissions)
                shadowOf(RuntimeApp.get()).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            compose.waitForText("Airtime balance")
            assertTrue(context.getSharedPreferences("onboarding", Context.MODE_PRIVATE).getBoolean("permissions_setup_complete", false))
            assertTrue(context.getSharedPreferences("sms_capture", Context.MODE_PRIVATE).getBoolean("enabled", false))
            compose.open("Settings")
            compose.onNodeWithText("Check permissions").performClick()
            compose.waitForText("Allow access")
            compose.onNodeWithText("✓ SMS · Allowed").assertExists()
            compose.onNodeWithText("Continue").performScrollTo().performClick()
            compose.waitForText("Check permissions")
        }
    }

    @Test
    fun lightModeSwitchesTheThemeAtOnceAndIsKept() {
        AppTestSupport.signIn(backend)
        val light = BingwaColors.LightScheme.background.toArgb()
        fun corner(scenario: ActivityScenario<MainActivity>): Int {
            var pixel = 0
            scenario.onActivity { activity -> AppTestSupport.bitmap(activity).let { pixel = it.getPixel(it.width - 4, it.height - 4) } }
            return pixel
        }
        launch().use { scenario ->
            compose.waitForText("Airtime balance")
            compose.open("Settings")
            compose.waitForText("Light mode")
            assertNotEquals(light, corner(scenario))
            switchBeside("Light mode").performClick()
            compose.waitForIdle()
            assertEquals(light, corner(scenario))
        }
        launch().use { scenario ->
            compose.waitForText("Airtime balance")
            assertEquals(light, corner(scenario))
        }
    }

    @Test
    fun settingsAreSavedAndReadBackByTheirUsers() {
        AppTestSupport.signIn(backend)
        shadowOf(RuntimeApp.get()).grantPermissions(Manifest.permission.RECEIVE_SMS)
        launch().use { scenario ->
            compose.waitForText("Airtime balance")
            compose.open("Settings")
            compose.waitForText("Keep screen awake")
            switchBeside("Keep screen awake").performClick()
            compose.waitForIdle()
            scenario.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) }
            switchBeside("Process authorised payment messages").performClick()
            switchBeside("Handle PayBill confirmations").performClick()
            switchBeside("Advanced mode", isSelectable()).performClick()
            compose.waitForText("Enable USSD assistance")
            compose.onNodeWithText("Later").performClick()
            compose.waitForIdle()
        }
        assertTrue(AppProcessing.running(context))
        assertTrue(customerPreferences(context).getBoolean("process_paybill", false))
        assertEquals(ProcessingMode.Advanced, ProcessingMode.read(context.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE)))
        assertTrue(ScreenAwake.enabled(context))
    }

    @Test
    fun idlePromptShowsAfterThePolicysIdleTime() {
        AppTestSupport.signIn(backend)
        launch().use {
            compose.waitForText("Airtime balance")
            compose.mainClock.advanceTimeBy(2_000)
            assertTrue(compose.onAllNodesWithText("BINGWA PILOT").fetchSemanticsNodes().isEmpty())
            ShadowSystemClock.advanceBy(Duration.ofMillis(IdleMotivationPolicy.FIRST_MESSAGE_MS + 1_000))
            compose.mainClock.advanceTimeBy(1_000)
            compose.waitForText("BINGWA PILOT")
            assertTrue(IdleMotivationPolicy.messages.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        }
    }
}

private object RuntimeApp { fun get() = org.robolectric.RuntimeEnvironment.getApplication() }
