package tv.belsario.device.platform;

import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;

/** DIAL launcher (to be written). */
public class VizioHandler extends BaseAppLauncher {

    public VizioHandler(DeviceInstance device) {
        super(device);
    }
}
