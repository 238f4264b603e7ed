package tv.belsario.config.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of one device type: the app's id in the device's app store, its DIAL name and the
 * filters a device must match.
 */
public class ScreenDeviceConfig {

    /**
     * Both strings are null when the config entry lacks them.
     */
    public String mAppStoreId;
    public String mDialName;
    public Map<String, String> mFilters = new HashMap<>();
}
