// Stand-in for Google Play services Cast: com.google.android.gms.cast.ApplicationMetadata.
package com.google.android.gms.cast;

/** The receiver app running on a Cast device. */
public final class ApplicationMetadata {
    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        return "ApplicationMetadata{applicationId=" + applicationId + "}";
    }
}
