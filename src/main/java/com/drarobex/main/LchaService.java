/*
 * Runs the VPN behind a host VpnService: the host forwards lifecycle calls here, and this class
 * reaches Builder, protect and the foreground notification through VpnHostApi. startVpn builds the
 * TUN interface in establishTunnel, opens two selectors and a set of queues, and starts five loops
 * on a six-thread pool. PacketDispatcher reads packets from the TUN device, marks each as direct
 * or proxied, and queues it for the UDP or TCP sender. Replies gather in packetQueue, which
 * PacketWriter drains back onto the device. AppBootstrap's connecting flag gates start and stop
 * and bounds the loops' lifetime, while traffic counters, DNS addresses and the notification
 * builder live in static fields.
 */
package com.drarobex.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.shadow.api.VpnBridge;
import com.drarobex.shadow.api.VpnHostApi;
import com.drarobex.shadow.api.VpnPluginDelegate;
import com.drarobex.shadow.host.HostApiCompat;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.BackgroundExecutor;
import unnamed.GeoIpLookup;
import unnamed.NetConfig;
import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.SpHelper;
import unnamed.ConnectionPool;
import unnamed.ConnectionBufferPool;
import unnamed.BufferPool;
import unnamed.NodeManager;
import unnamed.AppBootstrap;
import unnamed.Registration;
import unnamed.UdpReadLoop;
import unnamed.SecureBytes;
import unnamed.UdpSendLoop;
import unnamed.TunnelPacket;
import unnamed.UserManager;
import unnamed.RequestPool;
import unnamed.DebugLog;
import unnamed.SelectorLoop;
import unnamed.PacketSender;

/**
 * VPN 业务：宿主的 VpnService 把生命周期转给它，VpnService 的能力（Builder、protect、前台通知、配置入口）经宿主 API 取得。
 */
public class LchaService implements VpnPluginDelegate {

    // Tunnel addresses and DNS servers
    public static final String vpnAddress = StringDecoder.decode("", "");
    /**
     * establishTunnel chooses among these DNS servers: proxyDns in strict mode, remoteDns and
     * remoteDnsV6 when NodeManager is enabled, and localDns as the IPv6 partner of the region DNS
     * otherwise.
     */
    public static final String proxyDns = StringDecoder.decode("", "");
    public static final String localDns = StringDecoder.decode("", "");
    public static final String spareAddress = StringDecoder.decode("", "");
    public static final String remoteDns = StringDecoder.decode("", "");
    public static final String remoteDnsV6 = StringDecoder.decode("", "");
    public static final String vpnAddressV6 = StringDecoder.decode("", "");
    public static final String spareText = StringDecoder.decode("", "");

    // Broadcast and intent actions
    public static final String stateBroadcastAction = StringDecoder.decode("", "");
    /**
     * onStartCommand compares the incoming intent action against these four VpnBridge values.
     */
    public static final String startAction = VpnBridge.ACTION_CONNECT;
    public static final String restartAction = VpnBridge.ACTION_RECONNECT;
    public static final String stopAction = VpnBridge.ACTION_DISCONNECT;
    public static final String stopAndResetAction = VpnBridge.ACTION_DISCONNECT_AND_CLEAR;
    /**
     * The same id is used to create the channel and to build the notification, so the two stay
     * paired.
     */
    public static final String notificationChannelId = StringDecoder.decode("", "");

    // Shared state accessed across threads
    public static NotificationManager notificationManager;
    /**
     * Non-null only while a tunnel notification is live; stopVpn sets it to null, which ends the
     * once-per-second refresh chain.
     */
    public static NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used both as the notification's content intent and as the tunnel's
     * configure intent, so onCreate must run before startVpn.
     */
    public PendingIntent configureIntent;
    /**
     * Resolved once in the static block; it stays null if that resolution throws
     * UnknownHostException.
     */
    public static InetAddress fallbackDns;
    /**
     * Counts bytes read from the TUN device since the last notification refresh, which resets it
     * to zero, so each figure covers one interval.
     */
    public static AtomicLong uploadBytes;
    /**
     * The previous interval's upload figure, compared with the current count to decide whether the
     * notification needs an update.
     */
    public static long lastUploadBytes;
    public static long lastDownloadBytes;
    /**
     * Counts bytes PacketWriter writes to the TUN device; it is reset by
     * refreshTrafficNotification like uploadBytes.
     */
    public static AtomicLong downloadBytes;
    public static AtomicLong droppedBytes;
    /**
     * Written by updateDnsAddress and by the network receiver; volatile makes those writes visible
     * to other threads.
     */
    public static volatile InetAddress activeDns;
    /**
     * Filled only while null, the first time the receiver sees Wi-Fi connect, then reused on later
     * Wi-Fi connects.
     */
    public static volatile InetAddress wifiDns;
    /**
     * Filled only while null, on the first disconnect event, then reused on every later
     * disconnect.
     */
    public static volatile InetAddress cellularDns;
    /**
     * Fetched lazily in updateDnsAddress; stopVpn uses it to unregister the network callbacks.
     */
    public static ConnectivityManager connectivityManager;

    // Network state seen by the receiver (-1 = not yet known, 1 = connected, 2 = disconnected)
    public static volatile int vpnState = -1;

    /**
     * Created anew on each start. startVpn submits five loops and PacketDispatcher.run submits the
     * PacketWriter, so all six threads are in use.
     */
    public ExecutorService workerPool;
    public Selector selector;
    /**
     * Read and replaced through the synchronized getWriteSelector and setWriteSelector, so the
     * value seen across threads stays consistent.
     */
    public Selector writeSelector;
    public UdpReadLoop udpReader;
    public UdpSendLoop udpSender;
    public PacketSender packetSender;
    public SelectorLoop selectorLoop;
    /**
     * A null value means no tunnel exists. establishTunnel builds one only when this is null, and
     * releaseResources sets it back to null.
     */
    public ParcelFileDescriptor tunInterface = null;
    /**
     * The same queue goes to UdpReadLoop, SelectorLoop, PacketSender, ConnectionPool and the
     * PacketWriter, and PacketWriter is the one that drains it.
     */
    public BlockingQueue packetQueue;       // packets waiting to be written back to the TUN device
    /**
     * startVpn posts this with the account's remaining validity as its delay, so the VPN stops on
     * expiry; stopVpn removes it again.
     */
    public final Runnable stopTask = () -> {
        stopVpn();
        NodeManager.getInstance().refreshNodes();
    };
    public PacketDispatcher packetReader;

    public ConnectivityManager.NetworkCallback defaultNetworkCallback;
    public ConnectivityManager.NetworkCallback wifiNetworkCallback;

    /** 宿主 VpnService 提供的能力。 */
    public final VpnHostApi host;

    public LchaService(VpnHostApi host) {
        this.host = host;
    }

    static {
        // Sets up the shared counters once per class load, before any instance exists.
        try {
            fallbackDns = InetAddress.getByName(StringDecoder.decode("", ""));
        } catch (UnknownHostException e) {}
        uploadBytes = new AtomicLong(0);
        lastUploadBytes = 0;
        lastDownloadBytes = 0;
        downloadBytes = new AtomicLong(0);
        droppedBytes = new AtomicLong(0);
    }

    public static InetAddress obtainDnsServer() {
        return findActiveDnsServer();
    }

    /**
     * Skips null entries and swallows IOException, so one failed close still lets the remaining
     * resources close.
     */
    public static void closeQuietly(Closeable... closeables) {
      for(int i=0;i<closeables.length;i++){
          Closeable e = closeables[i];
          if(e != null){
              try {
                  e.close();
              } catch (IOException exception) {
              }
          }
      }
    }

    /**
     * Walks every network and picks the first one whose type matches the active network's type,
     * returning its first DNS server. The result is null when there is no manager, no active
     * network or no DNS entry.
     */
    public static InetAddress findActiveDnsServer() {
        ConnectivityManager manager = (ConnectivityManager) AppBootstrap.getApplication().getSystemService(StringDecoder.decode("", ""));
        if(manager != null) {
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            if(activeNetworkInfo != null) {
                Network[] allNetworks = manager.getAllNetworks();

                for(int i=0;i<allNetworks.length;i++){
                    Network network = allNetworks[i];
                    NetworkInfo networkInfo = manager.getNetworkInfo(network);
                    if(networkInfo != null && networkInfo.getType() == activeNetworkInfo.getType()) {
                        LinkProperties linkProperties = manager.getLinkProperties(network);
                        if(linkProperties != null) {
                            List dns = linkProperties.getDnsServers();
                            if(dns != null && dns.size() > 0) {
                                return (InetAddress)dns.get(0);
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Follows network state changes and picks the DNS server of the current network.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only one action is handled; broadcasts carrying any other action leave all state
            // untouched.
            if(intent.getAction().equals(StringDecoder.decode("", ""))) {
                NetworkInfo info = intent.getParcelableExtra(StringDecoder.decode("", ""));
                // On disconnect the active DNS becomes the cached cellular one, and node selection
                // reruns only if the previous state was connected.
                if(info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    if(LchaService.cellularDns == null) {
                        LchaService.cellularDns = LchaService.obtainDnsServer();
                    }
                    LchaService.activeDns = LchaService.cellularDns;
                    if(LchaService.vpnState == 1) {
                        BackgroundExecutor.execute(new Runnable() {
                            public void run() {
                                NodeManager.getInstance().selectBestNodes();
                            }
                        });
                    }
                    LchaService.vpnState = 2;
                } else if(info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    // Only Wi-Fi connections change activeDns; any other connected type keeps the
                    // previous value.
                    if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                        if(LchaService.wifiDns == null) {
                            LchaService.wifiDns = LchaService.obtainDnsServer();
                        }
                        LchaService.activeDns = LchaService.wifiDns;
                    }
                    // Repeated CONNECTED events leave vpnState at 1 and skip this, so node
                    // selection runs once per transition.
                    if(LchaService.vpnState != 1) {
                        BackgroundExecutor.execute(new Runnable() {
                            public void run() {
                                NodeManager.getInstance().selectBestNodes();
                            }
                        });
                    }
                    LchaService.vpnState = 1;
                }

                // Last resort when no cached DNS was found: resolve a fixed address on the
                // receiver's thread and log a failure without throwing.
                if(LchaService.activeDns == null) {
                    try {
                        LchaService.activeDns = InetAddress.getByName(StringDecoder.decode("", ""));
                    } catch (UnknownHostException exception) {
                        exception.printStackTrace();
                    }
                }
            }

        }
    };

    public static String formatTraffic(long bytes) {
        // Both comparisons are strict. For example, 1572864 bytes takes the first branch and is
        // divided by 1048576 to give 1.5, 2048 takes the second and gives 2.0, and exactly 1024
        // falls through to the plain long branch.
        return bytes > 1048576L?String.format(StringDecoder.decode("", ""), (double)bytes / 1048576.0D):(bytes > 1024L?String.format(StringDecoder.decode("", ""), (double)bytes / 1024.0D):String.format(StringDecoder.decode("", ""), bytes));
    }

    /**
     * Release current tunnel resources
     */
    public final void releaseResources() {
        // The loops are stopped by clearing their running flags, and each one notices on its next
        // check. Threads blocked in a wait are interrupted separately by stopVpn's shutdownNow.
        if(this.udpSender != null) {
            this.udpSender.running = false;
        }

        if(this.udpReader != null) {
            this.udpReader.running = false;
        }

        if(this.packetSender != null) {
            this.packetSender.running = false;
        }

        if(this.selectorLoop != null) {
            this.selectorLoop.running = false;
        }

        // The writer is created inside PacketDispatcher.run, so it can still be null if the
        // dispatcher never got to run.
        if(this.packetReader != null && this.packetReader.writer != null) {
            this.packetReader.writer.running = false;
        }

        // Global pools are cleared and the ConnectionPool queue is detached, so nothing further
        // reaches this session's packetQueue.
        RequestPool.clear();
        NodeManager.getInstance().resetCurrentNode();
        BufferPool.clear();
        ConnectionBufferPool.clear();
        SecureBytes.clear();
        Registration.release();
        closeQuietly(this.selector, this.writeSelector, this.tunInterface);
        ConnectionPool.getInstance().setQueue(null);
        // Nulling these fields lets the next establishTunnel build a fresh interface and the next
        // start open new selectors.
        this.tunInterface = null;
        this.selector = null;
        this.writeSelector = null;
    }

    /**
     * Start the VPN tunnel
     */
    public void startVpn() {
        // While already connecting this does nothing, which is why a restart must call stopVpn
        // first.
        if(!AppBootstrap.isConnecting()) {
            if(NodeManager.getInstance().hasNoAddress()) {
                this.stopVpn();
            } else {
                // The flag is set before any loop starts because PacketDispatcher runs only while
                // isConnecting is true and would otherwise exit at once.
                AppBootstrap.setConnecting(true);
                this.establishTunnel();
                // A null interface means establishTunnel failed, either by throwing or because
                // establish returned null, so the flag is cleared again.
                if(this.tunInterface == null) {
                    AppBootstrap.setConnecting(false);
                } else {
                    // Published globally so PacketDispatcher can stop the VPN when a read fails.
                    AppBootstrap.vpnService = this;

                    try {
                        this.selector = Selector.open();
                        this.writeSelector = Selector.open();
                        // udpQueue carries packets from the dispatcher to UdpSendLoop and
                        // senderQueue carries them to PacketSender. udpRegistrations is shared by
                        // the two UDP loops and registrations by PacketSender and SelectorLoop.
                        LinkedBlockingQueue udpQueue = new LinkedBlockingQueue();
                        LinkedBlockingQueue senderQueue = new LinkedBlockingQueue();
                        this.packetQueue = new LinkedBlockingQueue();
                        LinkedBlockingQueue udpRegistrations = new LinkedBlockingQueue();
                        LinkedBlockingQueue registrations = new LinkedBlockingQueue();
                        this.workerPool = Executors.newFixedThreadPool(6);
                        this.udpReader = new UdpReadLoop(this.packetQueue, udpRegistrations, this.selector);
                        this.udpSender = new UdpSendLoop(udpQueue, udpRegistrations, this.selector, this);
                        this.selectorLoop = new SelectorLoop(this.packetQueue, registrations, this);
                        this.packetSender = new PacketSender(senderQueue, registrations, this.packetQueue, this);
                        this.packetReader = new PacketDispatcher(this.workerPool, this.tunInterface.getFileDescriptor(), udpQueue, senderQueue, this.packetQueue);
                        this.workerPool.submit(this.udpReader);
                        this.workerPool.submit(this.udpSender);
                        this.workerPool.submit(this.selectorLoop);
                        this.workerPool.submit(this.packetSender);
                        this.workerPool.submit(this.packetReader);
                        ConnectionPool.getInstance().setQueue(this.packetQueue);
                        DebugLog.infoWithLocation(StringDecoder.decode("", ""));
                        this.showForegroundNotification();
                        LocalBroadcastManager.getInstance(AppBootstrap.getApplication()).sendBroadcast(new Intent(stateBroadcastAction));
                        // Only a positive remaining validity schedules the automatic stop; zero or
                        // a negative value leaves the session open-ended.
                        if(UserManager.getInstance().getRemainingValidity() > 0L) {
                            AppBootstrap.getMainHandler().postDelayed(this.stopTask, UserManager.getInstance().getRemainingValidity());
                        }

                    } catch (IOException exception) {
                        // A failure to open a selector tears down what was built so far.
                        DebugLog.errorWithLocationAndThrowable(StringDecoder.decode("", ""), exception);
                        this.releaseResources();
                    }
                }
            }
        }
    }

    public void showForegroundNotification() {
        if(notificationManager == null) {
            // The manager comes from the host's context rather than the plugin's.
            notificationManager = (NotificationManager)this.host.getHostContext().getSystemService(StringDecoder.decode("", ""));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with the same id on each start is harmless, because Android
            // keeps an existing channel and ignores the duplicate.
            NotificationChannel channel = HostApiCompat.newChannel(notificationChannelId, AppBootstrap.getApplication().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        if(notificationBuilder == null) {
            // Built once per session and reused by refreshTrafficNotification; the initial content
            // text is filled with fixed strings until the first refresh.
            notificationBuilder = new NotificationCompat.Builder(AppBootstrap.getApplication(), notificationChannelId);
            notificationBuilder.setContentTitle(AppBootstrap.getApplication().getString(R.string.app_name)).setSmallIcon(this.host.getNotificationIcon()).setContentIntent(this.configureIntent).setContentTitle(AppBootstrap.getApplication().getString(R.string.app_notify_title)).setContentText(String.format(AppBootstrap.getApplication().getString(R.string.app_notify_content), StringDecoder.decode("", ""), StringDecoder.decode("", ""))).setAutoCancel(false).setSilent(true).setShowWhen(false).setOngoing(true);
        }

        // Zeroing these makes the first refresh that sees any traffic rewrite the placeholder
        // text.
        lastUploadBytes = 0;
        lastDownloadBytes = 0;
        // The id must match the one in refreshTrafficNotification so updates replace this
        // foreground notification instead of adding a second one.
        this.host.startForegroundNotification(89234, notificationBuilder.build());

        // The traffic refresh loop starts only on API 24 and later with notifications enabled;
        // otherwise the notification keeps its initial text.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationManager.areNotificationsEnabled()) {
            AppBootstrap.getMainHandler().postDelayed(new Runnable() {
                public void run() {
                    LchaService.this.refreshTrafficNotification();
                }
            }, 1000L);
        }

    }

    public void stopVpn() {
        // The flag is cleared first so PacketDispatcher's loop exits and a later startVpn is not
        // blocked.
        if(AppBootstrap.isConnecting()) {
            AppBootstrap.setConnecting(false);
            notificationBuilder = null;
            this.host.stopForegroundNotification(true);
            if(this.workerPool != null) {
                // shutdownNow interrupts the pool threads, which breaks PacketWriter out of its
                // blocking take.
                this.workerPool.shutdownNow();
            }

            this.releaseResources();
            AppBootstrap.getMainHandler().removeCallbacks(this.stopTask);
            LocalBroadcastManager.getInstance(AppBootstrap.getApplication()).sendBroadcast(new Intent(stateBroadcastAction));

            try {
                // Unregistering a receiver or callback that was never registered throws, and all
                // three calls share one try, so a failure skips the calls after it.
                this.host.getHostContext().unregisterReceiver(this.networkReceiver);
                connectivityManager.unregisterNetworkCallback(this.defaultNetworkCallback);
                connectivityManager.unregisterNetworkCallback(this.wifiNetworkCallback);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

    }

    public synchronized Selector getWriteSelector() {
        return this.writeSelector;
    }

    public void updateDnsAddress() {
        if(connectivityManager == null) {
            connectivityManager = (ConnectivityManager)this.host.getHostContext().getSystemService(StringDecoder.decode("", ""));
        }

        LinkProperties properties = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The active network's link properties are read only on API 23 and later; older
            // devices always fall back to fallbackDns.
            properties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        }

        if(properties != null) {
            List dnsServers = properties.getDnsServers();
            if(dnsServers != null && !dnsServers.isEmpty()) {
                activeDns = (InetAddress)dnsServers.get(0);
            } else {
                activeDns = fallbackDns;
            }
        } else {
            activeDns = fallbackDns;
        }

        // Runs on each establishTunnel, so the receiver is registered again on every start, and
        // stopVpn unregisters it.
        this.registerNetworkReceiver(this.networkReceiver);

    }

    public void registerNetworkReceiver(BroadcastReceiver networkReceiver) {
        // Registration failures are printed and not rethrown, so tunnel setup carries on without
        // the receiver.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(StringDecoder.decode("", ""));
            this.host.getHostContext().registerReceiver(networkReceiver, filter);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public void onCreate(){
        // The configure intent opens MainActivity through the host.
        this.configureIntent = this.host.createConfigureIntent(MainActivity.class.getName());
    }

    @Override
    public void onDestroy() {
        this.stopVpn();
        // Clearing the global reference stops PacketDispatcher from calling back into a destroyed
        // delegate.
        AppBootstrap.vpnService = null;
        DebugLog.infoWithLocation(StringDecoder.decode("", ""));
    }

    @Override
    public void onRevoke() {
        this.stopVpn();
    }

    @Override
    public boolean isVpnRunningOrConnecting() {
        return AppBootstrap.isConnecting();
    }

    public boolean protect(Socket socket) {
        // A protected socket's traffic bypasses the VPN, so the tunnel's own upstream connections
        // do not loop back into the TUN device.
        return this.host.protect(socket);
    }

    public boolean protect(DatagramSocket socket) {
        return this.host.protect(socket);
    }

    /**
     * Handle the VPN service start command
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unknown action, falls to the final branch, which toggles
        // the VPN only while the account validity is active. Each path returns START_STICKY only
        // if the VPN ended up connecting.
        if(intent != null && stopAction.equals(intent.getAction())) {
            // Handle the stop action
            this.stopVpn();
            return Service.START_NOT_STICKY;
        } else if(intent != null && stopAndResetAction.equals(intent.getAction())) {
            this.stopVpn();

            // Node state is reset only after the tunnel has been torn down.
            NodeManager.getInstance().resetState();
            return Service.START_NOT_STICKY;
        } else if(intent != null && startAction.equals(intent.getAction())) {
            // Handle the start action
            this.startVpn();
            return AppBootstrap.isConnecting() ? Service.START_STICKY : Service.START_NOT_STICKY;
        } else if(intent != null && restartAction.equals(intent.getAction())) {
            // Handle the restart action
            this.stopVpn();
            this.startVpn();
            return AppBootstrap.isConnecting() ? Service.START_STICKY : Service.START_NOT_STICKY;
        } else {
            if(UserManager.getInstance().isValidityActive()) {
                if (AppBootstrap.isConnecting()) {
                    this.stopVpn();
                } else {
                    this.startVpn();
                }
            }
        }

        return AppBootstrap.isConnecting() ? Service.START_STICKY : Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    public synchronized void setWriteSelector(Selector selector) {
        this.writeSelector = selector;
    }

    public final void establishTunnel() {
        try {
            // DNS lookup errors are printed so the tunnel can still be built with whatever
            // activeDns holds.
            this.updateDnsAddress();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if(this.tunInterface == null) {
            VpnService.Builder builder = this.host.newVpnBuilder();
            // IPv4 uses a single-address /32; IPv6 is added only when NodeManager asks for it,
            // with a /126 address and a route of prefix length 3.
            builder.addAddress(vpnAddress, 32);
            if(NodeManager.getInstance().useIpv6()) {
                builder.addAddress(vpnAddressV6, 126);
                builder.addRoute(StringDecoder.decode("", ""), 3);
            }
            // The MTU is tied to NetConfig.bufferSize, which keeps each packet read from the
            // device within one buffer.
            builder.setMtu(NetConfig.bufferSize);
            String[] bypassList = AppBootstrap.getApplication().getResources().getStringArray(R.array.bypass_private_ip_address);

            // Each entry must split into an address and a numeric prefix; this loop sits outside
            // the try below, so a malformed entry throws out of establishTunnel.
            for(int i=0;i<bypassList.length;i++){
                String s = bypassList[i];
                String[] parts = s.split(StringDecoder.decode("", ""));
                builder.addRoute(parts[0], Integer.parseInt(parts[1]));
            }
            // Strict mode takes precedence over the NodeManager-enabled check, and the region DNS
            // is used only when both are off.
            if(NetConfig.strictMode) {
                builder.addDnsServer(proxyDns);
            } else if(NodeManager.getInstance().isEnabled()) {
                builder.addDnsServer(remoteDns);
                if(NodeManager.getInstance().useIpv6()) {
                    builder.addDnsServer(remoteDnsV6);
                }
            } else {
                builder.addDnsServer(NodeManager.getInstance().getRegionDns());
                if(NodeManager.getInstance().useIpv6()) {
                    builder.addDnsServer(localDns);
                }
            }

            try {
                // Per-app filtering applies only in network mode 3. notifyEnabled picks an allow
                // list or a deny list, since a Builder rejects mixing the two. A package name that
                // is not installed throws inside this try, so the tunnel is not established.
                if(NodeManager.getInstance().getNetworkMode() == 3) {
                    String packages = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
                    boolean notifyEnabled = UserManager.getInstance().isNotifyEnabled();
                    if(!AppUtils.isBlank(packages)) {
                        String[] split = packages.split(StringDecoder.decode("", ""));
                        for(int i=0;i<split.length;i++){
                            String name = split[i];
                            if(notifyEnabled) {
                                builder.addAllowedApplication(name);
                            } else {
                                builder.addDisallowedApplication(name);
                            }
                        }
                    }
                    // In allow-list mode this app is allowed as well
                    if(notifyEnabled) {
                        builder.addAllowedApplication(this.host.getHostContext().getPackageName());
                    }
                }

                // Blocking mode makes PacketDispatcher's reads wait for a packet instead of
                // returning zero.
                builder.setBlocking(true);
                // establish returns null if the app has not been granted VPN permission, which
                // startVpn treats as a failed start.
                this.tunInterface = builder.setSession(AppBootstrap.getApplication().getString(R.string.app_name)).setConfigureIntent(this.configureIntent).establish();
            } catch (final Throwable t) {
                // Any setup failure leaves tunInterface null and shows the failure toast on the
                // main thread.
                AppBootstrap.runOnMainThread(new Runnable() {
                    public void run() {
                        try {
                            Toast.makeText(AppBootstrap.getApplication(), AppBootstrap.getApplication().getString(R.string.vpn_start_fail), Toast.LENGTH_SHORT).show();
                        } catch (Throwable t1) {
                            t1.printStackTrace();
                        }
                    }
                });
            }

        }
    }

    /**
     * Refresh the upload/download traffic statistics in the notification.
     */
    public void refreshTrafficNotification() {
        // Reschedules itself every 1000 ms for as long as notificationBuilder is non-null. After
        // an interval with 3000 bytes up and 0 down it shows those figures and zeroes the
        // counters. The next idle second differs from (3000, 0), so the text is updated to zeros,
        // and later idle seconds match and are skipped.
        try {
            if(notificationBuilder != null) {
                long upload = uploadBytes.get();
                long download = downloadBytes.get();
                // Only update the notification when the counters changed
                if(lastUploadBytes != upload || lastDownloadBytes != download) {
                    lastUploadBytes = upload;
                    lastDownloadBytes = download;
                    notificationBuilder.setContentText(String.format(AppBootstrap.getApplication().getString(R.string.app_notify_content), formatTraffic(upload), formatTraffic(download)));
                    notificationManager.notify(89234, notificationBuilder.build());
                    uploadBytes.set(0);
                    downloadBytes.set(0);
                }

                AppBootstrap.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        LchaService.this.refreshTrafficNotification();
                    }
                }, 1000L);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    // Inner class: reads packets from the TUN device and dispatches them to the worker queues
    public static class PacketDispatcher implements Runnable {
        /**
         * The input and output channels both wrap this descriptor, so reads and writes share one
         * TUN device.
         */
        public final FileDescriptor tunDescriptor;

        public final BlockingQueue udpQueue;
        public final BlockingQueue senderQueue;
        public final BlockingQueue writeQueue;
        public final ExecutorService executor;
        public PacketWriter writer;

        public PacketDispatcher(ExecutorService executor, FileDescriptor tunDescriptor, BlockingQueue udpQueue, BlockingQueue senderQueue, BlockingQueue writeQueue) {
            this.executor = executor;
            this.tunDescriptor = tunDescriptor;
            this.udpQueue = udpQueue;
            this.senderQueue = senderQueue;
            this.writeQueue = writeQueue;
        }

        @Override
        public void run() {
            DebugLog.infoWithLocation(StringDecoder.decode("", ""));
            // The writer is created here rather than in startVpn, and it runs on the sixth thread
            // of the same pool.
            FileChannel inputChannel = (new FileInputStream(this.tunDescriptor)).getChannel();
            FileChannel outputChannel = (new FileOutputStream(this.tunDescriptor)).getChannel();
            this.writer = new PacketWriter(outputChannel, this.writeQueue);
            this.executor.submit(this.writer);

            // The loop ends when stopVpn clears the connecting flag.
            while(AppBootstrap.isConnecting()) {
                ByteBuffer buffer = null;

                try {
                    // Each packet gets a pooled buffer. A positive read counts as upload, and the
                    // buffer is flipped so TunnelPacket parses from its start.
                    buffer = BufferPool.acquire();
                    int packetSize = inputChannel.read(buffer);
                    if(packetSize > 0) {
                        LchaService.uploadBytes.addAndGet(packetSize);
                        ((Buffer) buffer).flip();
                        TunnelPacket p = new TunnelPacket(buffer);
                        boolean direct = false;
                        // Only TCP and UDP are classified. With nodes enabled in default mode, DNS
                        // goes direct unless dnsProxied is set and other traffic goes direct when
                        // its destination is outside the country. With nodes disabled in default
                        // mode, DNS goes direct when dnsProxied is set and other traffic goes
                        // direct when its country code equals the server tag. Any other mode stays
                        // proxied.
                        if(p.isTcp() || p.isUdp()) {
                            try {
                                if(NodeManager.getInstance().isEnabled()) {
                                    if(NodeManager.getInstance().isDefaultMode()) {
                                        if(p.isTcp() && p.tcpHeader.port == 53 ||
                                                p.isUdp() && p.udpHeader.port == 53) {
                                            // DNS packets (port 53) use the packet's own flag
                                            direct = !p.dnsProxied;
                                        } else {
                                            direct = !GeoIpLookup.getInstance().isInCountry(p.destinationAddress);
                                        }
                                    }
                                } else if(NodeManager.getInstance().isDefaultMode()) {
                                    if(p.isTcp() && p.tcpHeader.port == 53 ||
                                            p.isUdp() && p.udpHeader.port == 53) {
                                        // DNS packets (port 53) use the packet's own flag
                                        direct = p.dnsProxied;
                                    } else {
                                        String country = GeoIpLookup.getInstance().getCountryCode(p.destinationAddress.getHostAddress());
                                        // A blank country code leaves the packet proxied.
                                        if(!AppUtils.isBlank(country)) {
                                            direct = country.equals(NodeManager.getInstance().getServerTag());
                                        }
                                    }
                                }

                                if(p.forceDirect) {
                                    // Packets flagged by the parser (DNS queries for the nodes' own host names) always go direct
                                    direct = true;
                                }

                                p.setDirect(direct);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            // Direct TCP and every proxied packet go to senderQueue, so a proxied
                            // UDP packet is handled by PacketSender too; only direct UDP reaches
                            // udpQueue, and any other protocol is just logged.
                            if(direct || (!p.isTcp() && !p.isUdp())) {
                                if(p.isTcp()) {
                                    senderQueue.offer(p);
                                } else if(p.isUdp()) {
                                    udpQueue.offer(p);
                                } else {
                                    DebugLog.warnWithLocation(StringDecoder.decode("", ""));
                                }
                            } else {
                                senderQueue.offer(p);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Skipping the release passes the buffer's ownership to whichever queue
                        // consumer takes the packet.
                        continue;
                    }
                    // A read of zero or less, end-of-stream included, returns the buffer and waits
                    // 10 ms before trying again.
                    BufferPool.release(buffer);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                } catch (Throwable e) {
                    try {
                        // A read or parse failure closes the input side and stops the whole VPN,
                        // which clears the flag and ends this loop.
                        inputChannel.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }

                    DebugLog.errorWithLocationAndThrowable(e.toString(), e);
                    if(AppBootstrap.vpnService != null) {
                        AppBootstrap.vpnService.stopVpn();
                    }
                }
            }
        }

        // Inner class: writes packets to the TUN device.
        public static class PacketWriter implements Runnable {
            /**
             * The buffers taken from this queue must still be in write mode, because they are
             * flipped here before writing.
             */
            public final BlockingQueue writeQueue;
            public FileChannel outputChannel;
            public volatile boolean running = true;

            public PacketWriter(FileChannel outputChannel, BlockingQueue writeQueue) {
                this.outputChannel = outputChannel;
                this.writeQueue = writeQueue;
            }

            @Override
            public void run() {
                // The loop keeps draining queued replies after running is cleared, but take blocks
                // on an empty queue, so the loop only ends on an interrupt.
                while(running || !this.writeQueue.isEmpty()) {
                    ByteBuffer buffer = null;

                    try {
                        buffer = (ByteBuffer)this.writeQueue.take();
                        ((Buffer) buffer).flip();

                        // write may accept only part of a buffer, so the loop repeats until it is
                        // empty, adding each partial count to downloadBytes.
                        while (buffer.hasRemaining())
                        {
                            int packetSize = this.outputChannel.write(buffer);
                            LchaService.downloadBytes.addAndGet(packetSize);
                        }

                        // The buffer goes back to the pool only after it has been fully written.
                        BufferPool.release(buffer);
                    } catch (InterruptedException e) {
                        // Interrupted by the pool's shutdown while waiting: stop and close the TUN side
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.errorWithLocation(StringDecoder.decode("", "") + buffer.remaining());
                    }
                }

                try {
                    // Closing the output channel when the loop ends closes the writer's side of
                    // the TUN descriptor.
                    this.outputChannel.close();
                } catch (IOException exception) {}
            }
        }
    }
}
