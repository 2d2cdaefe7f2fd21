/*
 * Tests the feedback campaign scheduling done by PackageEventReceiver.scheduleFeedback and by the
 * boot receiver. Campaigns are records in the app feedback table, with start sd and end ed in
 * milliseconds. A current campaign is shown as a notification whose link carries the app keys and
 * device details. If the only campaigns have not started, any shown notification is dismissed and
 * one wake-up alarm is set at the nearest start. If only past campaigns exist the notification is
 * dismissed, and with none nothing changes. Windows are built around the now captured when the
 * test object is created.
 */
package velverix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.storage.EventTable;
import velverix.context.utility.FeedbackLauncher;
import velverix.context.utility.PrefUtil;

public class FeedbackCampaignTest extends SdkTestCase {

    /**
     * One hour in milliseconds, the unit of the sd and ed fields.
     */
    private static final long HOUR = 3600 * 1000L;
    private final long now = System.currentTimeMillis();

    /**
     * Adds a campaign record with its window, a tid of t- plus the id, and the id itself as _id.
     */
    private void campaign(long start, long end, String id) {
        put(EventTable.EAppFeedbackCmpTbl, 0, "{\"sd\":" + start + ",\"ed\":" + end + ",\"tid\":\"t-" + id + "\",\"_id\":\"" + id + "\"}");
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Uri shownLink() {
        assertEquals(1, shown().size());
        // The link is the data of the intent wrapped in the notification's content PendingIntent.
        return shadowOf(shown().get(0).contentIntent).getSavedIntent().getData();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void theEarliestCurrentCampaignIsShownWithItsLink() {
        appKeys("app-key", "api-key", "app-id");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "2.1";
        info.versionCode = 21;
        PrefUtil.putString("sdkDeviceId", "dev-1", app);
        ContextSdk.setChildId("kid-1", app);
        ContextSdk.setSmallIcon("android:drawable/star_on", app);
        // A record that does not parse and one with a start but no end are both skipped.
        put(EventTable.EAppFeedbackCmpTbl, 0, "{broken");
        put(EventTable.EAppFeedbackCmpTbl, 0, "{\"sd\":" + (now - 9 * HOUR) + "}");
        // Two campaigns are current, and the one that started earlier, two hours ago, wins over
        // the one from an hour ago. The one that ended two hours ago is ignored.
        campaign(now - HOUR, now + HOUR, "later");
        campaign(now - 2 * HOUR, now + HOUR, "earlier");
        campaign(now - 3 * HOUR, now - 2 * HOUR, "over");
        PackageEventReceiver.scheduleFeedback(app);
        Uri link = shownLink();
        // The link appends app id, api key, app key, the campaign's tid, device id, campaign id,
        // version code and name, and child id, in that order.
        assertEquals("https://feedback.example/feedbackform?&app_id=app-id&api_key=api-key&app_key=app-key&tid=t-earlier"
                + "&did=dev-1&cid=earlier&v_code=21&v_name=2.1&childAppId=kid-1", link.toString());
        // A small icon given as package:type/name resolves to that drawable's resource id.
        assertEquals(android.R.drawable.star_on, shown().get(0).getSmallIcon().getResId());
        // No alarm is set while a campaign is shown.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void onlyAFutureCampaignDismissesAndSetsOneAlarmAtItsStart() {
        // A notification from an earlier campaign is shown first so its dismissal can be seen.
        FeedbackLauncher.show(app, "https://feedback.example/old");
        campaign(now + 3 * HOUR, now + 4 * HOUR, "later");
        campaign(now + HOUR, now + 2 * HOUR, "next");
        PackageEventReceiver.scheduleFeedback(app);
        // Scheduling twice still leaves one alarm, so a repeated call replaces the pending alarm
        // instead of adding another.
        PackageEventReceiver.scheduleFeedback(app);
        assertTrue(shown().isEmpty());
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm fires at the nearest start, now + 1 hour, not at the later campaign's now + 3
        // hours.
        assertEquals(now + HOUR, alarm.getTriggerAtMs());
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DataBackupReceiver.class.getName(), sent.getComponent().getClassName());
        // The alarm sends BOOT_COMPLETED to DataBackupReceiver, the same path the receiver takes
        // after a reboot.
        assertEquals(Intent.ACTION_BOOT_COMPLETED, sent.getAction());
    }

    @Test
    public void pastCampaignsDismissAndNoCampaignsDoNothing() {
        FeedbackLauncher.show(app, "https://feedback.example/old");
        // With no campaigns at all, the shown notification stays.
        PackageEventReceiver.scheduleFeedback(app);
        assertEquals(1, shown().size());
        campaign(now - 2 * HOUR, now - HOUR, "over");
        PackageEventReceiver.scheduleFeedback(app);
        assertTrue(shown().isEmpty());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void theBootReceiverShowsACampaignThatHasBecomeCurrent() {
        campaign(now - HOUR, now + HOUR, "c1");
        // On BOOT_COMPLETED the receiver shows the current campaign and starts no service.
        new DataBackupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("c1", shownLink().getQueryParameter("cid"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
