/*
 * Keeps one process-wide snapshot of the device's network state and posts it as a
 * "localIPAddressUpdated" notification whenever it changes. The snapshot holds the chosen
 * interface's addresses and netmasks, its MAC, the Wi-Fi SSID, the network type and a resolved
 * local InetAddress. init creates the instance, which computes an initial status and registers a
 * broadcast receiver; every connectivity broadcast, and every tick of the optional forced-update
 * schedule, re-runs updateStatus. updateStatus scans the interfaces that are up and not loopback,
 * sorts them to pick one, merges in Wi-Fi details and passes a fresh map to applyStatus, which
 * compares it with currentStatus, copies it in and notifies. On Chromium devices the interface
 * scan is replaced by a status built only from ConnectivityManager.
 */
package com.braririx.iviewercore.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.net.ConnectivityManagerCompat;
import android.util.Log;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.DeviceUtils;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Sends out notifications about network status (IP address and
 * SSID).
 */

public class NetworkStatusMonitor {

    /**
     * Bridges system connectivity broadcasts to updateStatus, so every registered action triggers
     * a full rescan rather than an incremental change.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (DebugUtils.DEBUG)
                DebugUtils.logger.log(0, "ConnectivityBroadcastReceiver got action %s", action);

            // May be null if the service lookup throws; updateStatus tolerates a null manager.
            ConnectivityManager connMgr = getConnectivityManager(context);

            try {
                // Only the standard connectivity broadcast carries a NetworkInfo extra; for the
                // two VPN actions null is passed, which makes updateStatus fall back to the active
                // network.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                    updateStatus(connMgr, ConnectivityManagerCompat.getNetworkInfoFromBroadcast(connMgr, intent));
                else
                    updateStatus(connMgr, null);
            } catch (Exception ex) {
                // Any failure during a rescan is swallowed so that a bad broadcast cannot crash
                // the receiver; the previous status stays in place.
                if (DebugUtils.DEBUG)
                    DebugUtils.logger.log(0, "Caught exception when trying to update network status: " + ex.toString());
            }

        }

    }

    /**
     * Per-interface data gathered by listInterfaces; its natural ordering puts the preferred
     * interface at index 0 after sorting.
     */
    @SuppressWarnings("unused")
    private static class InterfaceInfo implements Comparable<InterfaceInfo> {
        public final String name;
        /**
         * Lower is preferred; used only as the last tie-breaker in compareInterfaces.
         */
        private final int priority;
        public boolean pointToPoint;
        public boolean loopback;
        public String ipv4Address;
        public String ipv4Netmask;
        public String ipv4Broadcast;
        public String ipv6Address;
        public String ipv6Netmask;
        public String macAddress;

        /**
         * Address fields are filled in afterwards by listInterfaces; the constructor records only
         * the name, name-based priority and the interface flags.
         */
        public InterfaceInfo(NetworkInterface nif) {
            String name = nif.getName();
            this.name = name != null ? name : "";
            // Name prefixes map to priorities, e.g. "ppp0" gives 0, "wlan0" gives 1, "eth0" gives
            // 2, "usb0" gives 4, and any unmatched name such as "rmnet0" keeps 5. The "eth" test
            // runs before "en", so "eth0" never lands in the "en" bucket.
            int p = 5;
            if (this.name.startsWith("ppp"))
                p = 0;
            else if (this.name.startsWith("wlan"))
                p = 1;
            else if (this.name.startsWith("eth"))
                p = 2;
            else if (this.name.startsWith("en"))
                p = 3;
            else if (this.name.startsWith("usb"))
                p = 4;
            this.priority = p;
            // If either flag query throws, the flags that were not set stay false and the
            // interface is sorted as an ordinary one.
            try {
                this.pointToPoint = nif.isPointToPoint();
                this.loopback = nif.isLoopback();
            } catch (SocketException ex) {
                if (DebugUtils.DEBUG)
                    DebugUtils.logger.logException(ex);
            }
        }

        /**
         * Orders interfaces that tie on point-to-point and loopback. An IPv4 address wins first;
         * between two IPv4 interfaces a MAC address wins. Only when neither has IPv4 is IPv6
         * presence checked the same way. Remaining ties fall to the name priority, e.g. two IPv4
         * interfaces with MACs named "wlan0" and "eth0" sort wlan0 first (1 < 2).
         */
        private int compareInterfaces(InterfaceInfo o) {
            boolean f1, f2;
            int v;
            f1 = hasIpv4(this);
            f2 = hasIpv4(o);
            if (f1 && !f2)
                return -1; // o has lower priority due to lack of IPv4
            else if (f2 && !f1)
                return 1; // this has lower priority due to lack of IPv4
            else if (f2) {
                v = compareMac(o);
                if (v != 0)
                    return v;
            } else {
                f1 = hasIpv6(this);
                f2 = hasIpv6(o);
                if (f1 && !f2)
                    return -1; // o has lower priority due to lack of IPv6
                else if (f2 && !f1)
                    return 1; // this has lower priority due to lack of IPv6
                else if (f2) {
                    v = compareMac(o);
                    if (v != 0)
                        return v;
                }
            }
            int p2 = o.priority;
            int p1 = this.priority;
            return p1 < p2 ? -1 : p1 > p2 ? 1 : 0;
        }

        private boolean hasIpv4(InterfaceInfo o) {
            String v = o.ipv4Address;
            return v != null && !v.isEmpty();
        }

        private boolean hasIpv6(InterfaceInfo o) {
            String v = o.ipv6Address;
            return v != null && !v.isEmpty();
        }

        /**
         * Returns -1 when only this side has a non-empty MAC, 1 when only the other side does, and
         * 0 when both or neither do.
         */
        private int compareMac(InterfaceInfo o) {
            boolean f1, f2;
            String v;
            v = macAddress;
            f1 = v != null && !v.isEmpty();
            v = o.macAddress;
            f2 = v != null && !v.isEmpty();
            if (f1 && !f2)
                return -1; // this has HW address
            else if (f2 && !f1)
                return 1; // interface o has HW address
            else
                return 0;
        }

        /**
         * Point-to-point outranks everything, then loopback, and only then the address checks, so
         * a VPN tunnel without IPv4 still sorts ahead of a Wi-Fi interface with IPv4.
         */
        @Override
        public int compareTo(InterfaceInfo o) {
            // point-to-point and loopback interfaces are sorted first
            if (pointToPoint == o.pointToPoint) {
                if (loopback == o.loopback)
                    return compareInterfaces(o);
                return loopback ? -1 : 1;
            }
            return pointToPoint ? -1 : 1;
        }

        /**
         * Writes only the fields that were found, so keys such as ipv4broadcast keep the empty
         * default from fillDefaults when the interface has no broadcast address.
         */
        public void applyTo(PooledMap map) {
            if (ipv4Address != null) {
                map.put("ipv4address", ipv4Address);
                map.put("ipv4netmask", ipv4Netmask);
                if (ipv4Broadcast != null)
                    map.put("ipv4broadcast", ipv4Broadcast);
            }

            if (ipv6Address != null) {
                map.put("ipv6address", ipv6Address);
                map.put("ipv6netmask", ipv6Netmask);
            }

            if (macAddress != null)
                map.put("MACaddress", macAddress);
        }

        @Override
        public String toString() {
            // The detailed text is built only in debug builds; otherwise the plain Object form is
            // returned.
            return DebugUtils.DEBUG ?
                    String.format("Intf '%s' ptp=%b virtual=%b ipv4=%s ipv4netmask=%s " +
                                    "ipv4broadcast=%s ipv6=%s ipv6netmask=%s MAC=%s",
                            Strings.describe(name),
                            pointToPoint,
                            loopback,
                            Strings.describe(ipv4Address),
                            Strings.describe(ipv4Netmask),
                            Strings.describe(ipv4Broadcast),
                            Strings.describe(ipv6Address),
                            Strings.describe(ipv6Netmask),
                            Strings.describe(macAddress)) :
                    super.toString();
        }

    }

    /**
     * Network types we deal with.
     */
    public enum NetworkType {
        NONE,
        VPN,
        WIFI,
        WAN,
        ETHERNET,
        OTHER
    }

    /**
     * Set once by init and never cleared; getInstance returns null until init has run.
     */
    private static NetworkStatusMonitor instance;

    private final ConnectivityReceiver connectivityReceiver;

    private final Context context;

    /**
     * The last status that applyStatus accepted; read and replaced only inside synchronized
     * methods.
     */
    private final PooledMap currentStatus;

    /**
     * Derived from the network type: true whenever the type is anything other than NONE on the
     * interface-scan path.
     */
    private boolean connected;

    private NetworkType status;

    /**
     * Non-null only while a forced-update schedule is running; clearing it is how
     * cancelForcedUpdates stops the self-reposting task.
     */
    private Handler handler;

    private Runnable forcedUpdateTask;

    /**
     * Counts down once per forced run; the task stops reposting when it reaches zero.
     */
    private int forcedUpdatesLeft;

    private NetworkStatusMonitor(Context context) {

        this.connectivityReceiver = new ConnectivityReceiver();

        if (DebugUtils.DEBUG)
            DebugUtils.logger.log(0, "Initializing NetWorkStatusMonitor");

        // permitAll lifts StrictMode checks for the calling thread, covering the blocking
        // interface enumeration and InetAddress.getLocalHost lookup done by the updateStatus call
        // below.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        this.context = context;

        // Starts from defaults so the first applyStatus comparison has every key to read.
        this.currentStatus = new PooledMap(6); // local IP, local mask, [IPv6 local, IPv6 mask, broadcast addr]

        fillDefaults(currentStatus);

        ConnectivityManager connMgr = getConnectivityManager(context);

        // The initial status is computed and notified before the receiver is registered, so
        // listeners see a status even if no broadcast ever arrives.
        updateStatus(connMgr, null);

        IntentFilter netAct = new IntentFilter();
        netAct.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Besides the standard connectivity action, two VPN-related action strings are listened
        // for; both lead to a rescan with no NetworkInfo.
        netAct.addAction("vpn.connectivity");
        netAct.addAction("com.android.server.vpn.CONNECTIVITY_CHANGE");
        this.context.registerReceiver(connectivityReceiver, netAct);

    }

    /**
     * Resets every status key to an empty string and the type to "None", so later
     * getString(...).isEmpty() and equalsIgnoreCase calls have a value to read. The interface dump
     * key exists only in debug builds, and localAddress is not reset here; putLocalAddress sets
     * it.
     */
    private static void fillDefaults(PooledMap m) {
        m.put("ipv4address", "");
        m.put("ipv4netmask", "");
        m.put("ipv6address", "");
        m.put("ipv6netmask", "");
        m.put("ipv4broadcast", "");
        m.put("MACaddress", "");
        m.put("networkSSID", "");
        m.put("networkType", typeName(NetworkType.NONE));
        if (DebugUtils.DEBUG)
            m.put("networkInterfaces", "");
    }

    /**
     * Builds a complete new status map from scratch on each call rather than patching the current
     * one, then lets applyStatus decide whether anything changed.
     */
    private void updateStatus(ConnectivityManager connMgr, NetworkInfo netInfo) {
        if (DeviceUtils.isChromiumDevice()) {
            // The emulated path needs a NetworkInfo, so the active one is fetched when the caller
            // did not supply it.
            if (netInfo == null && connMgr != null)
                netInfo = connMgr.getActiveNetworkInfo();
            updateEmulatedStatus(netInfo);
            return;
        }

        if (DebugUtils.DEBUG)
            DebugUtils.logger.log(0, "NetWorkStatusMonitor updating status");

        WifiInfo wifiInfo = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // getConnectionInfo can throw on some devices; Wi-Fi details are then simply skipped.
            try {
                wifiInfo = wifiManager.getConnectionInfo();
            } catch (Exception ex) {
                if (DebugUtils.DEBUG)
                    DebugUtils.logger.logException(ex);
            }
        }

        // Stays NONE when no usable interface is found, which makes the status report
        // disconnected.
        NetworkType netType = NetworkType.NONE;

        final PooledMap newStatus = new PooledMap(6);
        fillDefaults(newStatus);

        /* enumerate interfaces and find local IP address */
        final List<InterfaceInfo> infos = listInterfaces();
        InterfaceInfo chosen = null;

        boolean connected;
        // With no interfaces only the Wi-Fi MAC can be reported; type and addresses keep their
        // defaults.
        if (infos.isEmpty()) {
            if (wifiInfo != null) {
                String mac;
                mac = wifiInfo.getMacAddress();
                newStatus.put("MACaddress", mac != null ? mac : "");
            }
        } else {
            // After sorting, index 0 holds the preferred interface per InterfaceInfo.compareTo.
            Collections.sort(infos);
            chosen = infos.get(0);
            chosen.applyTo(newStatus);
            if (DebugUtils.DEBUG) {
                StringBuilder sb = new StringBuilder(256);
                for (InterfaceInfo info : infos) {
                    String s = info.toString();
                    if (DebugUtils.DEBUG)
                        DebugUtils.logger.log(1, "FOUND INTERFACE: %s", s);
                    sb.append(s);
                    sb.append('\n');
                }
                newStatus.put("networkInterfaces", sb.toString());
            }
            // A point-to-point interface chosen over at least one other interface is taken as a
            // VPN; a lone point-to-point interface goes through the NetworkInfo classification
            // instead.
            if (infos.size() > 1 && chosen.pointToPoint) {
                netType = NetworkType.VPN;
            } else {
                if (netInfo == null) {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connManager != null)
                        netInfo = connManager.getActiveNetworkInfo();
                }
                // An interface exists but the system reports no connection, so the type becomes
                // OTHER rather than NONE; the SSID check below may still upgrade it to WIFI.
                connected = netInfo != null && netInfo.isConnectedOrConnecting();
                netType = connected ? classifyNetwork(netInfo) : NetworkType.OTHER;
            }
        }

        if (wifiInfo != null) {
            // The Wi-Fi MAC is used only when the chosen interface supplied none.
            if (newStatus.getString("MACaddress").isEmpty()) {
                String mac = wifiInfo.getMacAddress();
                newStatus.put("MACaddress", mac != null ? mac : "");
            }
            String ssidName = wifiInfo.getSSID();
            if (ssidName != null && !ssidName.isEmpty()) {
                int len = ssidName.length();
                // Wi-Fi reports SSIDs wrapped in double quotes, e.g. "\"Home\"" becomes "Home";
                // the length check skips a bare "\"\"" or single character.
                if (len > 2 && ssidName.charAt(0) == '"' && ssidName.charAt(len - 1) == '"')
                    ssidName = ssidName.substring(1, len - 1);
                // A non-empty SSID upgrades OTHER to WIFI, but never overrides VPN, WAN or
                // ETHERNET.
                if (!ssidName.isEmpty() && netType == NetworkType.OTHER)
                    netType = NetworkType.WIFI;
                newStatus.put("networkSSID", ssidName);
            }
        }

        // Must run after the addresses are final, since it derives localAddress from the
        // ipv4address or ipv6address just stored.
        putLocalAddress(newStatus);

        connected = netType != NetworkType.NONE;

        if (DebugUtils.DEBUG)
            DebugUtils.logger.log(0, "-> newConnected=%b newStatus=%s", connected, newStatus.toString());

        applyStatus(connected, netType, newStatus);

    }

    /**
     * Builds a status without scanning interfaces; the address keys come only from the defaults,
     * so a connected result always carries the loopback IPv4 placeholder below.
     */
    private void updateEmulatedStatus(NetworkInfo netInfo) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "NetWorkStatusMonitor updating status for emulation platform, networkInfo=%s", Strings.describe(netInfo));
            if (netInfo != null)
                DebugUtils.logger.log(1, "Active network extra info: %s", Strings.describe(netInfo.getExtraInfo()));
        }

        boolean connected = false;
        NetworkType netType = NetworkType.NONE;

        final PooledMap newStatus = new PooledMap(6);
        fillDefaults(newStatus);

        try {
            // A null netInfo throws here and is caught, leaving connected false and the type NONE.
            connected = netInfo.isConnected();
            netType = classifyNetwork(netInfo);

            ConnectivityManager connMan = getConnectivityManager(context);
            // getAllNetworks needs API 21; its result is only counted for the debug log and does
            // not affect the status.
            if (connMan != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] nets = connMan.getAllNetworks();
                if (DebugUtils.DEBUG)
                    DebugUtils.logger.log(1, "found %d networks", nets == null ? 0 : nets.length);
            }
        } catch (Exception ex) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(ex);
            }
        }

        if (connected) {
            if (newStatus.getString("ipv4address").isEmpty() &&
                    newStatus.getString("ipv6address").isEmpty()
                    ) {
                newStatus.put("ipv4address", "127.0.0.1");
            }
        }

        applyStatus(connected, netType, newStatus);
    }

    /**
     * Maps the platform network type onto NetworkType: every mobile variant becomes WAN, WiMAX
     * counts as WIFI, and unlisted types become OTHER.
     */
    private NetworkType classifyNetwork(NetworkInfo netInfo) {
        if (netInfo == null)
            return NetworkType.NONE;
        switch (netInfo.getType()) {
            case ConnectivityManager.TYPE_VPN:
                return NetworkType.VPN;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return NetworkType.WAN;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return NetworkType.WIFI;
            default:
                return NetworkType.OTHER;
        }
    }

    /**
     * Collects only interfaces that are up, not loopback and have at least one non-link-local
     * address; interfaces that fail these checks are never turned into InterfaceInfo objects.
     */
    private List<InterfaceInfo> listInterfaces() {
        NetworkInterface nif;
        final Enumeration<NetworkInterface> ee;
        final List<InterfaceInfo> infos = new ArrayList<>(2);
        InterfaceInfo info;
        InetAddress broadcastAddr = null;
        byte[] nm;
        int i, k;

        try {
            ee = NetworkInterface.getNetworkInterfaces();

            while (ee.hasMoreElements()) {
                nif = ee.nextElement();
                // Stops at a null element instead of skipping it.
                if (nif == null) break;
                if (nif.isUp() && !nif.isLoopback()) {
                    info = null;
                    for (final InterfaceAddress ifAddr : nif.getInterfaceAddresses()) {
                        if (ifAddr == null) continue;
                        InetAddress v = ifAddr.getAddress();
                        // Link-local addresses (169.254.x.x, fe80::) are ignored, so an interface
                        // with only those is dropped.
                        if (v == null || v.isLinkLocalAddress())
                            continue;
                        int plen = ifAddr.getNetworkPrefixLength();
                        if (v instanceof Inet4Address) {
                            if (info == null)
                                info = new InterfaceInfo(nif);
                            // When an interface has several IPv4 addresses the last one enumerated
                            // wins, along with its mask and broadcast.
                            info.ipv4Address = ((Inet4Address) v).getHostAddress();
                            // The prefix becomes a right-aligned bit run that ipv4FromInt reads
                            // low byte first, e.g. prefix 24 gives 0x00ffffff, which becomes
                            // 255.255.255.0.
                            info.ipv4Netmask = ipv4FromInt(0xffffffff >>> (32 - plen));
                            broadcastAddr = ifAddr.getBroadcast();
                            if (broadcastAddr != null)
                                info.ipv4Broadcast = broadcastAddr.getHostAddress();
                        } else if (v instanceof Inet6Address) {
                            if (info == null)
                                info = new InterfaceInfo(nif);
                            info.ipv6Address = ((Inet6Address) v).getHostAddress();
                            nm = new byte[16];
                            // Full 0xff bytes are written while more than eight bits remain, then
                            // the remainder is shifted in. E.g. prefix 64 gives seven full bytes
                            // with k ending at 8, then a final 0xff, for eight bytes in total;
                            // prefix 20 gives FFFF:F000 followed by zeros.
                            for (i = 0, k = plen; k > 8; k -= 8) nm[i++] = (byte) 0xff;
                            if (k > 0) nm[i] = (byte) (255 << (8 - k));
                            info.ipv6Netmask = String.format("%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X",
                                    nm[0], nm[1], nm[2], nm[3],
                                    nm[4], nm[5], nm[6], nm[7],
                                    nm[8], nm[9], nm[10], nm[11],
                                    nm[12], nm[13], nm[14], nm[15]);
                        }
                    }
                    // The MAC is read only for interfaces that produced an entry.
                    if (info != null) {
                        info.macAddress = getMacAddress(nif);
                        infos.add(info);
                    }
                }
            }
        } catch (Exception ex) {
            if (DebugUtils.DEBUG)
                DebugUtils.logger.logException(ex);
        }
        return infos;
    }

    @SuppressWarnings("all")
    private static ConnectivityManager getConnectivityManager(Context context) {
        ConnectivityManager mgr = null;
        try {
            mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception ignore) {
        }
        return mgr;
    }

    /**
     * Emits the least significant byte as the first octet, matching the mask layout built in
     * listInterfaces; the null Locale keeps the digits in plain ASCII.
     */
    private String ipv4FromInt(int addr) {
        final byte[] octets = new byte[4];
        for (int i = 0; i < 4; ++i)
            octets[i] = (byte) (addr >> (i * 8) & 0xff);
        return String.format((Locale) null, "%d.%d.%d.%d", octets[0] & 0xff, octets[1] & 0xff, octets[2] & 0xff, octets[3] & 0xff);
    }

    @SuppressWarnings("all")
    public static String getMacAddress(NetworkInterface nif) {
        String s = null;
        try {
            byte[] addr = nif.getHardwareAddress();
            if (addr != null && addr.length > 0) {
                StringBuilder sb = new StringBuilder(addr.length * 3);
                int k = 0;
                for (byte b : addr) {
                    if (k++ > 0)
                        sb.append(':');
                    // The masks keep sign extension of negative bytes from affecting either digit.
                    sb.append(Strings.HEX_DIGITS[b >> 4 & 0xf]).append(Strings.HEX_DIGITS[b & 0xf]);
                }
                s = sb.toString();
                if (s.isEmpty())
                    s = null;
            }
        } catch (Exception ignore) {
        }
        return s;
    }

    /**
     * These names are the values stored under "networkType" and compared by listeners.
     */
    private static String typeName(NetworkType type) {
        switch (type) {
            case WIFI:
                return "WiFi";
            case WAN:
                return "WAN";
            case ETHERNET:
                return "Ethernet";
            case VPN:
                return "VPN";
            case NONE:
                return "None";
            default:
                return "Other";
        }
    }

    public static NetworkStatusMonitor getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the monitor; later calls are ignored even with another Context,
     * and the Context is kept for the monitor's lifetime.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new NetworkStatusMonitor(context);
    }

    /**
     * Writes a verbose one-line summary in debug builds only.
     */
    private static void logStatus(PooledMap m) {
        if (DebugUtils.DEBUG) {
            final String fmt = "Network Status {type=%s SSID=%s MAC=%s" +
                    " Broadcast=%s IPv4=%s IPv4mask=%s IPv6=%s IPv6mask=%s}";
            final String s = String.format(fmt,
                    m.getString("networkType"),
                    m.getString("networkSSID"),
                    m.getString("MACaddress"),
                    m.getString("ipv4broadcast"),
                    m.getString("ipv4address"),
                    m.getString("ipv4netmask"),
                    m.getString("ipv6address"),
                    m.getString("ipv6netmask"));

            Log.v("iViewer", s);
        }
    }

    /**
     * Resolves the stored address text into an InetAddress without DNS: IPv4 first, then IPv6,
     * then the local host as a last resort. The result is stored under "localAddress" and may be
     * null if all three fail.
     */
    private static void putLocalAddress(PooledMap m) {
        InetAddress v;
        v = null;
        String s4 = m.getString("ipv4address");
        byte[] addr;

        if (s4 != null && !s4.isEmpty()) {
            String[] ss = s4.split("\\.");
            // Each dotted part is converted with Strings.toInt and truncated to a byte; text that
            // does not split into exactly four parts falls through to IPv6.
            if (ss.length == 4) {
                addr = new byte[4];
                for (int i = 0; i < 4; ++i)
                    addr[i] = (byte) Strings.toInt(ss[i]);
                try {
                    v = InetAddress.getByAddress(addr);
                } catch (UnknownHostException ex) {
                    if (DebugUtils.DEBUG) DebugUtils.logger.logException(ex);
                }
            }
        }

        if (v == null) {
            String s6 = m.getString("ipv6address");
            if (s6 != null && !s6.isEmpty()) {
                String[] ss = s6.split(":");
                addr = new byte[16];
                int k = 0;
                // Groups are filled from the right end of the 16-byte array, two bytes per group,
                // low byte at the higher index, so the last group lands in bytes 14 and 15.
                for (int i = ss.length - 1; i >= 0; --i) {
                    int v16 = Strings.toInt(ss[i]);
                    addr[15 - k++] = (byte) (v16 & 0xff);
                    addr[15 - k++] = (byte) (v16 >> 8 & 0xff);
                }
                try {
                    v = InetAddress.getByAddress(addr);
                } catch (UnknownHostException ex) {
                    if (DebugUtils.DEBUG) DebugUtils.logger.logException(ex);
                }
            }
        }

        if (v == null) {
            try {
                v = InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                if (DebugUtils.DEBUG) DebugUtils.logger.logException(ex);
            }
        }

        m.put("localAddress", v);
    }

    /**
     * Does nothing when the connected flag and the map both match the current status; otherwise it
     * stamps the type name onto the new map, stores it and notifies.
     */
    private synchronized void applyStatus(boolean newConnected,
                                          NetworkType newStatus, PooledMap newInfo) {
        if (connected != newConnected || !currentStatus.equals(newInfo)) {

            newInfo.put("networkType", typeName(newStatus));

            logStatus(newInfo);

            // SSID or address changed while the connected flag stayed the same:
            // report a disconnect first, then the new status.
            if (connected == newConnected &&
                    (!currentStatus.getString("networkSSID").equalsIgnoreCase(newInfo.getString("networkSSID")) ||
                            !currentStatus.getString("ipv4address").equalsIgnoreCase(newInfo.getString("ipv4address")) ||
                            !currentStatus.getString("ipv6address").equalsIgnoreCase(newInfo.getString("ipv6address")))
                    ) {
                connected = false;
                status = NetworkType.NONE;
                fillDefaults(currentStatus);
                NotificationCenter.postNotification("localIPAddressUpdated",
                        this, new PooledMap(currentStatus));
            }

            // Fields are updated before the notification is posted, so listeners that call
            // isConnected or getStatusCopy see the new values.
            connected = newConnected;
            status = newStatus;

            // putAll overwrites every key present in newInfo, including localAddress, which
            // fillDefaults never resets.
            updateCurrentStatus(newInfo);

            // The map built by updateStatus is handed to listeners itself; currentStatus holds its
            // own copy of the entries.
            NotificationCenter.postNotification("localIPAddressUpdated",
                    this, newInfo);

        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (DebugUtils.DEBUG)
            DebugUtils.logger.log(0, "Finalizing NetWorkStatusMonitor");
        super.finalize();
    }

    /**
     * Merges instead of replacing, so the currentStatus object stays the same for getStatusCopy.
     */
    private synchronized void updateCurrentStatus(PooledMap newState) {
        currentStatus.putAll(newState);
    }

    /**
     * Removes any pending run and clears the handler, which also stops a run already in progress
     * from reposting itself.
     */
    public synchronized void cancelForcedUpdates() {
        if (this.handler != null) {
            handler.removeCallbacks(forcedUpdateTask);
            handler = null;
        }
        forcedUpdatesLeft = 0;
    }

    /**
     * Creates a WifiLockHolder for the given address.
     */
    public WifiLockHolder createConnection(String address, boolean wifiOnly) {
        // Passes whether the last accepted network type was WIFI, as recorded by applyStatus.
        return new WifiLockHolder(context, address, this.status == NetworkType.WIFI, wifiOnly);
    }


    /**
     * Returns a copy of the current network status map.
     */
    public synchronized PooledMap getStatusCopy() {
        // Callers get their own map, so later status changes don't alter what they hold.
        return new PooledMap(currentStatus);
    }

    /**
     * Reads the flag without locking, so the value may lag a concurrent applyStatus.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Schedules 10 forced status updates, one every second.
     */
    public synchronized void scheduleForcedUpdates(Handler handler) {
        if (DebugUtils.DEBUG) DebugUtils.logger.log(0, "NetworkStatusMonitor scheduling 10 forced updates");

        // Restarting clears any earlier schedule, so two schedules never run at once and the count
        // always restarts at ten.
        cancelForcedUpdates();

        forcedUpdatesLeft = 10;

        if (forcedUpdateTask == null) {
            // Created once and reused, which lets removeCallbacks in cancelForcedUpdates find it
            // by identity.
            forcedUpdateTask = new Runnable() {
                @Override
                public void run() {
                    if (DebugUtils.DEBUG)
                        DebugUtils.logger.log(0, "Network status monitor: forced update, %d remaining", forcedUpdatesLeft - 1);

                    updateStatus(getConnectivityManager(context), null);

                    if (DebugUtils.DEBUG)
                        Log.d("iViewer", String.format("Forced network status update, connected=%b", connected));

                    // Counts down from ten: the tenth run takes the count to zero and clears the
                    // handler instead of reposting, giving ten delayed updates one second apart.
                    if (--forcedUpdatesLeft > 0 && NetworkStatusMonitor.this.handler != null) {
                        NetworkStatusMonitor.this.handler.postDelayed(this, 1000);
                    } else
                        NetworkStatusMonitor.this.handler = null;

                }
            };
        }

        this.handler = handler;
        // The first forced run comes one second later; the updateStatus call below adds an
        // immediate update on top of the ten scheduled ones.
        handler.postDelayed(forcedUpdateTask, 1000);

        ConnectivityManager connMgr = getConnectivityManager(context);

        updateStatus(connMgr, null);
    }

}
