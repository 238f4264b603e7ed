package tv.belsario.device.platform;

import tv.belsario.app.device.core.DeviceInstance;

/**
 * VizioHandler - DIAL launcher for Vizio TVs: the DIAL flow of FireTvHandler.
 */
public class VizioHandler extends FireTvHandler {

    public VizioHandler(DeviceInstance deviceInstance) {
        // All behavior comes from FireTvHandler. Logs carry the VizioHandler tag.
        super(deviceInstance);
    }
}
