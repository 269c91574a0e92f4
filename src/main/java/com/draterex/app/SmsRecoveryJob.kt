/*
 * Runs inbox SMS recovery as a job, finishing only after the background replay completes.
 */
package com.draterex.app

import android.app.job.JobParameters
import android.app.job.JobService

class SmsRecoveryJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        SmsInboxRecovery.recover(this) { jobFinished(params, false) }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
