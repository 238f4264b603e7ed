package tv.belsario.core.control.device.msf.commands;

import java.util.HashMap;

import tv.belsario.utils.ICommandCallback;

/** Starts an installed app on a Samsung MSF TV over the channel. */
public class LaunchAppCommand extends ChannelCommand {

    public LaunchAppCommand(String appId, HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        // Sent as method "ms.application.start", with appId in params.id.
        super("ms.application.start", appId, params, callback);
    }
}
