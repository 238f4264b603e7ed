/*
 * Forwards NsdManager resolve callbacks to a listener it holds only weakly. Once that listener is
 * collected, both callbacks are silently dropped, so whoever needs them to keep arriving must hold
 * a strong reference elsewhere.
 */
package tv.belsario.discovery.mdns;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.lang.ref.WeakReference;

/**
 * Forwards resolve callbacks to a weakly held listener.
 */
@RequiresApi(api = 16)
abstract class WeakListenerProxy implements NsdManager.ResolveListener {
    /**
     * Holding the listener weakly lets this proxy outlive it without keeping it in memory.
     */
    private final WeakReference<NsdManager.ResolveListener> listenerRef;

    WeakListenerProxy(@NonNull NsdManager.ResolveListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Read once into a local, so the listener cannot be collected between the null check and
        // the call.
        NsdManager.ResolveListener listener = listenerRef.get();
        if (null != listener) {
            listener.onResolveFailed(serviceInfo, errorCode);
        }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        NsdManager.ResolveListener listener = listenerRef.get();
        if (null != listener) {
            listener.onServiceResolved(serviceInfo);
        }
    }
}
