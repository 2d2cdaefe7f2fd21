/*
 * Turns a tagged event into a row of the frequent-events table, with its details written as a JSON
 * document, and hands the row to EventStore. One shared instance holds the application context.
 */
package velverix.analytics.tracking;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.storage.EventRecord;
import velverix.context.storage.EventStore;
import velverix.context.storage.EventTable;

/**
 * Stores tagged events in the SDK's store, one per process.
 */
public class EventRecorder {

    /**
     * Created by the first getInstance call and kept for the life of the process; contexts passed
     * on later calls are ignored.
     */
    private static EventRecorder instance = null;
    private final Context context;

    private EventRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized EventRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new EventRecorder(context);
        }
        return instance;
    }

    /**
     * Stores the event with its values, count, sum and time in seconds.
     */
    public void recordEvent(String eventName, Map<String, String> values, int count, double sum) {
        // Whole seconds, truncated: 5999 ms gives 5. The same value goes in the record's timestamp
        // and in the JSON, so the two always match.
        long time = System.currentTimeMillis() / 1000;
        EventRecord record = new EventRecord();
        record.setTableName(EventTable.EEventsFrequentTbl.toString());
        record.setName(eventName);
        record.setType("event");
        record.setTimestamp(time);
        // If a put fails, for example when sum is NaN or infinite, data stays "" and the record is
        // still stored.
        try {
            JSONObject data = new JSONObject();
            data.put("key", eventName);
            // A null map gives an empty segmentation object, so the key is always present.
            data.put("segmentation", values != null ? new JSONObject(values) : new JSONObject());
            data.put("count", count);
            data.put("sum", sum);
            data.put("timestamp", time);
            record.setData(data.toString());
        } catch (JSONException ignored) {
        }
        EventStore.getInstance(context).addRecord(record);
    }
}
