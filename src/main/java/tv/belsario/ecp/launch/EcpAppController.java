/*
 * Controls one app on a device reached over HTTP, building each request URL from the device's
 * control URL plus fixed path constants. The install check issues a GET for the app list, launches
 * with parameters go through a retried EcpLaunchCommand, and app-store launches and keypresses are
 * bare POSTs; plain launchApp is handed to an AppCommandHandler built around this controller.
 * Every call is asynchronous and reports through an ICommandCallback: a completed response maps to
 * onSuccess with a Boolean, and a transport failure maps to onFailure with a GENERIC_ERROR.
 */
package tv.belsario.ecp.launch;

import java.util.Map;

import org.apache.http.Header;

import tv.belsario.core.control.device.app.api.AppCommandHandler;
import tv.belsario.core.control.device.app.api.AppControlApi;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class EcpAppController implements AppControlApi {

    private static final String TAG = EcpAppController.class.getSimpleName();

    /**
     * Paths are appended to deviceInfo.controlUrl with no separator, so the control URL must end
     * with a slash; e.g. a base ending in '/' plus QUERY_APPS_PATH gives '.../query/apps'.
     */
    public static final String QUERY_APPS_PATH = "query/apps";
    public static final String LAUNCH_PATH = "launch/";
    /**
     * Built from LAUNCH_PATH plus a fixed segment and query key, so appending an app id gives
     * 'launch/11?contentID=<appId>'.
     */
    public static final String LAUNCH_WITH_CONTENT_PATH = LAUNCH_PATH + "11?contentID=";
    public static final String KEYPRESS_PATH = "keypress/";
    public static final String KEYPRESS_HOME_PATH = KEYPRESS_PATH + "home";
    public static final String KEYPRESS_SELECT_PATH = KEYPRESS_PATH + "select";
    public static final String KEYPRESS_LIT_Z_PATH = KEYPRESS_PATH + "Lit_z";

    private SsdpDevice deviceInfo;
    private String appId;
    /**
     * Holds a reference back to this controller; launchApp relies on it entirely.
     */
    private AppCommandHandler appLaunchHelper;

    public EcpAppController(String appId, SsdpDevice deviceInfo) {
        this.appId = appId;
        this.deviceInfo = deviceInfo;
        // Passing this out of the constructor works here because appId and deviceInfo are already
        // assigned above.
        this.appLaunchHelper = new AppCommandHandler(this);
    }

    @Override
    public void checkAppInstalled(final ICommandCallback<Boolean> callback) {
        // Fetch a list of installed apps
        final AppInstalledResult result = new AppInstalledResult(appId);

        String getUrl = deviceInfo.controlUrl + EcpAppController.QUERY_APPS_PATH;
        Logger.v(TAG, "Polling for app with id " + appId);

        AsyncHttp.getInstance().get(getUrl, new AsyncXMLHttpResponseHandler<AppInstalledResult>(result) {
            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                callback.onSuccess(result.installed);
                Logger.d(TAG, "Is App with id " + appId + " installed? " + result.installed);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e) {
                // A null Throwable falls back to fixed text, so the error always carries a
                // message.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                        (null != e )? e.getLocalizedMessage() : "Unknown ECP error check if app is available"));
            }
        });
    }

    @Override
    public String getAppId() {
        return  this.appId;
    }

    public void launchApp(final ICommandCallback<Boolean> callback) {
        appLaunchHelper.launchApp(callback);
    } // launchApp()

    public void launchAppWithParams(Map<String, String> urlParams, final ICommandCallback<Boolean> callback) {
        EcpLaunchCommand command = new EcpLaunchCommand(appId, deviceInfo.controlUrl, urlParams);
        // Retries and the one-minute timeout are handed to the Command base class; the command
        // runs at once with the caller's callback.
        command.setRetries(20)
                .setTimeout(60 * 1000L) // 1 min
                .execute(callback);
    } // launchAppWithParams()

    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        String appStoreLaunchUrl = this.deviceInfo.controlUrl + LAUNCH_WITH_CONTENT_PATH + appId;
        // Any completed response goes through onSuccess: a 200 gives true, and any other status,
        // e.g. 404, gives false rather than an error.
        AsyncHttp.getInstance().post(appStoreLaunchUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Assume success if we get a 200 back
                if (200 == statusCode) {
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                        (null != e )? e.getLocalizedMessage() : "Unknown ECP error launching app store"));
            }
        });
    } // launchAppStore()

    /**
     * key is appended as is, so it must already be a valid path segment. Unlike launchAppStore,
     * callback may be null here; every branch checks it before use.
     */
    public void sendKeypress(String key, final ICommandCallback<Boolean> callback) {
        String keypressUrl = this.deviceInfo.controlUrl + KEYPRESS_PATH + key;
        AsyncHttp.getInstance().post(keypressUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Assume success if we get a 200 back
                if (200 == statusCode) {
                    if (null != callback) {
                        callback.onSuccess(true);
                    }
                } else {
                    if (null != callback) {
                        callback.onSuccess(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                if (null != callback) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                            (null != e) ? e.getLocalizedMessage() : "Unknown ECP error launching app store"));
                }
            }
        });
    }

    /**
     * Sends the Lit_z keypress event
     */
    public void sendLitZKeypress(ICommandCallback<Boolean> callback) {
        // Passing the literal yields the same URL as KEYPRESS_LIT_Z_PATH, because sendKeypress
        // prefixes KEYPRESS_PATH itself.
        sendKeypress("Lit_z", callback);
    }
}
