package tv.belsario.config.api;

/**
 * Thrown when the configuration is read before one is held.
 */
public class ConfigDBException extends Exception {

    /**
     * Thrown by getScreenDeviceConfig and getSystemConfig while config is null.
     */
    public ConfigDBException(String message) {
        super(message);
    }
}
