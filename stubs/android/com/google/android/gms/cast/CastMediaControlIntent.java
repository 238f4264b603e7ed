// Stand-in for Google Play services Cast: com.google.android.gms.cast.CastMediaControlIntent.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /** The MediaRouter control category for Cast devices that can run this receiver app. */
    public static String categoryForCast(String applicationId) {
        // A null id gives ".../null"; the library throws.
        return CATEGORY_CAST + "/" + applicationId;
    }
}
