/*
 * Launches one app by POSTing its params to '<baseUrl>launch/<appId>' when the Command base class
 * runs action. A 200 or 204 response reports true, any other completed status reports false, and a
 * transport failure reports a GENERIC_ERROR whose message falls back to fixed text.
 */
package tv.belsario.ecp.launch;

import java.util.Map;

import org.apache.http.Header;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class EcpLaunchCommand extends Command {

    /**
     * baseUrl is inserted with no separator, so it must end in '/'; e.g. base 'B/' and id '12'
     * give 'B/launch/12'.
     */
    private static final String LAUNCH_URL_FORMAT = "%slaunch/%s";

    private String appId;
    private Map<String,String> params;
    private String baseUrl;

    public EcpLaunchCommand(String appId, String baseUrl, Map<String, String> params) {
        this.appId = appId;
        this.baseUrl = baseUrl;
        this.params = params;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        final String launchAppUrl = String.format(LAUNCH_URL_FORMAT, baseUrl, appId);
        Logger.d(LOG_TAG, "launchAppUrl =" +  launchAppUrl);

        // params are sent with the POST; they are whatever map the caller handed to the
        // constructor.
        AsyncHttp.getInstance().post(launchAppUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A 204 is accepted alongside a 200, whereas the controller's direct POSTs accept
                // only a 200.
                if (statusCode == 200 || statusCode == 204) {
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                        (null != e) ? e.getLocalizedMessage() : "Unknown ECP error launching app store"));
            }
        });
    }
}
