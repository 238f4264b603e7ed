package tv.belsario.core.control.device.app.channel;

import java.net.URI;
import tv.belsario.core.control.device.msf.commands.LaunchAppCommand;
import tv.belsario.core.control.device.msf.commands.LaunchWebAppCommand;

/** Samsung MSF WebSocket channel (to be written). */
public class WebSocketChannel {

    public WebSocketChannel(URI uri) {
    }

    public void send(LaunchAppCommand command) {
        command.fail();
    }

    public void send(LaunchWebAppCommand command) {
        command.fail();
    }
}
