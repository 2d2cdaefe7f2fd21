/*
 * Reads and writes strings and booleans in one private SharedPreferences file belonging to the
 * SDK.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file, apart from the app's custom variables.
 */
public class PrefUtil {

    private static final String PREFS_NAME = "VelverixSdkPrefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String getString(String key, Context context) {
        // A key stored under another type makes getString throw ClassCastException rather than
        // return the default.
        return prefs(context).getString(key, "");
    }

    public static void putString(String key, String value, Context context) {
        // commit writes synchronously, so the value is on disk when the call returns, and the
        // calling thread waits for it.
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
