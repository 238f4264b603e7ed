/*
 * Provides the UDP transport and message format for SSDP. open creates a DatagramSocket on an
 * ephemeral port, used to send M-SEARCH and to receive unicast replies. It also creates a
 * MulticastSocket on the SSDP port that joins the group; the system properties belsario.ssdp.port
 * and belsario.ssdp.address can override the port and group address. Each receive call blocks for
 * one datagram and parses its header lines into an SsdpDevice. It returns null for M-SEARCH
 * messages, messages without a LOCATION host and unsupported search targets. Sending and receiving
 * open the sockets first if open has not yet succeeded.
 */
package tv.belsario.dial.xml;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Scanner;

import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Logger;

public class SsdpSocket {
    public static final String logTag = SsdpSocket.class.getSimpleName();
    private static final String socketTag = "BelsarioSSDPSocket";

    public static final String MULTICAST_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final int DEFAULT_TIMEOUT = 20;

    // SSDP Search Targets
    public static final String SEARCH_ALL = "ssdp:all";
    public static final String ROOT_DEVICE = "upnp:rootdevice";
    public static final String LGE_SECOND_SCREEN_ST = "urn:lge-com:service:webos-second-screen:1";
    public static final String UDAP_ROOT = "udap:rootservice";
    public static final String DIAL_ST = "urn:dial-multiscreen-org:service:dial:1";
    public static final String ROKU_ST = "roku:ecp";
    public static final String IRCC_ST = "urn:schemas-sony-com:service:IRCC:1";
    public static final String SCALAR_WEB_ST = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    public static final String AV_TRANSPORT_ST = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String MEDIA_RENDERER_ST = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String CONNECTION_MANAGER_ST = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String RENDERING_CONTROL_ST = "urn:schemas-upnp-org:service:RenderingControl:1";

    // SSDP message types
    public static final String NOTIFY_LINE = "NOTIFY * HTTP/1.1";
    public static final String SEARCH_LINE = "M-SEARCH * HTTP/1.1";
    public static final String RESPONSE_LINE = "HTTP/1.1 200 OK";

    // SSDP message constants
    public static final String CRLF = "\r\n";
    public static final String ALIVE_NTS = "ssdp:alive";
    public static final String BYEBYE_NTS = "ssdp:byebye";
    public static final String UPDATE_NTS = "ssdp:update";

    // SSDP header names
    public static final String HEADER_ST = "ST";
    public static final String HEADER_NT = "NT";
    public static final String HEADER_NTS = "NTS";
    public static final String HEADER_LOCATION = "LOCATION";
    public static final String HEADER_SERVER = "SERVER";
    public static final String HEADER_USN = "USN";

    // Additional headers supported by specific devices
    public static final String HEADER_APP_URL = "Application-URL";
    public static final String HEADER_CACHE_CONTROL = "CACHE-CONTROL";

    private MulticastSocket multicastSocket;
    private DatagramSocket datagramSocket;
    private InetAddress multicastGroup;
    /**
     * Set only after every step of open succeeds, and close does not reset it, so a receive on a
     * closed instance throws instead of reopening.
     */
    private boolean bound = false;

    /**
     * Integer.getInteger returns 1900 when the property is absent or not a valid integer.
     */
    private static int ssdpPort() {
        return Integer.getInteger("belsario.ssdp.port", SSDP_PORT);
    }

    public void open() throws IOException {

        try {
            // Replies to an M-SEARCH come back as unicast to this socket's port, which is why
            // receiveUnicast reads from it.
            datagramSocket = new DatagramSocket();
            datagramSocket.setReuseAddress(true);

            multicastGroup = InetAddress.getByName(System.getProperty("belsario.ssdp.address", MULTICAST_ADDRESS));
            multicastSocket = new MulticastSocket(ssdpPort());
            multicastSocket.setReuseAddress(true);
            // A non-multicast address override is not joined; the socket still binds to the port.
            if (multicastGroup.isMulticastAddress()) {
                multicastSocket.joinGroup(multicastGroup);
            }
            multicastSocket.setBroadcast(true);

            bound = true;

        } catch (SocketException e1) {
            Logger.w(logTag, "Could not create SSDP client socket. " + e1.toString());
            // Releases whatever was created before the failure, then rethrows to the caller.
            close();
            throw e1;
        }
    }

    public void sendSearch(String searchTarget) throws IOException {
        if (!bound) {
            open();
        }

        try {
            String searchMessage = buildSearchMessage(searchTarget);
            Logger.v(logTag, "Sending search message =" + searchMessage);
            byte[] bytes = searchMessage.getBytes();
            // Searches leave from the unicast socket and are addressed to the group address and
            // SSDP port in effect.
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, multicastGroup, ssdpPort());
            datagramSocket.send(packet);

        } catch (IOException e1) {
            Logger.w(logTag, "Could not send SSDP request " + e1.toString());
            throw e1;
        }

    }

    /* Receive Methods */
    public SsdpDevice receiveUnicast() throws IOException {

        if (!bound) {
            open();
        }

        // DatagramPacket truncates anything longer than 4096 bytes to the buffer size.
        byte[] datagramBuffer = new byte[4096];
        DatagramPacket datagramPacket = new DatagramPacket(
                datagramBuffer, datagramBuffer.length);
        Logger.v(socketTag, "Waiting for unicast SSDP response");
        datagramSocket.receive(datagramPacket);

        Logger.v(socketTag, "Received unicast SSDP response");
        // Only the bytes actually received are decoded.
        return parseResponse(new String(datagramPacket.getData(), 0, datagramPacket.getLength()));
    }

    public SsdpDevice receiveMulticast() throws IOException {

        if (!bound) {
            open();
        }

        byte[] datagramBuffer = new byte[4096];
        DatagramPacket datagramPacket = new DatagramPacket(datagramBuffer, datagramBuffer.length);
        Logger.v(socketTag, "Waiting for multicast SSDP response");
        multicastSocket.receive(datagramPacket);

        Logger.v(socketTag, "Received multicast SSDP response");
        return parseResponse(new String(datagramPacket.getData(), 0, datagramPacket.getLength()));
    }

    private SsdpDevice parseResponse(String response) {

        // An empty or whitespace-only datagram has no first line and is ignored.
        if (response.trim().isEmpty()) {
            return null;
        }
        // Trimming drops leading blank lines, so nextLine returns the start line.
        Scanner scanner = new Scanner(response.trim());
        String firstLine = scanner.nextLine();

        // Ignore any M-SEARCH messages on multicast.
        if (firstLine.startsWith("M-SEARCH")) {
            Logger.v(logTag, "Received M-SEARCH message - ignoring.");
            return null;
        }

        boolean multicastNotify = false;
        if (firstLine.equalsIgnoreCase(NOTIFY_LINE)) {
            Logger.v(logTag, "Received multicast NOTIFY");
            multicastNotify = true;
        }

        // "NONE" marks a header that never appeared in the message.
        String location = "NONE";
        String st = "NONE";
        String nts = "NONE";
        String server = "NONE";
        String usn = "NONE";

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            int separatorPos = line.indexOf(':');
            // Lines without a header separator are skipped
            if (separatorPos < 0) {
                continue;
            }
            // The name is not trimmed, so "LOCATION :" would not match any header below.
            String name = line.substring(0, separatorPos);
            String value = line.substring(separatorPos + 1).trim();
            if (name.equalsIgnoreCase(HEADER_LOCATION)) {
                // A repeated header overwrites the earlier value, so the last one wins.
                location = value;
            } else if (name.equalsIgnoreCase(HEADER_ST) || name.equalsIgnoreCase(HEADER_NT)) {
                // NT present in multicast Notifications.
                st = value;
            } else if (name.equalsIgnoreCase(HEADER_NTS)) {
                nts = value;
            } else if (name.equalsIgnoreCase(HEADER_SERVER)) {
                server = value;
            } else if (name.equalsIgnoreCase(HEADER_USN)) {
                usn = value;
            }
        }

        Uri locationUri = null;
        Uri uri = Uri.parse(location);
        // When LOCATION is "NONE" or has no host (an ssdp:byebye), ip is null and the message is ignored.
        String ip = uri.getHost();

        Logger.v(logTag, "==========SSDP multicast message========");
        Logger.v(logTag, "firstLine:" + firstLine);
        Logger.v(logTag, "location:" + location);
        Logger.v(logTag, "st:" + st);
        Logger.v(logTag, "nts:" + nts);
        Logger.v(logTag, "usn:" + usn);
        Logger.v(logTag, "server:" + server);
        Logger.v(logTag, "ip:" + (null == ip ? "null" : ip));
        Logger.v(logTag, "=======================================");

        // Both a missing host and an unsupported target make the result null, so callers receive
        // only devices of the five supported types.
        if (null == ip || !isSupportedType(st)) {
            return null;
        }

        // The NTS value is parsed and logged but is not part of the device.
        return new SsdpDevice(st, ip, server, usn, location);

    }

    public void close() {
        // open creates the datagram socket first, so a null one means neither socket exists.
        if (null == this.datagramSocket) {
            return;
        }

        this.datagramSocket.close();

        if (null == multicastSocket) {
            return;
        }

        try {
            // A failure to leave the group is logged only, and the socket is still closed.
            this.multicastSocket.leaveGroup(multicastGroup);
        } catch (IOException e) {
            Logger.w(logTag, "IOException " + e.toString());
        }
        this.multicastSocket.close();

    }

    /**
     * The HOST header always uses the default address and port constants, even when the properties
     * override where the message is sent. The two trailing CRLFs end the header block.
     */
    public static String buildSearchMessage(String searchTarget) {
        String searchMessage = "M-SEARCH * HTTP/1.1"
                + CRLF
                + "HOST: " + MULTICAST_ADDRESS + ":" + SSDP_PORT
                + CRLF
                + "MAN: \"ssdp:discover\""
                + CRLF
                + "MX: 3"
                + CRLF
                + "ST: " + searchTarget
                + CRLF
                + CRLF;

        return searchMessage;
    }

    /**
     * Filter message for search target types that
     * we are not interested in.
     */
    private boolean isSupportedType(String st) {
        // Matching is exact and case-sensitive; the other ST constants of this class, IRCC
        // included, are all rejected.
        if (!st.equals(DIAL_ST) &&
                !st.equals(ROKU_ST) &&
                !st.equals(LGE_SECOND_SCREEN_ST) &&
                !st.equals(MEDIA_RENDERER_ST) &&
                !st.equals(SCALAR_WEB_ST)) {


            return false;
        }

        return true;
    }

}
