/*
 * Contract a plugin job implements: returning false from onStartJob ends the job at once,
 * otherwise it ends when Completion.finish is called.
 */
package com.drarobex.shadow.api;

import android.app.job.JobParameters;

/**
 * 系统作业回调的异步边界。
 */
public interface JobDelegate {
    boolean onStartJob(JobParameters parameters, Completion completion);

    boolean onStopJob(JobParameters parameters);

    void close();

    interface Completion {
        void finish(boolean reschedule);
    }
}
