// Stand-in for the Belsario cloud: serves the SDK config per app id, takes RSVP screen/set
// requests and keeps the metrics events it receives.
package tv.belsario.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudStandIn {

    private final StandInHttp http = new StandInHttp("127.0.0.1", 0);
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    public final List<JSONObject> rsvps = new CopyOnWriteArrayList<>();
    public final List<JSONObject> metrics = new CopyOnWriteArrayList<>();

    public CloudStandIn() {
        http.handle("/config", this::config);
        http.handle("/screen/set", this::rsvp);
        http.handle("/metrics", this::metric);
    }

    public void putConfig(String appId, JSONObject config) {
        configs.put(appId, config.toString());
    }

    /** The cloud no longer knows the app: its config and RSVPs are refused. */
    public void removeConfig(String appId) {
        configs.remove(appId);
    }

    public String url(String path) {
        return http.url(path);
    }

    private void config(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String appId = (null != query && query.startsWith("app_id=")) ? URLDecoder.decode(query.substring(7), "UTF-8") : "";
        String config = configs.get(appId);
        StandInHttp.reply(exchange, null == config ? 404 : 200, null == config ? "unknown app id" : config);
    }

    /** A request naming a known app, a screen type and ids is accepted; anything else is refused. */
    private void rsvp(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = new JSONObject(StandInHttp.body(exchange)).getJSONObject("data");
            boolean wellFormed = configs.containsKey(data.getString("app_id"))
                    && !data.optString("screen_device_type").isEmpty()
                    && !data.optString("screen_device_id").isEmpty()
                    && !data.optString("remote_device_id").isEmpty();
            if (wellFormed) {
                rsvps.add(data);
                StandInHttp.reply(exchange, 200, "{\"status\":\"success\"}");
                return;
            }
        } catch (Exception e) {
            // refused below
        }
        StandInHttp.reply(exchange, 400, "{\"status\":\"error\"}");
    }

    private void metric(HttpExchange exchange) throws IOException {
        try {
            metrics.add(new JSONObject(StandInHttp.body(exchange)));
            StandInHttp.reply(exchange, 200, "{}");
        } catch (Exception e) {
            StandInHttp.reply(exchange, 400, "bad event");
        }
    }
}
