/*
 * Registers an RSVP for a screen device by POSTing a JSON request to an RSVP endpoint and
 * reporting a Boolean through a callback. setRsvp wraps the work in a SetRsvpCommand that asks its
 * Command base for three retries. The command builds a body nested under "data" and adds this
 * device's id from ConfigManager. Only a 200 reply whose "status" field equals "success", in any
 * case, counts as success. The endpoint can be replaced through the system property
 * belsario.rsvp.url.
 */
package tv.belsario.rsvp;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ScreenRsvp {

    private static final String logTag = ScreenRsvp.class.getSimpleName();

    /**
     * Default endpoint, used only when the belsario.rsvp.url property is unset.
     */
    private static final String rsvpUrl = "https://staging-rsvp.screens.example/screen/set";

    private static final String DATA_KEY = "data";
    private static final String APP_ID_KEY = "app_id";
    private static final String SCREEN_DEVICE_TYPE_KEY = "screen_device_type";
    private static final String SCREEN_DEVICE_ID_KEY = "screen_device_id";
    private static final String REMOTE_DEVICE_ID_KEY = "remote_device_id";
    private static final String VGA_APPLET_ID_KEY = "vga_applet_id";

    /**
     * The status value is compared case-insensitively against SUCCESS_VALUE.
     */
    private static final String STATUS_KEY = "status";
    private static final String SUCCESS_VALUE = "success";

    /**
     * Sets the RSVP for a screen device.
     *
     * @param appId               app id
     * @param vgaAppId            vga applet id, may be null
     * @param screenDeviceType    screen device type
     * @param screenDeviceId      screen device id
     * @param finalCallback       callback with the result
     */

    public void setRsvp( String appId,
                         String vgaAppId,
                         String screenDeviceType,
                         String screenDeviceId,
                         ICommandCallback<Boolean> finalCallback ) {

        (new SetRsvpCommand( appId, vgaAppId, screenDeviceType, screenDeviceId )).setRetries( 3 ).execute( finalCallback );

    }



    /**
     * Holds only the caller's values. The remote device id and the endpoint are read afresh each
     * time action runs, so a retry picks up later changes to either.
     */
    private class SetRsvpCommand extends Command<Boolean> {

        private String appId;
        private String vgaAppletId;
        private String deviceId;
        private String deviceType;

        /**
         * The type comes before the id here, which matches the order in which setRsvp passes
         * screenDeviceType and screenDeviceId.
         */
        public SetRsvpCommand( String appId, String vgaAppletId, String deviceType, String deviceId ) {
            this.appId = appId;
            this.vgaAppletId = vgaAppletId;
            this.deviceId = deviceId;
            this.deviceType = deviceType;

            Logger.v( LOG_TAG, "DeviceType="+this.deviceType+" DeviceId="+this.deviceId );
        }

        @Override
        protected void action( final ICommandCallback<Boolean> cb ) {

            // Prepare the request
            Logger.v( LOG_TAG, "In SetRSVPCommand" );

            JSONObject json = new JSONObject();
            try {
                JSONObject dataJSON = new JSONObject();
                // Builds a body such as
                // {"data":{"app_id":"a","screen_device_type":"t","screen_device_id":"d","remote_device_id":"r"}}.
                dataJSON.put( APP_ID_KEY, appId );
                dataJSON.put( SCREEN_DEVICE_TYPE_KEY, deviceType );
                dataJSON.put( SCREEN_DEVICE_ID_KEY, deviceId);
                dataJSON.put( REMOTE_DEVICE_ID_KEY, ConfigManager.getInstance().getDeviceID() );
                // vga_applet_id appears in the request only when a value was given.
                if ( null != vgaAppletId ) {
                    dataJSON.put( VGA_APPLET_ID_KEY, vgaAppletId );
                }

                json.put( DATA_KEY, dataJSON );

                Logger.v( LOG_TAG, "RSVP request = "+json.toString() );

            }
            catch ( JSONException je ) {
                cb.onFailure( BelsarioError.newError( "COMMAND_FAILED", je.getLocalizedMessage() ) );
            }

            // Make async http call to set RSVP
            AsyncHttp.getInstance().postJSON( System.getProperty("belsario.rsvp.url", rsvpUrl), null, json, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {

                    String responseMessage = null;
                    // A null body leaves responseMessage null, which leads to the status-code
                    // failure below.
                    if ( null != responseBody ) {
                        responseMessage = new String( responseBody );
                    }

                    // Both conditions are needed: a 201 with a body, or a 200 with no body, both
                    // report COMMAND_FAILED.
                    if ( statusCode == 200 && null != responseMessage ) {
                        // try to parse json and check status
                        try {
                            Logger.v( SetRsvpCommand.this.LOG_TAG, "Response ="+responseMessage );
                            JSONObject obj = new JSONObject( responseMessage );
                            // {"status":"SUCCESS"} gives true. {"status":"error"} gives a failure,
                            // not false. A missing "status" key throws and is reported through the
                            // catch.
                            if ( SUCCESS_VALUE.equalsIgnoreCase(obj.getString( STATUS_KEY ) )) {
                                Logger.v( SetRsvpCommand.this.LOG_TAG, "Success!" );
                                cb.onSuccess( true );
                            }
                            else {
                                Logger.v( SetRsvpCommand.this.LOG_TAG, "Got success but got wrong json" );
                                cb.onFailure( BelsarioError.newError( "GENERIC_ERROR", "Received incorrect JSON response" ) );
                            }
                        }
                        catch( JSONException je ) {
                            cb.onFailure( BelsarioError.newError( "GENERIC_ERROR", je.getLocalizedMessage() ) );
                        }
                    }
                    else {
                        cb.onFailure( BelsarioError.newError("COMMAND_FAILED", "Incorrect status code") );
                    }
                }


                @Override
                public void onFailure( int statusCode, Header[] headers, byte[] bytes, Throwable throwable ) {

                    // Falls back to a fixed message when no throwable is supplied.
                    cb.onFailure( BelsarioError.newError("GENERIC_ERROR", throwable != null ? throwable.getLocalizedMessage() : "Unknown error setting RSVP") );
                }
            } );

        }
    }

}
