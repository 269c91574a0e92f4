package com.draterex.app

import android.app.job.JobParameters
import android.app.job.JobService

/** Restarts verification watching and recovers verification evidence from the SMS inbox. */
class VerificationRecoveryJob : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        VerificationWatch.ensure(this)
        SmsInboxRecovery.recover(this) { jobFinished(p, false) }
        // True keeps the job running until the recovery callback calls jobFinished.
        return true
    }

    /**
     * Returning true asks for the job to be rescheduled when it is stopped early.
     */
    override fun onStopJob(p: JobParameters) = true
}
