/*
 * Turns queued system jobs back into broadcasts inside the plugin. create accepts only the two
 * alarm kinds defined by JobBridge. Its delegate reads an intent URI from the job extras, clears
 * the component and delivers the intent through LocalBroadcastManager. Delivery is synchronous, so
 * the work is finished when onStartJob returns.
 */
package com.drarobex.main;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarobex.shadow.api.JobBridge;
import com.drarobex.shadow.api.JobDelegate;

import java.net.URISyntaxException;

/**
 * 插件侧的系统作业工厂：宿主把 SDK 闹钟广播转成作业，这里还原广播并投递给插件内的接收者。
 */
public final class SdkJobFactory implements JobBridge.Factory {
    private final Context context;

    public SdkJobFactory(Context context) {
        this.context = context;
    }

    @Override
    public JobDelegate create(String kind) {
        // Any other kind string, including null, is rejected with an exception rather than given a
        // delegate.
        if (!JobBridge.DATA_TRANSPORT_ALARM.equals(kind) && !JobBridge.MEASUREMENT_ALARM.equals(kind)) {
            throw new IllegalArgumentException("未知作业类型");
        }
        return new JobDelegate() {
            @Override
            public boolean onStartJob(JobParameters parameters, Completion completion) {
                Intent relayed;
                try {
                    // The relayed broadcast travels as a URI string in the job extras under
                    // JobBridge.RELAY_INTENT. A malformed URI is rethrown as
                    // IllegalArgumentException with the parse error as its cause.
                    relayed = Intent.parseUri(parameters.getExtras().getString(JobBridge.RELAY_INTENT),
                            Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException error) {
                    throw new IllegalArgumentException("中继广播无效", error);
                }
                // The component named the host's receiver; inside the plugin the action decides.
                relayed.setComponent(null);
                // sendBroadcastSync runs the matching local receivers on the calling thread before
                // it returns. That is why the completion object is never used and the method
                // returns false straight away.
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(relayed);
                return false;
            }

            @Override
            public boolean onStopJob(JobParameters parameters) {
                // Nothing runs in the background, so a stop request has nothing to cancel.
                return false;
            }

            @Override
            public void close() {
            }
        };
    }
}
