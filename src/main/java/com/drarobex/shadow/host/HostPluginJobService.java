/*
 * Abstract JobService that runs each system job through a plugin JobDelegate. onStartJob loads the
 * plugin asynchronously, then startDelegate creates the delegate for jobKind on the main handler,
 * and the delegate reports completion through a posted callback. Each run holds a JobRunGate
 * ticket, and every outcome goes through gate.finish, so the first one ends the run and later ones
 * are ignored. The running map, keyed by job id, lets onStopJob and onDestroy find a run to
 * cancel.
 */
package com.drarobex.shadow.host;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drarobex.shadow.api.JobBridge;
import com.drarobex.shadow.api.JobDelegate;
import com.drarobex.shadow.api.VpnBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统 Job 的宿主壳，将作业转交给插件中的实现。
 */
public abstract class HostPluginJobService extends JobService {
    private static final long LOAD_TIMEOUT_MS = 60_000L;
    private static final long RUN_TIMEOUT_MS = 300_000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final JobRunGate gate = new JobRunGate();
    private final Map<Integer, Run> running = new HashMap<>();

    protected abstract String jobKind(JobParameters parameters);

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // A new start for a job id that still has a run cancels the old run first, so its late
        // callbacks fail the ticket check.
        Run stale = running.remove(parameters.getJobId());
        if (stale != null) {
            cancel(stale);
        }
        Run run = new Run(parameters, gate.start(parameters.getJobId()));
        running.put(parameters.getJobId(), run);
        // This first timeout covers plugin loading: if onLoaded has not arrived within 60 seconds,
        // the job is finished and rescheduled.
        run.timeout = () -> finish(run, true);
        main.postDelayed(run.timeout, LOAD_TIMEOUT_MS);
        try {
            VpnBridge.getBootstrap().ensurePluginLoaded(this, new VpnBridge.LoadCallback() {
                @Override public void onLoaded() {
                    main.post(() -> startDelegate(run));
                }

                @Override public void onError(Throwable error) {
                    main.post(() -> fail(run, error));
                }
            });
        } catch (Throwable error) {
            // Synchronous failures are posted like asynchronous ones, so fail runs only after
            // onStartJob has returned true.
            main.post(() -> fail(run, error));
        }
        return true;
    }

    private void startDelegate(Run run) {
        if (!isCurrent(run)) {
            return;
        }
        main.removeCallbacks(run.timeout);
        try {
            run.delegate = JobBridge.create(jobKind(run.parameters));
            if (!run.delegate.onStartJob(run.parameters,
                    reschedule -> main.post(() -> finish(run, reschedule)))) {
                finish(run, false);
            } else if (isCurrent(run)) {
                // Replaces the load timeout cleared above with a 5-minute run limit that finishes
                // and reschedules the job.
                run.timeout = () -> {
                    if (isCurrent(run)) {
                        Log.w("ShadowJob", "SDK 作业超时，将交由系统重试");
                        finish(run, true);
                    }
                };
                main.postDelayed(run.timeout, RUN_TIMEOUT_MS);
            }
        } catch (Throwable error) {
            fail(run, error);
        }
    }

    private void fail(Run run, Throwable error) {
        if (!isCurrent(run)) {
            return;
        }
        Log.e("ShadowJob", "SDK 作业失败: " + error.getClass().getSimpleName());
        // IllegalArgumentException counts as not retryable and finishes without rescheduling; any
        // other error asks for a retry. For example, a missing job factory throws
        // IllegalStateException and is rescheduled.
        finish(run, !(error instanceof IllegalArgumentException));
    }

    private boolean isCurrent(Run run) {
        return gate.isCurrent(run.parameters.getJobId(), run.ticket);
    }

    private void finish(Run run, boolean reschedule) {
        // gate.finish succeeds once per ticket, which makes finish idempotent across the timeout,
        // completion and failure paths.
        if (!gate.finish(run.parameters.getJobId(), run.ticket)) {
            return;
        }
        running.remove(run.parameters.getJobId());
        main.removeCallbacks(run.timeout);
        closeDelegate(run);
        jobFinished(run.parameters, reschedule);
    }

    private boolean cancel(Run run) {
        if (!gate.finish(run.parameters.getJobId(), run.ticket)) {
            return false;
        }
        main.removeCallbacks(run.timeout);
        // With no delegate yet because loading is still running, stopped is true, which the system
        // reads as a request to reschedule.
        boolean stopped = run.delegate == null;
        try {
            if (run.delegate != null) {
                stopped = run.delegate.onStopJob(run.parameters);
            }
        } catch (Throwable error) {
            Log.w("ShadowJob", "SDK 作业停止失败: " + error.getClass().getSimpleName());
            stopped = true;
        } finally {
            closeDelegate(run);
        }
        return stopped;
    }

    private void closeDelegate(Run run) {
        JobDelegate delegate = run.delegate;
        // Cleared before close, so a second call returns early rather than closing the delegate
        // twice.
        run.delegate = null;
        if (delegate == null) {
            return;
        }
        try {
            delegate.close();
        } catch (Throwable error) {
            Log.w("ShadowJob", "SDK 作业清理失败: " + error.getClass().getSimpleName());
        }
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Run run = running.get(parameters.getJobId());
        if (run == null) {
            return false;
        }
        running.remove(parameters.getJobId());
        return cancel(run);
    }

    @Override
    public void onDestroy() {
        for (Run run : new ArrayList<>(running.values())) {
            cancel(run);
        }
        running.clear();
        gate.cancelAll();
        super.onDestroy();
    }

    /**
     * Per-start state: parameters and ticket are fixed, while delegate and timeout change as the
     * run moves from loading to running.
     */
    private static final class Run {
        final JobParameters parameters;
        final Object ticket;
        JobDelegate delegate;
        Runnable timeout;

        Run(JobParameters parameters, Object ticket) {
            this.parameters = parameters;
            this.ticket = ticket;
        }
    }
}
