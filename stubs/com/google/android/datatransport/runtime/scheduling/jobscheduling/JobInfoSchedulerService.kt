// Stand-in for Google datatransport runtime's JobInfoSchedulerService (not served); a JobService, as app.task.TaskRunnable kind 15 finishes its job.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * onStartJob stays abstract here, unlike the real service, which implements it to run the upload.
 */
abstract class JobInfoSchedulerService : JobService() {
    override fun onStopJob(params: JobParameters?): Boolean = true
}
