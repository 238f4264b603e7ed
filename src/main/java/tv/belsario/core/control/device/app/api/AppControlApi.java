package tv.belsario.core.control.device.app.api;

import tv.belsario.utils.ICommandCallback;

/**
 * One app on one device, as AppCommandHandler drives it.
 */
public interface AppControlApi {

    /**
     * Must answer exactly once per call, since each answer makes AppCommandHandler schedule one
     * retry.
     */
    void checkAppInstalled(ICommandCallback<Boolean> callback);

    String getAppId();
}
