package payment.lib;

public class StringUtils {
    /** Null, empty or only blanks. */
    public static boolean isEmpty(String text) {
        // The null check runs first, so trim is never called on a null text.
        return text == null || text.trim().length() == 0;
    }
}
