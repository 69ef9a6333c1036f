/*
 * Tests RequestTask against a local HttpServer whose handler builds its reply from the request
 * path and records each request in seen. Results are read through Events, which keeps, in order,
 * the codes the listener receives. The codes are 10 for response headers, 5 for a body, 4 and 8
 * during downloads, 9 for not modified and 0 for any failure. Checks that read codes right after a
 * call see only what arrived synchronously; the others poll with Screens.await, since delivery
 * happens on other threads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class HttpRequestTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while test threads read it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds any /200/slow handler until it is counted down, either by the test or by stop.
     */
    private final CountDownLatch slow = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        Screens.loadPlugin();
        // Port 0 lets the system choose a free port; the server listens on IPv4 loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stop() {
        // Releasing the latch first means no handler thread stays blocked on slow after the test.
        slow.countDown();
        server.stop(0);
    }

    /** Path "/<status>/<body>" answers that status and body; it records method, path, header and body. */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        // A path like /200/hello splits into "", "200" and "hello", so parts[1] is the status and
        // parts[2] the body; a path with fewer than two segments throws below.
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Recorded as method, path, X-Client value (null when absent) and body, so a GET with no
        // body ends in a space.
        seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst("X-Client") + " " + sent);
        if (parts[2].equals("slow")) {
            try {
                slow.await();
            } catch (InterruptedException ignored) {
            }
        }
        byte[] body = parts[2].getBytes(StandardCharsets.UTF_8);
        int status = Integer.parseInt(parts[1]);
        exchange.getResponseHeaders().add("X-Reply", "Yes");
        // A length of -1 tells HttpServer there is no body, which a 304 must not have.
        exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
        if (status != 304) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        // Uses localhost rather than the bound address so the name goes through the resolver,
        // whose IPv4-first cache entry the first test checks.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Every call type delivers headers (10) before the body (5). Header names arrive lower-cased,
     * hence the x-reply lookup.
     */
    @Test
    public void aRequestSendsHeadersAndFormAndReportsResponseHeadersThenTheBody() throws Exception {
        Events events = new Events();
        RequestTask task = new RequestTask().withHttpEvent(events);
        task.addHeader("X-Client", "infra");
        task.get(url("/200/hello"));
        Screens.await(() -> events.codes().contains(5));
        assertEquals(List.of(10, 5), events.codes());
        assertEquals("Yes", ((Map<?, ?>) events.data(10)).get("x-reply"));
        assertEquals("hello", events.data(5));
        assertEquals("GET /200/hello infra ", seen.get(0));

        Events posted = new Events();
        Map<String, String> form = new HashMap<>();
        form.put("a", "1");
        new RequestTask(posted).postWithParams(url("/200/ok"), form);
        Screens.await(() -> posted.codes().contains(5));
        assertEquals("POST /200/ok null a=1", seen.get(1));

        Events sync = new Events();
        // getSync delivers its events before returning, so no wait is needed.
        new RequestTask(sync).getSync(url("/200/now"));
        assertEquals("now", sync.data(5));

        // Names resolve through the engine's DNS, IPv4 first, so an IPv4-only server is reached.
        InetAddress[] cached = DnsResolver.getAddressArrayCache().get("localhost");
        assertTrue(cached[0] instanceof Inet4Address);
    }

    /**
     * A 404 or 302 still reports its headers (10) before failing with 0; a 304 ends with 9 instead
     * of 0.
     */
    @Test
    public void everyFailureReachesTheListenerAsEventZero() throws Exception {
        // Failures before the call exists (blank or bad URL, bad header, no network) used to be silent.
        assertEquals(List.of(0), run("", null));
        assertEquals(List.of(0), run("not a url", null));
        assertEquals(List.of(0), run(url("/200/x"), "bad\nvalue"));
        assertEquals(List.of(10, 0), async(url("/404/gone")));
        assertEquals(List.of(10, 0), async(url("/302/nowhere")));
        assertEquals(List.of(10, 9), async(url("/304/same")));
        assertEquals(3, seen.size()); // the request with the bad header never went out

        // Opening and then closing a socket leaves a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        assertEquals(List.of(0), async("http://127.0.0.1:" + closed.getLocalPort() + "/"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        // Without a network, the failure comes before any request goes out, so seen stays at 3.
        assertEquals(List.of(0), run(url("/200/x"), null));
        assertEquals(3, seen.size());
    }

    @Test
    public void networkTypeFollowsTheActiveTransport() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_ETHERNET};
        // Expected codes are wifi 3, cellular 1 and ethernet 2; the fourth slot checks that null
        // capabilities give -1.
        int[] found = new int[4];
        for (int i = 0; i < types.length; i++) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(types[i]);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            found[i] = NetworkUtils.getNetworkType(app);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        found[3] = NetworkUtils.getNetworkType(app);
        assertArrayEquals(new int[] {3, 1, 2, -1}, found);
    }

    /**
     * A 206 reply means the range was honoured, so the body is appended to the existing head-; a
     * 200 reply sends the whole file, which replaces the partial one.
     */
    @Test
    public void aDownloadAppendsOnlyToPartialContent() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.part");
        Files.writeString(file.toPath(), "head-");
        Events events = new Events();
        new RequestTask(events).download(url("/206/tail"), file.getPath());
        // Event 8 follows each written chunk; the closing event 7 stops on AppUtils (hidden charset).
        Screens.await(() -> events.codes().contains(8));
        assertEquals("head-tail", Files.readString(file.toPath()));
        // contentLength is the length of this response body, 4 for tail, not the file total of 9.
        assertEquals(4, ((DownloadInfo) events.data(4)).contentLength);
        assertEquals(4, ((DownloadInfo) events.data(8)).bytesDone);

        // A server that ignores the range sends the whole file, which replaces the partial one.
        Events again = new Events();
        new RequestTask(again).download(url("/200/whole"), file.getPath());
        Screens.await(() -> again.codes().contains(8));
        assertEquals("whole", Files.readString(file.toPath()));
    }

    /**
     * Calling cancel before a request does not mute a later one, since events still gets the body.
     * Cancelling during a blocked getSync drops every event, even the headers that arrive once the
     * latch opens.
     */
    @Test
    public void aCanceledRequestStaysSilent() throws Exception {
        Events events = new Events();
        RequestTask idle = new RequestTask(events);
        idle.cancel();
        idle.get(url("/200/still"));
        Screens.await(() -> events.codes().contains(5));

        Events canceled = new Events();
        RequestTask task = new RequestTask(canceled);
        Thread caller = new Thread(() -> task.getSync(url("/200/slow")));
        caller.start();
        // Two entries mean the second request has reached the handler and is now blocked on slow.
        Screens.await(() -> seen.size() == 2);
        task.cancel();
        slow.countDown();
        caller.join();
        assertEquals(List.of(), canceled.codes());
    }

    @Test
    public void httpsGoesThroughTheSystemProxy() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after five seconds rather than hanging if no CONNECT arrives.
            proxy.setSoTimeout(5000);
            // These are the standard Java proxy properties; they are cleared in finally so later
            // tests in the same JVM connect directly.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            Events events = new Events();
            new RequestTask(events).get("https://example.invalid/x");
            try (Socket client = proxy.accept()) {
                String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                // The target host and port 443 arrive in the CONNECT line for the proxy to open.
                assertEquals("CONNECT example.invalid:443 HTTP/1.1", line);
                OutputStream out = client.getOutputStream();
                // A 403 to CONNECT refuses the tunnel, and the task reports that as failure 0.
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Screens.await(() -> events.codes().contains(0));
            }
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    private static List<Integer> run(String url, String header) {
        // Does not wait: the result holds only the events delivered before get returned, which is
        // how the synchronous failures are checked.
        Events events = new Events();
        RequestTask task = new RequestTask(events);
        if (header != null) task.addHeader("X-Client", header);
        task.get(url);
        return events.codes();
    }

    private static List<Integer> async(String url) throws InterruptedException {
        Events events = new Events();
        new RequestTask(events).get(url);
        // 0 and 9 are the final codes in these cases; 10 may arrive before either.
        Screens.await(() -> events.codes().contains(0) || events.codes().contains(9));
        return events.codes();
    }

    /**
     * Synchronized because events arrive on request threads while the test polls.
     */
    static final class Events implements HttpEventListener {
        private final List<Integer> codes = new ArrayList<>();
        private final List<Object> data = new ArrayList<>();

        @Override public synchronized void onEvent(AbstractHttpRequest request, int event, Object value) {
            codes.add(event);
            data.add(value);
        }

        synchronized List<Integer> codes() {
            // Returns a copy, so the caller can read it while more events are added.
            return new ArrayList<>(codes);
        }

        synchronized Object data(int code) {
            // Gives the value of the first event with that code; a missing code makes indexOf
            // return -1, and get then throws.
            return data.get(codes.indexOf(code));
        }
    }
}
