package tv.belsario.utils;

public class StringUtils {

    /**
     * At most the first n characters of s.
     */
    public static String subString(String s, int n) {
        // Null returns null and a short string returns itself; a negative n throws.
        return (null == s || s.length() <= n) ? s : s.substring(0, n);
    }
}
