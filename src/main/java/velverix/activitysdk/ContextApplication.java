/*
 * Saves the application context in a static field when the app starts, so SDK code that has no
 * context of its own can reach one.
 */
package velverix.activitysdk;

import android.app.Application;
import android.content.Context;

/**
 * The Application that an embedding app names in its manifest, or extends, so that the SDK can
 * reach the app's context without a service.
 */
public class ContextApplication extends Application {

    /**
     * Null until onCreate runs; code that reads it earlier gets null.
     */
    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
