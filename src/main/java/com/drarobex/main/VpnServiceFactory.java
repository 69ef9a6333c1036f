/*
 * VPN factory for the plugin that gives the host's VpnService a new LchaService bound to the
 * supplied VpnHostApi.
 */
package com.drarobex.main;

import com.drarobex.shadow.api.VpnHostApi;
import com.drarobex.shadow.api.VpnPluginDelegate;
import com.drarobex.shadow.api.VpnPluginFactory;

/**
 * 插件侧的 VPN 工厂：宿主的 VpnService 启动时用它创建 {@link LchaService}，VPN 业务由后者完成。
 */
public final class VpnServiceFactory implements VpnPluginFactory {

    @Override
    public VpnPluginDelegate create(VpnHostApi hostApi) {
        // Each call builds a new delegate. No instance is cached or shared between calls.
        return new LchaService(hostApi);
    }
}
