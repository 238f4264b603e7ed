/*
 * Runs SSDP discovery as a process-wide singleton and keeps DeviceCache in step with the devices
 * that answer. startScan opens one SsdpSocket and starts three background loops: a multicast
 * receiver, a unicast receiver and a scheduler. Each round, the scheduler re-verifies cached SSDP
 * services and then sends one M-SEARCH per search target, waiting 2 s when the protocol is active
 * and 60 s otherwise. Parsed replies go to handleResponse. It either refreshes a matching cached
 * entry or fetches the description through ServiceInfoFetcher, then merges the result into
 * DeviceCache and queues updates on ScanQueue. The three volatile flags record which loops are
 * alive. stopScan clears them, cancels the tasks and closes the socket.
 */
package tv.belsario.dial.xml;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.belsario.discovery.device.BaseDevice;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.devicecache.DeviceCache;
import tv.belsario.devicecache.ScanQueue;
import tv.belsario.discovery.protocol.DiscoveryProtocol;
import tv.belsario.discovery.protocol.ProtocolType;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SsdpDiscovery extends DiscoveryProtocol {

    private static final String logTag = SsdpDiscovery.class.getSimpleName();
    private static final String perfTag = "SSDPPerformance";
    /**
     * Set by the first getInstance call and returned by every later one.
     */
    public static SsdpDiscovery instance;

    /**
     * Used when isActive() is true; verifyServices doubles it for its freshness window.
     */
    private static final long fastScanIntervalMs = 2 * 1000;    // 2s
    private static final long slowScanIntervalMs = 60 * 1000;   // 60s

    /**
     * Shared with the loops, but each loop copies the reference when it is constructed, so it
     * keeps using the socket of the scan that created it.
     */
    SsdpSocket socket;
    /**
     * Stamped by the scheduler before each round of searches; the receivers subtract it to log
     * response times, and it stays -1 until the first round.
     */
    private long lastSendTime = -1;
    /**
     * Written on the loop threads and by stopScan, read by startScan on another thread.
     */
    private volatile boolean scanning = false;
    private volatile boolean multicastRunning = false;
    private volatile boolean unicastRunning = false;
    private boolean multicastEnabled = true;
    private Future<?> sendFuture;
    private Future<?> multicastFuture;
    private Future<?> unicastFuture;
    /**
     * Sends go out in insertion order; while the list is empty the scheduler still runs rounds but
     * sends nothing.
     */
    private ArrayList<String> searchTargets = new ArrayList<>();

    private SsdpDiscovery() {
        super(ProtocolType.SSDP);
    }

    public static SsdpDiscovery getInstance(Context context) {
        if (null == instance) {
            instance = new SsdpDiscovery();
        }
        return instance;
    }

    @Override
    public void onWifiActive() {

        // The six targets are added once, on the first Wi-Fi activation. IRCC is searched but is
        // rejected by SsdpSocket.isSupportedType.
        if (!searchTargets.isEmpty()) {
            return;
        }
        searchTargets.add(SsdpSocket.DIAL_ST);
        searchTargets.add(SsdpSocket.ROKU_ST);
        searchTargets.add(SsdpSocket.LGE_SECOND_SCREEN_ST);
        searchTargets.add(SsdpSocket.MEDIA_RENDERER_ST);
        searchTargets.add(SsdpSocket.SCALAR_WEB_ST);
        searchTargets.add(SsdpSocket.IRCC_ST);
    }

    @Override
    public void startScan() {
        Logger.d(logTag, "Starting scan");
        // One socket is kept until the scan is stopped
        if (null == socket) {
            // The socket must exist before the Runnables below are constructed, because their
            // field initializers copy it at that moment.
            this.socket = new SsdpSocket();
            try {
                this.socket.open();
            } catch (Exception e1) {
                Logger.w(logTag, "Failed SSDPSocket init " + e1.toString());
                // Dropped, so the next startScan opens a new one
                this.socket = null;
                return;
            }
        }

        // The multicast receiver only runs while multicastEnabled is set
        if (!multicastRunning && multicastEnabled) {
            // The running flags are set by the loops themselves once they start, not here.
            multicastFuture = AsyncManager.runInBackground(new MulticastReceiver());
        }
        if (!unicastRunning) {
            unicastFuture = AsyncManager.runInBackground(new UnicastReceiver());
        }

        if (!scanning) {
            // The same scheduler both sends searches and drives verification of cached services.
            sendFuture = AsyncManager.runInBackground(new ScanScheduler());
        }
    }

    @Override
    public void stopScan() {
        Logger.d(logTag, "Stopping scan");
        // Flags are cleared before cancelling so each loop leaves at its next check. Closing the
        // socket then makes a receive that is blocked on it throw, which ends the receivers.
        this.scanning = false;
        this.multicastRunning = false;
        this.unicastRunning = false;
        if (null != sendFuture) {
            sendFuture.cancel(true);
        }
        if (null != multicastFuture) {
            multicastFuture.cancel(true);
        }
        if (null != unicastFuture) {
            unicastFuture.cancel(true);
        }
        if (null != socket) {
            socket.close();
            // Cleared so the next startScan opens a new socket; loops still holding the old one
            // then see a different field and leave the flags alone.
            socket = null;
        }
    }

    /**
     * Re-fetches the descriptions of cached SSDP services that have gone quiet, are off or are
     * being verified. Each one that passes the checks is marked in use and sent through
     * handleResponse as a forced copy.
     */
    private void verifyServices(long scanIntervalMs) {
        if (scanIntervalMs == fastScanIntervalMs) {
            // In fast mode the window becomes 4000 ms, e.g. an on service last active 3 s ago is
            // still skipped; in slow mode the window stays 60000 ms.
            scanIntervalMs *= 2;
        }

        // Go through every cached service and verify the SSDP ones
        for (BaseDevice service : DeviceCache.getInstance().servicesById.values()) {
            if (service.type.isSsdp()) {
                SsdpDevice ssdp = (SsdpDevice) service;
                // Recently active services are skipped unless they are off or being verified
                if (ssdp.getTimeSinceActive() < scanIntervalMs && scanIntervalMs != -1) {
                    if (!ssdp.isOff() && !ssdp.isVerifying()) {
                        Logger.d(logTag, "NOT VERIFYING [STILL ACTIVE] : device=" + service.friendlyName + " serviceType=" + service.type.toString());
                        continue;
                    }
                }

                // A device with a pending request under 60 s old is skipped this round.
                if (ssdp.isInUse() && ssdp.getVerifyElapsed() < slowScanIntervalMs) {
                    Logger.d(logTag, "NOT VERIFYING [PENDING REQUEST] : device=" + ssdp.friendlyName + " serviceType=" + ssdp.type.toString());
                    continue;
                }

                Logger.d(logTag, "VERIFYING: [" + ssdp.isInUse() + ", " + ssdp.getVerifyElapsed() + "] device=" + ssdp.friendlyName + " serviceType=" + ssdp.type.toString() + " XML=" + ssdp.xmlUrl);
                // Marking before the request means a later round sees it as pending and skips it,
                // per the check above.
                ssdp.setInUse();
                ssdp.markVerifyStart();
                // The fetch works on a new SsdpDevice built from the cached one, and its result
                // returns to the cache only through mergeService in the callback.
                handleResponse(true, new SsdpDevice(ssdp));
            }
        }
    }

    /**
     * With forced false (the receivers), a cached match short-circuits the fetch. With forced true
     * (verification), the cache lookup is skipped and the XML is always requested unless the URL
     * is "NONE".
     */
    public void handleResponse(boolean forced, final SsdpDevice service) {
        if (!forced) {
            Logger.v(logTag, "SSDPservice = " + service.toStatusString());

            SsdpDevice existingService = (SsdpDevice) DeviceCache.getInstance().servicesById.get(service.serviceUuid);
            String deviceUuid = service.getUuid();

            // Fall back to a lookup by device UUID
            if (null == existingService && !deviceUuid.equalsIgnoreCase("NONE")) {
                existingService = (SsdpDevice) DeviceCache.getInstance().servicesById.get(deviceUuid);
            }

            if (null != existingService) {
                // A matching cached service only needs its state refreshed
                if (service.matchesDevice(existingService)) {
                    if (existingService.isOn()) {
                        // Just touch lastActive, don't re-enqueue
                        existingService.touchLastActive();
                        Logger.d(logTag, "VERIFIED ON->ON WITH MULTICAST: device=" + existingService.friendlyName + " serviceType=" + existingService.type);
                        return;
                    } else {
                        // The cached object is not changed here; a copy marked on is queued as an
                        // update instead.
                        SsdpDevice clone = new SsdpDevice(existingService);
                        clone.setOn();
                        clone.resetInternalMapId();
                        ScanQueue.enqueueUpdateService(clone);
                        Logger.d(logTag, "VERIFIED OFF->ON WITH MULTICAST: device=" + existingService.friendlyName + " serviceType=" + existingService.type);
                        return;
                    }
                } else {
                    // A mismatch, like a cache miss, falls through to the XML fetch below.
                    Logger.v(logTag, "Multicast mismatch! " + service.toStatusString() + " , " + existingService.toStatusString());
                }
            } else {
                Logger.v(logTag, "Existing service is null: " + service.toStatusString());
            }
        }

        // With no description URL there is nothing to fetch, and the cache is left untouched.
        if (service.xmlUrl.equalsIgnoreCase("NONE")) {
            Logger.v(perfTag, "Service URL is NONE " + service.toRowString());
            return;
        }

        final long startTime = System.currentTimeMillis();
        Logger.v(perfTag, "---------- REQUEST Instance dump----------");
        Logger.v(perfTag, "Timestamp = " + startTime);
        Logger.v(perfTag, service.toRowString());
        Logger.v(perfTag, "---------- REQUEST Instance dump----------");
        ServiceInfoFetcher fetcher = new ServiceInfoFetcher();
        // Both callbacks run later, after the request and any retries finish.
        fetcher.fetchServiceInfo(service.xmlUrl, service, new ICommandCallback<SsdpDevice>() {
            @Override
            public void onSuccess(SsdpDevice newService) {
                newService.setOn();
                final long endTime = System.currentTimeMillis();
                Logger.v(perfTag, "---------- SUCCESS Instance dump----------");
                Logger.v(perfTag, "Timestamp = " + endTime);
                Logger.v(perfTag, newService.toRowString());
                Logger.v(perfTag, "----------SUCCESS Instance dump----------");
                long elapsed = endTime - startTime;

                // A false result is followed by queuing the service on ScanQueue; a true result
                // only leads to a log line.
                boolean updated = DeviceCache.getInstance().mergeService(newService);

                if (updated) {
                    Logger.d(logTag, "VERIFIED ON->ON WITH XML in t=" + elapsed + " device=" + newService.friendlyName + " serviceType=" + newService.type);
                } else {
                    Logger.d(logTag, "DISCOVERED ON WITH XML in t=" + elapsed + " device=" + newService.friendlyName + " serviceType=" + newService.type);
                    ScanQueue.enqueueUpdateService(newService);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                String errorMessage = "";
                if (null != error) {
                    errorMessage = error.getMessage();
                }
                Logger.d(logTag, "cmdGetServiceInfo failed! " + errorMessage);

                // Check if device was there previously
                BaseDevice device = DeviceCache.getInstance().servicesById.get(service.serviceUuid);

                if (null != device) {
                    // If the device had an error verifying, but we've previously discovered it, set it to off
                    service.setOff();
                    final long endTime = System.currentTimeMillis();
                    Logger.v(perfTag, "---------- FAILURE Instance dump----------");
                    Logger.v(perfTag, "Timestamp = " + endTime);
                    Logger.v(perfTag, service.toRowString());
                    Logger.v(perfTag, "----------FAILURE Instance dump----------");
                    long elapsed = endTime - startTime;

                    boolean updated = DeviceCache.getInstance().mergeService(service);

                    if (updated) {
                        Logger.d(logTag, "VERIFIED OFF->OFF WITH NOXML in t=" + elapsed + " device=" + device.friendlyName + " serviceType=" + device.type);
                    } else {
                        Logger.d(logTag, "DISCOVERED OFF WITH NOXML in t=" + elapsed + " device=" + device.friendlyName + " serviceType=" + device.type);

                        Logger.v(logTag, "old service =" + device.toRowString());
                        Logger.v(logTag, "new service =" + service.toRowString());
                        ScanQueue.enqueueUpdateService(service);
                    }

                }
            }

        });
    }

    class MulticastReceiver implements Runnable {
        // The socket of the scan that started this loop; stopScan closes it, which ends the loop.
        private final SsdpSocket socket = SsdpDiscovery.this.socket;

        @Override
        public void run() {
            multicastRunning = true;
            // Each pass blocks for one multicast datagram; null results (ignored or unsupported
            // messages) just loop again.
            while (multicastRunning) {
                try {
                    SsdpDevice service = socket.receiveMulticast();
                    if (null != service) {
                        long responseTime = System.currentTimeMillis() - lastSendTime;
                        Logger.v(logTag, "SSDP multicast response time=" + Long.toString(responseTime) + " for videoURL=" + service.xmlUrl);
                        // Multicast results are passed as parsed, while the unicast loop passes a
                        // copy.
                        handleResponse(false, service);
                    }
                } catch (IOException e1) {
                    Logger.d(logTag, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }

            // A loop of an earlier scan leaves the flag to the loop of the current one
            if (socket == SsdpDiscovery.this.socket) {
                multicastRunning = false;
            }
        }
    }

    class UnicastReceiver implements Runnable {
        // The socket of the scan that started this loop; stopScan closes it, which ends the loop.
        private final SsdpSocket socket = SsdpDiscovery.this.socket;

        @Override
        public void run() {
            unicastRunning = true;
            while (unicastRunning) {
                try {
                    SsdpDevice service = socket.receiveUnicast();
                    if (null != service) {
                        long responseTime = System.currentTimeMillis() - lastSendTime;
                        Logger.v(logTag, "SSDP unicast response time=" + Long.toString(responseTime) + " for videoURL=" + service.xmlUrl);
                        // A copy of the parsed device goes to handleResponse.
                        handleResponse(false, new SsdpDevice(service));
                    }
                } catch (IOException e1) {
                    Logger.d(logTag, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }

            // A loop of an earlier scan leaves the flag to the loop of the current one
            if (socket == SsdpDiscovery.this.socket) {
                unicastRunning = false;
            }
        }
    }

    class ScanScheduler implements Runnable {
        // The socket of the scan that started this loop; stopScan closes it, which ends the loop.
        private final SsdpSocket socket = SsdpDiscovery.this.socket;

        @Override
        public void run() {
            // Counts rounds for the log lines only.
            int i = 0;
            scanning = true;
            while (scanning) {
                try {
                    // Re-evaluated every round, so a change in activity takes effect from the next
                    // round.
                    long scanIntervalMs = isActive() ? fastScanIntervalMs : slowScanIntervalMs;

                    i++;
                    Logger.d(logTag, "----------------------------------");
                    Logger.d(logTag, "SSDP Scan Round = " + i + " : Verification");
                    Logger.d(logTag, "----------------------------------");
                    // Verification runs before the new searches, so fetches of cached services
                    // start before new replies arrive.
                    verifyServices(scanIntervalMs);

                    Logger.d(logTag, "----------------------------------");
                    Logger.d(logTag, "SSDP Scan Round = " + i + " : Scan mode = " + currentMode);
                    Logger.d(logTag, "----------------------------------");

                    // Stamped before sending so the receivers' response times include the send
                    // loop.
                    lastSendTime = System.currentTimeMillis();
                    for (String searchTarget : searchTargets) {
                        socket.sendSearch(searchTarget);
                    }

                    // Wait one scan interval before the next round
                    Thread.sleep(scanIntervalMs);
                } catch (InterruptedException e1) {
                    Logger.d(logTag, "SendSSDPTask sleep failed");
                    break;
                } catch (IOException e1) {
                    // A send on a closed socket throws, which also ends the loop.
                    Logger.d(logTag, "SendSSDPTask IOException");
                    break;
                }
            }
            // A loop of an earlier scan leaves the flag to the loop of the current one
            if (socket == SsdpDiscovery.this.socket) {
                scanning = false;
            }
        }
    }

}
