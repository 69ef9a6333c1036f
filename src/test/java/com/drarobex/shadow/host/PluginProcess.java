/*
 * Robolectric shadow of Application that reports the process name ending in ":plugin", so code
 * that checks its process name behaves as it would in that process.
 */
package com.drarobex.shadow.host;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** Plays the ":plugin" process, which Robolectric's single process cannot be by name. */
@Implements(Application.class)
public class PluginProcess extends ShadowApplication {
    @Implementation
    protected static String getProcessName() {
        return "com.abjlvcha.main:plugin";
    }
}
