/*
 * Recovery job body: it calls RelayInbox.ensure synchronously, returns false because the work is
 * done, and asks to reschedule if stopped.
 */
package com.draterex.app

import android.app.job.JobParameters
import android.app.job.JobService

class RelayRecoveryJob: JobService() {
  override fun onStartJob(params: JobParameters): Boolean {
    RelayInbox.ensure(this, false)
    return false
  }
  override fun onStopJob(params: JobParameters) = true
}
