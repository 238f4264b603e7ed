/*
 * Builds a device record for an AirPlay service found through Android network service discovery.
 * The private constructor, reached only through create(), first gets the base defaults. It then
 * fills the address and names from the resolved service and, on Lollipop or later, replaces
 * identifiers with TXT-record attributes.
 */
package tv.belsario.discovery.device;

import android.annotation.TargetApi;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import tv.belsario.app.device.core.DeviceType;

public class AppleTvDevice extends BaseDevice {

    private AppleTvDevice(NsdServiceInfo serviceInfo) {
        type = DiscoveryType.AIRPLAY;
        deviceServiceType = DiscoveryType.AIRPLAY.toString();
        manufacturer = "Apple";

        // Below Jelly Bean the address, ids and names stay at the base placeholders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ipAddress = serviceInfo.getHost().getHostAddress();
            mapIdInternal = ipAddress;
            deviceId = serviceInfo.getServiceName();
            friendlyName = serviceInfo.getServiceName();
            serviceUuid = serviceInfo.getServiceName();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            readAttributes(serviceInfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void readAttributes(NsdServiceInfo serviceInfo) {
        Map<String, byte[]> attributeMap = serviceInfo.getAttributes();

        // A deviceid attribute replaces the service name as deviceId and serviceUuid and also
        // becomes macAddress; absent keys leave the earlier values.
        if(attributeMap.containsKey("deviceid")) {
            deviceId = new String(attributeMap.get("deviceid"), StandardCharsets.UTF_8);
            macAddress = deviceId;
            serviceUuid = deviceId;
        }
        if(attributeMap.containsKey("model")) {
            modelName = new String(attributeMap.get("model"), StandardCharsets.UTF_8);
            modelNumber = modelName;
        }
        // The version text is decoded as UTF-8 like the other attributes.
        if(attributeMap.containsKey("osvers")) {
            deviceVersion = new String(attributeMap.get("osvers"), StandardCharsets.UTF_8);
        }
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.APPLETV;
    }

    public static AppleTvDevice create(NsdServiceInfo serviceInfo) {
        return new AppleTvDevice(serviceInfo);
    }
}
