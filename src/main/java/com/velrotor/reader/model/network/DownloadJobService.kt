/*
 * Drives nightly auto download through two JobScheduler jobs that this one JobService handles. Job
 * 0 fires at the next start time, schedules the hourly job 1 and reschedules itself. Job 1 checks
 * the server hour, then on a background thread looks at the first provisional and, if its catalog
 * is not fully downloaded, starts an auto download and DownloadService. The companion object holds
 * the scheduling and cancelling helpers, the shared hour range and the delay calculation, and the
 * downloadFuture field lets onStopJob cancel pending work.
 */
package com.velrotor.reader.model.network

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities
import com.velrotor.reader.activityhelper.ReaderPreferences
import com.velrotor.reader.model.content.Provisional
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.getServerCalendar
import com.velrotor.reader.utilities.logVerbose
import org.norsarix.doAsync
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.collections.firstOrNull

/**
 * JobService based on JobScheduler. The service will schedule itself with JobInfo to do
 * auto download within certain hours.
 *
 * The service will also schedule a period job that runs while auto download is active.
 *
 * The period job will run every hour and try to queue a download if a new provisional is found.
 */
class DownloadJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Job 0 only reschedules. Without the frenzy flag, a run at 21:00:00.5 computes its next
        // start as 21:00 the following day, and returning false after jobFinished marks the job as
        // done.
        if (params.jobId == AUTO_DOWNLOAD_JOB_ID) {
            schedulePeriodJob(this)
            scheduleAutoDownloadJob(this)
            jobFinished(params, false)
            return false
        } else {
            logVerbose(javaClass, "Download job started")

            val hour = getServerCalendar().get(Calendar.HOUR_OF_DAY)
            // hours covers 9 through 20, so a run at 14 cancels the hourly job and a run at 23
            // goes on; the auto_download_frenzy flag skips this check.
            if (hours.contains(hour) && !Application.getAppResources().getBoolean(R.bool.auto_download_frenzy)) {
                logVerbose(javaClass, "Outside auto download hours, cancelling period job")
                cancelPeriodJob(this)
                return false
            } else {
                // The work runs off the main thread, and the job stays active until the
                // jobFinished call below, which is why this path ends by returning true.
                downloadFuture = doAsync {
                    var scheduleNextJob: Boolean = false
                    try {
                        val provisionals = Provisional.fetchAll()
                        // Only the first provisional from fetchAll is considered; an empty list or
                        // a passed deadline leaves nothing to download.
                        val maxSortOrder = provisionals.firstOrNull()
                        val notNullProvisional = maxSortOrder?.let {
                            if (maxSortOrder.isBeforeDeadline()) maxSortOrder else null
                        }
                        notNullProvisional?.let {
                            val catalog = DatabaseHelper.getInstance().getCatalog(notNullProvisional.customer, notNullProvisional.getCatalog())
                            // A fully downloaded catalog ends the hourly checks, and
                            // scheduleNextJob stays false, so no service is started.
                            if (catalog != null && catalog.isFullyDownloaded) {
                                logVerbose(javaClass, "We already have the catalog matching the latest provisional")
                                cancelPeriodJob(this@DownloadJobService)
                                return@let
                            }
                            logVerbose(javaClass, "Starting auto download of provisional $notNullProvisional")
                            scheduleNextJob = startAutoDownload(notNullProvisional)
                        }

                        // On true, DownloadService is started as a foreground service and the
                        // hourly job is cancelled, so no further hourly attempts run until job 0
                        // schedules them again.
                        if (scheduleNextJob) {
                            val intent = Intent(Application.getAppContext(), DownloadService::class.java)
                            ContextCompat.startForegroundService(this@DownloadJobService, intent)

                            cancelPeriodJob(this@DownloadJobService)
                        }
                    } catch (e: IOException) {
                    }
                    // Reached after success or after a swallowed IOException; the false flag asks
                    // for no reschedule.
                    jobFinished(params, false)
                }

            }
        }

        return true
    }

    /**
     * Set only on the hourly path, so onStopJob has something to cancel only there.
     */
    private var downloadFuture: Future<Unit>? = null

    override fun onStopJob(params: JobParameters): Boolean {
        // cancel(false) does not interrupt a body that is already running; it only keeps work that
        // has not started from running. Returning false asks the system not to retry.
        if (params.jobId == PERIOD_JOB_ID) {
            downloadFuture?.cancel(false)
        }
        return false
    }

    companion object {
        private const val AUTO_DOWNLOAD_JOB_ID = 0
        private const val PERIOD_JOB_ID = 1

        /**
         * Schedule a new auto download job. This makes the DownloadJobService run at the
         * next auto download start, from where it schedules itself again.
         */

        fun scheduleAutoDownloadJob(context: Context) {
            // Pins job 0 to the next start by giving the minimum latency and the override deadline
            // the same delay; scheduling under an existing id replaces the pending job.
            logVerbose(DownloadJobService::class.java, "Scheduling auto download job")
            val myJobInfo = JobInfo.Builder(AUTO_DOWNLOAD_JOB_ID,
                    ComponentName(context, DownloadJobService::class.java))

            val delay = getInitialDelayMillis()

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            myJobInfo
                    .setMinimumLatency(delay)
                    .setOverrideDeadline(delay)
            jobScheduler.schedule(myJobInfo.build())

            // If auto download is already active at this hour,
            // also schedule the period job.
            if (!hours.contains(getServerCalendar().get(Calendar.HOUR_OF_DAY))) {
                // For example, at 23:00 the hourly job is scheduled right away rather than at the
                // next start.
                schedulePeriodJob(context)
            }
        }

        /**
         * Stops both jobs, so neither the nightly start nor the hourly checks remain.
         */
        fun cancelAutoDownloadJob(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancel(AUTO_DOWNLOAD_JOB_ID)
            cancelPeriodJob(context)
        }

        fun schedulePeriodJob(context: Context) {
            logVerbose(DownloadJobService::class.java, "Scheduling auto download period job")

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val myJobInfo = JobInfo.Builder(PERIOD_JOB_ID,
                    ComponentName(context, DownloadJobService::class.java))
                    .setPeriodic(TimeUnit.HOURS.toMillis(1))

            // The network rule is read when the job is scheduled, so a changed preference applies
            // only after the next call here.
            if (ReaderPreferenceUtilities.getBoolean(ReaderPreferences.DOWNLOAD_ON_MOBILE_NETWORK)) {
                myJobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            } else {
                myJobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            }

            jobScheduler.schedule(myJobInfo.build())
        }

        fun cancelPeriodJob(context: Context) {
            logVerbose(DownloadJobService::class.java, "Cancelling auto download period job")
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancel(PERIOD_JOB_ID)
        }

        /**
         * Calculate millis delay between <code>now</code>
         * and the next auto download start
         */
        private fun getInitialDelayMillis(): Long {
            // Example: at 14:30 the target is 21:00 the same day, a delay of 23,400,000 ms; at
            // 22:10 today's 21:00 has passed, so a day is added. With the frenzy flag the target
            // is two minutes ahead, about 120,000 ms.
            val nextTime = getServerCalendar()
            if (Application.getAppResources().getBoolean(R.bool.auto_download_frenzy)) {
                nextTime.add(Calendar.MINUTE, 2)
            } else {
                nextTime[Calendar.HOUR_OF_DAY] = 21 // 9 pm
                nextTime[Calendar.MINUTE] = 0
                nextTime[Calendar.SECOND] = 0
                nextTime[Calendar.MILLISECOND] = 0

                if (nextTime.before(getServerCalendar())) {
                    nextTime.add(Calendar.DAY_OF_MONTH, 1)
                }
            }
            logVerbose(DownloadJobService::class.java, "Next auto download will start at " + SimpleDateFormat(Application.getAppResources().getString(R.string.datetime), Locale.getDefault()).format(nextTime.time))

            return nextTime.timeInMillis - System.currentTimeMillis()
        }

        /**
         * The hours in server calendar time during which auto download is not active.
         */
        private val hours: IntRange = 9 until 21 // from 9 am until 9 pm
    }
}
