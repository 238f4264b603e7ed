package tv.belsario.core.device.protocol.webos;

import java.util.HashMap;
import org.json.JSONObject;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** LG webOS SSAP app control (to be written). */
public class WebOsAppController {

    public WebOsAppController(String appStoreId, SsdpDevice device) {
    }

    public void wakeUp(ICommandCallback<Boolean> callback, boolean unused) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void checkPairing(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void getVersion(ICommandCallback<JSONObject> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void isInstalled(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void isRunning(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void launch(String launchScheme, ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void launchApp(HashMap<String, String> params, ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void launchWebApp(HashMap<String, String> params, ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void openAppStore(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void close(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void stop(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }

    public void pollUntilInstalled(ICommandCallback<Boolean> callback) { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }
}
