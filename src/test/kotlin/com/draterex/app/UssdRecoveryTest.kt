/*
 * Checks two recovery paths of the USSD flow on a simulated phone. In the first, a sale left
 * started by a killed process is settled when MainActivity starts, without dialling. In the
 * second, a payment SMS found only in the inbox is picked up by SmsRecoveryJob and fulfilled, and
 * the payment that came by broadcast is not recorded twice.
 */
package com.draterex.app

import android.app.job.JobParameters
import android.os.Bundle
import android.os.PersistableBundle
import com.draterex.app.stubs.CarrierRadioShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarrierRadioShadow::class])
class UssdRecoveryTest {
    private val phone = UssdTestPhone()
    /**
     * Its price of 1_900 matches the Ksh19.00 in the payment messages, and BN in its code is
     * replaced by the payer's number.
     */
    private val offer = BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour")

    @After
    fun close() = phone.close()

    @Test
    fun watchdogRecoversARunLeftStartedByAKilledProcess() {
        phone.offer(offer)
        SalesStore.whenReady(phone.app) {}
        // The sale below must be written to a ready store; settle runs the main looper for up to
        // ten seconds until the store is ready.
        phone.settle { SalesStore.ready(phone.app) }
        // What a process killed mid-run leaves behind: the sale stored as started, no live session.
        val body = "QAB1CD2EF6 Confirmed. You have received Ksh19.00 from JANE DOE 254712345678 on 3/4/25 at 10:15 AM. New M-PESA balance is Ksh2,000.00"
        val store = SalesStore(phone.app)
        val (sale, _) = store.recordIncoming(
            PaymentRecording.prepare(PaymentParser.parse(body)!!, listOf(offer), "Incoming payment SMS", emptySet(), body)
        )
        store.startUssd("QAB1CD2EF6", sale.status, ExpressUssd.STARTED, offer)

        // The app starts again: once the sales store is ready, MainActivity runs the watchdog.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        phone.await("QAB1CD2EF6", InterruptedUssdPolicy.STATUS)
        app.pause().stop().destroy()
        // No code was sent, so recovery changed the status without redialling.
        assertEquals(emptyList<String>(), phone.carrier.dialled)
    }

    @Test
    fun missedPaymentSmsAreRecoveredFromTheInboxAndRecordedOnce() {
        phone.markPaid()
        phone.offer(offer)
        phone.payment("QAB1CD2EF7", "19.00")
        phone.await("QAB1CD2EF7", "Fulfilled")
        // Sent while the app was not running: only the inbox has it.
        phone.carrier.deliverSms(
            "MPESA",
            "QAB1CD2EF8 Confirmed. You have received Ksh19.00 from JOHN DOE 254722000111 on 3/4/25 at 10:20 AM. New M-PESA balance is Ksh2,019.00",
            broadcast = false,
        )

        // The system runs the periodic inbox recovery job.
        val job = Robolectric.buildService(SmsRecoveryJob::class.java).create().get()
        job.onStartJob(JobParameters(null, null, 8100, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
        phone.await("QAB1CD2EF8", "Fulfilled")
        // BN became each payer's local number: 254712345678 gives 0712345678, and 254722000111
        // gives 0722000111.
        assertEquals(listOf("*180*1*1*0712345678*1#", "*180*1*1*0722000111*1#"), phone.carrier.dialled)
        // The inbox also holds QAB1CD2EF7, which came by broadcast, yet only two sales exist, so
        // recovery did not record it again.
        assertEquals(2, SalesStore(phone.app).load().size)
    }
}
