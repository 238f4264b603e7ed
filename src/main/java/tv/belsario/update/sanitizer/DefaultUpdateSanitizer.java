/*
 * When run, logs the wipe and then clears the saved services from local storage.
 */
package tv.belsario.update.sanitizer;

import tv.belsario.app.cache.LocalStorage;

public class DefaultUpdateSanitizer extends BaseUpdateSanitizer
{
	
	public static final String TAG = "DefaultUpdateSanitizer";
	
	@Override
	public void sanitize()
	{
		logSanitize(TAG, "Wiping DeviceCache...");
		LocalStorage.clearSavedServices();
	}
}
