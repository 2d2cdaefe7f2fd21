/*
 * Looks up the device's advertising ID on a background thread and publishes it through the shared
 * static fields Api.deviceIdVal and Api.isPlayServiceWorking. A failed lookup clears the working
 * flag and leaves any earlier ID in place. If no non-empty ID is held afterwards, the Android ID
 * from secure settings is tried. Any non-empty result is then stored under "sdkDeviceId", so
 * callers read the outcome from those fields or preferences once the task finishes.
 */
package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import velverix.context.utility.PrefUtil;

final class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

    final Context context;

    AdvertisingIdTask(Context context) {
        this.context = context;
    }

    protected Void doInBackground(Void... params) {
        try {
            // This call blocks while it queries Play services, which is why it runs in
            // doInBackground.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            Api.deviceIdVal = adInfo.getId();
            Api.isPlayServiceWorking = true;
        } catch (IllegalStateException e) {
            Api.isPlayServiceWorking = false;
        } catch (GooglePlayServicesRepairableException e) {
            Api.isPlayServiceWorking = false;
        } catch (IOException e) {
            Api.isPlayServiceWorking = false;
        } catch (GooglePlayServicesNotAvailableException e) {
            Api.isPlayServiceWorking = false;
        } catch (Exception e) {
            Api.isPlayServiceWorking = false;
        }
        // fall back to the Android ID when no advertising ID is available
        if (Api.deviceIdVal == null || Api.deviceIdVal.length() <= 0) {
            try {
                Api.deviceIdVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }
        // Only a non-empty ID is written, so an empty lookup never overwrites a stored ID.
        if (Api.deviceIdVal != null && Api.deviceIdVal.length() > 0) {
            //Save/Update device ID to pref utils
            PrefUtil.putString("sdkDeviceId", Api.deviceIdVal, context);
        }
        return null;
    }
}
