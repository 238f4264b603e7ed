package tv.belsario.core.dial.apps.model;

/**
 * State of an app on a device.
 */
public enum AppState {
    RUNNING,
    STOPPED,
    /**
     * The state whose URL the DIAL handlers open as the app store.
     */
    INSTALLABLE,
    NOT_AVAILABLE,
    INVALID
}
