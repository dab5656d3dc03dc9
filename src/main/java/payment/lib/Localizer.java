package payment.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import mp.lib.Logger;

/**
 * The payment library's texts and pictures, shipped with it under its resource root:
 * strings.properties (English) and strings_LANGUAGE.properties, drawable/NAME.png.
 */
public class Localizer {
    private static final String ROOT = "fortumo_res/";
    private static Properties strings;

    public static synchronized void init(Context context) {
        if (strings == null) {
            // Loaded once. A missing file gives an empty set, and getString then returns the keys
            // themselves.
            strings = load(null, "strings.properties");
        }
    }

    /** Lays the texts of the device's language, where shipped, over the English ones. */
    public static synchronized void applyLocale(Context context) {
        init(context);
        // Only the language is used, so every region of a language shares one file. Each call adds
        // a layer on top of the previous one, and the English set stays the last fallback.
        strings = load(strings, "strings_" + context.getResources().getConfiguration().locale.getLanguage() + ".properties");
    }

    private static Properties load(Properties defaults, String name) {
        // new Properties(defaults) looks up missing keys in defaults instead of copying them.
        Properties properties = defaults == null ? new Properties() : new Properties(defaults);
        InputStream in = openResource(null, ROOT + name);
        if (in != null) {
            try {
                // Read as UTF-8; Properties.load on a plain stream would assume ISO-8859-1.
                properties.load(new java.io.InputStreamReader(in, "UTF-8"));
                in.close();
            } catch (IOException e) {
                Logger.warn("Could not read " + name, e);
            }
        }
        return properties;
    }

    /** The text for the key; the key itself when there is none. */
    public static String getString(Context context, String key) {
        init(context);
        // Example: with no text for "cc_zip", the user sees "cc_zip".
        return strings.getProperty(key, key);
    }

    public static String getString(Context context, String key, String... args) {
        // The text is a String.format pattern, so a literal '%' in it must be written "%%".
        return String.format(getString(context, key), (Object[]) args);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 16dp at density 1.5 gives 24px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Drawable getDrawable(Context context, String name) {
        InputStream in = openResource(context, ROOT + "drawable/" + name + ".png");
        return in == null ? null : Drawable.createFromStream(in, name);
    }

    /** A file shipped with the library, or null. */
    public static InputStream openResource(Context context, String path) {
        // Read through the class loader from files packed with the classes, not from the app's
        // assets.
        return Localizer.class.getClassLoader().getResourceAsStream(path);
    }

    public static String getResourceRoot() {
        return ROOT;
    }
}
