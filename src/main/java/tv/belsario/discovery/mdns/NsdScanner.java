/*
 * Discovers AirPlay services over DNS-SD with Android's NsdManager and resolves them strictly one
 * at a time. onWifiActive has to run before startScan or stopScan, because it builds the discovery
 * listener that both hand to NsdManager. Each found service goes to ResolveQueue, which either
 * starts resolving it or queues it. Every resolve callback, success or failure, starts the next
 * one. Resolved services of the AirPlay type reach ScanQueue through a ResolvedServiceListener
 * wrapper, and lost services are only logged.
 */
package tv.belsario.discovery.mdns;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.util.LinkedList;
import java.util.Queue;

import tv.belsario.discovery.protocol.DiscoveryProtocol;
import tv.belsario.discovery.protocol.ProtocolType;
import tv.belsario.utils.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NsdScanner extends DiscoveryProtocol {
    /**
     * Serialises resolve requests: only one is outstanding at a time. For example, with three
     * services found in quick succession, the first is resolved, the other two wait, and each
     * callback then starts the next.
     */
    private class ResolveQueue {
        private final Queue<NsdServiceInfo> pendingServices = new LinkedList<>();
        /**
         * True from the start of a resolve until a callback finds the queue empty. If nsdManager
         * is null it stays false and nothing is queued.
         */
        private volatile boolean resolving;
        // Held here because ResolvedServiceListener holds it only weakly; collected, it would stall the queue.
        private NsdManager.ResolveListener current;

        void enqueue(NsdServiceInfo serviceInfo) {
            log("ResolveServiceQueue resolveServiceInfo - " + serviceInfo.toString());

            if (resolving) {
                pendingServices.add(serviceInfo);
            } else {
                resolve(serviceInfo);
            }
        }

        private void resolve(NsdServiceInfo serviceInfo) {
            if (null != nsdManager) {
                resolving = true;
                nsdManager.resolveService(serviceInfo, createResolveListener(serviceInfo));
            } else {
                resolving = false;
            }
        }

        private void resolveNext() {
            if (null != pendingServices.peek()) {
                resolve(pendingServices.remove());
            } else {
                resolving = false;
            }
        }

        /**
         * The plain listener does the logging and advances the queue. For the AirPlay type it is
         * returned only inside the wrapper, which forwards to it.
         */
        private NsdManager.ResolveListener createResolveListener(NsdServiceInfo info) {
            NsdManager.ResolveListener listener = new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    log("ResolveServiceQueue onResolveFailed - name: " + serviceInfo.getServiceName()
                            + ", type: " + serviceInfo.getServiceType() + ", errorCode: " + errorCode);
                    resolveNext();
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    log("ResolveServiceQueue onServiceResolved - name: " + serviceInfo.getServiceName()
                            + ", type: " + serviceInfo.getServiceType());
                    resolveNext();
                }
            };

            // Stored before wrapping, so the strong reference is to the inner listener that the
            // wrapper holds weakly. It is replaced only when the next resolve starts, after this
            // one has called back.
            current = listener;
            // Resolved AirPlay services are also passed on to the scan queue
            if (info.getServiceType().equals(SERVICE_TYPE)) {
                listener = new ResolvedServiceListener(listener);
            }

            return listener;
        }
    }

    private static final String LOG_TAG = NsdScanner.class.getSimpleName();
    /**
     * The DNS-SD type used both to start discovery and to choose which resolved services get the
     * ScanQueue wrapper.
     */
    private static String SERVICE_TYPE = "_airplay._tcp.";

    private static NsdScanner instance = null;

    public static NsdScanner getInstance(Context context) {
        if (null == instance) {
            instance = new NsdScanner(context);
        }
        return instance;
    }

    private final NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private final ResolveQueue serviceResolver;

    private NsdScanner(Context context) {
        super(ProtocolType.MDNS);
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        serviceResolver = new ResolveQueue();
    }

    @Override
    public void onWifiActive() {
        log("initScan");
        initDiscoveryListener();
    }

    @Override
    public void startScan() {
        log("startScan");

        // Any exception from NsdManager is only logged, for example one thrown because
        // discoveryListener was never built or is already in use.
        if (null != nsdManager) {
            try {
                nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.getMessage());
            }
        }
    }

    @Override
    public void stopScan() {
        log("stopScan");

        if (null != nsdManager) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.getMessage());
            }
        }
    }

    // ==== INTERNAL ==== //

    private void initDiscoveryListener() {
        log("initializeDiscoveryListener");

        // Replaced on every call. A discovery still running with the old listener can only be
        // stopped through that old object.
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                log("onDiscoveryStarted: " + regType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                log("onServiceFound:" + service.toString());

                serviceResolver.enqueue(service);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                log("onServiceLost: " + service.toString());
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                log("onDiscoveryStopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                log("onStartDiscoveryFailed - errorCode = " + errorCode);
                // A failed start or stop is handled by calling stopScan, whose own exceptions are
                // caught and logged.
                stopScan();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                log("onStopDiscoveryFailed - errorCode = " + errorCode);
                stopScan();
            }
        };
    }

    private void log(String message) {
        Logger.v(LOG_TAG, message);
    }
}
