/*
 * Example host: plays the app that embeds the SDK, and Android's part of running it, under
 * Robolectric. Not a test: the README's start command runs it, and prints what the SDK gives back.
 */
package velverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextApplication;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.analytics.DeviceInfo;
import velverix.analytics.PackageEventReceiver;
import velverix.context.storage.EventRecord;
import velverix.context.storage.EventStore;
import velverix.context.storage.EventTable;
import velverix.stubs.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContextApplication.class)
public class ExampleHost {

    /**
     * Prints rather than asserts, so a wrong value shows only in the output; an exception from any
     * step fails the run.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's manifest gives its keys as meta-data; the device holds its Android ID.
        Bundle metaData = new Bundle();
        metaData.putString("com.velverix.analytics.appkey", "demo-app-key");
        metaData.putString("com.velverix.analytics.apikey", "demo-api-key");
        metaData.putString("com.velverix.analytics.appid", "demo-app-id");
        // Writing metaData into Robolectric's own PackageInfo for this package makes the package
        // manager report these keys as the app's manifest meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // Started before startContext so that requests the SDK makes while starting find a
        // listener; the finally block below stops it on every path.
        HttpServer server = RegistrationServer.start();
        try {
            SdkConfig config = new SdkConfig();
            config.setAnalyticsTrackingAllowedState(true);
            Api.startContext(app, config);
            // Android creates and starts the service that startContext asked for.
            Robolectric.buildService(Api.class).create().startCommand(0, 0);
            // Drains the work the service start queued, so that the SDK is fully started before
            // the tagging calls below run.
            waitForTasks();

            ContextSdk.setCustomVariable("plan", "gold", app);
            ContextSdk.setAlias("ann", app);
            // The map becomes the event's segmentation; Map.of rejects null keys and values, so
            // every entry here must be set.
            ContextSdk.tagEvent("purchase", Map.of("item", "book", "price", "12"));
            // Android delivers a package install to the receiver that the SDK's manifest declares.
            new PackageEventReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demo")));
            // A second drain lets events recorded on background tasks, and anything those tasks
            // posted to the main thread, be stored before the reads below.
            waitForTasks();

            ContextSdk sdk = new ContextSdk(app);
            ContextData context = sdk.getCurrentContext();
            // With 0 and "" every package-event row comes back in store order, and get(0) is the
            // first; it throws IndexOutOfBoundsException if the receiver stored none.
            EventRecord packageEvent = EventStore.getInstance(app).getRecords(EventTable.EPackageEventsTbl, 0, "").get(0);
            System.out.println("device ID:        " + sdk.getDeviceId());
            System.out.println("registered:       " + Api.isDeviceRegistered(app));
            System.out.println("variables:        " + context.getVariablesData());
            System.out.println("event data:       " + context.getEventData());
            System.out.println("package event:    " + packageEvent.getType() + " " + packageEvent.getName() + " at " + packageEvent.getTime());
            // The payload is URL-encoded, so it is decoded as UTF-8 to print readable text.
            System.out.println("encoded payload:  " + URLDecoder.decode(DeviceInfo.buildEncodedPayload(app), "UTF-8"));
        } finally {
            // A delay of 0 stops the server at once, without waiting for exchanges still in
            // progress.
            server.stop(0);
        }
    }

    /** Android's part: the SDK's background tasks finish, then the main thread runs what they posted. */
    private static void waitForTasks() throws Exception {
        // Three rounds because a finished task may post to the main looper, and that code may
        // queue more background work; each round clears one such level, so chains deeper than
        // three are left running.
        for (int round = 0; round < 3; round++) {
            // A no-op task on SERIAL_EXECUTOR runs only after every task queued before it, so
            // get() blocks until all of those have finished.
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get();
            // idle() runs everything posted to the main looper so far, such as the onPostExecute
            // steps of the tasks just drained.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
