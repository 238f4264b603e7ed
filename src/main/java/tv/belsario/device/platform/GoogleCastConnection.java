/*
 * Drives a Cast receiver app through the process-wide GoogleCastFacade: launch connects the facade
 * to this device's CastDevice, and once connected either joins or starts the receiver app named by
 * the screen config's app store id. Per-launch fields (callback, join flag, app id, pending flag)
 * are written by launch and read later by the asynchronous connect, launch and join callbacks. Any
 * connect, launch or join failure goes through failLaunch, which tears down the facade connection
 * before reporting. A Cast listener registered on connect clears the launched flag and aborts a
 * waiting launch when the receiver disconnects, and relays volume changes to registered
 * VolumeListeners.
 */
package tv.belsario.device.platform;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.util.HashMap;
import java.util.Locale;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.ListenerRegistry;
import tv.belsario.core.apps.launch.base.VolumeListener;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.googlecast.GoogleCastFacade;
import tv.belsario.googlecast.JoinCastAppCommand;
import tv.belsario.googlecast.LaunchCastAppCommand;
import tv.belsario.discovery.device.CastDeviceInfo;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GoogleCastConnection extends BaseAppLauncher {

    private final static String TAG = GoogleCastConnection.class.getSimpleName();

    /**
     * Taken from the GOOGLECAST service entry, which the constructor requires to be a
     * CastDeviceInfo.
     */
    private CastDevice castDevice;
    /**
     * Set true in onAppStarted; cleared by the castListener on disconnect and by teardown when the
     * facade was connected or connecting. checkRunning needs it together with a connected facade.
     */
    private boolean appLaunched;
    private String sessionId;
    /**
     * Replaced on every launch; failLaunch and the disconnect listener null it after reporting, so
     * failure or abort is reported at most once per launch, while onLaunched leaves it set.
     */
    private LaunchCallback launchCallback;
    /**
     * Gate read in the connect success callback: launchOrJoinApp runs only while this is true.
     */
    private boolean connectPending;
    private String appStoreId;
    /**
     * Holds launch's second argument, used by this launcher as a request to join the running
     * receiver app instead of starting a new one.
     */
    private boolean joinExisting;

    @NonNull
    private final ListenerRegistry listeners;

    public GoogleCastConnection(DeviceInstance deviceInstance) {
        super(deviceInstance);
        CastDeviceInfo cdi = (CastDeviceInfo) this.device.serviceMap
                .get(DiscoveryType.GOOGLECAST);
        this.castDevice = cdi.castDevice;
        this.appLaunched = false;
        this.sessionId = null;
        this.connectPending = false;
        this.listeners = new ListenerRegistry();
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        Logger.d(TAG, String.format(Locale.US,
                "isAppRunning: GoogleCastApiConnected = %s, appStarted = %s",
                GoogleCastFacade.getInstance().isConnected(),
                appLaunched));
        // Both conditions must hold; a negative answer arrives as onFailure with APP_NOT_RUNNING,
        // never as onSuccess(false), and a null callback gets nothing.
        if (GoogleCastFacade.getInstance().isConnected() && appLaunched) {
            if (null != callback) {
                callback.onSuccess(true);
            }
        } else {
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
            }
        }
    }

    @Override
    public void verifyRunning(final ICommandCallback<Boolean> callback) {
        checkRunning(callback);
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        // Cast needs no install check here, so the answer is always true.
        callback.onSuccess(true);
    }

    @Override
    public boolean launch(HashMap<String, String> launchSettings, boolean joinExisting, final LaunchCallback launchCallback) {
        // Overwrites any earlier launch's callback, so only the latest launch is notified.
        this.launchCallback = launchCallback;
        this.connectPending = false;
        this.joinExisting = joinExisting;

        // Fetch the appStoreId
        this.appStoreId = "";
        // appStoreId stays empty when the device type has no screen config.
        ScreenDeviceConfig screenConfig = device.getType().getScreenDeviceConfig();
        if (screenConfig != null) {
            this.appStoreId = screenConfig.mAppStoreId;
        }

        // Connect (to this device: the facade's client may be another device's), then launch.
        // Set before connecting so that the success callback knows a launch is waiting.
        this.connectPending = true;
        connectToCastApi();

        // Returns true before the connection has been made; the outcome comes through
        // launchCallback.
        return true;
    }

    /**
     * Joins when the caller asked to, or when the facade's current application id equals
     * appStoreId; a null or empty facade id counts as different. For example, with a facade id of
     * ABC and an appStoreId of ABC, the app is joined even when joinExisting is false.
     */
    private void launchOrJoinApp() {
        boolean sameApp = false;
        String castAppID = GoogleCastFacade.getInstance().getApplicationId();
        if(!TextUtils.isEmpty(castAppID)) {
            sameApp = castAppID.equals(appStoreId);
        }

        if (joinExisting || sameApp) {
            joinApp();
        } else {
            launchNewApp();
        }
    }

    private void launchNewApp() {
        Logger.d(TAG, "Launching app with appStoreID = " + this.appStoreId);
        // On success the command yields the receiver session id.
        new LaunchCastAppCommand(appStoreId).execute(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String sessionID) {
                Logger.d(TAG, "Launch Google Cast Application succeeded! sessionID = " + sessionID);
                onAppStarted(sessionID);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, "Launch Google Cast Application failed! error = " + error.getLocalizedMessage());
                failLaunch(error);
            }
        });
    }

    private void joinApp() {
        Logger.d(TAG, "Joining app with appStoreID = " + this.appStoreId);
        new JoinCastAppCommand(appStoreId).execute(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String sessionID) {
                Logger.d(TAG, "Joining Google Cast Application succeeded! sessionID = " + sessionID);
                onAppStarted(sessionID);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, "Joining Google Cast Application failed! error = " + error.getLocalizedMessage());
                failLaunch(error);
            }
        });
    }

    // Stores the session of the launched or joined receiver app and notifies the launch callback.
    private void onAppStarted(String sessionID) {
        // State and facade setup come before onLaunched, so a checkRunning call made from inside
        // onLaunched already sees appLaunched true.
        this.appLaunched = true;
        this.sessionId = sessionID;
        GoogleCastFacade.getInstance().setAppId(appStoreId);
        GoogleCastFacade.getInstance().initMediaPlayer();
        if(null != launchCallback) {
            launchCallback.onLaunched();
        }
    }

    @Override
    public void stop(String launchScheme) {
        teardown();
    }

    /**
     * Touches the facade only when it has an API client; an exception from leaveApplication is
     * logged and swallowed so disconnect, listener removal and client clearing still run.
     * sessionId is cleared either way.
     */
    private void teardown() {
        Logger.v(TAG, "teardown");
        if (null != GoogleCastFacade.getInstance().getApiClient()) {
            if (GoogleCastFacade.getInstance().isConnected() || GoogleCastFacade.getInstance().isConnecting()) {
                try {
                    Cast.CastApi.leaveApplication(GoogleCastFacade.getInstance().getApiClient());
                } catch (Exception e) {
                    Logger.w(TAG, e.getMessage());
                }

                GoogleCastFacade.getInstance().disconnect();
                appLaunched = false;
            }

            GoogleCastFacade.getInstance().removeCastListener(castListener);
            GoogleCastFacade.getInstance().clearApiClient();
        }

        // clear session specific information
        this.sessionId = null;
    }

    private void connectToCastApi() {
        Context context = BelsarioContext.getInstance().getContext();
        // The listener is added on each connect and removed in teardown.
        GoogleCastFacade.getInstance().addCastListener(castListener);
        GoogleCastFacade.getInstance().connect(this.castDevice, context, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean connected) {
                Logger.d(TAG, "Connected to Google Play Services!");
                if (connectPending) {
                    launchOrJoinApp();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, "Failed to connect to Google Play Services: error = " + error.getLocalizedMessage());
                failLaunch(error);
            }
        });
    }

    /**
     * Teardown runs before the callback, so the callback sees the facade already disconnected;
     * nulling the callback keeps later failures from reporting again.
     */
    private void failLaunch(BelsarioError error) {
        teardown();
        if (null != launchCallback) {
            launchCallback.onLaunchFailed(error);
            launchCallback = null;
        }
    }

    @Override
    public float getVolume() {
        return GoogleCastFacade.getInstance().getVolume();
    }

    @Override
    public boolean isMuted() {
        return GoogleCastFacade.getInstance().isMute();
    }

    @Override
    public void setVolume(float level) {
        GoogleCastFacade.getInstance().setVolume(level);
    }

    @Override
    public void setMute(boolean isMuted) {
        GoogleCastFacade.getInstance().setMute(isMuted);
    }

    @Override
    public void addListener(VolumeListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(VolumeListener listener) {
        listeners.removeListener(listener);
    }


    /**
     * Shared by connectToCastApi and teardown, which add and remove this same instance on the
     * facade.
     */
    private Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            Logger.d(TAG, "CastListener Application onApplicationDisconnected: statusCode = " + statusCode);

            appLaunched = false;

            if (null != launchCallback) {
                // A receiver disconnect is reported through onLaunchAborted, not onLaunchFailed,
                // and only while a launch callback is still held.
                launchCallback.onLaunchAborted(
                        BelsarioError.newError("GENERIC_ERROR", "Google Cast listener disconnected"));
                launchCallback = null;
            }
        }

        @Override
        public void onApplicationStatusChanged() {
            Logger.d(TAG, "CastListener onApplicationStatusChanged");
        }

        @Override
        public void onVolumeChanged() {
            Logger.d(TAG, "CastListener onVolumeChanged");
            // Reads the current volume and mute state from the facade and passes both to every
            // registered listener.
            listeners.notifyVolumeChanged(
                    GoogleCastFacade.getInstance().getVolume(),
                    GoogleCastFacade.getInstance().isMute());
        }
    };
}
