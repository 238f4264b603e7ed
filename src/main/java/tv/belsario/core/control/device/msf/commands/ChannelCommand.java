package tv.belsario.core.control.device.msf.commands;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * One Samsung MSF channel message starting an app: {"method", "id", "params": {"id": appId,
 * "data": params}}. The reply carrying the same id answers it.
 */
public abstract class ChannelCommand {

    /**
     * One counter shared by every command in the process, so ids never repeat across channels. The
     * first id is "1".
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    public final String id = String.valueOf(lastId.incrementAndGet());
    private final String method;
    private final String appId;
    private final HashMap<String, String> params;
    private final ICommandCallback<Boolean> callback;

    protected ChannelCommand(String method, String appId, HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        this.method = method;
        this.appId = appId;
        // Null params are sent as "data": {}.
        this.params = (null != params) ? params : new HashMap<String, String>();
        this.callback = callback;
    }

    /**
     * For example {"method":"ms.application.start","id":"7","params":{"id":"<appId>","data":{}}}.
     */
    public String toMessage() {
        try {
            JSONObject data = new JSONObject(params);
            return new JSONObject().put("method", method).put("id", id)
                    .put("params", new JSONObject().put("id", appId).put("data", data)).toString();
        } catch (Exception e) {
            // The JSON error becomes unchecked, so callers of toMessage need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** An error in the reply fails the command; any other reply means the TV started the app. */
    public void onReply(JSONObject reply) {
        if (reply.has("error")) {
            fail(BelsarioError.newError("COMMAND_FAILED", method + ": " + reply.opt("error")));
        } else {
            callback.onSuccess(true);
        }
    }

    public void fail(BelsarioError error) {
        callback.onFailure(error);
    }
}
