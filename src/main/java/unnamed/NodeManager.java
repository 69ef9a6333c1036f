/*
 * Keeps the catalog of VPN regions and their servers, chooses which server address the tunnel
 * uses, and reacts when that server stops answering. Server lists come from a signed network
 * request (requestNodeList) or from stored preferences (loadSettings, loadNodeList), are parsed
 * into Region objects holding ServerConfig entries, and are then ranked by measured latency in
 * selectBestNodes, which stores the ranked list and a best node. getAddress resolves and caches an
 * address through selectNextAddress, whose choice depends on route mode, selected region,
 * exclusions and server tag; resetCurrentNode drops that cache so the next call picks again.
 * probeHost checks reachability in the background and, when both probes fail, reranks the servers
 * and may fetch the list again. State lives in a lazily created shared instance plus static maps
 * read from several threads, and the UI is told of changes through numbered messages posted via
 * AppBootstrap.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.abjlvcha.main.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeManager {

    /**
     * Defaults to 1, which isDefaultMode treats as the default mode; setNetworkMode persists
     * changes and loadSettings restores the saved value.
     */
    public int networkMode = 1;
    /**
     * Set whenever selectNextAddress settles on a node, and cleared by resetCurrentNode together
     * with the cached address.
     */
    public volatile ServerConfig currentNode;
    /**
     * Addresses that isExcluded, pickNode and selectNextAddress skip; a successful node list
     * response clears it before the new regions are installed.
     */
    public CopyOnWriteArrayList excludedAddresses;
    /**
     * Used as a set of host names: the values are placeholder objects and only key presence
     * matters to isHostBlocked.
     */
    public static ConcurrentHashMap hosts = new ConcurrentHashMap();
    /**
     * Region id to Region; requestNodeList and loadSettings replace the whole map instead of
     * editing it in place.
     */
    public static ConcurrentHashMap regions = new ConcurrentHashMap();
    /**
     * Regions that have at least one address of type 4; parseRegionArray rebuilds it on every
     * call, even for empty input, so it follows the most recent parse.
     */
    public static ConcurrentHashMap typedRegions = new ConcurrentHashMap();
    public static volatile NodeManager instance;
    /**
     * 0 means automatic choice; any other value restricts node selection to that region id.
     */
    public int selectedRegion = 0;
    /**
     * Chooses a branch in selectNextAddress: 1 prefers the last used node, 2 prefers the fastest
     * measured node of the last node's region, and other values go straight to the ranked list.
     */
    public int routeMode = 0;
    public String serverName = null;
    public String serverTag = null;
    public boolean enabled = false;
    public volatile boolean updating = false;
    /**
     * Addresses with a probe in flight; probeHost synchronizes on this list to drop a second probe
     * for the same address.
     */
    public ArrayList pendingHosts = new ArrayList();
    public Runnable refreshTask;
    /**
     * Set when a node list request is posted; probeHost refetches only if more than 600000 ms (10
     * minutes) have passed since then.
     */
    public long lastRequestTime;
    /**
     * Non-null while a node list request is outstanding, which makes requestNodeList ignore
     * further calls.
     */
    public RequestTask nodeListRequest;
    /**
     * When selectBestNodes sets it, sorted by ascending latency; when loadNodeList sets it, in the
     * stored order.
     */
    public volatile List nodeList;


    /**
     * Node chosen by pickNode in the last ranking; it can be null when no node passed the latency
     * limit.
     */
    public volatile ServerConfig bestNode;
    /**
     * Node most recently picked or restored from storage; it backs route modes 1 and 2 and the
     * fallbacks in selectNextAddress and getActiveRegion.
     */
    public ServerConfig lastNode;
    /**
     * Cache filled by getAddress and cleared by resetCurrentNode.
     */
    public volatile InetSocketAddress currentAddress;
    /**
     * Text form of currentAddress, kept and cleared together with it.
     */
    public volatile String addressString;

    public NodeManager() {
        // Lets callers schedule a node list refresh as a plain Runnable.
        refreshTask = NodeManager.this::refreshNodes;
        lastRequestTime = 0;
        // Route mode is restored from preferences at construction, while the other settings wait
        // for loadSettings.
        routeMode = SpHelper.getInstance().getInt(StringDecoder.decode("", ""), 0);
    }

    // Reports whether a VPN is active on the device.
    public static boolean isNetworkConnected(Context context) {
        // The test-mode switch short-circuits every other check.
        if (isTestModeEnabled()) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(StringDecoder.decode("", ""));
        // The legacy VPN network type is checked first, and the capability check below runs only
        // on API 23 or newer, where getActiveNetwork exists.
        NetworkInfo vpnInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (vpnInfo != null && vpnInfo.isConnected()) return true;
        if (Build.VERSION.SDK_INT >= 23) {
            Network activeNetwork = manager.getActiveNetwork();
            try {
                NetworkCapabilities nc = manager.getNetworkCapabilities(activeNetwork);
                // Both the VPN transport and internet capability are required, so a VPN network
                // without internet access does not count.
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            } catch (Throwable x) {
                // capabilities unavailable, treat as not connected
            }
        }
        return false;
    }

    /**
     * Looks only at the default region and returns true as soon as one of its nodes has type 1; a
     * missing map or region gives false.
     */
    public static boolean hasConnectedNode() {
        ConcurrentHashMap regionsMap = regions;
        if (regionsMap == null) return false;
        Region r = (Region) regionsMap.get(RegionIds.defaultId);
        if (r == null) return false;
        List nodes = r.nodes;
        Iterator i = nodes.iterator();
        while (i.hasNext()) {
            ServerConfig node = (ServerConfig) i.next();
            if (node.type == 1) return true;
        }
        return false;
    }


    /**
     * True when the host name was recorded, either by blockHost or by parseRegionArray for hosts
     * that match no pattern.
     */
    public static boolean isHostBlocked(String s) {
        return hosts.get(s) != null;
    }

    public static void blockHost(String s) {
        hosts.put(s, new Object());
    }

    // Without a host name the given address is connected to directly; with a host name
    // the probe only counts as successful when connecting to that host fails.
    public static boolean probeAddress(String hostName, InetSocketAddress addr) throws IOException {
        // In the direct case a failed connect throws out of this method; in the host case a
        // successful connect throws IOException, so a true return is the only non-exceptional
        // result.
        boolean reachable;
        Socket socket = new Socket();
        try {
            // Port 0 binds an ephemeral local port, so the socket exists before protect is called
            // and its traffic bypasses the VPN tunnel.
            InetSocketAddress local = new InetSocketAddress(0);
            socket.bind(local);
            if (AppBootstrap.vpnService != null) {
                AppBootstrap.vpnService.protect(socket);
            }
            reachable = false;
            if (AppUtils.isBlank(hostName)) {
                socket.connect(addr, 5000);
                reachable = true;
            } else {
                try {
                    InetSocketAddress remote = new InetSocketAddress(hostName, 443);
                    socket.connect(remote, 1000);
                } catch (Throwable x) {
                    x.printStackTrace();
                    reachable = true;
                }
                if (!reachable) {
                    throw new IOException();
                }
            }
            return reachable;
        } finally {
            // Closing in finally releases the socket whether the probe returned or threw.
            socket.close();
        }
    }

    /**
     * Enabled only when the first property is non-empty and the second parses to a non-zero
     * integer; non-numeric text in the second makes parseInt throw NumberFormatException.
     */
    public static boolean isTestModeEnabled() {
        String property = System.getProperty(StringDecoder.decode("", ""));
        int number = 0;
        String numberText = System.getProperty(StringDecoder.decode("", ""));
        if (!TextUtils.isEmpty(numberText)) {
            number = Integer.parseInt(numberText);
        }
        return !TextUtils.isEmpty(property) && number != 0;

    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized fast path see a fully
     * built instance, and the second null check stops two threads from both constructing one.
     */
    public static NodeManager getInstance() {
        if (instance != null) return instance;
        synchronized (NodeManager.class) {
            if (instance == null) {
                instance = new NodeManager();
            }
        }
        return instance;
    }


    /**
     * If getAddress returns null, the cached text becomes "null" and stays until resetCurrentNode
     * clears it.
     */
    public synchronized String getAddressString() {
        if (addressString == null) {
            InetSocketAddress address = getAddress();
            addressString = String.valueOf(address);
        }
        return addressString;
    }

    public String getRegionName() {
        String name;
        int ai = getActiveRegion();
        // Id 0 and unknown ids fall back to the region_america string here, while
        // getRegionNameById uses region_auto for the same cases.
        if (ai == 0) {
            name = AppBootstrap.getString(R.string.region_america);
        } else {
            Region ri = (Region) regions.get(ai);
            if (ri != null) {
                name = ri.name;
            } else {
                name = AppBootstrap.getString(R.string.region_america);
            }
        }
        return name;
    }

    public String getRegionNameById(int id) {
        String name;
        if (id == 0) {
            name = AppBootstrap.getString(R.string.region_auto);
        } else {
            Region ri = (Region) regions.get(id);
            if (ri != null) {
                name = ri.name;
            } else {
                name = AppBootstrap.getString(R.string.region_auto);
            }
        }
        return name;
    }

    /**
     * With a fixed selection that id wins; otherwise the region comes from the first of
     * currentNode, lastNode (when route mode is not 0), bestNode, lastNode again, then the default
     * region id.
     */
    public int getActiveRegion() {
        int id = selectedRegion;
        if (id == 0) {
            if (currentNode != null) {
                id = currentNode.regionId;
            } else if (getRouteMode() != 0 && lastNode != null) {
                id = lastNode.regionId;
            } else if (bestNode != null) {
                id = bestNode.regionId;
            } else if (lastNode != null) {
                id = lastNode.regionId;
            } else {
                id = RegionIds.defaultId;
            }
        }
        return id;
    }

    /**
     * Only the first node of the region in nodeList is used; in typed mode, nodes that are not
     * type 4 are skipped first. Long.MAX_VALUE marks a node without a measurement and yields -1.
     */
    public long getLatency(int regionId, boolean typed) {
        ServerConfig p;
        long latency;
        try {
            if (nodeList == null) return -1L;
            int len = nodeList.size();
            for (int i = 0; i < len; i++) {
                p = (ServerConfig) nodeList.get(i);
                if (p.regionId == regionId) {
                    if (!typed) {
                        latency = p.latencyNanos;
                        if (latency == Long.MAX_VALUE) return -1L;
                        // Dividing nanoseconds by 2000000 gives half the value in milliseconds,
                        // for example 40000000 ns becomes 20.
                        return latency / 2000000;

                    } else {
                        if (p.type != 4) continue;
                        latency = p.latencyNanos;
                        if (latency == Long.MAX_VALUE) break;
                        return latency / 2000000;

                    }
                }
            }
        } catch (Throwable px) {
            px.printStackTrace();
        }
        return -1L;
    }

    /**
     * Region ids in ascending order, or an empty array when no regions are loaded.
     */
    public Integer[] getRegionIds() {
        Set ids = regions.keySet();
        if (ids != null && ids.size() > 0) {
            Integer[] values = (Integer[]) ids.toArray(new Integer[ids.size()]);
            Arrays.sort(values);
            return values;
        } else {
            return new Integer[0];
        }
    }

    public synchronized int getSelectedRegion() {
        return selectedRegion;
    }

    public boolean hasTypedRegions() {
        return typedRegions != null && typedRegions.size() > 0;
    }

    public boolean hasNoAddress() {
        return getAddress() == null;
    }

    /**
     * False when the list is null or empty; otherwise the check uses InetSocketAddress.equals.
     */
    public boolean isExcluded(InetSocketAddress address) {
        if (excludedAddresses == null || excludedAddresses.size() <= 0 || !excludedAddresses.contains(address))
            return false;
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized boolean isDefaultMode() {
        return networkMode == 1;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * True only when the IPv6 flag is set and the current address is an IPv6 address; calling
     * getAddress here can trigger a node selection.
     */
    public boolean useIpv6() {
        if (!NetConfig.ipv6Enabled) return false;
        InetSocketAddress address = getAddress();
        return address != null && (address.getAddress() instanceof Inet6Address);
    }

    /**
     * False when there is no last node or a fixed region differs from it; true when no ranking
     * exists yet; otherwise true only if the same address appears in nodeList with a measured
     * latency.
     */
    public boolean isCurrentNodeInList() {
        boolean isOk = false;
        if (lastNode == null ||
                (selectedRegion != 0 && selectedRegion != lastNode.regionId)) {
            return false;
        }
        if (nodeList == null) {
            return true;
        }
        List l = nodeList;
        int size = l.size();
        for (int i = 0; i < size; ++i) {
            ServerConfig p = (ServerConfig) l.get(i);
            if (p.address.equals(lastNode.address)) {
                isOk = p.latencyNanos != Long.MAX_VALUE;
                break;
            }
        }
        return isOk;
    }


    /**
     * The order matters: the cached node is dropped first, regions are restored before the last
     * node so region lookups work, and loadNodeList runs last. A corrupt regions string is logged
     * and the previous regions map is kept.
     */
    public void loadSettings() {
        resetCurrentNode();
        enabled = SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""), false);
        String regionsJson = SpHelper.getInstance().getString(StringDecoder.decode("", ""), null);
        if (regionsJson != null) {
            try {
                regions = parseRegions(regionsJson);
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
        selectedRegion = SpHelper.getInstance().getInt(StringDecoder.decode("", ""), 0);
        String latencyJson = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
        if (!TextUtils.isEmpty(latencyJson)) {
            lastNode = new ServerConfig(latencyJson);
        }
        networkMode = SpHelper.getInstance().getInt(StringDecoder.decode("", ""), 1);
        loadNodeList();
    }

    /**
     * nodeList is replaced only after every element of the stored array has parsed; a
     * JSONException leaves the previous list in place.
     */
    public void loadNodeList() {
        String data = SpHelper.getInstance().getString(StringDecoder.decode("", ""), null);
        if (!AppUtils.isBlank(data)) {
            ArrayList<ServerConfig> tmp = new ArrayList<ServerConfig>();
            try {
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    ServerConfig server = new ServerConfig(jsonArray.getString(i));
                    tmp.add(server);
                }
                nodeList = tmp;
                resetCurrentNode();
                // Posts message 1001, the same code selectBestNodes posts when ranking finishes or
                // stops early.
                AppBootstrap.sendEmptyMessage(1001);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ConcurrentHashMap parseRegions(String jsonStr) throws JSONException {
        JSONArray configArray = new JSONArray(jsonStr);
        return parseRegionArray(configArray);
    }

    /**
     * Entries sharing a key fill the same Region: later entries overwrite name, label, dns and
     * group tag, and their addresses are appended to its nodes.
     */
    public ConcurrentHashMap parseRegionArray(JSONArray configArray) throws JSONException {
        ConcurrentHashMap newRegions = new ConcurrentHashMap();
        typedRegions = new ConcurrentHashMap();
        if (configArray == null || configArray.length() == 0) {
            return newRegions;
        }
        for (int i = 0; i < configArray.length(); ++i) {
            JSONObject regionObj = configArray.optJSONObject(i);
            int key = regionObj.optInt(StringDecoder.decode("", ""));
            String name = regionObj.optString(StringDecoder.decode("", ""));
            String label = regionObj.optString(StringDecoder.decode("", ""));
            String dns = regionObj.optString(StringDecoder.decode("", ""));
            String groupTag = regionObj.optString(StringDecoder.decode("", ""));
            Region ri = (Region) newRegions.get(key);
            if (ri == null) {
                ri = new Region();
                newRegions.put(key, ri);
            }
            ri.name = name;
            ri.id = key;
            ri.label = label;
            ri.dns = dns;
            ri.groupTag = groupTag;
            JSONArray addrArray = regionObj.optJSONArray(StringDecoder.decode("", ""));
            if (addrArray != null && addrArray.length() != 0) {
                for (int j = 0; j < addrArray.length(); ++j) {
                    JSONObject addrJson = addrArray.getJSONObject(j);
                    int flags = addrJson.optInt(StringDecoder.decode("", ""));
                    String addrString = addrJson.optString(StringDecoder.decode("", ""));
                    // Address strings missing either marker are skipped without error.
                    if (!addrString.contains(StringDecoder.decode("", "")) || !addrString.contains(StringDecoder.decode("", ""))) {
                        continue;
                    }
                    int port = 0;
                    try {
                        // The port is the text after the last separator; text that is not a number
                        // makes the entry be skipped.
                        String portStr = addrString.substring(addrString.lastIndexOf(StringDecoder.decode("", "")) + 1);
                        port = Integer.parseInt(portStr);
                    } catch (Throwable x) {
                        continue;
                    }
                    // Type defaults to 1; type 4 also registers the region in typedRegions, which
                    // copies the region's details but holds no nodes.
                    int type = addrJson.optInt(StringDecoder.decode("", ""), 1);
                    if (type == 4) {
                        Region typedRegion = (Region) typedRegions.get(key);
                        if (typedRegion == null) {
                            typedRegion = new Region();
                            typedRegion.name = name;
                            typedRegion.id = key;
                            typedRegion.label = label;
                            typedRegion.dns = dns;
                            typedRegion.groupTag = groupTag;
                            typedRegions.put(key, typedRegion);
                        }
                    }
                    ServerConfig srv = new ServerConfig();
                    srv.regionId = key;
                    String hostName;
                    if (addrString.contains(StringDecoder.decode("", ""))) {
                        hostName = addrString.substring(addrString.indexOf(StringDecoder.decode("", "")) + 1, addrString.indexOf(StringDecoder.decode("", "")));

                    } else {
                        // Without the bracket-style marker the host is the part before the first
                        // separator, with its first character dropped.
                        hostName = addrString.split(StringDecoder.decode("", ""))[0].substring(1);
                    }
                    // Hosts that match no pattern are recorded in hosts, which makes isHostBlocked
                    // true for them.
                    if (!AppUtils.matchesAnyPattern(hostName)) {
                        hosts.put(hostName, new Object());
                    }
                    // The String constructor of InetSocketAddress tries to resolve the host name,
                    // and a port outside 0 to 65535 makes it throw, which ends the whole parse.
                    srv.address = new InetSocketAddress(hostName, port);
                    srv.rawAddress = addrString;
                    srv.flags = flags;
                    srv.type = type;
                    ri.nodes.add(srv);
                }
            }
        }
        return newRegions;
    }

    public void refreshNodes() {
        requestNodeList(null);
    }

    /**
     * Clearing these three fields, and shutting down the connection pool, makes the next
     * getAddress call run selectNextAddress again.
     */
    public synchronized void resetCurrentNode() {
        ConnectionPool.getInstance().shutdown();
        currentAddress = null;
        addressString = null;
        currentNode = null;
    }

    public synchronized void setNetworkMode(int mode) {
        networkMode = mode;
        resetCurrentNode();
        SpHelper.getInstance().saveInt(StringDecoder.decode("", ""), networkMode);
    }

    /**
     * Unlike setNetworkMode and setRegionId, this does not reset the current node, so the new mode
     * applies at the next selection.
     */
    public void setRouteMode(int mode) {
        routeMode = mode;
        SpHelper.getInstance().saveInt(StringDecoder.decode("", ""), routeMode);
    }

    public synchronized void setRegionId(int id) {
        selectedRegion = id;
        SpHelper.getInstance().saveInt(StringDecoder.decode("", ""), selectedRegion);
        resetCurrentNode();
    }

    /**
     * updating stays true while this method runs; message 1008 is posted at the start and 1001 on
     * each early return and at the end of the callback.
     */
    public void selectBestNodes() {
        updating = true;
        try {
            AppBootstrap.sendEmptyMessage(1008);
            if (regions.isEmpty()) {
                AppBootstrap.sendEmptyMessage(1001);
                return;
            }
            int nwType = NetworkUtils.getNetworkType(AppBootstrap.getApplication());
            if (nwType == -1) {
                AppBootstrap.sendEmptyMessage(1001);
                return;
            }
            // When another VPN is active and the app is not connecting, ranking stops; the toast
            // asking to close the other VPN shows only if an activity is on top and busy is set.
            if (isNetworkConnected(AppBootstrap.getApplication())) {
                if (!AppBootstrap.isConnecting()) {
                    AppBootstrap.runOnMainThread(() -> {
                        if (AppBootstrap.getTopActivity() != null && AppBootstrap.busy) {
                            Toast.makeText(AppBootstrap.getTopActivity(), AppBootstrap.getString(R.string.close_other_vpn), Toast.LENGTH_SHORT).show();
                        }
                    });
                    AppBootstrap.sendEmptyMessage(1001);
                    return;
                }
            }
            // A state of -1 is settled once here, based on whether the network type is 3.
            if (LchaService.vpnState == -1) {
                if (NetworkUtils.getNetworkType(AppBootstrap.getApplication()) == 3) {
                    LchaService.vpnState = 1;
                } else {
                    LchaService.vpnState = 2;
                }
            }
            // Nodes from every region are ranked together, so the best node can come from any
            // region.
            ArrayList list = new ArrayList();
            Set regionIds = regions.keySet();
            for (Object regionId : regionIds) {
                Region region = (Region) regions.get(regionId);
                for (Object node : region.nodes) {
                    ServerConfig server = (ServerConfig) node;
                    list.add(server);
                }
            }
            if (list.isEmpty()) {
                AppBootstrap.sendEmptyMessage(1001);
                return;
            }
            ListProcessor.process(list, (candidates) -> {
                ServerConfig[] sorted = new ServerConfig[candidates.size()];
                candidates.toArray(sorted);
                // Comparing instead of subtracting keeps nodes marked Long.MAX_VALUE last without
                // long overflow.
                Arrays.sort(sorted, (e1, e2) -> {
                    if (e1.latencyNanos < e2.latencyNanos) return -1;
                    if (e1.latencyNanos > e2.latencyNanos) return 1;
                    return 0;
                });
                List newNodeList = Arrays.asList(sorted);
                Bundle bundle = new Bundle();
                ServerConfig picked = pickNode(newNodeList, bundle, false);
                if (picked != null) {
                    bestNode = picked;
                    // The best node becomes the stored last node only in automatic region choice
                    // with route mode 0, so a user's fixed choice is not overwritten.
                    if (selectedRegion == 0 && getRouteMode() == 0) {
                        SpHelper.getInstance().saveString(StringDecoder.decode("", ""), bestNode.toString());
                    }
                    JSONArray stored = new JSONArray();
                    for (ServerConfig server : (List<ServerConfig>) newNodeList) {
                        stored.put(server.toString());
                    }
                    String nodeListJson = stored.toString();
                    SpHelper.getInstance().saveString(StringDecoder.decode("", ""), nodeListJson);
                    this.nodeList = newNodeList;
                } else {
                    if (this.nodeList != null) {
                        // Copied first because Arrays.asList gives a fixed-size list whose remove
                        // would throw.
                        this.nodeList = new ArrayList(this.nodeList);
                        for (int i = 0; i < this.nodeList.size(); ++i) {
                            ServerConfig server = (ServerConfig) this.nodeList.get(i);
                            Region region = (Region) regions.get(server.regionId);
                            // Entries whose region is gone, or whose address no longer appears in
                            // that region, are removed; decrementing i revisits the element that
                            // slid into the removed slot.
                            if (region == null) {
                                this.nodeList.remove(i);
                                --i;
                                continue;
                            }
                            boolean listed = false;
                            for (Object node : region.nodes) {
                                listed |= ((ServerConfig) node).address.equals(server.address);
                            }
                            if (!listed) {
                                this.nodeList.remove(i);
                                --i;
                            }
                        }
                    }
                    // bestNode can become null here when the pruned list is empty or its first
                    // eligible node is too slow.
                    bestNode = pickNode(nodeList, new Bundle(), false);
                }
                resetCurrentNode();
                FirebaseAnalytics.getInstance(AppBootstrap.getApplication()).logEvent(StringDecoder.decode("", ""), bundle);
                AppBootstrap.sendEmptyMessage(1001);
            });
        } finally {
            updating = false;
        }
    }

    public synchronized void resetState() {
        resetCurrentNode();
    }

    /**
     * False when serverTag is null, since equals on a null argument returns false.
     */
    public boolean matchesServerTag() {
        return StringDecoder.decode("", "").equals(serverTag);
    }


    /**
     * Probes run only while connecting with a VPN service and a known network type; the address
     * argument serves only as the key that stops duplicate probes.
     */
    public void probeHost(String address) {
        if (!AppBootstrap.isConnecting() || AppBootstrap.vpnService == null) return;
        if (NetworkUtils.getNetworkType(AppBootstrap.getApplication()) == -1) return;
        if (address == null) return;
        synchronized (pendingHosts) {
            if (pendingHosts.contains(address)) return;
            pendingHosts.add(address);
        }
        BackgroundExecutor.execute(() -> {
            List tasks = new ArrayList();
            // The first task connects to the decoded host name and succeeds only if that connect
            // fails; the second connects directly to the current server address.
            tasks.add((Callable<Boolean>) () -> {
                return probeAddress(StringDecoder.decode("", ""), null);
            });
            tasks.add((Callable<Boolean>) () -> {
                return probeAddress(null, this.getAddress());
            });
            boolean ok = false;
            ExecutorService taskExecutor = Executors.newCachedThreadPool();
            try {
                // invokeAny returns the result of the first task that finishes without throwing,
                // so ok is true if either probe succeeds; both failing raises ExecutionException
                // and leaves ok false.
                Boolean first = (Boolean) taskExecutor.invokeAny(tasks);
                ok = first;
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            } finally {
                taskExecutor.shutdown();
            }
            // When both probes fail and a network is present, the nodes are reranked, an event
            // with the next address and VIP level is logged, and the list is refetched if the last
            // request is over 10 minutes old.
            if (!ok && NetworkUtils.getNetworkType(AppBootstrap.getApplication()) != -1) {
                selectBestNodes();
                Bundle b = new Bundle();
                b.putString(StringDecoder.decode("", ""), String.valueOf(selectNextAddress()));
                b.putString(StringDecoder.decode("", ""), UserManager.getInstance().getVipLevel() + "");
                FirebaseAnalytics.getInstance(AppBootstrap.getApplication()).logEvent(StringDecoder.decode("", ""), b);
                if (TimeTicker.now() - lastRequestTime > 600000L) {
                    refreshNodes();
                }
            }
            // Removing the key lets a later failure trigger a new probe for the same address.
            synchronized (pendingHosts) {
                pendingHosts.remove(address);

            }
        });

    }

    public String getServerName() {
        return serverName;
    }

    public String getServerTag() {
        return serverTag;
    }


    /**
     * Region 0, an unknown region or a blank DNS value all give the same decoded default.
     */
    public String getRegionDns() {
        int ai = getActiveRegion();
        if (ai == 0) {
            return StringDecoder.decode("", "");
        }
        Region ri = (Region) regions.get(ai);
        if (ri != null && !AppUtils.isBlank(ri.dns)) {
            return ri.dns;
        }
        return StringDecoder.decode("", "");
    }

    /**
     * The first node passing the checks decides the result: it is returned if vipMode is set or
     * its latency is at most 1000000000 ns (one second), and otherwise null is returned without
     * trying later nodes. With the latency-sorted list from selectBestNodes, later nodes are no
     * faster.
     */
    public final ServerConfig pickNode(List list, Bundle bundle, boolean vipMode) {
        if (list == null || list.isEmpty()) return null;
        // A background server probe uses the first list address and is skipped in strict or proxy
        // mode.
        BackgroundExecutor.execute(() -> {
            InetSocketAddress probeAddress = ((ServerConfig) list.get(0)).address;
            if (NetConfig.strictMode) {
                probeAddress = new InetSocketAddress(NetConfig.primaryHost, 45777);
            }
            if (NetConfig.strictMode || NetConfig.useProxy) return;
            AppBootstrap.probeServer(probeAddress);

        });
        for (int i = 0; i < list.size(); ++i) {
            ServerConfig server = (ServerConfig) list.get(i);
            // Nodes whose region group tag equals a non-blank serverTag, excluded addresses and
            // the hidden region are passed over.
            if (!AppUtils.isBlank(serverTag) && serverTag.equals(((Region) regions.get(server.regionId)).groupTag)) {
            } else if (isExcluded(server.address)) {
            } else if (server.regionId != RegionIds.hiddenId) {
                bundle.putString(StringDecoder.decode("", ""), getRegionNameById(server.regionId));
                bundle.putString(StringDecoder.decode("", ""), server.address.toString());
                if (!AppUtils.isBlank(getServerName())) {
                    // Logged latency is in milliseconds, for example 350000000 ns is logged as
                    // 350.
                    bundle.putString(StringDecoder.decode("", ""), server.address + StringDecoder.decode("", "") + getServerName() + StringDecoder.decode("", "") + server.latencyNanos / 1000000);
                    bundle.putString(StringDecoder.decode("", ""), getServerName());
                } else {
                    bundle.putString(StringDecoder.decode("", ""), server.address + StringDecoder.decode("", "") + server.latencyNanos / 1000000);
                }
                if (vipMode || server.latencyNanos <= 1000000000) {
                    return server;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Sorted ids of regions holding type 4 addresses, or an empty array when there are none.
     */
    public Integer[] getTypedRegionIds() {
        if (!hasTypedRegions()) {
            return new Integer[0];
        }
        Set ids = typedRegions.keySet();
        if (ids != null && ids.size() > 0) {
            Integer[] values = (Integer[]) ids.toArray(new Integer[ids.size()]);
            Arrays.sort(values);
            return values;
        } else {
            return new Integer[0];
        }
    }

    /**
     * Does nothing while a request is outstanding or no user is logged in.
     */
    public void requestNodeList(CompletionCallback onRefreshed) {
        if (nodeListRequest != null || !UserManager.getInstance().isLoggedIn()) return;
        nodeListRequest = new RequestTask();
        nodeListRequest.attachListener((task, status, obj) -> {
            // Status 0 is handled as a failed request and status 5 as a delivered response; any
            // other status returns without clearing nodeListRequest.
            if (status != 0) {
                if (status != 5) {
                    return;
                }
            } else {
                nodeListRequest = null;
                if (onRefreshed != null)
                    onRefreshed.onFailure(2, AppBootstrap.getResources().getString(R.string.connect_fail));
                return;
            }
            nodeListRequest = null;
            try {
                JSONObject resp = new JSONObject((String) obj);
                int respCode = resp.optInt(StringDecoder.decode("", ""));
                // Only a response code of 1 is acted on; any other code ends without calling the
                // callback.
                if (respCode == 1) {
                    JSONObject data = resp.optJSONObject(StringDecoder.decode("", ""));
                    try {
                        // The server name comes from the public IP lookup first and falls back to
                        // a field of the response; the country code for that name becomes
                        // serverTag, which later steers selection away from matching regions.
                        serverName = PublicIpFetcher.fetchPublicIp();
                    } catch (Exception e) {
                        serverName = null;
                    }
                    if (AppUtils.isBlank(serverName)) {
                        serverName = data.optString(StringDecoder.decode("", ""));
                    }
                    if (!TextUtils.isEmpty(serverName)) {
                        serverTag = GeoIpLookup.getInstance().getCountryCode(serverName);
                    }
                    JSONArray configArray = data.optJSONArray(StringDecoder.decode("", ""));
                    try {
                        ConcurrentHashMap newRegions = parseRegionArray(configArray);
                        // Exclusions are cleared and the raw array saved only after parsing
                        // succeeds, so a parse failure keeps the old regions and exclusions.
                        if (excludedAddresses != null && !excludedAddresses.isEmpty()) {
                            excludedAddresses.clear();
                        }
                        SpHelper.getInstance().saveString(StringDecoder.decode("", ""), configArray.toString());
                        regions = newRegions;
                        selectBestNodes();
                        if (onRefreshed != null) {
                            onRefreshed.onSuccess();
                        }
                    } catch (Throwable x) {
                        if (onRefreshed != null) {
                            onRefreshed.onFailure(2, AppBootstrap.getResources().getString(R.string.parser_fail));
                        }
                        x.printStackTrace();
                    }
                    return;
                }
            } catch (Throwable je) {
                je.printStackTrace();
                if (onRefreshed != null) {
                    onRefreshed.onFailure(2, AppBootstrap.getResources().getString(R.string.parser_fail));
                }
            }
        }).post(ApiUrls.nodeListUrl(), ApiUrls.signParams(new ArrayMap()));
        // Recorded when the request is posted, not when it completes.
        lastRequestTime = TimeTicker.now();
    }

    /**
     * Each successful pick sets currentNode and lastNode, stores the node and posts message 1007;
     * the route mode 1 shortcut reuses lastNode without storing it again.
     */
    public InetSocketAddress selectNextAddress() {
        if (getRouteMode() == 1) {
            if (isCurrentNodeInList()) {
                ServerConfig fixedNode = lastNode;
                currentNode = fixedNode;
                return fixedNode.address;
            }
            ServerConfig node = getCurrentNode();
            if (node != null) {
                currentNode = node;
                SpHelper.getInstance().saveString(StringDecoder.decode("", ""), currentNode.toString());
                lastNode = node;
                AppBootstrap.sendEmptyMessage(1007);
                return node.address;
            }
        } else if (getRouteMode() == 2) {
            ServerConfig node = getCurrentNode();
            if (node != null) {
                currentNode = node;
                SpHelper.getInstance().saveString(StringDecoder.decode("", ""), currentNode.toString());
                lastNode = node;
                AppBootstrap.sendEmptyMessage(1007);
                return node.address;
            }
        }
        // When a ranked list exists it is the final word: if no node fits, null is returned and
        // the later fallbacks are not tried.
        if (nodeList != null && nodeList.size() > 0) {
            List list = nodeList;
            for (int index = 0; index < list.size(); ++index) {
                ServerConfig node = (ServerConfig) list.get(index);
                // With a region selected, only nodes of that region pass; in automatic mode, nodes
                // of the hidden region and of regions whose group tag matches serverTag are
                // skipped.
                if ((selectedRegion != 0 || RegionIds.hiddenId == node.regionId || (!AppUtils.isBlank(serverTag) && serverTag.equals(((Region) regions.get(node.regionId)).groupTag))) && selectedRegion != node.regionId) {
                    continue;
                }
                if (excludedAddresses != null && excludedAddresses.size() != 0) {
                    if (excludedAddresses.contains(node.address)) {
                        continue;
                    }
                }
                currentNode = node;
                SpHelper.getInstance().saveString(StringDecoder.decode("", ""), currentNode.toString());
                lastNode = node;
                AppBootstrap.sendEmptyMessage(1007);
                return node.address;
            }
            return null;
        }
        // Without a ranked list, the last node is reused unless excluded, and then the first
        // non-excluded node of the selected or fallback region is tried.
        if (lastNode != null) {
            if (isExcluded(lastNode.address)) {
            } else {
                return lastNode.address;
            }
        }
        if (regions == null || regions.size() == 0) {
            return null;
        }
        int regionId = selectedRegion;
        if (regionId == 0) {
            // In automatic mode the fallback region is autoId when the server tag matches the
            // decoded constant, and defaultId otherwise.
            if (matchesServerTag()) {
                regionId = RegionIds.autoId;
            } else {
                regionId = RegionIds.defaultId;
            }
        }
        Region ri = (Region) regions.get(regionId);
        if (ri != null && ri.nodes.size() > 0) {
            for (int index = 0; index < ri.nodes.size(); ++index) {
                ServerConfig node = (ServerConfig) ri.nodes.get(index);
                if (!isExcluded(node.address)) {
                    currentNode = node;
                    SpHelper.getInstance().saveString(StringDecoder.decode("", ""), currentNode.toString());
                    lastNode = node;
                    AppBootstrap.sendEmptyMessage(1007);
                    return node.address;
                }
            }
        }
        return null;
    }

    /**
     * Returns lastNode's region's first entry in nodeList, which after ranking is its fastest
     * node, or null when that entry has no measurement or there is no such entry; lastNode itself
     * when no ranking exists.
     */
    public ServerConfig getCurrentNode() {
        ServerConfig node = null;
        if (lastNode == null || (selectedRegion != 0 && selectedRegion != lastNode.regionId)) {
            return null;
        }
        if (nodeList == null) {
            return lastNode;
        }
        List list = nodeList;
        int size = list.size();
        for (int index = 0; index < size; ++index) {
            ServerConfig candidate = (ServerConfig) list.get(index);
            if (candidate.regionId == lastNode.regionId) {
                if (candidate.latencyNanos != Long.MAX_VALUE) {
                    node = candidate;
                }
                break;
            }
        }
        return node;
    }

    public int getNetworkMode() {
        return networkMode;
    }

    /**
     * Synchronized so concurrent callers share a single selection; a null result is not cached, so
     * the next call tries again.
     */
    public synchronized InetSocketAddress getAddress() {
        if (currentAddress == null) {
            currentAddress = selectNextAddress();
            // In strict mode the selection still runs for its side effects, but the fixed primary
            // host on port 45777 replaces its result.
            if (NetConfig.strictMode) {
                currentAddress = new InetSocketAddress(NetConfig.primaryHost, 45777);
            }
        }
        return currentAddress;
    }

    public String getActiveRegionLabel() {
        return getRegionLabel(getActiveRegion());
    }

    /**
     * Returns the resolved label, or an empty string when the region id is unknown.
     */
    public String getRegionLabel(int id) {
        String result = "";
        Region region = (Region) regions.get(id);
        if (region != null) {
            result = AppBootstrap.resolveUrl(region.label);
        }
        return result;
    }

    public int getRouteMode() {
        return routeMode;
    }

}
