/*
 * Sorts records by the long stored under "sd" in their JSON data.
 */
package velverix.analytics;

import java.util.Comparator;

import org.json.JSONObject;

import velverix.context.storage.EventRecord;

/**
 * Orders feedback campaign records by their start "sd", earliest first. Records whose data does
 * not parse go last.
 */
public class FeedbackRecordComparator implements Comparator<EventRecord> {

    @Override
    public int compare(EventRecord first, EventRecord second) {
        return Long.compare(start(first), start(second));
    }

    private static long start(EventRecord record) {
        try {
            return new JSONObject(record.getData()).getLong("sd");
        } catch (Exception e) {
            // Long.MAX_VALUE puts unparsable records, and records with no "sd", after all others;
            // two such records compare equal, so their relative order is up to the sort.
            return Long.MAX_VALUE;
        }
    }
}
