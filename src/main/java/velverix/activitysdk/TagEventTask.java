/*
 * On a background thread, runs the advertising ID lookup, makes sure the event recorder exists,
 * then stores one event with count 1 and sum 1.0.
 */
package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import velverix.analytics.AppTracker;
import velverix.analytics.tracking.EventRecorder;

/**
 * Tags an event in the background when no device ID is known yet: params are the context, the
 * event name and its values.
 */
final class TagEventTask extends AsyncTask<Object, Void, Void> {

    @SuppressWarnings("unchecked")
    protected Void doInBackground(Object... params) {
        // params must hold the context, the name and a Map<String, String> in that order; the map
        // cast checks only Map, so wrongly typed entries fail later, not here.
        Context ctx = (Context) params[0];
        // doInBackground is called directly, so the lookup runs on this thread and ends before the
        // event is recorded.
        new AdvertisingIdTask(ctx).doInBackground();
        AppTracker.initAnalytics(ctx);
        EventRecorder.getInstance(ctx).recordEvent((String) params[1], (Map<String, String>) params[2], 1, 1.0d);
        return null;
    }
}
