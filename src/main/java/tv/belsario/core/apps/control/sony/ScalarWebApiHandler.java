package tv.belsario.core.apps.control.sony;

import java.util.HashMap;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** Sony Scalar Web API app control (to be written). */
public class ScalarWebApiHandler {

    public ScalarWebApiHandler(String appStoreId, SsdpDevice device) {
    }

    public void checkAnyAppRunning(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void checkAppState(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void getRunningApp(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void launch(HashMap<String, String> params, ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void sendKeypress(String keyCode, ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void terminateApp(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }
}
