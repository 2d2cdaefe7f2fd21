/*
 * Asks Google Play services for the advertising ID info off the main thread. It publishes the
 * limit-ad-tracking flag, and whether the lookup succeeded, through static fields on Api.
 */
package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the limit-ad-tracking flag in the background, where the advertising ID lookup is allowed.
 */
final class LimitedTrackingTask extends AsyncTask<Void, Void, Void> {

    final Context context;

    LimitedTrackingTask(Context context) {
        this.context = context;
    }

    protected Void doInBackground(Void... params) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            Api.limitedTrackingChecked = adInfo.isLimitAdTrackingEnabled();
            Api.isLimitedTrackingFound = true;
            Api.isPlayServiceWorking = true;
        } catch (Exception e) {
            // Any failure, Play services being absent included, leaves limitedTrackingChecked and
            // isLimitedTrackingFound as they were and only marks Play services as not working.
            Api.isPlayServiceWorking = false;
        }
        return null;
    }
}
