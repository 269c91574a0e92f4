package com.draterex.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.draterex.app.stubs.RemotePortalStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteAccessTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = UssdTestPhone()
    private val portal = RemotePortalStandIn(phone.backend)
    private val offer = BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour")
    private val other = BundleRule("sms-20", 500, "*180*2*1*BN*1#", name = "20 SMS")

    @After
    fun close() = phone.close()

    /**
     * Results are keyed by command id; an unknown phone gives an empty map.
     */
    private fun results(id: String) = portal.phones[id]?.results.orEmpty()

    @Test
    fun portalGetsSnapshotRunsQueuedCommandsAndHistory() {
        online(phone.app)
        // Saved synchronously so both offers exist before the payment is matched.
        RuleStore(phone.app).save(listOf(offer, other), synchronous = true)
        // Started on the phone; without paid access the order waits for review.
        AppProcessing.setRunning(phone.app, true)
        phone.payment("QRA1CD2EF3", "19.00")
        val review = "Needs review: access token inactive or expired; buy or renew a token"
        assertTrue(phone.settle { phone.sale("QRA1CD2EF3")?.status == review })
        val device = AppDevice.id(phone.app)
        // The portal user queues commands; the phone picks them up with its next sync.
        val retry = portal.queue(device, JSONObject().put("action", "retry").put("reference", "QRA1CD2EF3").put("expectedStatus", review))
        val stale = portal.queue(device, JSONObject().put("action", "retry").put("reference", "QRA1CD2EF3").put("expectedStatus", "Fulfilled"))
        // The command carries the offer's current version from RemoteOfferCodec and
        // expectedEnabled true, both matching the stored offer, and asks for enabled false.
        val toggle = portal.queue(device, JSONObject().put("action", "offerToggle").put("offerId", other.id)
            .put("expectedVersion", RemoteOfferCodec.version(other)).put("expectedEnabled", true).put("enabled", false))
        val stop = portal.queue(device, JSONObject().put("action", "stop"))

        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen.get().setContent { RemoteAccessScreen() }
        // onNode requires exactly one toggleable node, the connection switch; clicking it queues
        // the service start checked below.
        compose.onNode(isToggleable()).performClick()
        val started = shadowOf(phone.app).nextStartedService
        assertEquals(RemoteConnectionService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RemoteConnectionService::class.java, started).create().startCommand(0, 1).get()
        try {
            // All four commands, including the refused one, must be marked finished.
            assertTrue(phone.settle { results(device).values.count { it.optBoolean("finished") } == 4 })
            val snapshot = portal.phones[device]!!.snapshot!!
            assertEquals("QRA1CD2EF3", snapshot.getJSONArray("transactions").getJSONObject(0).getString("reference"))
            assertEquals("Transaction queued for retry", results(device)[retry]!!.getString("result"))
            // The second retry saw an older status, so it is refused.
            assertEquals("Transaction changed; refresh portal", results(device)[stale]!!.getString("result"))
            assertFalse(results(device)[stale]!!.getBoolean("ok"))
            assertEquals("Offer updated on this phone", results(device)[toggle]!!.getString("result"))
            assertFalse(RuleStore(phone.app).load().single { it.id == other.id }.enabled)
            assertEquals("App stopped", results(device)[stop]!!.getString("result"))
            assertFalse(AppProcessing.running(phone.app))
            // The snapshot sent after the commands shows their effect to the portal.
            assertTrue(phone.settle { portal.phones[device]!!.snapshot!!.optBoolean("running", true) == false })

            // askHistory returns the request id under which the phone's reply is stored.
            val asked = portal.askHistory(device, "0712345678")
            assertTrue(phone.settle { portal.phones[device]!!.historyReplies.containsKey(asked) })
            val found = portal.phones[device]!!.historyReplies[asked]!!.getJSONArray("transactions")
            assertEquals("QRA1CD2EF3", found.getJSONObject(0).getString("reference"))

            // Customers are keyed by account email and then by reference.
            assertTrue(phone.settle { portal.customers[phone.email]?.containsKey("QRA1CD2EF3") == true })
            assertEquals("0712345678", portal.customers[phone.email]!!["QRA1CD2EF3"]!!.getString("phone"))

            // Switching it off stops the service and ends the portal loop.
            compose.onNode(isToggleable()).performClick()
            compose.waitForIdle()
            // The shadow application records the stop request that the switch sends through the
            // context.
            assertEquals(RemoteConnectionService::class.java.name, shadowOf(phone.app).nextStoppedService.component!!.className)
        } finally {
            service.onDestroy()
            // The activity is paused, stopped and destroyed after the service, so nothing outlives
            // the test.
            screen.pause().stop().destroy()
        }
    }
}
