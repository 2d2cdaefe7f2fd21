/*
 * Holds a process-wide debug flag and reads the device figures used in payloads. Memory comes from
 * ActivityManager, storage from StatFs on the data or external directory, and battery from the
 * last battery broadcast. Each figure is read fresh on every call; nothing is cached.
 */
package velverix.context.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's debug switch, and the memory, storage and battery figures of the device payloads.
 */
public class DebugFlags {

    /**
     * Public and static, so any code can read or change it directly, not only through setDebug.
     */
    public static boolean DEBUG = false;

    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    /**
     * Bytes of memory: 0 gives the available memory, 1 the total.
     */
    public static long getRamSize(int which, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        // Any value other than 0 gives the total: 2 also returns totalMem.
        return which == 0 ? memoryInfo.availMem : memoryInfo.totalMem;
    }

    /**
     * Free bytes of internal storage when internal is true, else of external storage.
     */
    public static long getFreeSpace(boolean internal) {
        return storage(internal).getAvailableBytes();
    }

    public static long getTotalSpace(boolean internal) {
        return storage(internal).getTotalBytes();
    }

    private static StatFs storage(boolean internal) {
        // A new StatFs on every call keeps the figures current; StatFs throws
        // IllegalArgumentException when the path cannot be queried.
        return new StatFs((internal ? Environment.getDataDirectory() : Environment.getExternalStorageDirectory()).getPath());
    }

    /**
     * The level and charging state from the sticky battery broadcast, or null when there is none.
     */
    public static JSONObject getBatteryInfo(Context context) throws JSONException {
        // Registering a null receiver only returns the sticky ACTION_BATTERY_CHANGED intent and
        // subscribes to nothing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        JSONObject info = new JSONObject();
        // The raw level, or -1 when absent; it is not divided by EXTRA_SCALE, so it is a
        // percentage only where the scale is 100.
        info.put("_l", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        // True for any plug type, since EXTRA_PLUGGED is 0 only when the device runs on battery.
        info.put("_c", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        return info;
    }
}
