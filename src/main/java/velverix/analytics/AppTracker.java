/*
 * Puts an on/off switch in front of the process-wide EventRecorder. Events passed to recordEvent
 * are stored only between start() and stop(), and a new tracker starts stopped. Debug mode adds a
 * log line naming the event and the app key.
 */
package velverix.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import velverix.analytics.tracking.EventRecorder;

/**
 * The analytics component: while started, tagged events go to the EventRecorder.
 */
public class AppTracker {

    private static final String TAG = "AppTracker";

    private final Context context;
    private boolean debugMode = false;
    private boolean tracking = false;
    /**
     * Used only in the debug log line, and empty until setAppKey is called.
     */
    private String appKey = "";

    public AppTracker(Context context) {
        this.context = context;
    }

    /**
     * Makes the recorder ready for a context that has no tracker.
     */
    public static void initAnalytics(Context context) {
        // getInstance builds the shared recorder only if none exists yet, so the context passed
        // here matters only on the first call in the process.
        EventRecorder.getInstance(context);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void start() {
        tracking = true;
    }

    public void stop() {
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Records the event with count 1 and value 1.0 while tracking is on; drops it otherwise.
     */
    public void recordEvent(String eventName, Map<String, String> values) {
        if (!tracking) {
            return;
        }
        if (debugMode) {
            Log.d(TAG, "event " + eventName + " for " + appKey);
        }
        EventRecorder.getInstance(context).recordEvent(eventName, values, 1, 1.0d);
    }
}
