/*
 * Callback for a device's volume level and mute state, as ListenerRegistry sends them.
 */
package tv.belsario.core.apps.launch.base;

public interface VolumeListener {

    void onVolumeChanged(float volume, boolean muted);
}
