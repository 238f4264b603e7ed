/*
 * Represents a Samsung TV discovered with a USN, an IP address and a service URL. The USN serves
 * as both serviceUuid and sid, and the address serves as the internal map id. The JSON form adds
 * sid and serviceURL to the base keys. Identity can be checked with the summary-based
 * isSameDevice() or the narrower matchesDevice(), and the device type is chosen from modelNumber.
 */
package tv.belsario.discovery.device;

import org.json.JSONObject;

import tv.belsario.app.device.core.DeviceType;
import tv.belsario.utils.Logger;

public class SamsungDevice extends BaseDevice {
    public final static String TAG = SamsungDevice.class.getSimpleName();

    private static final String KEY_SID = "sid";
    private static final String KEY_SERVICE_URL = "serviceURL";

    // TV-specific attributes
    public String sid;
    public String serviceUrl;

    public SamsungDevice(String usn, String ipAddress, String serviceUrl) {
        super();

        this.serviceUuid = usn;
        this.type = DiscoveryType.SAMSUNG_MSF;
        this.ipAddress = ipAddress;
        this.mapIdInternal = this.ipAddress;

        this.sid = this.serviceUuid;
        this.serviceUrl = serviceUrl;
    }

    /**
     * Leaves ipAddress and mapIdInternal null, so they need values before any method calls
     * equalsIgnoreCase() or substring() on them.
     */
    public SamsungDevice() {
        this(UNKNOWN_VALUE, null, UNKNOWN_VALUE);
    }

    /**
     * The implicit super() runs reset() before the copy. As a result, modelDetails is UNKNOWN,
     * deviceInstance is null and inUse is false, unlike with the base copy constructor.
     */
    public SamsungDevice(SamsungDevice other) {
        copySamsungFrom(other);
    }

    public void copySamsungFrom(SamsungDevice other) {
        super.copyFrom(other);

        this.sid = other.sid;
        this.serviceUrl = other.serviceUrl;
    }

    @Override
    protected String toSummary() {
        return String.format("%s %s %s", super.toSummary(), sid, serviceUrl);
    }

    /**
     * Checks only type, serviceUuid, serviceUrl and ipAddress, ignoring case in the strings;
     * friendlyName, sid and the map ids may differ.
     */
    public boolean matchesDevice(SamsungDevice other) {
        if (this.type == other.type
                && this.serviceUuid.equalsIgnoreCase(other.serviceUuid)
                && this.serviceUrl.equalsIgnoreCase(other.serviceUrl)
                && this.ipAddress.equalsIgnoreCase(other.ipAddress)) {
            return true;
        }
        return false;
    }

    @Override
    public DeviceType getDeviceType() {
        Logger.v(TAG, "Modelnumber = " + modelNumber);
        // Example: a modelNumber starting "14", or "Linux" in any case, gives SAMSUNGTV_SMART. Any
        // other value, including UNKNOWN, gives SAMSUNGTV_TIZEN.
        if (modelNumber.startsWith("14") ||
                modelNumber.toLowerCase().startsWith("linux")) {
            return DeviceType.SAMSUNGTV_SMART;
        }
        else {
            return DeviceType.SAMSUNGTV_TIZEN;
        }
    }

    // =============
    // JSON Parse
    // =============

    @Override
    protected JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put(KEY_SID, sid);
            json.put(KEY_SERVICE_URL, serviceUrl);
        } catch (Exception ex) {
            Logger.w(TAG, "Could not convert SSDPInstance to JSON");
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        // The base class catches its own failures, so the Samsung keys are still read after a base
        // key fails; a missing sid stops before serviceURL is read.
        super.fromJson(json);
        try {
            sid = json.getString(KEY_SID);
            serviceUrl = json.getString(KEY_SERVICE_URL);
        } catch (Exception ex) {
            Logger.w(TAG, "Could not convert JSON to SSDPInstance");
        }
    }

    @Override
    public String toRowString() {
        // Adds serviceUuid cut to 15 characters and serviceUrl whole as the last two columns.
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
                serviceUrl);
    }

    @Override
    public String toDetailString() {
        String superStr = super.toDetailString();

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(superStr);
        strBuilder.append("\n[SID            ] ").append(sid);
        strBuilder.append("\n[IP             ] ").append(ipAddress);
        strBuilder.append("\n[URL            ] ").append(serviceUrl);
        strBuilder.append("\n-----------------");

        return strBuilder.toString();
    }

}
