/*
 * Base class for the SDK's Robolectric tests. Before each test it resets the static singletons and
 * flags, and after each test it waits for pending AsyncTasks. It offers helpers to set the
 * manifest keys and to seed and read the event store. It also controls the AsyncTask serial
 * executor, which holdTasks blocks and drain flushes together with the main looper.
 */
package velverix.activitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.analytics.tracking.EventRecorder;
import velverix.context.storage.EventRecord;
import velverix.context.storage.EventStore;
import velverix.context.storage.EventTable;
import velverix.context.utility.FeedbackLauncher;
import velverix.ruleengine.pushmanager.PushManager;

/**
 * Robolectric keeps one class loader for many tests, so the SDK's process-wide state is cleared
 * before each one, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * The Robolectric application of the current test, replaced before each one.
     */
    protected Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singletons are nulled by reflection because their fields are private, so nothing
        // built against an earlier test's application is reused.
        clear(Api.class, "instance");
        clear(Api.class, "appContext");
        clear(EventStore.class, "instance");
        clear(EventRecorder.class, "instance");
        clear(PushManager.class, "instance");
        clear(FeedbackLauncher.class, "shownOn");
        // The static values return to those of a new process. isPlayServiceWorking starts true so
        // a test can see a failed lookup turn it false.
        Api.deviceIdVal = "";
        Api.androidIdVal = "";
        Api.isApiServiceStopped = true;
        Api.limitedTrackingChecked = false;
        Api.isLimitedTrackingFound = false;
        Api.isPlayServiceWorking = true;
        PushManager.playServiceUpdateRequired = false;
        // Removes any API URL override left as a system property by an earlier test.
        System.clearProperty("velverix.api.url");
    }

    /** Lets no AsyncTask of this test run on into the next. */
    @After
    public void finishTasks() throws Exception {
        drain();
    }

    /**
     * Sets a static field to null. Because null is passed as the target object, the field must be
     * static.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The keys an embedding app gives in its manifest's meta-data. */
    protected void appKeys(String appKey, String apiKey, String appId) {
        Bundle metaData = new Bundle();
        metaData.putString("com.velverix.analytics.appkey", appKey);
        metaData.putString("com.velverix.analytics.apikey", apiKey);
        metaData.putString("com.velverix.analytics.appid", appId);
        // Robolectric's mutable package info lets a test change the meta-data of the already
        // installed app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Puts a record in the store as the SDK's data sync would leave it. */
    protected void put(EventTable table, long time, String data) {
        EventRecord record = new EventRecord();
        // The table is named by the enum's toString, the same name records are later fetched by.
        record.setTableName(table.toString());
        record.setTimestamp(time);
        record.setData(data);
        EventStore.getInstance(app).addRecord(record);
    }

    protected List<EventRecord> stored(EventTable table) {
        return EventStore.getInstance(app).getRecords(table, 0, "");
    }

    /** Holds AsyncTasks back until the latch is counted down. */
    protected static CountDownLatch holdTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task keeps every later
        // AsyncTask queued. The 20-second wait bounds a test that never counts down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    /** Waits for the AsyncTasks started so far, then runs what they handed to the main thread. */
    protected static void drain() throws Exception {
        // Three rounds cover a task that posts to the main thread, which starts another task,
        // which posts again. Each round queues an empty task behind those already queued, waits
        // for it, then idles the main looper.
        for (int round = 0; round < 3; round++) {
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            // The timeout fails the test after 20 seconds instead of hanging it.
            done.get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
