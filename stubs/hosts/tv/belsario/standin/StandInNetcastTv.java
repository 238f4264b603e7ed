// Stand-in for an LG Netcast TV: an SSDP MediaRenderer whose description says LG and NetCast, DIAL on port 56789 and UDAP 2.0 on port 8080 (PIN pairing, app list, app and store commands).
package tv.belsario.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInNetcastTv {

    public static final String MEDIA_RENDERER_ST = "urn:schemas-upnp-org:device:MediaRenderer:1";

    /** Description and DIAL, on the port the SDK's DIAL requests use. */
    public final StandInTv tv;
    public final StandInHttp udap;
    /** The PIN the TV shows; a pairing with another one is refused. */
    public volatile String pin = "123456";
    /** UDAP app id to state: "running" or "stopped"; an app that is absent is not installed. */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** The UDAP commands received, as "name value". */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile boolean paired;

    public StandInNetcastTv(String host, String friendlyName, String dialName) {
        tv = new StandInTv(host, 56789).with("deviceType", MEDIA_RENDERER_ST).with("friendlyName", friendlyName)
                .with("manufacturer", "LG Electronics").with("modelName", "LG TV").with("modelNumber", "NC-1")
                .with("modelDescription", "LG NetCast TV").with("UDN", "uuid:netcast-" + host);
        tv.dialApp(dialName, "stopped");
        udap = new StandInHttp(host, 8080);
        udap.handle("/udap/api/", this::udap);
        advertise();
    }

    /** Answers SSDP searches again after SsdpResponder.withdraw. */
    public void advertise() {
        tv.advertise(MEDIA_RENDERER_ST, "uuid:netcast-" + tv.host + "::" + MEDIA_RENDERER_ST);
    }

    private void udap(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = StandInHttp.body(exchange);
        if ("/udap/api/pairing".equals(path)) {
            paired = "hello".equals(tag(body, "name")) && pin.equals(tag(body, "value"));
            StandInHttp.reply(exchange, paired ? 200 : 401, "");
        } else if (!paired) {
            StandInHttp.reply(exchange, 401, "");
        } else if ("/udap/api/data".equals(path) && "target=applist".equals(exchange.getRequestURI().getQuery())) {
            StringBuilder list = new StringBuilder("<envelope><dataList name=\"applist\">");
            apps.forEach((id, state) -> list.append("<data><id>").append(id).append("</id><state>").append(state).append("</state></data>"));
            StandInHttp.reply(exchange, 200, list.append("</dataList></envelope>").toString());
        } else if ("/udap/api/command".equals(path)) {
            String name = tag(body, "name");
            String value = tag(body, "value");
            commands.add(name + " " + value);
            boolean known = true;
            if ("AppExecute".equals(name) && apps.containsKey(value)) {
                apps.replaceAll((id, state) -> "stopped");
                apps.put(value, "running");
            } else if ("AppStoreOpen".equals(name)) {
                // Opening the store installs the app at once, standing in for the user installing
                // it there; a real TV's store only shows the page.
                apps.putIfAbsent(value, "stopped");
            } else {
                known = false;
            }
            StandInHttp.reply(exchange, known ? 200 : 404, "");
        } else {
            StandInHttp.reply(exchange, 404, "");
        }
    }

    private static String tag(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        return (start < 0 || end < start) ? "" : xml.substring(start + name.length() + 2, end);
    }
}
