// Stand-in support: one TV on its own loopback address, serving its UPnP device description at /,
// advertising it over SSDP and, when it has DIAL apps, speaking DIAL. Each TV's other protocols
// are added by the stand-in of that TV.
package tv.belsario.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInTv {

    public final String host;
    public final StandInHttp http;
    private final StringBuilder description = new StringBuilder();
    /** While false the description answers 404, as a TV that went away. */
    public volatile boolean serving = true;
    /** DIAL app name to state: "running", "stopped" or "installable". */
    public final Map<String, String> dialApps = new ConcurrentHashMap<>();
    /** The bodies of the DIAL launch requests received. */
    public final List<String> dialLaunches = new CopyOnWriteArrayList<>();
    /** The path the Application-URL names; the apps answer under /apps/ with or without its slash. */
    public volatile String applicationPath = "/apps/";

    public StandInTv(String host, int port) {
        this.host = host;
        this.http = new StandInHttp(host, port);
        http.handle("/", this::describe);
    }

    /** Adds an element of the &lt;device&gt; of the description, such as friendlyName or manufacturer. */
    public StandInTv with(String element, String value) {
        description.append('<').append(element).append('>').append(value).append("</").append(element).append('>');
        return this;
    }

    public String descriptionUrl() {
        return http.url("/");
    }

    /** Answers SSDP searches for st with this TV's description. */
    public StandInTv advertise(String st, String usn) {
        SsdpResponder.get().advertise(st, usn, descriptionUrl(), "Linux/4.0 UPnP/1.0 StandIn/1.0");
        return this;
    }

    /** Adds a DIAL app in the given state; the description then carries the Application-URL. */
    public StandInTv dialApp(String name, String state) {
        if (dialApps.isEmpty()) {
            http.handle("/apps/", this::dial);
            http.handle("/store/", this::store);
        }
        dialApps.put(name, state);
        return this;
    }

    private void describe(HttpExchange exchange) throws IOException {
        if (!serving || !"/".equals(exchange.getRequestURI().getPath())) {
            StandInHttp.reply(exchange, 404, "");
            return;
        }
        if (!dialApps.isEmpty()) {
            exchange.getResponseHeaders().add("Application-URL", http.url(applicationPath));
        }
        StandInHttp.reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>" + description
                + "</device></root>");
    }

    private void dial(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/apps/".length()).split("/");
        String name = path[0];
        String state = dialApps.get(name);
        String method = exchange.getRequestMethod();
        if (null == state || ("POST".equals(method) && "installable".equals(state))) {
            StandInHttp.reply(exchange, 404, "");
        } else if ("GET".equals(method)) {
            String shown = "installable".equals(state) ? "installable=" + http.url("/store/?app=" + name) : state;
            StandInHttp.reply(exchange, 200, "<?xml version=\"1.0\"?><service xmlns=\"urn:dial-multiscreen-org:schemas:dial\">"
                    + "<name>" + name + "</name><options allowStop=\"true\"/><state>" + shown + "</state></service>");
        } else if ("POST".equals(method)) {
            dialLaunches.add(StandInHttp.body(exchange));
            dialApps.put(name, "running");
            exchange.getResponseHeaders().add("Location", http.url("/apps/" + name + "/run"));
            StandInHttp.reply(exchange, 201, "");
        } else if ("DELETE".equals(method) && path.length > 1 && "running".equals(state)) {
            dialApps.put(name, "stopped");
            StandInHttp.reply(exchange, 200, "");
        } else {
            StandInHttp.reply(exchange, 404, "");
        }
    }

    /** The app store page of an app (named in its query): opening it installs the app, as the user would. */
    private void store(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String name = query.startsWith("app=") ? query.substring("app=".length()) : "";
        dialApps.replace(name, "installable", "stopped");
        StandInHttp.reply(exchange, 200, "");
    }
}
