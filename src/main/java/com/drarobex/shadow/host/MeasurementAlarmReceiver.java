package com.drarobex.shadow.host;

import com.drarobex.shadow.api.JobBridge;

/** 统计 SDK 的闹钟广播，转为插件进程中的作业。 */
public final class MeasurementAlarmReceiver extends HostSdkReceiver {
    @Override
    protected String relayKind() {
        return JobBridge.MEASUREMENT_ALARM;
    }
}
