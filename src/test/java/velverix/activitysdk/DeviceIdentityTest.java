/*
 * Tests how Api finds device identifiers. The device id lookup runs on an AsyncTask and falls back
 * to the Android id when it fails, and a saved id is returned at once. The Android id comes from a
 * static field, then preferences, then the system settings.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import velverix.context.utility.PrefUtil;

public class DeviceIdentityTest extends SdkTestCase {

    private void deviceAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void firstDeviceIdLookupFallsBackToTheAndroidIdAndSavesIt() throws Exception {
        deviceAndroidId("a1b2c3");
        // Holding the task queue shows that the first lookup returns an empty string immediately,
        // before the background lookup has saved anything.
        CountDownLatch held = holdTasks();
        assertEquals("", Api.getDeviceId(app));
        held.countDown();
        drain();
        // The failed background lookup marks isPlayServiceWorking false.
        assertFalse(Api.isPlayServiceWorking);
        assertEquals("a1b2c3", PrefUtil.getString("sdkDeviceId", app));
        assertEquals("a1b2c3", Api.getDeviceId(app));
        assertEquals("a1b2c3", new ContextSdk(app).getDeviceId());
    }

    @Test
    public void aStoredDeviceIdIsUsedWithoutALookup() throws Exception {
        deviceAndroidId("a1b2c3");
        PrefUtil.putString("sdkDeviceId", "stored-id", app);
        assertEquals("stored-id", Api.getDeviceId(app));
        drain();
        // With a stored id, isPlayServiceWorking keeps the true value SdkTestCase resets it to.
        assertTrue(Api.isPlayServiceWorking);
        assertEquals("stored-id", PrefUtil.getString("sdkDeviceId", app));
    }

    @Test
    public void androidIdComesFromMemoryThenPreferencesThenSettings() {
        deviceAndroidId("first");
        assertEquals("first", new ContextSdk(app).getAndroidId());
        assertEquals("first", PrefUtil.getString("sdkAndroidId", app));
        deviceAndroidId("second");
        // The in-memory value is used first, so the changed setting is not seen. Clearing memory
        // falls back to the saved preference, and only clearing both reads the setting again.
        assertEquals("first", Api.getAndroidId(app));
        Api.androidIdVal = "";
        assertEquals("first", Api.getAndroidId(app));
        PrefUtil.putString("sdkAndroidId", "", app);
        Api.androidIdVal = "";
        assertEquals("second", Api.getAndroidId(app));
    }

    @Test
    public void limitedTrackingLookupFailsWithoutPlayServices() throws Exception {
        assertFalse(Api.getIsLimitedTracking(app));
        drain();
        assertFalse(Api.isPlayServiceWorking);
        assertFalse(Api.isLimitedTrackingFound);
    }
}
