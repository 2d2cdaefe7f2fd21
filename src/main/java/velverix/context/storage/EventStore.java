/*
 * Keeps every SDK record in one SQLite table inside one database file, tagging each row with its
 * EventTable name so that a single query can pick out one table. addRecord writes a record's eight
 * fields as a new row. getRecords reads rows back in insertion order, filtered by table, a minimum
 * time and, optionally, a name. One instance built on the application context serves all callers,
 * and a static flag adds a log line for each stored row.
 */
package velverix.context.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's own SQLite store, one instance per process. Every EventTable is kept in one SQL table
 * whose tbl column names the record's table.
 */
public class EventStore extends SQLiteOpenHelper {

    private static final String TAG = "EventStore";
    private static final String TABLE = "records";
    /**
     * The query's column order; getRecords reads the cursor by these positions, so reordering this
     * array means changing the reads to match.
     */
    private static final String[] COLUMNS = {"tbl", "name", "type", "time", "data", "url_type", "api_type", "payload"};
    private static boolean debug = false;
    private static EventStore instance = null;

    private EventStore(Context context) {
        // Version 1; raising it would run onUpgrade, which changes nothing, so the existing table
        // would be kept as it is.
        super(context, "velverix_events.db", null, 1);
    }

    public static synchronized EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Static, so the flag governs logging for every caller, not for one store.
     */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses the id of a deleted row, so sorting by _id follows insertion
        // order.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, tbl TEXT NOT NULL,"
                + " name TEXT, type TEXT, time INTEGER, data TEXT, url_type INTEGER, api_type INTEGER, payload TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long addRecord(EventRecord record) {
        ContentValues values = new ContentValues();
        values.put("tbl", record.getTableName());
        values.put("name", record.getName());
        values.put("type", record.getType());
        values.put("time", record.getTime());
        values.put("data", record.getData());
        values.put("url_type", record.getUrlType());
        values.put("api_type", record.getApiType());
        values.put("payload", record.getPayload());
        // insert returns the new row id, or -1 when the insert fails, logging the error rather
        // than throwing it.
        long id = getWritableDatabase().insert(TABLE, null, values);
        if (debug) {
            Log.d(TAG, "stored row " + id + " in " + record.getTableName());
        }
        return id;
    }

    /**
     * The table's records in store order, first stored first. Only records timed at or after
     * since and, unless name is "", of that name are given: 0 and "" give them all.
     */
    public List<EventRecord> getRecords(EventTable table, long since, String name) {
        List<EventRecord> records = new ArrayList<>();
        // Each ? is bound as text; the time column's INTEGER affinity turns the bound since back
        // into a number for >=. name is bound twice: the first test passes every row when it is
        // "", the second matches that name. For example, since 100 with "purchase" keeps purchase
        // rows with time 100 or more.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "tbl = ? AND time >= ? AND (? = '' OR name = ?)",
                new String[]{table.toString(), String.valueOf(since), name, name}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord();
                record.setTableName(cursor.getString(0));
                record.setName(cursor.getString(1));
                record.setType(cursor.getString(2));
                record.setTimestamp(cursor.getLong(3));
                record.setData(cursor.getString(4));
                record.setUrlType(cursor.getInt(5));
                record.setApiType(cursor.getInt(6));
                record.setPayload(cursor.getString(7));
                records.add(record);
            }
        } finally {
            // Closed in finally, so the cursor is released even when a read throws.
            cursor.close();
        }
        return records;
    }
}
