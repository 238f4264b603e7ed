/*
 * Holds a dotted numeric version string and orders versions part by part as integers, padding the
 * shorter one with zeros. The constructor rejects null and badly formed strings, so each
 * instance's parts can be parsed as numbers. isAtLeast builds two instances and checks that the
 * first is not below the second.
 */
package tv.belsario.common;

public class Version implements Comparable {

    private String version;

    public final String getVersion() {
        return this.version;
    }

    public static boolean isAtLeast(String thisVersion, String thatVersion) throws IllegalArgumentException {
        Version remoteVersion = new Version(thisVersion);
        Version minimumVersion = new Version(thatVersion);

        return remoteVersion.compareVersions(minimumVersion) >= 0;
    }

    public Version(String version) throws IllegalArgumentException {
        if(version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Accepts one or more digit groups joined by single dots, such as 1 or 10.2.3; a leading,
        // trailing or doubled dot fails.
        if(!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    public int compareVersions(Version that) {
        // A null argument ranks below any version.
        if(that == null)
            return 1;
        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = that.getVersion().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            // Missing parts count as zero, so 1.2 equals 1.2.0. Parts compare as numbers, not
            // text, so 1.10 ranks above 1.9.
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart) {
                return -1;
            }
            if(thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if(this == that) {
            return true;
        }
        if(that == null) {
            return false;
        }
        if(this.getClass() != that.getClass()) {
            return false;
        }
        return this.compareVersions((Version)that) == 0;
    }


    @Override
    public int compareTo(Object version) {
        return compareVersions((Version) version);
    }
}
