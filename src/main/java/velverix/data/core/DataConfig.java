/*
 * Holds a static debug flag for the data code, which can be set directly or through setDebug.
 */
package velverix.data.core;

public class DataConfig {

    public static boolean DEBUG = false;

    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
    }
}
