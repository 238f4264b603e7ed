/*
 * Base for update sanitizers: sanitize does nothing by default, and logSanitize writes aligned,
 * tagged log lines.
 */
package tv.belsario.update.sanitizer;

import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public abstract class BaseUpdateSanitizer implements UpdateSanitizer
{

    @Override
    public void sanitize()
    {
    }
    
    /**
     * Logs under the interface's TAG; the subclass tag is cut to 30 characters and right-aligned
     * in a 30-wide column.
     */
    protected void logSanitize(String initTag, String message)
    {
        Logger.i(TAG, String.format("%30s: %s", StringUtils.subString(initTag, 30), message));
    }
}
