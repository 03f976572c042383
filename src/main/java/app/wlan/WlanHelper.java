/*
 * Frames request and reply messages over a pair of byte streams and finds the peer's address on
 * the WLAN link. A frame is a version byte (1 on write), an action byte, a two-byte big-endian
 * total length that counts those four bytes, then the encoded HeaderSet. readMessage parses the
 * same layout and stores the action back under key 772. isWlanAp caches the link it accepts in a
 * static field that getHostIp later searches, so it must run first for that path to matter.
 * Failures are logged and turned into null, false or a synthetic reply rather than thrown.
 */
package app.wlan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.SystemUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;

import okio.Buffer;

public class WlanHelper {

    /**
     * Set by isWlanAp to the last link with a 192.168 gateway and cleared when a link has none;
     * read only by getHostIp. Static and unsynchronized, so all callers share one value.
     */
    private static LinkProperties currentLinkProperties;

    /**
     * Never throws: a null stream gives a reply with 776 set to 19 and 773 to 481, and any read or
     * parse failure adds 775 set to 100. A frame of length 4 or less has no body, so the result is
     * null then.
     */
    public static HeaderSet readResponse(InputStream inputStream) {

        HeaderSet reply = null;
        if (inputStream == null) {
            MzLog.debugWithTag("WlanHelper", " getResponse inputStream null");

            reply = new HeaderSet();
            reply.setValue(776, 19);
            reply.setValue(773, 481);
            return reply;
        }

        try {
            reply = readMessage(inputStream);
        } catch (Exception e) {
            MzLog.verbose("WlanHelper", "get response encounter errors, we will stop transfer");
            e.printStackTrace();
            reply = new HeaderSet();
            reply.setValue(776, 19);
            reply.setValue(775, 100);
            reply.setValue(773, 481);
            return reply;
        }

        return (reply);
    }

    /**
     * The address of the hotspot this phone joined: the gateway of its WLAN connection. Null
     * when the connection has none.
     */
    public static String getHotspotAddress(Context context) {
        DhcpInfo info = getDhcpInfo(context);
        // Zero is the unset value of the DhcpInfo field, so it maps to null instead of being
        // converted.
        return info == null || info.gateway == 0 ? null : NetworkUtils.intToIpAddress(info.gateway);
    }

    /**
     * The address of the DHCP server of this phone's WLAN connection, which on the hotspot is the
     * receiver. Falls back to the gateway; null when neither is known.
     */
    public static String getServerAddress(Context context) {
        DhcpInfo info = getDhcpInfo(context);
        if (info == null) {
            return null;
        }
        // The server address wins when set; otherwise the gateway, and zero there too gives null.
        if (info.serverAddress != 0) {
            return NetworkUtils.intToIpAddress(info.serverAddress);
        }
        return info.gateway == 0 ? null : NetworkUtils.intToIpAddress(info.gateway);
    }

    private static DhcpInfo getDhcpInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getDhcpInfo();
    }

    public static String getHostIp(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String hostStr = null;
        Network nw = null;

        // getActiveNetwork exists from API 23; older systems take the first entry of
        // getAllNetworks, leaving nw null when there is none.
        if (android.os.Build.VERSION.SDK_INT > 22) {
            nw  =  connectivityManager.getActiveNetwork();
        } else {
            Network[] networks = connectivityManager.getAllNetworks();
            // "> 1" skipped the only network when there was just one.
            if (networks != null && networks.length > 0) {
                nw = networks[0];
            }
        }

        // When this SystemUtils check passes, DNS servers of the link cached by isWlanAp are tried
        // first, and the first in 192.168 returns at once, skipping the route search.
        if (SystemUtils.isNonFlymeAboveSdk28()){
            MzLog.debugWithTag("WlanHelper", "getRouteIp mCurLinkProperties "+currentLinkProperties);

            if (currentLinkProperties != null) {
                for (InetAddress inetAddress: currentLinkProperties.getDnsServers()) {
                    if (inetAddress != null) {
                        String ip = inetAddress.getHostAddress();
                        if (ip != null && ip.startsWith("192.168")) {
                            MzLog.debugWithTag("WlanHelper", " useNetworkRequest getHostAddress " + ip);
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        }

        if (nw != null) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(nw);
            if (linkProperties != null) {
                List<RouteInfo> routeInfos = linkProperties.getRoutes();
                if (routeInfos != null && routeInfos.size() > 0) {

                    for(RouteInfo routeInfo:routeInfos) {
                        MzLog.debugWithTag("WlanHelper", " routeinfo "+routeInfo);
                        // A route without a gateway has none to offer; reading it threw.
                        if (routeInfo.getGateway() == null) {
                            continue;
                        }
                        String gateway = routeInfo.getGateway().getHostAddress();
                        if (gateway.startsWith("192.168")) {
                            hostStr = gateway;
                            break;
                        }
                    }
                }
            }
        }

        MzLog.debugWithTag("WlanHelper", " hostIp " + hostStr);
        return hostStr;
    }

    /**
     * True when any route's gateway starts with 192.168; as a side effect caches this link for
     * getHostIp, or clears the cache on false.
     */
    public static boolean isWlanAp(ConnectivityManager connectivityManager, LinkProperties linkProperties) {
        if (linkProperties != null) {
            List<RouteInfo> routeInfos = linkProperties.getRoutes();
            if (routeInfos != null && routeInfos.size() > 0) {

                for (RouteInfo routeInfo : routeInfos) {
                    MzLog.debugWithTag("WlanHelper", "isWlanAp routeinfo " + routeInfo);
                    if (routeInfo.getGateway() == null) {
                        continue;
                    }
                    String hostStr = routeInfo.getGateway().getHostAddress();
                    if (hostStr.startsWith("192.168")) {
                        currentLinkProperties = linkProperties;
                        return true;
                    }
                }
            }
        }

        currentLinkProperties = null;
        return false;
    }

    /**
     * The request must hold an Integer under 772; a missing value fails unboxing with a
     * NullPointerException, which both public callers catch. writeByte keeps only the low byte of
     * its argument.
     */
    private static boolean writeRequest(OutputStream outputStream,HeaderSet request) throws IOException {
        Buffer buffer = new Buffer();
        buffer.writeByte(1);
        buffer.writeByte((Integer) request.getValue(772));

        byte[] headers = request.toByteArray(false);
        // The length counts the four header bytes: 10 header bytes give 14, written as 0x00 then
        // 0x0E. It must fit in 16 bits, so at most 65531 header bytes.
        buffer.writeByte((byte)(((headers.length + 4) >> 8)));
        buffer.writeByte((headers.length + 4));
        buffer.write(headers);
        buffer.writeTo(outputStream);
        buffer.flush();
        outputStream.flush();

        return true;
    }

    private static HeaderSet readMessage(InputStream inputStream) throws IOException {
        HeaderSet reply = null;
        byte[] body = null;

        if(inputStream == null){
            MzLog.errorMessage("WlanHelper", "inputStream is null");
            return reply;
        }

        int version = inputStream.read(); //version
        // At the end of the stream every read gives -1. Returning null then made the command
        // thread spin for 105 s; the end of the stream is a read failure.
        if (version < 0) {
            throw new EOFException("The stream has ended");
        }
        int action = inputStream.read(); //action
        // Big-endian length: 0x00 and 0x0E give 14, of which 10 are body.
        int packageLength = (inputStream.read() << 8) + inputStream.read(); //package length
        MzLog.debugWithTag("WlanHelper", " version " + version + " opCode " + action + " responseLength "
                + packageLength);
        if (packageLength > 4) {
            packageLength = packageLength - 4;
            body = new byte[packageLength];
            int  readed = 0;
            // read may return fewer bytes than asked, so this loops until the body is complete; -1
            // mid-body raises EOFException instead of looping forever.
            while(readed < packageLength){
                int readNumber = inputStream.read(body, readed, packageLength - readed);
                if (readNumber < 0) {
                    throw new EOFException("stream ended after " + readed + " of " + packageLength + " bytes");
                }
                readed = readed + readNumber;
            }
            reply = new HeaderSet();
            reply.parseHeaders(body);
            // Uses the key writeRequest reads the action from, so a reply carries its action as a
            // request does.
            reply.setValue(772, action);
        }
        return reply;
    }

    /**
     * True once the frame is written and flushed, false on any exception.
     */
    public static boolean sendRequest(OutputStream outputStream, HeaderSet request) {

        boolean flag = false;
        try {
            //write a action
            flag = writeRequest(outputStream, request);
        } catch (Exception e) {
            MzLog.verbose("WlanHelper", "Send request encounter errors");
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * One try covers both steps, so a failed write skips the read. Returns null on failure or a
     * bodyless reply, unlike readResponse, which builds a synthetic one.
     */
    public static HeaderSet sendAndReceive(OutputStream outputStream,InputStream inputStream,HeaderSet request) {

        HeaderSet reply = null;

        //write a action
        try {
            writeRequest(outputStream, request);
            reply  = readMessage(inputStream);
        }catch (Exception e) {
            MzLog.verbose("WlanHelper", "Send request encounter errors");
            e.printStackTrace();
        }

        return reply;
    }
}
