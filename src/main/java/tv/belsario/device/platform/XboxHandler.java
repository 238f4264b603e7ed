package tv.belsario.device.platform;

import tv.belsario.app.device.core.DeviceInstance;

/**
 * XboxHandler - DIAL launcher for Xbox One: the DIAL flow of FireTvHandler.
 */
public class XboxHandler extends FireTvHandler {

    public XboxHandler(DeviceInstance deviceInstance) {
        // All behavior comes from FireTvHandler. Logs carry the XboxHandler tag.
        super(deviceInstance);
    }
}
