/*
 * Classifies screens by the configuration's smallest width in dp: below 600 is small and 600 or
 * more is large, so exactly one of the two methods returns true.
 */
package tv.belsario.common;

import android.content.Context;

public class ScreenUtils {
    private static final String TAG = ScreenUtils.class.getSimpleName();

    public static boolean isSmallScreen(Context context) {
        return (context.getResources().getConfiguration().smallestScreenWidthDp < 600) ? true : false;
    }

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) ? true : false;
    }
}
