/*
 * Builds the pieces the engine's workers need so tests can drive them over loopback. service gives
 * an LchaService with a permissive host API and an open write selector. flowKey rebuilds the key
 * flows are looked up by, and start runs a worker on a daemon thread.
 */
package unnamed;

import com.drarobex.main.LchaService;
import com.drarobex.shadow.api.VpnHostApi;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.channels.Selector;

/** The engine's workers as LchaService.startVpn wires them, without a TUN. */
public final class Engine {
    private Engine() {
    }

    /** An LchaService whose host protects every socket (loopback traffic needs no protecting). */
    public static LchaService service() throws IOException {
        // The proxy returns true for every boolean method and null for all others; a method with
        // another primitive return type would throw NullPointerException when that null is
        // unboxed.
        VpnHostApi host = (VpnHostApi) Proxy.newProxyInstance(VpnHostApi.class.getClassLoader(),
                new Class<?>[]{VpnHostApi.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
        LchaService service = new LchaService(host);
        service.writeSelector = Selector.open();
        return service;
    }

    /** The flow key PacketSender.run looks flows up by. */
    public static String flowKey(TunnelPacket p) {
        String sep = StringDecoder.decode("", "");
        TunnelPacket.Header h = p.isTcp() ? p.tcpHeader : p.udpHeader;
        return p.destinationAddress.getHostAddress() + sep + h.port + sep + h.sourcePort + (p.isTcp() ? 0 : 1) + (p.isDirect() ? 0 : 1);
    }

    public static Thread start(Runnable worker) {
        Thread thread = new Thread(worker);
        // A daemon thread, so a worker that keeps looping does not keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
