/*
 * A device that reports the TEST discovery kind and the test device type.
 */
package tv.belsario.discovery.device;

import tv.belsario.app.device.core.DeviceType;

public class TestDevice extends BaseDevice {


    public TestDevice() {
        this.type = DiscoveryType.TEST;
        // The service UUID copies deviceId.
        this.serviceUuid = this.deviceId;
    }



    @Override
    public DeviceType getDeviceType() {
        return DeviceType.TEST_DEVICE;
    }

}
