/*
 * Empty subclass; its behavior is inherited from Shadow's PluginProcessService.
 */
package com.drarobex.shadow.host;

import com.tencent.shadow.dynamic.host.PluginProcessService;

public final class BusinessProcessService extends PluginProcessService {
}
