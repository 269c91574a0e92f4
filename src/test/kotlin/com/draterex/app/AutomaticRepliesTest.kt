/*
 * Sends two payments through UssdTestPhone and checks the automatic SMS replies. A payment for an
 * offer that is open now gets the Successful template. A payment for an offer whose access window
 * opens later gets the OutsideHours template and AccessDuration.STATUS. Each reply is read from
 * the shadow SmsManager for subscription 1. Its delivery result is then fed back through the sent
 * PendingIntent and shows up in the automatic_reply_log preference.
 */
package com.draterex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.telephony.SmsManager
import com.draterex.app.stubs.CarrierRadioShadow
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarrierRadioShadow::class])
class AutomaticRepliesTest {
    private val phone = UssdTestPhone()
    /**
     * The replies are expected on this subscription's manager.
     */
    private val sms = SmsManager.getSmsManagerForSubscriptionId(1)

    @After
    fun close() = phone.close()

    /**
     * Null until a multipart send happens, and cleared by hand between the two payments.
     */
    private fun sent() = shadowOf(sms).lastSentMultipartTextMessageParams

    /**
     * Holds the outcome of the latest reply, for example "Successful: Sending".
     */
    private fun replyLog() = phone.app.getSharedPreferences("automatic_reply_log", Context.MODE_PRIVATE).getString("lastResult", "")

    @Test
    fun fulfilledOrderRepliesWithSavedTemplateAndOutsideHoursUsesItsOwn() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.SEND_SMS)
        // The reply SIM chosen in settings: the carrier's SIM sits in slot 0.
        phone.app.getSharedPreferences("sim_routing", Context.MODE_PRIVATE).edit().putInt("reply_slot", 0).commit()
        ReplySettings(phone.app).save(
            true,
            mapOf(ReplyKind.Successful to true, ReplyKind.OutsideHours to true),
            mapOf(
                ReplyKind.Successful to "Thanks {firstname}, {offer} is on {phone}. Ref {txnId}",
                ReplyKind.OutsideHours to "Sorry {firstname}, {offer} sells later. Ref {txnId}",
            ),
        )
        // Minutes since midnight in the app's zone. At 23:30 this gives 1410, and after the modulo
        // wrap the window below runs from 30 to 90.
        val now = Instant.now().atZone(AccessDuration.zone).let { it.hour * 60 + it.minute }
        phone.markPaid()
        RuleStore(phone.app).save(listOf(
            BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour"),
            // Its window opens an hour from now, so a payment now is outside its hours.
            BundleRule("data-250", 2_000, "*180*1*2*BN*1#", name = "250MB 24 hours",
                access = OfferAccess(true, (now + 60) % 1440, (now + 120) % 1440, AccessDuration.NOTIFY)),
        ), synchronous = true)

        phone.payment("QAB1CD2EF3", "19.00")
        assertTrue(phone.settle { sent() != null })
        assertEquals("0712345678", sent().destinationAddress)
        assertEquals("Thanks JANE, 1GB 1 hour is on 0712345678. Ref QAB1CD2EF3", sent().parts.joinToString(""))
        assertEquals("Successful: Sending", replyLog())
        // The radio reports the part sent, as the system does with the sent PendingIntent.
        sent().sentIntents.single().send(phone.app, Activity.RESULT_OK, null)
        assertTrue(phone.settle { replyLog() == "Successful: Sent" })

        shadowOf(sms).clearLastSentMultipartTextMessageParams()
        // The payer's number is given in international form, yet the reply goes to its local 07
        // form.
        phone.payment("QAB1CD2EF4", "20.00", "254722000111")
        assertTrue(phone.settle { sent() != null })
        // The order made outside its window is kept with AccessDuration.STATUS.
        assertEquals(AccessDuration.STATUS, phone.sale("QAB1CD2EF4")!!.status)
        assertEquals("0722000111", sent().destinationAddress)
        assertEquals("Sorry JANE, 250MB 24 hours sells later. Ref QAB1CD2EF4", sent().parts.joinToString(""))
        // A failed send is logged with the radio's error code.
        sent().sentIntents.single().send(phone.app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        assertTrue(phone.settle { replyLog()!!.endsWith(": SMS failed (code ${SmsManager.RESULT_ERROR_NO_SERVICE})") })
    }
}
