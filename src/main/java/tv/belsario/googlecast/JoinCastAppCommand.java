/*
 * Joins a receiver app on a Google Cast device through the shared GoogleApiClient held by
 * GoogleCastFacade, instead of launching it. action first checks that the client exists and is
 * connected, and fails the callback with GENERIC_ERROR otherwise. It then asks the Cast API to
 * join the app by id and returns; the asynchronous result later reports the Cast session id, or a
 * COMMAND_FAILED error carrying the status message.
 */
package tv.belsario.googlecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class JoinCastAppCommand  extends Command<String> {

    /**
     * Cast receiver application id, passed straight to joinApplication and logged.
     */
    private String appStoreId;

    public JoinCastAppCommand(String appStoreId) {
        this.appStoreId = appStoreId;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        // The client is looked up on every run, so the command uses whatever client the facade
        // holds at that moment.
        GoogleApiClient apiClient = GoogleCastFacade.getInstance().getApiClient();
        if (null == apiClient) {
            Logger.w(LOG_TAG, "Trying to Join Google Cast App when GoogleApiClient is null!");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is null"));
            return;
        }
        // Both checks return before any Cast API call, because that API requires a connected
        // client.
        if (!apiClient.isConnected()) {
            Logger.w(LOG_TAG, "Trying to Join Google Cast App when GoogleApiClient is not connected!");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
            return;
        }

        Logger.d(LOG_TAG, "Joining app with appStoreID=" + appStoreId);

        // action returns as soon as the callback is registered; the result arrives later.
        Cast.CastApi.joinApplication(apiClient, appStoreId).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
            @Override
            public void onResult(Cast.ApplicationConnectionResult result) {
                onApplicationResult(result);
            }

            public void onApplicationResult(Cast.ApplicationConnectionResult result) {
                if (result.getStatus().isSuccess()) {
                    ApplicationMetadata appData = result.getApplicationMetadata();

                    String castSessionId = result.getSessionId();
                    String applicationStatus = result.getApplicationStatus();
                    // wasLaunched and applicationStatus are only logged; callers receive just the
                    // session id.
                    boolean wasLaunched = result.getWasLaunched();

                    Logger.d(LOG_TAG,"Received sessionID =" + castSessionId
                            + " wasLaunched=" + wasLaunched
                            + " appStatus=" + applicationStatus
                            + " appData=" + appData.toString());

                    if (null != callback) {
                        callback.onSuccess(castSessionId);
                    }
                } else {
                    // Stays empty when no status is available, so the error message is never null
                    // from this path.
                    String errorMessage = "";
                    if (null != result && null != result.getStatus()) {
                        errorMessage = result.getStatus().getStatusMessage();
                    }
                    Logger.e(LOG_TAG, "Error joining app: error = " + errorMessage );
                    if (null != callback) {
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorMessage));
                    }
                }
            }
        });
    }
}
