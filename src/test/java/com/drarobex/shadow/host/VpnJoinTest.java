/*
 * Follows a VPN connect from VpnBridge.startVpnService through HostVpnService to the plugin's
 * LchaService. The first HostVpnService loads the plugin cold, which installs VpnServiceFactory
 * but fails, so that service stops itself. A second service built from the same intent then finds
 * the factory and creates its delegate. delegate reads HostVpnService's private delegate field so
 * the test can check the delegate's class.
 */
package com.drarobex.shadow.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.drarobex.main.LchaService;
import com.drarobex.main.VpnServiceFactory;
import com.drarobex.shadow.api.VpnBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import unnamed.AppBootstrap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class VpnJoinTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void aConnectReachesLchaServiceThroughTheHostServiceAndADisconnectStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VpnBridge.startVpnService(new Intent(VpnBridge.ACTION_CONNECT));
        // The intent recorded on the application shadow is reused to build each service, as the
        // system would deliver it.
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(HostVpnService.class.getName(), connect.getComponent().getClassName());

        // Cold: the host loads the plugin, whose Application installs its factory as it attaches
        // and then stops on a hidden string in onCreate, so this service gives up.
        HostVpnService first = Robolectric.buildService(HostVpnService.class, connect).create().get();
        // The cold start answers START_STICKY and its stop comes later, so await idles the main
        // looper until the shadow records stopSelf.
        assertEquals(Service.START_STICKY, first.onStartCommand(connect, 0, 1));
        Screens.await(() -> shadowOf(first).isStoppedBySelf());
        assertTrue(VpnBridge.getFactory() instanceof VpnServiceFactory);

        // With the factory in place the start reaches LchaService, which refuses to connect
        // without a node, so the host drops its notification.
        HostVpnService service = Robolectric.buildService(HostVpnService.class, connect).create().get();
        // This is a fresh service instance, so the only thing carried over from the first one is
        // the factory held statically by VpnBridge.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(connect, 0, 2));
        assertTrue(delegate(service) instanceof LchaService);
        assertFalse(AppBootstrap.isConnecting());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Service.START_NOT_STICKY,
                service.onStartCommand(new Intent(VpnBridge.ACTION_DISCONNECT), 0, 3));
    }

    private static Object delegate(HostVpnService service) {
        try {
            // The field must be declared on HostVpnService itself, not on a superclass; a failed
            // lookup becomes an AssertionError.
            Field field = HostVpnService.class.getDeclaredField("delegate");
            field.setAccessible(true);
            return field.get(service);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
