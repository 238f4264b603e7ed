/*
 * Discovers Samsung TVs that announce the "_samsungmsf._tcp." service, resolves each one to a host
 * and port, reads the device info JSON from /api/v2/ and reports a SamsungDevice built from it.
 * onWifiActive must run before startScan and stopScan, because it builds the DiscoveryListener
 * that both of them hand to NsdManager. Found services pass through enqueue, which starts a
 * resolve at once or parks the service in pendingServices. The success or failure of each resolve
 * calls resolveNext, so the resolveService calls run one after another.
 */
package tv.belsario.app.discovery.protocol.msf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.Header;
import org.json.JSONObject;

import tv.belsario.discovery.device.SamsungDevice;
import tv.belsario.discovery.protocol.DiscoveryProtocol;
import tv.belsario.discovery.protocol.ProtocolType;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Logger;

/**
 * Finds Samsung TVs over mDNS ("_samsungmsf._tcp." through NsdManager), reads the device info
 * JSON at the resolved http://host:port/api/v2/ and reports each TV as a SamsungDevice. As in
 * NsdScanner, one service is resolved at a time; services found meanwhile wait their turn.
 */
public class MsfDiscovery extends DiscoveryProtocol {

    private static final String LOG_TAG = MsfDiscovery.class.getSimpleName();
    private static final String SERVICE_TYPE = "_samsungmsf._tcp.";

    /**
     * Only the first call to getInstance builds the singleton, so the NSD service comes from the
     * first context passed in and later contexts are ignored.
     */
    private static MsfDiscovery instance;

    private final NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    /**
     * Holds the services found while resolving is true. It is read and written only inside the
     * synchronized enqueue and resolveNext, and resolve is reached only from those two methods.
     */
    private final Queue<NsdServiceInfo> pendingServices = new LinkedList<>();
    private boolean resolving;

    private MsfDiscovery(Context context) {
        super(ProtocolType.MSF);
        // getSystemService can return null, so startScan, stopScan and resolve each check
        // nsdManager before using it.
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public static synchronized MsfDiscovery getInstance(Context context) {
        if (null == instance) {
            instance = new MsfDiscovery(context);
        }
        return instance;
    }

    @Override
    public void onWifiActive() {
        // Each call replaces the listener. stopScan hands NsdManager whatever listener is current,
        // so onWifiActive must not run again between startScan and stopScan.
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Logger.v(LOG_TAG, "onDiscoveryStarted: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Logger.v(LOG_TAG, "onServiceFound: " + service);
                enqueue(service);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Logger.v(LOG_TAG, "onServiceLost: " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.v(LOG_TAG, "onDiscoveryStopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logger.v(LOG_TAG, "onStartDiscoveryFailed - errorCode = " + errorCode);
                // A failed start still goes through stopScan with the same listener. Any exception
                // that stopScan raises is caught and only logged there.
                stopScan();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.v(LOG_TAG, "onStopDiscoveryFailed - errorCode = " + errorCode);
                stopScan();
            }
        };
    }

    @Override
    public void startScan() {
        if (null != nsdManager) {
            try {
                // Exceptions from NsdManager are only logged, so the caller gets no sign that a
                // scan did not start.
                nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.getMessage());
            }
        }
    }

    @Override
    public void stopScan() {
        if (null != nsdManager) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.getMessage());
            }
        }
    }

    // ==== INTERNAL ==== //

    private synchronized void enqueue(NsdServiceInfo service) {
        // Example: A and B are found close together. A starts resolving and B waits in the queue.
        // A's callback then calls resolveNext, which clears the flag and resolves B.
        if (resolving) {
            pendingServices.add(service);
        } else {
            resolve(service);
        }
    }

    private synchronized void resolveNext() {
        // The flag is cleared before the queue is checked. With an empty queue, the next service
        // found is then resolved at once instead of waiting forever.
        resolving = false;
        // peek returns null on an empty queue, which keeps remove from being called, since
        // LinkedList.remove throws NoSuchElementException when empty.
        if (null != pendingServices.peek()) {
            resolve(pendingServices.remove());
        }
    }

    private void resolve(NsdServiceInfo service) {
        if (null == nsdManager) {
            // This return leaves resolving unchanged, so later services keep coming straight here.
            return;
        }
        // The flag is set before the asynchronous call, so services found while it runs are
        // queued.
        resolving = true;
        nsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Logger.v(LOG_TAG, "onResolveFailed - " + serviceInfo.getServiceName() + ", errorCode: " + errorCode);
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Logger.v(LOG_TAG, "onServiceResolved - " + serviceInfo.getServiceName());
                // fetchDeviceInfo only starts an HTTP request. resolveNext runs without waiting
                // for it, so the next resolve overlaps the fetch.
                fetchDeviceInfo(serviceInfo);
                resolveNext();
            }
        });
    }

    /** The device info is {"id", "name", "version", "device": {"name", "modelName", "model", ...}}. */
    private void fetchDeviceInfo(NsdServiceInfo service) {
        final String ipAddress = service.getHost().getHostAddress();
        final String serviceUrl = "http://" + ipAddress + ":" + service.getPort() + "/api/v2/";
        AsyncHttp.getInstance().getFast(serviceUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject info = new JSONObject(new String(responseBody, "UTF-8"));
                    JSONObject device = info.getJSONObject("device");
                    // The "id" field and the "device" object are required. If either is missing,
                    // the code throws, the catch logs it and no device is reported. Each optString
                    // below falls back to the value the SamsungDevice already holds.
                    SamsungDevice tv = new SamsungDevice(info.getString("id"), ipAddress, serviceUrl);
                    tv.deviceId = device.optString("duid", tv.serviceUuid);
                    // The name is taken from device.name first, then from the top-level name, then
                    // from the existing friendlyName.
                    tv.friendlyName = device.optString("name", info.optString("name", tv.friendlyName));
                    tv.manufacturer = "Samsung";
                    tv.modelName = device.optString("modelName", tv.modelName);
                    tv.modelNumber = device.optString("model", tv.modelNumber);
                    tv.deviceVersion = info.optString("version", tv.deviceVersion);
                    reportService(tv);
                } catch (Exception e) {
                    Logger.w(LOG_TAG, "Unreadable device info at " + serviceUrl + ": " + e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed fetch only logs, so that TV is simply not reported.
                Logger.w(LOG_TAG, "No device info at " + serviceUrl + ": " + statusCode);
            }
        });
    }
}
