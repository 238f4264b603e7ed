/*
 * Controls one TV-side application through the device's service URL: HTTP GETs read the app's
 * state, an HTTP PUT on the app URL launches it, and a WebSocket channel carries the launch
 * commands. Every state check goes through fetchAppState, which turns the HTTP status and JSON
 * reply into an AppState. The public check methods then reduce that AppState to a Boolean for
 * their callback. The channel URI is fixed when the controller is built. The HTTP URLs are rebuilt
 * from device.serviceUrl on each call.
 */
package tv.belsario.appcontrol;

import java.net.URI;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.core.dial.apps.model.AppState;
import tv.belsario.core.control.device.app.api.AppCommandHandler;
import tv.belsario.core.control.device.app.api.AppControlApi;
import tv.belsario.core.control.device.app.channel.WebSocketChannel;
import tv.belsario.core.control.device.msf.commands.LaunchAppCommand;
import tv.belsario.core.control.device.msf.commands.LaunchWebAppCommand;
import tv.belsario.discovery.device.SamsungDevice;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppController implements AppControlApi {

    public static final String logTag = AppController.class.getSimpleName();

    // specific app id for the tv side client
    private String appId;
    // device info holding the service URL of the TV
    private SamsungDevice device;

    /**
     * Built with this controller, and startSession hands its whole launch to it.
     */
    private AppCommandHandler appLauncher;

    /**
     * The only transport for launchNativeApp and launchWebApp, bound to the ws form of the service
     * URL.
     */
    private WebSocketChannel channel;

    public AppController( String appId, SamsungDevice device) {
        // Both fields must be set before the channel is built, because getChannelUri reads
        // device.serviceUrl; a null device throws here.
        this.appId = appId;
        this.device = device;

        // The channel URI is built once here, so a later change to device.serviceUrl does not move
        // the channel.
        channel = new WebSocketChannel( getChannelUri() );

        // Created last, after the channel exists, so the controller it receives is fully set up.
        appLauncher = new AppCommandHandler( this );
    }

    // Launches the app store via a PUT on the app URL
    public void launchAppStore( final ICommandCallback<Boolean> callback ) {

        Logger.v( logTag, "In cmdLaunchAppStore. URL = " +getAppUrl( appId ) );
        (new LaunchAppStoreCommand( getAppUrl( appId ) ) ).setRetries( 3 ).execute( callback );
    }

    @Override
    public void checkAppInstalled( final ICommandCallback<Boolean> callback )  {

        // Only NOT_AVAILABLE means not installed, so both RUNNING and STOPPED report true. A 404
        // arrives here as NOT_AVAILABLE, which makes a missing app onSuccess(false) and not a
        // failure.
        fetchAppState( getAppUrl( appId ), new ICommandCallback<AppState>() {

            @Override
            public void onSuccess(AppState val) {
                if (AppState.NOT_AVAILABLE == val) {
                    callback.onSuccess( false );
                }
                else {
                    callback.onSuccess(true);
                }
            }
            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure( error );
            }
        });

    }

    @Override
    public String getAppId() {
        return appId;
    }


    // CONTROL:
    // initiates a session of the app on the TV
    public void startSession( final ICommandCallback<Boolean> callback )  {
        // This method reports nothing itself; any result reaches the callback through appLauncher.
        appLauncher.launchApp( callback );
    }

    // CONTROL:
    // sends a launch app command over the web socket channel
    public void launchNativeApp( final HashMap<String, String> params, final ICommandCallback<Boolean> callback )  {
        Logger.v( logTag, "Invoking CommandLaunchApp ..." );

        // The callback travels inside the command and is not called here, so any result comes back
        // through the channel's handling of the command.
        LaunchAppCommand cmd = new LaunchAppCommand( appId, params, callback );
        channel.send( cmd );
    }

    // CONTROL:
    // sends a launch web app command over the web socket channel
    public void launchWebApp( final HashMap<String, String> params,  final ICommandCallback<Boolean> callback ) {

            Logger.v( logTag, "Invoking CommandLaunchWebApp ..." );
            LaunchWebAppCommand cmd = new LaunchWebAppCommand( appId, params, callback );
            channel.send( cmd );

    }

    // CONTROL
    // Refers to a web app launched via browser
    public void checkWebAppRunning( final ICommandCallback<Boolean> finalCb ) {

            // Queries the shared webapplication/ URL, not the app-specific one. STOPPED and
            // NOT_AVAILABLE both give false, so a 404 is reported as not running and not as an
            // error.
            fetchAppState( getWebAppUrl(), new ICommandCallback<AppState>() {

                @Override
                public void onSuccess(AppState state) {
                    if ( AppState.RUNNING == state ) {
                        finalCb.onSuccess( true );
                    }
                    else {
                        finalCb.onSuccess( false );
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    finalCb.onFailure( error );
                }

            });
    }

    public void checkAppRunning( final ICommandCallback<Boolean> finalCb ) {

            // Same mapping as checkWebAppRunning, but against this app's own URL.
            fetchAppState(getAppUrl( appId ), new ICommandCallback<AppState>() {

                @Override
                public void onSuccess(AppState state) {
                    if ( AppState.RUNNING == state ) {
                        finalCb.onSuccess( true );
                    }
                    else {
                        finalCb.onSuccess( false );
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    finalCb.onFailure( error );
                }

            });
    }


// PRIVATE METHODS

    private void fetchAppState( final String url, final ICommandCallback<AppState> finalCb ) {

        // Outcomes: JSON with "running" gives RUNNING or STOPPED, and JSON without it gives
        // NOT_AVAILABLE. A body that is not a JSON object gives a failure. HTTP 404 gives
        // NOT_AVAILABLE, and any other HTTP failure gives a failure.
        AsyncHttp.getInstance().get( url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Decodes with the platform default charset.
                String responseStr = new String( responseBody );
                Logger.v( logTag, "Got response for GET on URL =" + url + " resp=" +  responseStr );

                try {

                    // the app counts as running only when both running and visible are true
                    JSONObject obj = new JSONObject(responseStr);
                    if ( obj.has("running")) {
                        Logger.v(logTag, "Found key=running in response");
                        // optBoolean yields false for a missing or non-boolean key, so
                        // {"running":true} with no "visible" key is reported as STOPPED.
                        boolean isRunning = obj.optBoolean("running");
                        boolean keyVisible = obj.optBoolean("visible");
                        if (isRunning && keyVisible ) {
                            Logger.v( logTag, "Found running=true in response" );
                            finalCb.onSuccess( AppState.RUNNING );
                        }
                        else {
                            Logger.v( logTag, "Found running=false in response" );
                            finalCb.onSuccess( AppState.STOPPED );
                        }
                        return;
                    }

                    Logger.e( logTag, "Got unexpected app state response from mVideoURL=" + url + " json= " + obj.toString() );
                    // A valid object that lacks "running" still counts as success, with the app
                    // treated as absent.
                    finalCb.onSuccess( AppState.NOT_AVAILABLE);
                }
                catch ( Exception e ) {
                    // Reached for bodies such as "OK" or "[]", which the JSONObject constructor
                    // rejects.
                    Logger.v( logTag, "Got JSON error in parsing response=" + responseStr );
                    finalCb.onFailure( BelsarioError.newError( "GENERIC_ERROR", "Error parsing MSF app state JSON response" ) );
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Logger.v( logTag, "Got onFailure from async http" );
                // A 404 means the TV does not know the app, so it is turned into a normal
                // NOT_AVAILABLE result.
                if ( statusCode == 404 ) {
                    Logger.v( logTag, "Returning app not available" );
                    finalCb.onSuccess( AppState.NOT_AVAILABLE );
                }
                else {
                    // A null throwable, for example on a bare status failure, falls back to the
                    // fixed message.
                    finalCb.onFailure( BelsarioError.newError("GENERIC_ERROR", error != null ? error.getLocalizedMessage() : "Unknown MSF error getting app install state"));
                }
            }
        });

    }


    private String getHttpBaseUrl() {
        String baseUrl = device.serviceUrl;
        if (baseUrl.endsWith("/")) {
            return baseUrl;
        } else {
            return baseUrl + "/";
        }
    }

    private String getWsBaseUrl() {
        String baseUrl = device.serviceUrl.replaceFirst("http://","ws://");
        if (baseUrl.endsWith("/")) {
            return baseUrl;
        } else {
            return baseUrl + "/";
        }
    }

    private URI getChannelUri() {
        return URI.create( getWsBaseUrl()+"channels/tv.belsario.control" );
    }

    private String getWebAppUrl() {
        return getHttpBaseUrl()+ "webapplication/";
    }

    private String getAppUrl( String appName) {
        // appName is inserted without encoding, and the trailing slash is part of the URL sent.
        return getHttpBaseUrl()+ "applications/"+appName+"/";
    }

    // COMMANDS

    private class LaunchAppStoreCommand extends Command<Boolean> {

        /**
         * Fixed at construction, so every retry of the command targets the same URL.
         */
        String url;

        LaunchAppStoreCommand( String url ) {
            this.url = url;
        }

        @Override
        protected void action(final ICommandCallback<Boolean> callback) {

            AsyncHttp.getInstance().put( this.url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String responseStr = new String( responseBody );
                    Logger.v( LaunchAppStoreCommand.this.LOG_TAG, "Got response for PUT on URL = " + LaunchAppStoreCommand.this.url+" response = "+responseStr );

                    // Stays null when the body is not JSON, which selects the plain-text check
                    // below.
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject( responseStr );
                    }
                    catch( JSONException je ) {
                        Logger.v( LaunchAppStoreCommand.this.LOG_TAG, "Unable to coerce response to JSONObject");
                    }
                    // a response that is not JSON is checked for the string "true"
                    try {
                        if ( null == obj ) {
                            // Case-insensitive substring test: "TRUE" or "launched: True" gives
                            // true, and "false" gives false.
                            Boolean launched = responseStr.toLowerCase().contains("true");
                            Logger.v( LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: " + launched );
                            callback.onSuccess(launched);
                            return;
                        }

                        if (obj.has("ok")) {
                            Logger.v( LaunchAppStoreCommand.this.LOG_TAG, "Found key=ok in response");
                            // {"ok":"TRUE"} gives true. If getString throws, the catch below
                            // reports a failure instead of a Boolean.
                            String isOK = obj.getString("ok");
                            if (isOK.equalsIgnoreCase("true")) {
                                Logger.v( LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: ok=true in response" );
                                callback.onSuccess(true);
                            }
                            else {
                                Logger.v( LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: ok=false in response" );
                                callback.onSuccess(false);
                            }
                        }
                        else {
                            // A JSON reply with no "ok" key is reported as not launched, not as an
                            // error.
                            callback.onSuccess(false);
                        }
                    }
                    catch( Exception e ) {
                        Logger.v( LaunchAppStoreCommand.this.LOG_TAG, "Got JSON error in parsing response=" + responseStr );
                        callback.onFailure( BelsarioError.newError( "GENERIC_ERROR", "Error parsing MSF launch app store JSON response" ) );
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    Logger.v( LaunchAppStoreCommand.this.LOG_TAG, "Got failure on LaunchAppStore command" );
                    // Unlike fetchAppState, a 404 gets no special case here; every HTTP failure
                    // becomes an error.
                    callback.onFailure( BelsarioError.newError( "GENERIC_ERROR", error != null ? error.getLocalizedMessage() : "Unknown MSF error launching app store" ) );
                }
            });
        }
    }
}
