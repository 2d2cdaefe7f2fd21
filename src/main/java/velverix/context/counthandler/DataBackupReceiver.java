/*
 * Reacts only to BOOT_COMPLETED. It has the SDK restore its running state after a restart, then
 * has the feedback campaign opened or scheduled; other actions are ignored.
 */
package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.activitysdk.Api;
import velverix.analytics.PackageEventReceiver;

/**
 * On BOOT_COMPLETED, sent at boot and by the feedback campaign alarm, restarts the SDK where it
 * was running and opens or schedules the feedback campaign.
 */
public class DataBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing from the constant's side means an intent with a null action just fails the
        // check.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Api.handlePhoneRestartState(context);
            PackageEventReceiver.scheduleFeedback(context);
        }
    }
}
