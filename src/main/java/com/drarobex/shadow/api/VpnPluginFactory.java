package com.drarobex.shadow.api;

/**
 * 插件提供的入口，用宿主 API 创建 VPN 插件实现。
 */
public interface VpnPluginFactory {
    /**
     * Called with the host API; the returned delegate gets the host service's lifecycle callbacks.
     */
    VpnPluginDelegate create(VpnHostApi hostApi);
}
