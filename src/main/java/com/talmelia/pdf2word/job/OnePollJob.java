/*
 * Runs one PollingWorker.poll pass as a JobScheduler job on a new thread, since onStartJob is
 * called on the main thread.
 */
package com.talmelia.pdf2word.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.talmelia.pdf2word.workers.PollingWorker;

/**
 * Polls the polling queue once, off the main thread; scheduled by PollService.scheduleOnePoll.
 */
public class OnePollJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Attempt 0 means no entry is marked stuck in this pass; the returned flag is
                // ignored and no reschedule is asked.
                PollingWorker.poll(getApplicationContext(), 0);
                jobFinished(params, false);
            }
        }).start();
        // True tells JobScheduler the work goes on in the thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks JobScheduler to reschedule the job when it is stopped early.
        return true;
    }
}
