/*
 * Groups static device helpers: stream copying with a file-channel fast path, directory creation
 * and recursive deletion, a device identifier, measure-spec and IP-address formatting and checks,
 * and a Chromium build check. getDeviceUuid is the only stateful part. It stores its result in
 * cachedUuid, so after the first successful call it returns the same string without querying
 * Bluetooth, WiFi, network interfaces or settings again. It tries hardware addresses in a fixed
 * order, accepting the first that passes isValidMacAddress, then hashes what it found with MD5
 * into a dashed hex string.
 */
package com.braririx.iviewercore.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.braririx.iviewercore.network.NetworkStatusMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.logger;

public class DeviceUtils {
    /**
     * Holds the formatted identifier after the first successful getDeviceUuid call; it stays null
     * if MD5 is unavailable, so the whole lookup is repeated on the next call.
     */
    private static String cachedUuid;

    /**
     * Copies from is's current position to its end into os; neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os, int bufSize) throws IOException {
        if (os instanceof FileOutputStream && is instanceof FileInputStream) {
            // Both are files, try a channel transfer
            try {
                FileOutputStream fileOs = (FileOutputStream)os;
                FileChannel fileOsChan = fileOs.getChannel();

                FileInputStream fileIs = (FileInputStream)is;
                FileChannel fileIsChan = fileIs.getChannel();

                // Starts at the channel's current position so bytes already consumed from the
                // stream are not copied again; transferTo does not move the source position, so it
                // is advanced by hand after each chunk.
                long pos = fileIsChan.position();
                final long size = fileIsChan.size();
                while (pos < size) {
                    long n = fileIsChan.transferTo(pos, size - pos, fileOsChan);
                    // A zero-byte transfer ends the fast path; because the position was updated
                    // after each chunk, the buffered loop below resumes exactly where the channel
                    // stopped.
                    if (n <= 0) {
                        break;
                    }
                    pos += n;
                    fileIsChan.position(pos);
                }
                if (pos >= size) {
                    return;
                }
            } catch (Exception e) {
                // Continue with standard method
            }
        }

        // Used for non-file streams, for a fast path that stopped short and after any exception
        // thrown by it; it reads until read() no longer returns a positive count.
        final byte[] buf = new byte[bufSize];
        int read;

        while ((read = is.read(buf)) > 0) {
            os.write(buf, 0, read);
        }
    }

    /**
     * Make sure the full parents directory structure for the given file is created, if needed.
     */
    public static boolean ensureParentDirectories(File f) {
        // Recurses toward the root first, then creates each missing level on the way back: for
        // /a/b/c.txt with only /a existing it creates /a/b. A file with no parent returns true,
        // and a failed mkdir returns false without creating deeper levels.
        File parent = f.getParentFile();
        if (parent == null || parent.exists()) {
            return true;
        } else {
            return ensureParentDirectories(parent) && parent.mkdir();
        }
    }

    /**
     * Delete a file or directory recursively
     */
    public static boolean deleteRecursively(File f) {
        boolean success = true;
        if (!f.exists()) {
            return success;
        }

        // Delete sub-directories first
        if (f.isDirectory()) {
            // Every child is attempted even after an earlier failure; success only records that at
            // least one failed.
            for (File child : f.listFiles()) {
                boolean childSuccess = deleteRecursively(child);

                if (DEBUG && !childSuccess) {
                    logger.warn(0, "Warning: failed to delete file %s", child.getAbsolutePath());
                }
                success = success && childSuccess;
            }
        }

        // For a directory this succeeds only when all its children were removed above, since
        // delete() does not remove a non-empty directory.
        boolean fSuccess = f.delete();
        if (DEBUG && !fSuccess) {
            logger.warn(0, "Warning: failed to delete file %s", f.getAbsolutePath());
        }
        success = success && fSuccess;

        return success;
    }

    public static String getDeviceUuid(Context context) {
        if (cachedUuid == null) {
            if (DEBUG) {
                logger.log(0, "Generating device UUID");
            }

            String mac = null;

            // First source is the Bluetooth adapter's address; an exception from it is swallowed
            // and leaves mac null.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                try {
                    if (DEBUG) {
                        logger.log(1, "-> Found BT adapter");
                    }
                    mac = btAdapter.getAddress();

                    if (DEBUG) {
                        if (isValidMacAddress(mac)) {
                            logger.log(1, "-> BT MAC address=%s", mac);
                        } else {
                            logger.log(1, "-> Invalid BT MAC address=%s", mac);
                        }
                    }
                } catch (Exception e) {
                    if (DEBUG) {
                        logger.logException(e);
                    }
                }
            }

            // BT is not available or invalid
            if (!isValidMacAddress(mac)) {
                if (DEBUG) {
                    logger.log(1, "-> Trying WiFi");
                }
                // Second source, tried only when Bluetooth gave nothing usable: the MAC of the
                // current WiFi connection info.
                WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    if (DEBUG) {
                        logger.log(1, "-> Getting connection info");
                    }
                    WifiInfo info = wm.getConnectionInfo();
                    if (info != null) {
                        if (DEBUG) {
                            logger.log(1, "-> Getting MAC address");
                        }
                        mac = info.getMacAddress();

                        if (DEBUG) {
                            if (isValidMacAddress(mac)) {
                                logger.log(1, "-> WiFi MAC address=%s", mac);
                            } else {
                                logger.log(1, "-> Invalid WiFi MAC address=%s", mac);
                            }
                        }
                    }
                }
            }

            // What about network interfaces?
            if (!isValidMacAddress(mac)) {
                if (DEBUG) {
                    logger.log(1, "-> trying network interface enumeration");
                }

                String selectedMac = null;
                try {
                    String firstInterface = "";
                    // Third source: among interfaces that are not loopback, point-to-point or
                    // virtual and that have a non-empty name and a valid MAC, it picks the name
                    // that sorts first, so the choice does not depend on enumeration order; wlan0
                    // and eth0 both valid gives eth0.
                    for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
                        NetworkInterface currIface = e.nextElement();
                        if (currIface == null ||
                                currIface.isLoopback() || currIface.isPointToPoint() || currIface.isVirtual()) {
                            continue;
                        }

                        final String currIfaceName = currIface.getName();
                        final String currIfaceMac = NetworkStatusMonitor.getMacAddress(currIface);

                        if (DEBUG) {
                            logger.log(2, "Evaluating network interface %s", Strings.describe(currIface));
                        }

                        if (currIfaceName != null && !currIfaceName.isEmpty() && isValidMacAddress(currIfaceMac)) {
                            // Got a valid network interface
                            if (selectedMac == null) {
                                // First one
                                firstInterface = currIfaceName;
                                selectedMac = currIfaceMac;
                            } else if (currIfaceName.compareTo(firstInterface) < 0) {
                                // Select the interface which name is alphabetically first
                                firstInterface = currIfaceName;
                                selectedMac = currIfaceMac;
                            }
                        }
                    }

                    if (DEBUG && selectedMac != null) {
                        logger.log(2, "-> selected interface %s with MAC %s", firstInterface, selectedMac);
                    }
                } catch (SocketException e) {
                    if (DEBUG) {
                        logger.logException(e);
                    }
                    // Continue
                }
                // Overwrites mac even when nothing was selected, leaving null so the ANDROID_ID
                // step runs.
                mac = selectedMac;
            }


            // Use ANDROID_ID as a last hope resolve
            if (!isValidMacAddress(mac)) {
                // The last source is the ANDROID_ID secure setting, which is used without the MAC
                // validity check.
                mac = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (DEBUG) {
                    logger.log(1, "-> last resort, using ANDROID_ID (%s)", Strings.describe(mac));
                }
            }

            try {
                if (DEBUG) {
                    logger.log(1, "-> Going to compute MD5, MAC len=%d", mac.length());
                }
                MessageDigest md = MessageDigest.getInstance("MD5");
                int macLen = mac.length();
                md.reset();
                // Only the low eight bits of each char go into the digest, which for an ASCII MAC
                // string is one byte per character.
                for (int i = 0; i < macLen; ++i) {
                    md.update((byte) (mac.charAt(i) & 0xFF));
                }
                byte[] digestVal = md.digest();

                // Now format the UUID
                StringBuilder sb = new StringBuilder(digestVal.length * 3);
                // Formats the 16 digest bytes as 32 hex digits with dashes before bytes 4, 6, 8
                // and 10, giving the 8-4-4-4-12 layout of 36 characters.
                for (int i = 0; i < digestVal.length; ++i) {
                    if (i == 4 || i == 6 || i == 8 || i == 10) {
                        sb.append('-');
                    }
                    sb.append(Strings.HEX_DIGITS[(digestVal[i] >> 4) & 0xF]);
                    sb.append(Strings.HEX_DIGITS[digestVal[i] & 0xF]);
                }

                cachedUuid = sb.toString();

                if (DEBUG) {
                    logger.log(1, "-> computed UUID=%s", cachedUuid);
                }
            } catch (NoSuchAlgorithmException e) {
                if (DEBUG) {
                    logger.log(1, "-> no MD5 support on device");
                }
                // Just continue
            }
        }

        return cachedUuid;
    }

    /**
     * Names the mode bits of a View.MeasureSpec; a mode other than the three Android constants
     * gives "UNKNOWN".
     */
    private static String measureSpecModeName(int spec) {
        switch (View.MeasureSpec.getMode(spec)) {
            case View.MeasureSpec.EXACTLY:
                return "EXACTLY";
            case View.MeasureSpec.AT_MOST:
                return "AT_MOST";
            case View.MeasureSpec.UNSPECIFIED:
                return "UNSPECIFIED";
        }
        return "UNKNOWN";
    }

    /**
     * Produces debug text such as "MeasureSpec=EXACTLY(320), AT_MOST(480)", each mode followed by
     * its size.
     */
    public static String describeMeasureSpecs(int widthSpec, int heightSpec) {
        return String.format("MeasureSpec=%s(%d), %s(%d)",
                measureSpecModeName(widthSpec), View.MeasureSpec.getSize(widthSpec),
                measureSpecModeName(heightSpec), View.MeasureSpec.getSize(heightSpec));
    }


    private static final Pattern ipv4Pattern = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    /**
     * Full form means exactly eight colon-separated groups of one to four hex digits, as in
     * "2001:db8:0:0:0:0:0:1".
     */
    private static final Pattern ipv6FullPattern = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    /**
     * Compressed form means a single "::" with optional colon-separated hex groups on either side,
     * so "::", "::1" and "fe80::1" match.
     */
    private static final Pattern ipv6CompressedPattern = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");

    public static boolean isIpv4Address(String str) {
        return ipv4Pattern.matcher(str).matches();
    }

    /**
     * Accepts dotted IPv4 or either IPv6 form; host names such as "example.com" return false.
     */
    public static boolean isIpAddress(String str) {
        return isIpv4Address(str) || isFullIpv6Address(str) || isCompressedIpv6Address(str);
    }

    public static boolean isCompressedIpv6Address(String str) {
        return ipv6CompressedPattern.matcher(str).matches();
    }

    public static boolean isFullIpv6Address(String str) {
        return ipv6FullPattern.matcher(str).matches();
    }

    /**
     * Accepts only a non-null 17-character string, the length of six colon-separated hex pairs,
     * other than the two fixed addresses listed; the characters themselves are not checked.
     */
    private static boolean isValidMacAddress(String mac) {
        //noinspection RedundantIfStatement
        if (mac == null || mac.equals("00:00:00:00:00:00") || mac.equals("02:00:00:00:00:00") || mac.length() != 17) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when both Build.BRAND and Build.MANUFACTURER equal "chromium", ignoring case.
     */
    public static boolean isChromiumDevice() {
        return Build.BRAND != null && Build.MANUFACTURER != null &&
                Build.BRAND.equalsIgnoreCase("chromium") && Build.MANUFACTURER.equalsIgnoreCase("chromium");
    }
}
