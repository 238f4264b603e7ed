package tv.belsario.core.control.device.msf.commands;

import java.util.HashMap;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** Samsung MSF channel message (to be written). */
public class LaunchWebAppCommand {

    private final ICommandCallback<Boolean> callback;

    public LaunchWebAppCommand(String appId, HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        this.callback = callback;
    }

    public void fail() { callback.onFailure(BelsarioError.newError("NOT_IMPLEMENTED")); }
}
