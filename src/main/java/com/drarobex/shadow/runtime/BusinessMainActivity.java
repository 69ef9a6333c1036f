package com.drarobex.shadow.runtime;

import com.drarobex.main.activity.MainActivity;

/**
 * Shadow 为插件首页提供的宿主容器：清单把插件的 MainActivity 映射到这里，启动页据此等待首帧。
 */
public class BusinessMainActivity extends MainActivity {
}
