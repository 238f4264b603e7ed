/*
 * Keeps a set of VolumeListeners and calls each of them with the new level and mute state in
 * notifyVolumeChanged.
 */
package tv.belsario.core.apps.launch.base;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The volume listeners of one launcher.
 */
public class ListenerRegistry {

    /**
     * Iteration runs over a snapshot, so listeners may add or remove themselves while they are
     * being notified.
     */
    private final CopyOnWriteArraySet<VolumeListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(VolumeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VolumeListener listener) {
        listeners.remove(listener);
    }

    public void notifyVolumeChanged(float volume, boolean muted) {
        for (VolumeListener listener : listeners) {
            listener.onVolumeChanged(volume, muted);
        }
    }
}
