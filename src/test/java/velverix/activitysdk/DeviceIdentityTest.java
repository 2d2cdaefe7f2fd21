package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;

import org.junit.Test;

import velverix.context.utility.PrefUtil;

public class DeviceIdentityTest extends SdkTestCase {

    @Test
    public void deviceIdFallsBackToAndroidIdAndIsSaved() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("", Api.getDeviceId(app));
        drain();
        assertFalse(Api.isPlayServiceWorking);
        assertEquals("a1b2c3", PrefUtil.getString("sdkDeviceId", app));
        assertEquals("a1b2c3", Api.getDeviceId(app));
    }
}
