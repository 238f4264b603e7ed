package tv.belsario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import tv.belsario.api.BelsarioContext;
import tv.belsario.app.cache.DeviceSelectionState;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.app.discovery.protocol.msf.MsfDiscovery;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.devicecache.DeviceCache;
import tv.belsario.devicecache.DiscoveryManager;
import tv.belsario.devicecache.ScanQueue;
import tv.belsario.devicecache.ScanWorker;
import tv.belsario.dial.xml.SsdpDiscovery;
import tv.belsario.discovery.cast.CastScanner;
import tv.belsario.discovery.mdns.NsdScanner;
import tv.belsario.discovery.protocol.DiscoveryProtocol;
import tv.belsario.discovery.protocol.TestProtocol;
import tv.belsario.googlecast.GoogleCastFacade;
import tv.belsario.metrics.MetricsLogger;
import tv.belsario.standin.CloudStandIn;
import tv.belsario.utils.Logger;

/**
 * Plays the host app for tests and the example: points the SDK's settings at the stand-ins on
 * this machine, gives Wi-Fi a BSSID, inits the SDK and idles the main looper while it waits.
 */
public final class SdkRun {

    public static final String APP_ID = "belsario-test-app";
    public static final String BSSID = "02:1a:11:00:00:01";
    /**
     * Binding port 0 asks the OS for a free port. The socket is closed again so the SSDP side can
     * bind it.
     */
    public static final int SSDP_PORT = freeUdpPort();

    private static CloudStandIn cloud;

    private SdkRun() {
    }

    /** Starts the stand-in cloud once per JVM and points every SDK setting at this machine. */
    public static synchronized CloudStandIn cloud() {
        if (null == cloud) {
            cloud = new CloudStandIn();
        }
        // Re-set on every call, not only when the cloud is created, so each run sees these values
        // even if an earlier test changed them.
        System.setProperty("belsario.config.url", cloud.url("/config"));
        System.setProperty("belsario.rsvp.url", cloud.url("/screen/set"));
        System.setProperty("belsario.metrics.url", cloud.url("/metrics"));
        System.setProperty("belsario.ssdp.address", "127.0.0.1");
        System.setProperty("belsario.ssdp.port", String.valueOf(SSDP_PORT));
        System.setProperty("belsario.wol.address", "127.0.0.1");
        return cloud;
    }

    /** The config the cloud serves for APP_ID: every device type allowed, ids "app-<type key>". */
    public static JSONObject config() {
        try {
            JSONObject devices = new JSONObject();
            JSONArray allowed = new JSONArray();
            for (DeviceType type : DeviceType.values()) {
                allowed.put(type.key);
                // Each device type's store id is "app-" plus its key, e.g. "app-" + key "x" gives
                // "app-x".
                devices.put(type.key, new JSONObject().put("appStoreId", "app-" + type.key).put("dialName", "Belsario"));
            }
            return new JSONObject().put("mode", "ACTIVE").put("allowedDevices", allowed).put("devices", devices)
                    .put("lgWebOsVersionFor8DigitPinCode", "4.1.0");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Resets the SDK, starts the cloud and puts the device on Wi-Fi: all that comes before init. */
    public static Application prepare() {
        // Reset comes first, so the previous run's scanning is stopped before the new config and
        // Wi-Fi state exist.
        reset();
        cloud().putConfig(APP_ID, config());
        wifi(BSSID);
        return RuntimeEnvironment.getApplication();
    }

    /** Prepares, then inits the SDK with the app id, as a host app does. */
    public static Application start(String appId) {
        Application application = prepare();
        BelsarioContext.getInstance().init(application, appId);
        return application;
    }

    /** Starts with APP_ID and waits until the config made the SDK active. */
    public static Application startActive() {
        Application application = start(APP_ID);
        // Fails the test setup if the config has not made the SDK active within 10 s.
        if (!waitFor(() -> BelsarioContext.getInstance().isActive(), 10000)) {
            throw new IllegalStateException("SDK did not become active");
        }
        return application;
    }

    /** Sets the Wi-Fi state that NetworkUtils reads; a null BSSID is off Wi-Fi. */
    public static void wifi(String bssid) {
        Context context = RuntimeEnvironment.getApplication();
        // A null BSSID removes the active network entirely, not only Wi-Fi. The WifiInfo is still
        // set, with a null BSSID.
        NetworkInfo info = (null == bssid) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID(bssid);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }

    /** Changes the Wi-Fi state and lets the SDK hear the connectivity broadcast. */
    public static void changeWifi(String bssid) {
        wifi(bssid);
        // The broadcast is delivered on the main looper; idling delivers it before this returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Collects the SDK's local broadcasts of one action. */
    public static List<Intent> listen(String action) {
        final List<Intent> heard = new CopyOnWriteArrayList<>();
        // Never unregistered. reset() nulls the LocalBroadcastManager singleton, so the next run's
        // receivers start empty.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    /** Idles the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Uses wall-clock time. The condition is checked at least once even with a timeout of 0.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // The sleep lets pool and timer threads make progress between idles. An interrupt
                // gives false and clears the flag.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The allowed device of that name once the cache has it, else null after the wait. */
    public static DeviceInstance awaitDevice(String friendlyName, long timeoutMs) {
        final DeviceInstance[] found = new DeviceInstance[1];
        // found stays null when the wait runs out.
        waitFor(() -> {
            for (DeviceInstance device : DeviceCache.getInstance().getAllowedDevices()) {
                if (friendlyName.equals(device.friendlyName)) {
                    found[0] = device;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    /** The cached device of that name, allowed or not, or null. */
    public static DeviceInstance cached(String friendlyName) {
        for (DeviceInstance device : DeviceCache.getInstance().getDevices()) {
            if (friendlyName.equals(device.friendlyName)) {
                return device;
            }
        }
        return null;
    }

    /** Stops the previous run's scanning and drops the SDK's singletons, so the next init is a first one. */
    public static void reset() {
        // Only after an init, when there is a context and scanning may be running.
        if (null != BelsarioContext.getInstance().getContext()) {
            DiscoveryManager.getInstance().onSDKInactive();
        }
        if (null != ScanWorker.instance) {
            // requestStop and then interrupt, to wake a worker blocked on the queue. Nulling lets
            // the next init start a new worker.
            ScanWorker.instance.requestStop();
            ScanWorker.instance.interrupt();
            ScanWorker.instance = null;
        }
        try {
            Field queue = ScanQueue.class.getDeclaredField("queue");
            queue.setAccessible(true);
            ((BlockingQueue<?>) queue.get(null)).clear();
            for (Class<?> type : new Class<?>[] {BelsarioContext.class, ConfigManager.class, DeviceCache.class,
                    DiscoveryManager.class, DeviceSelectionState.class, DeviceInstance.class, TestProtocol.class,
                    SsdpDiscovery.class, NsdScanner.class, CastScanner.class, MsfDiscovery.class,
                    GoogleCastFacade.class, LocalStorage.class, LocalBroadcastManager.class}) {
                for (Field field : type.getDeclaredFields()) {
                    // Nulls only static non-final fields holding the class's own type (its
                    // singleton) or SharedPreferences and its Editor; other statics keep their
                    // values.
                    boolean held = field.getType() == type || field.getType() == SharedPreferences.class
                            || field.getType() == SharedPreferences.Editor.class;
                    if (held && Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // These are set through their own methods because the reflection above does not reach
        // them.
        DiscoveryProtocol.setCurrentMode(DiscoveryProtocol.ScanMode.STOPPED);
        MetricsLogger.disable();
        MetricsLogger.setCustomAttributes(null);
        // INFO is Logger's starting level, so each run begins as a fresh process would.
        Logger.setLogLevel(Logger.TYPE.INFO);
    }

    private static int freeUdpPort() {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
