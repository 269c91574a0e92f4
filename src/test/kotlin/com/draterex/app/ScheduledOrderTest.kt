/*
 * Tests orders the carrier does not deliver at once, with CarrierRadioShadow as the carrier and
 * flags on phone.carrier setting its answers. The first case is a no-service refusal that the
 * offer retries. The second is an already-recommended number, rescheduled by alarm for the next
 * day. The third is the same refusal sent on to a planned fallback offer.
 */
package com.draterex.app

import android.app.AlarmManager
import android.content.Intent
import com.draterex.app.stubs.CarrierRadioShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarrierRadioShadow::class])
class ScheduledOrderTest {
    private val phone = UssdTestPhone()
    private val data = BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour")
    private val sms = BundleRule("sms-20", 500, "*180*2*1*BN*1#", name = "20 SMS")
    /**
     * A getter, so each use fetches the shadow of the current alarm service.
     */
    private val alarms get() = shadowOf(phone.app.getSystemService(AlarmManager::class.java))

    @After
    fun close() = phone.close()

    @Test
    fun aRequestRefusedForNoServiceIsRetriedWhenTheOfferRetries() {
        phone.markPaid()
        phone.offer(data.copy(retryEnabled = true, retryServiceUnavailable = true, serviceRetrySeconds = 1))
        // The carrier refuses for no service once, and the offer's one-second retry then succeeds,
        // so retryCount is 1.
        phone.carrier.noService = 1
        phone.payment("QAB1CD2EF9", "19.00")
        phone.await("QAB1CD2EF9", "Fulfilled")
        assertEquals(listOf("1GB valid 1 hour to 0712345678"), phone.carrier.delivered)
        assertEquals(1, phone.sale("QAB1CD2EF9")!!.retryCount)
    }

    @Test
    fun alreadyRecommendedIsRescheduledForTheNextDayAndReArmedAfterBoot() {
        // The user allowed the app's alarms (Alarms & reminders).
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        phone.markPaid()
        // Minute 450 of the day is 07:30.
        phone.offer(data.copy(autoReschedule = true, rescheduleMinuteOfDay = 450))
        phone.carrier.recommendedToday += "0712345678"
        phone.payment("QAB1CD2EG1", "19.00")
        phone.await("QAB1CD2EG1", ReschedulePolicy.STATUS)
        // Computed with the same ReschedulePolicy.nextDay, so the stored due time and the alarm
        // must both match it exactly.
        val due = ReschedulePolicy.nextDay(System.currentTimeMillis(), 450)
        assertEquals(due, phone.sale("QAB1CD2EG1")!!.rescheduleDueAt)
        assertEquals(due, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        // A restart loses every alarm; the boot broadcast arms the scheduled run again.
        alarms.scheduledAlarms.forEach { phone.app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(phone.app.packageName))
        // settle waits for the boot receiver to schedule again, and the new trigger must equal the
        // original due time.
        phone.settle { alarms.peekNextScheduledAlarm() != null }
        assertEquals(due, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        // The alarm going off starts the scheduled USSD service.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        phone.settle { shadowOf(phone.app).peekNextStartedService() != null }
        assertEquals(ScheduledUssdService::class.java.name, shadowOf(phone.app).nextStartedService.component!!.className)
    }

    @Test
    fun alreadyRecommendedFallsBackToThePlannedOffer() {
        phone.markPaid()
        phone.offer(data)
        RuleStore(phone.app).save(listOf(data, sms), synchronous = true)
        // The plan sends a data-1gb order on to sms-20 when the first offer is refused as already
        // recommended.
        FallbackPlanStore(phone.app).save(data.id, sms.id)
        phone.carrier.recommendedToday += "0712345678"
        phone.payment("QAB1CD2EG2", "19.00")
        phone.await("QAB1CD2EG2", "Fulfilled")
        // Both codes are dialled, but only the fallback delivers.
        assertEquals(listOf("*180*1*1*0712345678*1#", "*180*2*1*0712345678*1#"), phone.carrier.dialled)
        assertEquals(listOf("20 SMS to 0712345678"), phone.carrier.delivered)
    }
}
