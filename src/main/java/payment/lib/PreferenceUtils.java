/*
 * Writes the editor's pending changes synchronously with commit.
 */
package payment.lib;

import android.content.SharedPreferences;

public class PreferenceUtils {
    public static void save(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
