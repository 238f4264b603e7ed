package tv.belsario.core.control.device.msf.commands;

import java.util.HashMap;

import tv.belsario.utils.ICommandCallback;

/** Starts a web app on a Samsung MSF TV over the channel. */
public class LaunchWebAppCommand extends ChannelCommand {

    public LaunchWebAppCommand(String appId, HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        // Sent as method "ms.webapplication.start", with appId in params.id.
        super("ms.webapplication.start", appId, params, callback);
    }
}
