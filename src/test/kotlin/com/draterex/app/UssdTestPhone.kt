package com.draterex.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.draterex.app.stubs.CarrierStandIn
import com.draterex.app.stubs.Purchase
import com.draterex.app.stubs.TokenBackendStandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test side: a reseller's phone with its SIM on the carrier stand-in, signed in on the backend stand-in. */
class UssdTestPhone : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val backend = TokenBackendStandIn()
    val carrier = CarrierStandIn(app)
    val email = "reseller@example.com"
    val service: UssdAccessibilityService = Robolectric.setupService(UssdAccessibilityService::class.java)

    init {
        System.setProperty("draterex.backend.url", backend.start())
        shadowOf(app).grantPermissions(
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            "android.permission.BROADCAST_SMS",
        )
        carrier.install()
        carrier.enableAccessibility(service)
        app.getSharedPreferences("sms_capture", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        // The first-launch setup is done, so MainActivity opens the app itself.
        app.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit().putBoolean("permissions_setup_complete", true).commit()
        // The app's login call, then the app registers this phone as its name page does after sign-in.
        AppTestSupport.login(backend, email, "1234", "Jane", "Reseller")
        runBlocking { AppDevice.register(app) }
    }

    /** Marks a one-day purchase of this phone paid on the backend, as only tests may, and reloads access. */
    fun markPaid() {
        val device = backend.account(email)!!.devices.values.single()
        backend.purchases["paid"] = Purchase("paid", email, device.id, "request", backend.hex(32), "0711000000", 50, 24)
            .apply { status = "verified" }
        device.expiresAt = System.currentTimeMillis() + 24 * 3_600_000L
        runBlocking { refreshTokenAccess(app) }
    }

    fun offer(rule: BundleRule) = RuleStore(app).save(listOf(rule), synchronous = true)

    fun payment(reference: String, amount: String, phone: String = "254712345678") = carrier.deliverSms(
        "MPESA",
        "$reference Confirmed. You have received Ksh$amount from JANE DOE $phone on 3/4/25 at 10:15 AM. New M-PESA balance is Ksh2,000.00",
    )

    /** Runs the main looper (and lets background work land) until [done] holds or ten seconds pass. */
    fun settle(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with the wall clock, so delayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Shows the carrier dialogs the app opens and runs the app until [text] is on the screen. */
    fun waitForText(compose: ComposeTestRule, text: String) = compose.waitUntil(30_000) {
        carrier.placeCalls(service)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun sale(reference: String): Sale? = if (SalesStore.ready(app)) SalesStore(app).find(reference) else null

    /** Waits for the sale to reach [status]; a failure names where it stopped. */
    fun await(reference: String, status: String) {
        if (settle { sale(reference)?.status == status }) return
        throw AssertionError("expected $status, sale=" + sale(reference)?.let { it.status + " / " + it.carrierResponse } +
            ", sms=" + app.getSharedPreferences("sms_capture", Context.MODE_PRIVATE).all + ", dialled=" + carrier.dialled)
    }

    override fun close() {
        service.onDestroy()
        backend.close()
        System.clearProperty("draterex.backend.url")
    }
}
