/*
 * Hands a resolved AirPlay service to ScanQueue as an AppleTvDevice, then forwards the callback to
 * the weakly held listener so the resolve queue can move on.
 */
package tv.belsario.discovery.mdns;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import tv.belsario.devicecache.ScanQueue;
import tv.belsario.discovery.device.AppleTvDevice;

/**
 * Listener that passes the service info to the ScanQueue once resolved.
 */
@RequiresApi(api = 16)
class ResolvedServiceListener extends WeakListenerProxy {
    ResolvedServiceListener(@NonNull NsdManager.ResolveListener listener) {
        super(listener);
    }
    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        // Enqueued before forwarding, so the device reaches ScanQueue even if the wrapped listener
        // has already been collected.
        ScanQueue.enqueueUpdateService(AppleTvDevice.create(serviceInfo));
        super.onServiceResolved(serviceInfo);
    }
}
