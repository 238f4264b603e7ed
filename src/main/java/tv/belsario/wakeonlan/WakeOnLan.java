package tv.belsario.wakeonlan;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.utils.Logger;

public class WakeOnLan {

    private static final String logTag = WakeOnLan.class.getSimpleName();

    /**
     * Whether a device can be woken on LAN
     */
    public boolean canPowerOn(DeviceInstance device) {
        // In case of Sony, verify that MAC is present
        boolean canPowerOn = device.type.isSony && getMacAddress(device) != null && !getMacAddress(device).equalsIgnoreCase("UNKNOWN");
        Logger.v(logTag, "canPowerOn for device with type=" + device.friendlyName + " =" + canPowerOn);
        return canPowerOn;
    }

    /**
     * Wake the device
     */
    public boolean wakeDevice(DeviceInstance device) {
        String macAddress = getMacAddress(device);
        // "UNKNOWN" is a sentinel for an absent MAC and is matched in any case.
        if (null == macAddress || macAddress.equalsIgnoreCase("UNKNOWN")) {
            Logger.v(logTag, "Not sending WOL packet because MAC=" + macAddress);
            return false;
        }

        Logger.v(logTag, "Sending WOL packet to MAC=" + macAddress);
        return sendMagicPacket(macAddress);
    }

    private String getMacAddress(DeviceInstance device) {
        String macAddress = null;
        if (device.type == DeviceType.SONYTV_2014) {
            macAddress = device.serviceMap.get(DiscoveryType.SONY_SCALAR_WEB_API).macAddress;
        }
        return macAddress;
    }

    private boolean sendMagicPacket(String macStr) {
        try {
            byte[] macBytes = parseMac(macStr);
            // For a 6-byte MAC this gives 6 + 16 × 6 = 102 bytes.
            byte[] bytes = new byte[6 + 16 * macBytes.length];

            // 6 bytes of FFs in front
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }

            // followed by 16 repetitions of the MAC
            for (int i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            // broadcast address
            InetAddress address = InetAddress.getByName(System.getProperty("belsario.wol.address", "255.255.255.255"));

            // Sent once to UDP port 9. The socket is closed by try-with-resources, and any
            // resolve, parse or send error returns false.
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 9);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(packet);
            }
            Logger.i(logTag, "Wake-on-LAN packet sent.");
            return true;
        } catch (Exception e) {
            Logger.i(logTag, "Failed to send Wake-on-LAN packet:" + e.getMessage());
            return false;
        }
    }

    private static byte[] parseMac(String macStr) throws IllegalArgumentException {
        byte[] bytes = new byte[6];
        // Colons and hyphens may be mixed: "00:1a-2B:3c:4D:5e" splits into six parts, which parse
        // to 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E.
        String[] hex = macStr.split("(\\:|\\-)");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        try {
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        } catch (NumberFormatException e) {
            // Both errors surface as IllegalArgumentException, which sendMagicPacket catches and
            // turns into false.
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }
}
