/*
 * Turns one SSDP search response into a device record. The constructor maps the search target to a
 * DiscoveryType and keeps the USN, description URL and server header. The manufacturer, model,
 * detail and control URL fields start at UNKNOWN and are read by getDeviceType(), which combines
 * them with the type to pick a concrete device kind. Identity can go through the summary, which
 * adds xmlUrl and controlUrl, or through matchesDevice(), which also accepts a USN equal to the
 * UUID part of this one. The JSON form adds the search target, USN, URLs and server to the base
 * keys.
 */
package tv.belsario.discovery.device;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import tv.belsario.app.device.core.DeviceType;
import tv.belsario.utils.Logger;

public class SsdpDevice extends BaseDevice {
    public final static String TAG = SsdpDevice.class.getSimpleName();

    private static final String KEY_SEARCH_TARGET = "searchTarget";
    private static final String KEY_USN = "usn";
    private static final String KEY_XML_URL = "xmlURL";
    private static final String KEY_SERVICE_XML = "serviceXML";
    private static final String KEY_SERVER = "server";
    private static final String KEY_CONTROL_URL = "controlURL";

    // SSDP-specific attributes
    public String searchTarget;
    public String usn;
    public String xmlUrl;
    /**
     * serviceXml is not part of the JSON form, so fromJson() leaves it at its current value, which
     * is UNKNOWN for a new record.
     */
    public String serviceXml;

    public String server;
    public String controlUrl;

    /**
     * The USN is stored as serviceUuid and deviceId as well as usn.
     */
    public SsdpDevice(String serviceTarget, String ipAddress, String server, String usn, String xmlUrl) {
        super();

        this.serviceUuid = usn;
        this.deviceId = this.serviceUuid;
        // Targets are compared whole and ignoring case. "ROKU:ECP" gives ECP, but a target with
        // extra text falls through to UNKNOWN and is logged.
        if (serviceTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
            this.type = DiscoveryType.DIAL;
        } else if (serviceTarget.equalsIgnoreCase("roku:ecp")) {
            this.type = DiscoveryType.ECP;
        }  else if (serviceTarget.equalsIgnoreCase("urn:schemas-sony-com:service:IRCC:1")) {
            this.type = DiscoveryType.SONY_IRCC;
        } else if (serviceTarget.equalsIgnoreCase("urn:lge-com:service:webos-second-screen:1")) {
            this.type = DiscoveryType.LG_WEBOS;
        } else if (serviceTarget.equalsIgnoreCase("urn:schemas-sony-com:service:ScalarWebAPI:1")) {
            this.type = DiscoveryType.SONY_SCALAR_WEB_API;
        } else if (serviceTarget.equalsIgnoreCase("upnp:rootdevice")) {
            this.type = DiscoveryType.UPNP_ROOT;
        } else if (serviceTarget.equalsIgnoreCase("urn:schemas-upnp-org:service:AVTransport:1")) {
            this.type = DiscoveryType.AV_TRANSPORT;
        } else if (serviceTarget.equalsIgnoreCase("urn:schemas-upnp-org:service:ConnectionManager:1")) {
            this.type = DiscoveryType.CONNECTION_MANAGER;
        } else if (serviceTarget.equalsIgnoreCase("urn:schemas-upnp-org:device:MediaRenderer:1")) {
            this.type = DiscoveryType.MEDIA_RENDERER;
        } else if (serviceTarget.equalsIgnoreCase("urn:schemas-upnp-org:service:RenderingControl:1")) {
            this.type = DiscoveryType.RENDERING_CONTROL;
        } else {
            Logger.v(TAG, "Unknown SSDP Service type " + serviceTarget);
            this.type = DiscoveryType.UNKNOWN;
        }
        this.ipAddress = ipAddress;
        // Runs after ipAddress is assigned, so the internal map id equals the address.
        resetInternalMapId();

        this.searchTarget = serviceTarget;
        this.server = server;
        this.usn = usn;
        this.xmlUrl = xmlUrl;

        this.serviceXml = UNKNOWN_VALUE;
        this.controlUrl = UNKNOWN_VALUE;
    }

    /**
     * The UNKNOWN search target takes the last branch, so the type is UNKNOWN and a log line is
     * written; ipAddress and mapIdInternal stay null.
     */
    public SsdpDevice() {
        this(UNKNOWN_VALUE, null, UNKNOWN_VALUE, UNKNOWN_VALUE, UNKNOWN_VALUE);
    }

    /**
     * The implicit super() runs reset() first and the copy second, so modelDetails becomes UNKNOWN
     * rather than the other record's value.
     */
    public SsdpDevice(SsdpDevice other) {
        copySsdpFrom(other);
    }

    public void copySsdpFrom(SsdpDevice other) {
        super.copyFrom(other);

        this.searchTarget = other.searchTarget;
        this.usn = other.usn;
        this.xmlUrl = other.xmlUrl;

        this.server = other.server;
        this.serviceXml = other.serviceXml;
        this.controlUrl = other.controlUrl;

    }

    @Override
    protected String toSummary() {
        return String.format("%s %s %s", super.toSummary(), xmlUrl, controlUrl);

    }

    /**
     * Requires equal type, xmlUrl and ipAddress, ignoring case, plus either the same USN or the
     * other USN equal to getUuid() of this record. Because only this side's UUID is derived,
     * a.matchesDevice(b) and b.matchesDevice(a) can differ.
     */
    public boolean matchesDevice(SsdpDevice other) {
        Logger.v(TAG, "USN=" + this.usn + " other USN=" + other.usn);
        // Same type, xmlURL and IP address, and either the same USN or a USN
        // equal to the UUID derived from this device's USN
        if (type == other.type && (usn.equalsIgnoreCase(other.usn)
                || getUuid().equalsIgnoreCase(other.usn))
                && xmlUrl.equalsIgnoreCase(other.xmlUrl)
                && ipAddress.equalsIgnoreCase(other.ipAddress)) {
            return true;
        }
        return false;
    }

    // Get the UUID from the USN for this device
    public String getUuid() {
        // Splits the USN on colons. If there are at least two parts and the second has 32 or more
        // characters, it returns "uuid:" plus the USN from index 29 on; otherwise it returns
        // "NONE". The length check makes the USN at least 33 characters long, so substring(29)
        // stays in range.
        String[] splitId = usn.split(":");
        if (splitId.length >= 2 && splitId[1].length() >= 32)
            return "uuid:" + usn.substring(29, usn.length());
        else
            return "NONE";
    }

    @Override
    public DeviceType getDeviceType() {
        // UNKNOWN is handled before the switch; other types without a case below also end in the
        // default UNKNOWN.
        if (type == DiscoveryType.UNKNOWN) {
            return DeviceType.UNKNOWN;
        }

        switch (type) {
            case ECP:
                return DeviceType.ROKU;
            case SONY_SCALAR_WEB_API:
                // The description URL test runs before the model check, so a Sony entry with that
                // URL is SONY_ANDROID_TV even when its model number contains bdp.
                if (xmlUrl.toLowerCase().contains("webapi/ssdp/dd.xml")) {
                    return DeviceType.SONY_ANDROID_TV;
                }
                // Sony BD players are treated as bad devices
                if (modelNumber.toLowerCase().contains("bdp"))
                    return DeviceType.BAD_DEVICE;
                return DeviceType.SONYTV_2014;

            case LG_WEBOS:
                return DeviceType.LG_WEBOS;
            case MEDIA_RENDERER:
                // Only a manufacturer containing lg together with a netcast description is
                // accepted; any other renderer is BAD_DEVICE.
                if (manufacturer.toLowerCase().contains("lg") &&
                            modelDescription.toLowerCase().contains("netcast")) {
                    return DeviceType.LG_NETCAST;
                }
                else {
                    return DeviceType.BAD_DEVICE;
                }
            case DIAL:     // fall through to default
                // The manufacturer tests run in order, all ignoring case, and the first match
                // returns. Example: manufacturer "Google Inc." with modelName "Eureka Dongle"
                // returns CHROMECAST. A manufacturer that matches none falls into the default and
                // returns UNKNOWN.
                if (manufacturer.toLowerCase().contains("roku")) {
                    return DeviceType.ROKU;
                }
                if (manufacturer.toLowerCase().contains("amazon")) {
                    return DeviceType.FIRETV;
                }

                if (manufacturer.toLowerCase().contains("google") &&
                    modelName.toLowerCase().contains("eureka")) {
                    return DeviceType.CHROMECAST;
                }
                if (manufacturer.toLowerCase().contains("asus") &&
                        modelName.toLowerCase().contains("nexus")) {
                    return DeviceType.CHROMECAST;
                }
                // The Sony and Samsung branches decide on modelDetails, which must be non-null; it
                // is UNKNOWN unless set or restored from JSON.
                if (manufacturer.toLowerCase().contains("sony")) {
                    if (modelDetails.toLowerCase().contains("blu-ray")) {
                        return DeviceType.SONY_BDP;
                    }
                    else {
                        return DeviceType.BAD_DEVICE;
                    }
                }
                if (manufacturer.toLowerCase().contains("vizio")) {
                    // A Vizio entry whose control URL uses port 8008 is a bad device
                    try {
                        // URL.getPort() returns -1 when no port is written, so only an explicit
                        // port 8008 is rejected. An UNKNOWN or malformed controlUrl throws
                        // MalformedURLException, which is ignored, and the result is VIZIO.
                        URL url = new URL(controlUrl);
                        int port = url.getPort();
                        if (8008 == port){
                            return DeviceType.BAD_DEVICE;
                        }
                    }
                    catch (MalformedURLException ex) {}
                    return DeviceType.VIZIO;
                }
                if (manufacturer.toLowerCase().contains("samsung")) {
                    if (modelDetails.toLowerCase().contains("tizen")) {
                        return DeviceType.BAD_DEVICE;

                    } else {
                        return DeviceType.UNKNOWN;
                    }
                }
                // Reached only when no earlier manufacturer matched; any manufacturer containing
                // lg is BAD_DEVICE.
                if (manufacturer.toLowerCase().contains("lg")) {
                    return DeviceType.BAD_DEVICE;
                }
                if (manufacturer.toLowerCase().contains("microsoft")) {
                    if (modelName.toLowerCase().contains("xbox one")) {
                        return DeviceType.XBOX_ONE;
                    }
                    else {
                        return DeviceType.UNKNOWN;
                    }
                }

            default:
                return DeviceType.UNKNOWN;
        }
    }

    // =============
    // JSON Parse
    // =============


    @Override
    protected JSONObject toJson() {
        // serviceXml is left out; the other SSDP fields are added after the base keys.
        JSONObject json = super.toJson();
        try {
            json.put(KEY_SEARCH_TARGET, searchTarget);
            json.put(KEY_USN, usn);
            json.put(KEY_XML_URL, xmlUrl);
            json.put(KEY_CONTROL_URL, controlUrl);

            json.put(KEY_SERVER, server);

        } catch (Exception ex) {
            Logger.w(TAG, "Could not convert SSDPInstance to JSON");
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        // The SSDP keys have their own try block and are read in the order shown; the first
        // missing one stops the rest and leaves those fields unchanged.
        super.fromJson(json);
        try {
            searchTarget = json.getString(KEY_SEARCH_TARGET);
			server = json.getString(KEY_SERVER);
            usn = json.getString(KEY_USN);
            xmlUrl = json.getString(KEY_XML_URL);
            controlUrl = json.getString(KEY_CONTROL_URL);

        } catch (Exception ex) {
            Logger.w(TAG, "Could not convert JSON to SSDPInstance");
        }
    }

    @Override
    public String toRowString() {
        // Writes "NULL" into mapIdInternal itself when it is null, before formatting. The last
        // column is xmlUrl, uncut.
        mapIdInternal = (null == mapIdInternal) ? "NULL" : mapIdInternal;
        return String.format("%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-15s %-15s\n",
                status.getLabel(),
                friendlyName.substring(0, Math.min(friendlyName.length(), 20)),
                type.toString().substring(0, Math.min(type.toString().length(), 15)),
                manufacturer.substring(0, Math.min(manufacturer.length(), 20)),
                (modelName.substring(0, Math.min(modelName.length(), 20))),
                (modelNumber.substring(0, Math.min(modelNumber.length(), 15))),
                (ipAddress.substring(0, Math.min(ipAddress.length(), 15))),
	            mapIdStorage.substring(0, Math.min(mapIdStorage.length(), 15)),
	            mapIdInternal.substring(0, Math.min(mapIdInternal.length(), 15)),
                serviceUuid.substring(0, Math.min(serviceUuid.length(), 15)),
	            xmlUrl);
    }

    @Override
    public String toDetailString() {
        // Adds the SSDP lines after the base block; serviceXml is not printed.
        String superStr = super.toDetailString();

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(superStr);
        strBuilder.append("\n[ST             ] ").append(searchTarget);
        strBuilder.append("\n[USN            ] ").append(usn);
        strBuilder.append("\n[IP             ] ").append(ipAddress);
        strBuilder.append("\n[Server         ] ").append(server);
        strBuilder.append("\n[URL            ] ").append(xmlUrl);
        strBuilder.append("\n---");
        strBuilder.append("\n[ControlURL     ] ").append(controlUrl);
        strBuilder.append("\n-----------------");

        return strBuilder.toString();
    }

}
