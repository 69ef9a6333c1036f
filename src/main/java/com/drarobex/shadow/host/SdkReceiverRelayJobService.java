package com.drarobex.shadow.host;

import android.app.job.JobParameters;

// 只接受已知的 SDK 广播类型。
public final class SdkReceiverRelayJobService extends HostPluginJobService {
    @Override
    protected String jobKind(JobParameters parameters) {
        // A missing extra or any other value throws instead of falling back to a default kind.
        String kind = parameters.getExtras().getString("shadow_relay_kind");
        if ("data-transport-alarm".equals(kind)
                || "measurement-alarm".equals(kind)) {
            return kind;
        }
        throw new IllegalArgumentException("未知 SDK 广播类型");
    }
}
