package at.lanrotia.mobsig.library.util;

public final class AccessibilityUtil {

    /**
     * Inserts a space between every character of the TAN, so it can be used as content description.
     *
     * @param tan
     * @return
     */
    public static String formatTan(String tan) {
        // Replacing the empty string inserts a space before, between and after every character;
        // trim drops the outer two, so "123" becomes "1 2 3".
        return tan.replace("", " ").trim();
    }

    public static String formatReferenceValue(String referenceValue) {
        return formatTan(referenceValue);
    }

}
