package tv.belsario.core.device.protocol.udap;

import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** LG Netcast UDAP 2.0 app control (to be written). */
public class UdapAppController {

    public UdapAppController(String appStoreId, SsdpDevice device) {
    }

    public void isInstalled(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void isRunning(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void launch(String launchScheme, ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void openAppStore(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }
}
