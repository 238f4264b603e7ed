/*
 * Contract for the cleanup steps that SanitizerFactory builds and runs.
 */
package tv.belsario.update.sanitizer;

public interface UpdateSanitizer 
{

    public static final String TAG = "IUpdateSanitizer";

	void sanitize();
	
}
