package tv.belsario.app.cache;

/**
 * This class manages the device selection state
 *
 * Supports:
 * - Update selected device
 * - Update/Get the type of selected device
 * - Decide whether the service cache needs to be refreshed
 */
public class DeviceSelectionState {

    public void setCacheEnabled(boolean cacheEnabled) {
        // Writes a static field, so it affects the single shared instance and any later one.
        DeviceSelectionState.cacheEnabled = cacheEnabled;
    }

    private static boolean cacheEnabled = true;

    private enum SelectionCriteria {
        DEVICE_SELECTION_TIME,	// Based on timeout since last device selection
        VIDEO_COUNT				// Based on numbers of videos played on same device
    }

    /**
     * The video-count rule is the one in effect; the selection-time branch only runs if this
     * changes.
     */
    private SelectionCriteria selectionCriteria = SelectionCriteria.VIDEO_COUNT;
    /**
     * 14,400,000 ms, measured from the last recorded selection time.
     */
    private static final long SELECTION_EXPIRY_MS = 1000 * 60 * 60 * 4; 	// Set device selection expiry to 4 hours

    private long deviceSelectionTime = 0;
    private final int VIDEO_COUNT_THRESHOLD = 3;
    private long lastCacheUpdate = 0;

    private String selectedDeviceId;
    public boolean smartPlayOverride = false;

    private static DeviceSelectionState instance;

    /**
     * Lazy creation is not synchronized; concurrent first calls can create two instances.
     */
    public static DeviceSelectionState getInstance() {
        if (null == instance) {
            instance = new DeviceSelectionState();
        }
        return instance;
    }

    private DeviceSelectionState() {
        // Get the last stored selection time
        deviceSelectionTime = LocalStorage.getDeviceSelectionTime();
    }

    // ---------------
    // Device Changes
    // ---------------

    // Selected device id and time of the cache update
    public void setSelectedDeviceId(String selId) {
        selectedDeviceId = selId;
        lastCacheUpdate = System.currentTimeMillis();
    }

    public long getLastCacheUpdate() {
        return lastCacheUpdate;
    }

    // Records the current time as the device selection time
    public void recordSelectionTime() {
        deviceSelectionTime = System.currentTimeMillis();
        LocalStorage.setDeviceSelectionTime(deviceSelectionTime);
    }

    /**
     * Determines if the cache needs to be refreshed based
     * on cache criteria
     *
     * @return
     * 			True, cache needs to be refreshed
     * 			False, cache doesn't need to be refreshed
     */
    public boolean needsRefresh() {
        // With the cache disabled, always refresh
        if (!cacheEnabled) {
            return true;
        }

        // A device selected after the last cache update means the stored cache is stale.
        if (deviceSelectionTime > lastCacheUpdate) {
            return true;
        }

        if (selectionCriteria == SelectionCriteria.DEVICE_SELECTION_TIME) {
            if (deviceSelectionTime == 0) {
                // No device selected yet, notify cache caller
                // to refresh cache
                return true;
            } else {
                if (System.currentTimeMillis() - deviceSelectionTime > SELECTION_EXPIRY_MS) {
                    // Expiry time has exceeded for device re-connection
                    return true;
                }
            }
        } else if (selectionCriteria == SelectionCriteria.VIDEO_COUNT) {
            // Evaluate VIDEO_COUNT criteria for smart play
            int numPlays = LocalStorage.getSmartPlayCount();
            // Example: with a threshold of 3, counts 0 to 2 keep the cache and a count of 3
            // refreshes it.
            if (numPlays == -1 || numPlays >= VIDEO_COUNT_THRESHOLD) {
                return true;    // refresh cache on unknown count or if video play threshold reached
            }
        }

        return false;
    }

    public enum DeviceType {
        UNKNOWN,
        TV,
        PHONE
    }
    private DeviceType deviceType = DeviceType.UNKNOWN;

    public void setDeviceType(DeviceType dType) {
        deviceType = dType;
        // Only a known type counts as a new selection; it restarts the expiry clock and the play
        // count.
        if (deviceType != DeviceType.UNKNOWN) {
            recordSelectionTime();
            LocalStorage.resetSmartPlayCount();
        }
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
