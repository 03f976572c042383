/*
 * Offers three ways to read a device's hardware (MAC) address: parse the output of "busybox
 * ifconfig", look up the network interface that owns the first non-loopback IPv4 address, or take
 * the first interface that reports a non-empty hardware address. Private helpers run the shell
 * command, find the local address and format raw address bytes.
 */
package com.meizu.statsapp.v3.lib.plugin.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MacAddressUtils {

    /**
     * Returns null for a null or empty array, so callers can treat null as "no address" and move
     * on.
     */
    private static String formatMac(byte[] bs) {
        if (bs == null || bs.length == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            // A negative byte is printed as its unsigned value, so {0x0A, (byte) 0xFF} builds
            // "0A:FF:" before the trailing colon is removed.
            sb.append(String.format("%02X:", b));
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
    /**
     * 执行命令并返回第一行包含关键字的输出（没有则返回 null）；出错时返回已读取的输出
     */
    private static String execCommandLine(String cmd, String keyword) {
        String result = "";
        String line = "";
        Process proc = null;
        BufferedReader br = null;
        try {
            // The reader is closed and the process destroyed in the finally block on both the
            // normal and the error path.
            proc = Runtime.getRuntime().exec(cmd);
            InputStreamReader is = new InputStreamReader(proc.getInputStream());
            br = new BufferedReader(is);
            // The loop stops at the first matching line and leaves it in line; if the output ends
            // first, line is null and null is returned.
            while ((line = br.readLine()) != null && !line.contains(keyword)) {
                result += line;
            }
        } catch (Exception e) {
            return result;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                }
            }
            if (proc != null) {
                proc.destroy();
            }
        }
        return line;
    }

    /**
     * 获取ip地址
     */
    private static InetAddress findLocalAddress() {
        try {
            // Interfaces and their addresses are scanned in the order the platform lists them, and
            // the first hit wins.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet
                        .hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress()) {
                        // A host address with no ':' is taken to be IPv4, which skips IPv6
                        // addresses.
                        if (ip.getHostAddress().indexOf(":") == -1) {
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        // Also reached when a SocketException is swallowed.
        return null;
    }

    public static String getMacByIfconfig() {//通过 busybox ifconfig 的输出获取
        String str = execCommandLine("busybox ifconfig", "HWaddr");
        // A null result means no output line contained the keyword, so a fixed message string is
        // returned instead.
        if (str == null) return "网络异常";
        if (str.length() > 0 && str.contains("HWaddr")) {
            // The +6 skips the six characters of "HWaddr", and the end index drops the line's last
            // character.
            return str.substring(str.indexOf("HWaddr") + 6,
                    str.length() - 1);
        }
        return str;
    }


    public static String getMacByInetAddress() { //根据本机的ip地址，利用java提供的方法 获取指定网卡的mac地址
        String macAddress = null;
        try {
            InetAddress addr = findLocalAddress();
            StringBuffer buf = new StringBuffer();
            // If no local address was found, or it has no hardware address, the exception is
            // caught and null is returned.
            NetworkInterface NIC = NetworkInterface.getByInetAddress(addr);
            byte[] macAddr = NIC.getHardwareAddress();

            for (int i = 0; i < macAddr.length; i++) {
                if (i != 0) {
                    buf.append(':');
                }
                String str = Integer.toHexString(macAddr[i] & 0xFF);
                // 0 + str is string concatenation, so a single digit is padded: byte 0x05 gives
                // "5", then "05".
                buf.append((str.length() == 1) ? 0 + str : str);
            }

            macAddress = buf.toString().toUpperCase();
        } catch (Exception e) {

        }
        return macAddress;
    }

    public static String getMacByInterfaces() { //net getNetworkInterfaces
        String macSerial = null;
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        while (interfaces.hasMoreElements()) {
            NetworkInterface iF = interfaces.nextElement();
            try {
                byte[] addr = iF.getHardwareAddress();
                macSerial = formatMac(addr);
                // An interface without a hardware address, such as loopback usually is, gives null
                // from formatMac, so the scan continues.
                if (macSerial != null) {
                    break;
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }

        }
        return macSerial;
    }

}
