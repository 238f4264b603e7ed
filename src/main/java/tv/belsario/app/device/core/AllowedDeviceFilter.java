package tv.belsario.app.device.core;

import android.support.annotation.NonNull;

import java.util.Map;

import tv.belsario.utils.Logger;

public class AllowedDeviceFilter
{
    /**
     * ----------------------------------------------------------------
     * CONSTANTS
     * ----------------------------------------------------------------
     */

    private static final String TAG = "AllowedDeviceFilter";

    private static final String KEY_FRIENDLY_NAME = "friendlyName";
    private static final String KEY_MODEL_NAME = "modelName";
    private static final String KEY_MODEL_NUMBER = "modelNumber";

    /**
     * ----------------------------------------------------------------
     * PUBLIC METHODS
     * ----------------------------------------------------------------
     */

    public static boolean matches(@NonNull Map<String,String> filters, @NonNull DeviceInstance deviceInstance)
    {
        // An empty filter map matches every device.
        for (Map.Entry<String, String> entry : filters.entrySet())
        {
            // Get the key and value from the entry
            String key = entry.getKey();
            String value = entry.getValue();

            try
            {
                // Handle the appropriate filter keys
                boolean match;
                // Values are treated as regular expressions that must match the whole field;
                // unknown keys are ignored.
                switch (key)
                {
                    case KEY_FRIENDLY_NAME:
                        // A null field or invalid pattern throws here; the catch logs it and skips
                        // that filter instead of rejecting the device.
                        match = deviceInstance.friendlyName.matches(value);
                        break;
                    case KEY_MODEL_NAME:
                        match = deviceInstance.modelName.matches(value);
                        break;
                    case KEY_MODEL_NUMBER:
                        match = deviceInstance.modelNumber.matches(value);
                        break;
                    default:
                        match = true;
                }

                // If one filter doesn't evaluate to true, then this device instance automatically doesn't match
                if (!match)
                {
                    // Every filter must match, so the first failing one rejects the device.
                    return false;
                }
            }
            catch (Exception e)
            {
                Logger.e(TAG, "Error checking device filter");
            }
        }

        // There wasn't any inconsistency in the filter application so we assume that it's a match
        return true;
    }

}
