package com.drarobex.shadow.host;

import com.drarobex.shadow.api.JobBridge;

/** 数据上报 SDK 的闹钟广播，转为插件进程中的作业。 */
public final class DataTransportAlarmReceiver extends HostSdkReceiver {
    @Override
    protected String relayKind() {
        return JobBridge.DATA_TRANSPORT_ALARM;
    }
}
