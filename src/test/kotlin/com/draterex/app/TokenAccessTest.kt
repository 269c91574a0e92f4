package com.draterex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.draterex.app.AppTestSupport.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Paid access, promo codes and backup/restore against the token backend stand-in, which bills nothing. */
@RunWith(RobolectricTestRunner::class)
class TokenAccessTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = AppTestSupport.backend()
    private val c = AppTestSupport.context

    private var app: ActivityScenario<MainActivity>? = null

    /**
     * Closes the activity if one was launched, then the backend.
     */
    @After fun stop() { app?.close(); backend.close() }

    private fun signIn(email: String) {
        AppTestSupport.login(backend, email, "2468", "Jane", "Doe")
        // Registers this device so purchases and expiry are held under AppDevice.id.
        runBlocking { AppDevice.register(c) }
    }

    /** Billing in the stand-in never pays; only this test code marks a purchase paid. */
    private fun markPaid(purchaseId: String) {
        val purchase = backend.purchases.getValue(purchaseId)
        purchase.status = "verified"
        // Access is extended from now by the plan's hours; for example, 24 hours adds 86,400,000
        // ms.
        backend.account(purchase.email)!!.devices.getValue(purchase.deviceId).expiresAt =
            System.currentTimeMillis() + purchase.durationHours * 3_600_000L
    }

    @Test
    fun accessOpensOnlyAfterAPurchaseIsPaid() {
        signIn("jane@shop.test")
        val store = SalesStore(c)
        store.record(Sale(ParsedPayment("QAB1CD2EF3", 5000, "0712345678"), "*180*5*0712345678#", "Waiting"))
        val sale = store.load().single()
        // Access is refreshed before the purchase and again after it, so the pending purchase is
        // what tokenAccessAllowed sees.
        val created = runBlocking {
            refreshTokenAccess(c)
            // The purchase names plan day, request r1 and a 64-character client secret, and is
            // sent with the session token and device id.
            tokenApi("/purchases", JSONObject().put("phone", "0712345678").put("planId", "day").put("requestId", "r1")
                .put("clientSecret", "ab".repeat(32)), AccountSession.token(c), deviceId = AppDevice.id(c))
        }
        runBlocking { refreshTokenAccess(c) }
        assertEquals("pending", created.getString("status"))
        assertFalse(tokenAccessAllowed(c))
        // prepare returns false and stores this review status on the sale.
        assertFalse(TokenRun.prepare(c, sale) {})
        assertEquals("Needs review: no offline USSD units available", store.load().single().status)

        markPaid(created.getString("purchaseId"))
        runBlocking { refreshTokenAccess(c) }
        assertTrue(tokenAccessAllowed(c))
        // The sale is loaded again because the refused run changed its status.
        assertTrue(TokenRun.prepare(c, store.load().single()) {})
    }

    /** Opens [page] from the app's drawer, as a signed-in user does. */
    private fun open(page: String) {
        // Waiting for the home screen text ensures the drawer button exists.
        compose.waitForText("Airtime balance")
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText(page).performScrollTo().performClick()
    }

    private fun launch(): ActivityScenario<MainActivity> {
        // Marking permissions setup complete lets the launch go straight to the main screens.
        c.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit().putBoolean("permissions_setup_complete", true).commit()
        return ActivityScenario.launch(MainActivity::class.java).also { app = it }
    }

    @Test
    fun redeemsAPromoCodeAndShowsTheServersAnswer() {
        signIn("jane@shop.test")
        launch()
        open("Tokens")
        compose.waitForText("No active access")
        // The plans load after the page opens and move the button down.
        compose.waitForText("7 days")
        compose.onNodeWithText("Redeem promo code").performScrollTo().performClick()
        compose.onNodeWithText("Code").performTextInput("WELCOME")
        compose.onNodeWithText("Redeem").performClick()
        compose.waitForText("This promo code is not valid.")
        backend.promos["WELCOME"] = 24
        compose.onNodeWithText("Redeem").performClick()
        compose.waitForText("Promo applied: 24 hours added.")
        compose.waitForText("Access active")
    }

    /** Answers the document picker that the last launcher opened with [file]. */
    private fun pick(app: ActivityScenario<MainActivity>, file: File) = app.onActivity { activity ->
        val shadow = shadowOf(activity)
        // Takes the intent the picker launcher started and answers it with RESULT_OK and the
        // file's URI.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun backsUpAndRestoresAndRefusesAnotherAccountsBackup() {
        signIn("jane@shop.test")
        val rules = c.getSharedPreferences("bundle_rules", Context.MODE_PRIVATE)
        val file = File(c.cacheDir, "backup.json")
        val app = launch()
        open("Settings")

        compose.onNodeWithText("Backup").performScrollTo().performClick()
        // The dialog's Save is the last of the nodes with that text.
        compose.onAllNodesWithText("Save").onLast().performClick()
        pick(app, file)
        compose.waitForText("Backup saved. Token use is paused until restored or cancelled.")
        // Saving a backup moves the device to transferring on the backend.
        assertEquals("transferring", backend.account("jane@shop.test")!!.devices.values.single().state)

        val offers = rules.getString("rules", "")
        assertTrue(offers!!.contains("*180*5*2*BN*1*1#"))
        // The offers are wiped so that the restore has to bring them back.
        rules.edit().putString("rules", "[]").commit()
        compose.onNodeWithText("Restore").performScrollTo().performClick()
        pick(app, file)
        compose.waitForText("Restore this backup?")
        compose.onAllNodesWithText("Restore").onLast().performClick()
        compose.waitForText("Offers and tokens restored. Start the app when ready.")
        assertEquals(offers, rules.getString("rules", ""))
        // Restoring returns the device to active.
        assertEquals("active", backend.account("jane@shop.test")!!.devices.values.single().state)

        // Clearing the session returns the app to account creation without a relaunch.
        AccountSession.clear(c)
        compose.waitForText("Create an account")
        signIn("otto@shop.test")
        open("Settings")
        compose.onNodeWithText("Restore").performScrollTo().performClick()
        pick(app, file)
        compose.waitForText("Restore this backup?")
        compose.onAllNodesWithText("Restore").onLast().performClick()
        // A backup of the first account is refused while signed in to the second.
        compose.waitForText("Sign in to the same account as the backup")
    }
}
