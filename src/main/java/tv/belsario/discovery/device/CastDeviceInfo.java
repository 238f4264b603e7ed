/*
 * Wraps a Google Cast device from the Cast SDK as a discovery record, copying its id, address,
 * names and port into the shared fields. The live CastDevice and the port are not written to JSON,
 * so fromJson() clears them. The summary used for identity includes the CastDevice text when one
 * is held.
 */
package tv.belsario.discovery.device;

import android.text.TextUtils;

import com.google.android.gms.cast.CastDevice;

import org.json.JSONObject;

import tv.belsario.app.device.core.DeviceType;
import tv.belsario.utils.Logger;

public class CastDeviceInfo extends BaseDevice {
    public final static String TAG = CastDeviceInfo.class.getSimpleName();

    public CastDevice castDevice;
    public int servicePort;

    public CastDeviceInfo() {
        super();
        this.castDevice = null;
        this.servicePort = 0;

        this.type = DiscoveryType.GOOGLECAST;
    }

    /**
     * A null cd leaves every field at the base defaults except type. Otherwise serviceUuid and
     * deviceId both come from the device id.
     */
    public CastDeviceInfo(CastDevice cd) {
        super();

        castDevice = cd;
        this.type = DiscoveryType.GOOGLECAST;

        if (null != castDevice) {
            this.serviceUuid = cd.getDeviceId();

            String ipStr = (null != cd.getIpAddress() ) ? cd.getIpAddress().getHostAddress() : "";
            this.ipAddress = (TextUtils.isEmpty(ipStr)) ? "0.0.0.0" : ipStr;

            this.mapIdInternal = this.ipAddress;

            this.deviceId = cd.getDeviceId();
            this.deviceVersion = cd.getDeviceVersion();

            this.friendlyName = cd.getFriendlyName();
            this.modelName = cd.getModelName();

            this.servicePort = cd.getServicePort();
        }
    }

    public void copyCastFrom(CastDeviceInfo other) {
        super.copyFrom(other);

        this.castDevice = other.castDevice;
        this.servicePort = other.servicePort;
    }

    @Override
    protected String toSummary() {
        String superStr = super.toSummary();

        // A restored record holds no CastDevice, so its summary ends in an empty part and does not
        // match a live record through isSameDevice().
        String castStr = (null == castDevice) ? "" : castDevice.toString();

        return String.format("%s %s", superStr, castStr);
    }

    @Override
    public DeviceType getDeviceType() {
        // The check ignores case: a modelName such as "BRAVIA 4K" gives SONY_ANDROID_TV, and
        // anything else, including UNKNOWN, gives CHROMECAST.
        if (modelName.toLowerCase().contains("bravia"))
            return DeviceType.SONY_ANDROID_TV;
        return DeviceType.CHROMECAST;
    }

    @Override
    protected void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            // The Cast fields are not stored, so a record rebuilt from JSON has no CastDevice and
            // port 0.
            this.castDevice = null;
            this.servicePort = 0;
        } catch (Exception ex) {
            Logger.w(TAG, "Could not convert JSON to SSDPInstance");
        }
    }

    @Override
    public String toDetailString() {
        String superStr = super.toDetailString();

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(superStr);
        strBuilder.append("\n[CastDevice     ] ").append((null == castDevice) ? "" : castDevice.toString());
        strBuilder.append("\n[IP Address     ] ").append(this.ipAddress);
        strBuilder.append("\n[Service Port   ] ").append(servicePort);
        strBuilder.append("\n-----------------");

        return strBuilder.toString();
    }

}
