/*
 * Relay job service that accepts only the two known relay kinds from the job extras.
 */
package com.drarobex.shadow.host;

import android.app.job.JobParameters;

import com.drarobex.shadow.api.JobBridge;

// 只接受已知的 SDK 广播类型。
public final class SdkReceiverRelayJobService extends HostPluginJobService {
    @Override
    protected String jobKind(JobParameters parameters) {
        String kind = parameters.getExtras().getString(JobBridge.RELAY_KIND);
        if (JobBridge.DATA_TRANSPORT_ALARM.equals(kind)
                || JobBridge.MEASUREMENT_ALARM.equals(kind)) {
            return kind;
        }
        // A missing kind also ends here, since the equals calls are made on the constants.
        throw new IllegalArgumentException("未知 SDK 广播类型");
    }
}
