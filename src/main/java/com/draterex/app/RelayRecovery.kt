/*
 * Keeps the RelayRecoveryJob schedule matched to eligibility: it cancels both jobs when
 * ineligible; otherwise it keeps a persisted 15-minute periodic job and, with soon, adds a
 * one-shot run.
 */
package com.draterex.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object RelayRecovery {
  fun schedule(c: Context, soon: Boolean = false) {
    val s = c.getSystemService(JobScheduler::class.java)
    if (!RelayInbox.eligible(c)) { s.cancel(7071); s.cancel(7072); return }
    val job = ComponentName(c, RelayRecoveryJob::class.java)
    // Checking for a pending 7071 first stops repeated calls from replacing the existing periodic
    // job.
    if (s.getPendingJob(7071) == null) s.schedule(JobInfo.Builder(7071, job)
      .setPeriodic(15L * 60_000L).setPersisted(true).build())
    if (soon) s.schedule(JobInfo.Builder(7072, job).setMinimumLatency(1_000).build())
  }
}
