/*
 * Builds and runs the update sanitizer. The version switch has only a default case, so every
 * version gets a DefaultUpdateSanitizer wrapped in an UpdateCheckDecorator.
 */
package tv.belsario.update.sanitizer;

public class SanitizerFactory 
{
	
	public static void runDefaultSanitizer()
	{
		UpdateSanitizer sanitizer = SanitizerHolder.createSanitizer("4.6.6-alpha2");
		sanitizer.sanitize();
	}
	
	private static class SanitizerHolder
	{
		public static UpdateSanitizer createSanitizer(String belsarioSdkVersion)
		{
			UpdateSanitizer retSanitizer = null;
			switch (belsarioSdkVersion)
			{
			default:
				retSanitizer = new DefaultUpdateSanitizer();
				retSanitizer = new UpdateCheckDecorator(retSanitizer);
				break;
			}
			
			return retSanitizer;
		}
	}
}
