/*
 * Wraps another sanitizer so that it runs at most once per version string. The storage mark is
 * written only after the wrapped sanitize returns, so if it throws, the next call retries.
 */
package tv.belsario.update.sanitizer;

import tv.belsario.app.cache.LocalStorage;

public class UpdateCheckDecorator extends BaseUpdateSanitizer
{
    public static final String TAG = "UpdateCheckDecorator";

    private UpdateSanitizer wrapped;

    public UpdateCheckDecorator(UpdateSanitizer wrapped)
    {
        this.wrapped = wrapped;
    }

    @Override
    public void sanitize()
    {
        String version = "4.6.6-alpha2";
        if (!LocalStorage.isUpdateCheckPerformed(version))
        {
            logSanitize(TAG, String.format("Sanitizing update for new version: %s", version));
            wrapped.sanitize();
            LocalStorage.markUpdateCheckPerformed(version);
        }
    }

}
