// Stand-in for the SSDP side of the TVs on this network: answers each M-SEARCH sent to the
// configured address and port with the LOCATION of every stand-in device of that search target.
package tv.belsario.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SsdpResponder {

    private static SsdpResponder instance;

    private final List<String[]> adverts = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket;

    /** The responder for the port the SDK searches on (belsario.ssdp.port), bound once per JVM. */
    public static synchronized SsdpResponder get() {
        if (null == instance) {
            instance = new SsdpResponder(Integer.getInteger("belsario.ssdp.port", 1900));
        }
        return instance;
    }

    private SsdpResponder(int port) {
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot bind SSDP responder on port " + port, e);
        }
        Thread thread = new Thread(this::serve, "ssdp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers searches for st with this USN, description LOCATION and SERVER header. */
    public void advertise(String st, String usn, String location, String server) {
        adverts.add(new String[] {st, usn, location, server});
    }

    /** Stops answering for every advert whose LOCATION is this one. */
    public void withdraw(String location) {
        adverts.removeIf(advert -> advert[2].equals(location));
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String message = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (!message.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = "";
                for (String line : message.split("\r\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                        st = line.substring(3).trim();
                    }
                }
                for (String[] advert : adverts) {
                    if (advert[0].equals(st) || "ssdp:all".equals(st)) {
                        byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + advert[0]
                                + "\r\nUSN: " + advert[1] + "\r\nLOCATION: " + advert[2] + "\r\nSERVER: " + advert[3]
                                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        // Replies go at once, ignoring MX, and lack the EXT header UPnP requires.
                        socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }
}
