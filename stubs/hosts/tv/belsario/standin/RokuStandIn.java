// Stand-in for a Roku player: DIAL and Roku ECP (query/apps, launch/<id>, keypress/<key>, the channel
// store at launch/11?contentID=<id>) under its description URL, which is its ECP control URL.
package tv.belsario.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RokuStandIn extends StandInTv {

    /** ECP app id to DIAL name; an app is installed while its DIAL state is not "installable". */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    /** The ECP requests received, e.g. "query/apps", "launch/12", "keypress/home". */
    public final List<String> ecpRequests = new CopyOnWriteArrayList<>();

    public RokuStandIn(String host, String friendlyName) {
        super(host, 0);
        with("friendlyName", friendlyName).with("manufacturer", "Roku").with("modelName", "Roku Stand-in")
                .with("modelNumber", "4200X").with("serialNumber", "SN-" + host);
        http.handle("/query/apps", this::queryApps);
        http.handle("/launch/", this::launch);
        http.handle("/keypress/", this::keypress);
    }

    /** Offers an app by ECP id and DIAL name, installed (stopped) or not (installable). */
    public RokuStandIn app(String id, String dialName, boolean installed) {
        names.put(id, dialName);
        dialApp(dialName, installed ? "stopped" : "installable");
        return this;
    }

    /** Answers SSDP searches for both DIAL and ECP. */
    public RokuStandIn advertise() {
        advertise("urn:dial-multiscreen-org:service:dial:1", "uuid:roku-dial-" + host + "::urn:dial-multiscreen-org:service:dial:1");
        advertise("roku:ecp", "uuid:roku:ecp:SN-" + host);
        return this;
    }

    public boolean installed(String id) {
        return names.containsKey(id) && !"installable".equals(dialApps.get(names.get(id)));
    }

    private void queryApps(HttpExchange exchange) throws IOException {
        ecpRequests.add("query/apps");
        StringBuilder apps = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><apps>");
        for (String id : names.keySet()) {
            if (installed(id)) {
                // Real players report each app's own version; here every app is 1.0.
                apps.append("<app id=\"").append(id).append("\" version=\"1.0\">").append(names.get(id)).append("</app>");
            }
        }
        StandInHttp.reply(exchange, 200, apps.append("</apps>").toString());
    }

    /**
     * Roku ECP accepts launch and keypress only as POST; this stub answers any method.
     */
    private void launch(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/launch/".length());
        String query = exchange.getRequestURI().getQuery();
        ecpRequests.add("launch/" + id + (null == query ? "" : "?" + query));
        if ("11".equals(id) && null != query && query.startsWith("contentID=")) {
            // The channel store page of the app: opening it installs the app, as the user would.
            String name = names.get(query.substring("contentID=".length()));
            if (null != name) {
                dialApps.replace(name, "installable", "stopped");
            }
            StandInHttp.reply(exchange, 200, "");
        } else if (installed(id)) {
            dialApps.put(names.get(id), "running");
            StandInHttp.reply(exchange, 200, "");
        } else {
            StandInHttp.reply(exchange, 404, "");
        }
    }

    private void keypress(HttpExchange exchange) throws IOException {
        ecpRequests.add(exchange.getRequestURI().getPath().substring(1));
        StandInHttp.reply(exchange, 200, "");
    }
}
