/*
 * Turns a broadcast into a one-shot JobScheduler job for SdkReceiverRelayJobService, so the work
 * happens after onReceive returns. The intent is checked, flattened to an intent: URI and stored
 * in the job extras together with the subclass's relayKind(). The pending-job list is then used
 * twice: to drop a broadcast that is already queued, and to pick a free job id. Every failure ends
 * in one log line and the broadcast is dropped.
 */
package com.drarobex.shadow.host;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.drarobex.shadow.api.JobBridge;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 宿主侧 SDK 广播入口。
 * 校验广播参数后转换为私有 JobService 作业并立即结束。
 */
public abstract class HostSdkReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent broadcastIntent) {
        try {
            if (broadcastIntent == null) return;
            Bundle extras = broadcastIntent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    // Only single primitive values and strings are accepted, since these survive
                    // flattening into the URI; a Bundle, Parcelable or array throws.
                    if (!(value instanceof String) && !(value instanceof Boolean)
                            && !(value instanceof Byte) && !(value instanceof Character)
                            && !(value instanceof Double) && !(value instanceof Float)
                            && !(value instanceof Integer) && !(value instanceof Long)
                            && !(value instanceof Short)) {
                        throw new IllegalArgumentException("SDK 广播含不可持久化参数");
                    }
                }
            }
            String intentUri = broadcastIntent.toUri(Intent.URI_INTENT_SCHEME);
            // Caps the stored URI at 16 * 1024 = 16384 characters.
            if (intentUri.length() > 16 * 1024) {
                throw new IllegalArgumentException("SDK 广播参数过大");
            }
            JobScheduler scheduler =
                    (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) throw new IllegalStateException("系统 JobScheduler 不可用");
            ComponentName service = new ComponentName(context, SdkReceiverRelayJobService.class);
            // Ids of all this app's pending jobs are reserved, including jobs for other services,
            // so the new job cannot replace any of them.
            List<JobInfo> pendingJobs = scheduler.getAllPendingJobs();
            Set<Integer> reservedIds = new HashSet<>();
            if (pendingJobs != null) {
                for (JobInfo pendingJob : pendingJobs) {
                    reservedIds.add(pendingJob.getId());
                    String pendingKind =
                            pendingJob.getExtras().getString(JobBridge.RELAY_KIND);
                    String pendingIntent =
                            pendingJob.getExtras().getString(JobBridge.RELAY_INTENT);
                    // A pending job with the same service, relay kind and URI already carries this
                    // broadcast, so nothing new is scheduled.
                    if (service.equals(pendingJob.getService())
                            && relayKind().equals(pendingKind)
                            && intentUri.equals(pendingIntent)) {
                        return;
                    }
                }
            }
            int jobId = -1;
            // Takes the lowest free id in a block of 128; if the first two are held by pending
            // jobs, the third is used, and if all 128 are held the broadcast is refused.
            for (int candidate = 0x53440000; candidate < 0x53440080; candidate++) {
                if (!reservedIds.contains(candidate)) {
                    jobId = candidate;
                    break;
                }
            }
            if (jobId == -1) throw new IllegalStateException("SDK 广播队列已满");
            PersistableBundle jobExtras = new PersistableBundle();
            jobExtras.putString(JobBridge.RELAY_KIND, relayKind());
            jobExtras.putString(JobBridge.RELAY_INTENT, intentUri);
            // An override deadline of 0 with no other constraints lets the job run as soon as it
            // is scheduled.
            JobInfo jobInfo = new JobInfo.Builder(jobId, service)
                    .setExtras(jobExtras)
                    .setOverrideDeadline(0L)
                    .build();
            if (scheduler.schedule(jobInfo) != JobScheduler.RESULT_SUCCESS) {
                throw new IllegalStateException("系统拒绝 SDK 广播作业");
            }
        } catch (Exception exception) {
            // Only the exception's class name is logged, not its message or the intent.
            Log.e("ShadowJob", "SDK 广播调度失败: " + exception.getClass().getSimpleName());
        }
    }

    /** 返回写入作业 extras 的中继类型，用于识别重复的待执行作业。 */
    protected abstract String relayKind();
}
