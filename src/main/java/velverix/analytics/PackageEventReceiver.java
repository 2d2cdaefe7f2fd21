/*
 * Records package install and removal broadcasts as rows in the package-events table of
 * EventStore, each with the package name, "install" or "remove", and a timestamp in seconds. The
 * static scheduleFeedback reads the stored feedback-campaign records, sorts them, and looks for a
 * campaign whose sd..ed window contains the current time. If none is running, it takes the first
 * campaign that starts later. An active campaign gets a feedback-form URL built from manifest
 * metadata, version, campaign ids and device id, which FeedbackLauncher shows. A future one
 * dismisses any open form and sets a wakeup alarm at its start, and otherwise the form is only
 * dismissed.
 */
package velverix.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.storage.EventRecord;
import velverix.context.storage.EventStore;
import velverix.context.storage.EventTable;
import velverix.context.utility.FeedbackLauncher;

public class PackageEventReceiver extends BroadcastReceiver {

    /**
     * Overwritten with the receiving context on each onReceive call.
     */
    Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;
        String packageName = "";
        try {
            // Package broadcasts carry a "package:" URI, and its scheme-specific part is the name,
            // so "package:com.foo.bar" yields "com.foo.bar". On failure the name stays "".
            packageName = intent.getData().getEncodedSchemeSpecificPart();
        } catch (Exception e) {

        }
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {

            if(intent==null) {
                return;
            }
            EventStore store = EventStore.getInstance(appContext);
            EventRecord record = new EventRecord();
            record.setTableName(EventTable.EPackageEventsTbl.toString());
            record.setName(packageName);
            record.setType("install");
            // Seconds since the epoch, unlike the millisecond times that scheduleFeedback
            // compares.
            record.setTimestamp(System.currentTimeMillis() / 1000);
            store.addRecord(record);

        } else if (intent.getAction().equals(
                "android.intent.action.PACKAGE_REMOVED")) {

            if(intent==null) {
                return;
            }
            EventStore store = EventStore.getInstance(appContext);
            EventRecord record = new EventRecord();
            record.setTableName(EventTable.EPackageEventsTbl.toString());
            record.setName(packageName);
            record.setType("remove");
            record.setTimestamp(System.currentTimeMillis() / 1000);
            store.addRecord(record);

        }
    }

    // Opens the currently active feedback campaign, or sets an alarm for the next upcoming one.
    public static void scheduleFeedback(Context context) {
        EventStore store = EventStore.getInstance(context);
        long time = System.currentTimeMillis();
        // Nothing is scheduled or dismissed when this returns null or an empty list.
        List<EventRecord> records = store.getRecords(EventTable.EAppFeedbackCmpTbl, 0L, "");
        if(records!=null && records.size()>0) {
            // The sorted order decides which campaign wins when several windows match, because
            // both loops stop at the first match.
            Collections.sort(records, new FeedbackRecordComparator());
            boolean isValid = false;
            boolean isFuture = false;
            JSONObject campaign = null;
            for(EventRecord record:records) {
                try {
                    JSONObject  obj = new JSONObject (record.getData());
                    long startTime = obj.getLong("sd");
                    long endTime = obj.getLong("ed");
                    // Compares milliseconds, with both ends inclusive. With sd=1000, ed=2000 and
                    // now=2000 the campaign counts as active. Records whose data fails to parse or
                    // lacks sd or ed are skipped.
                    if(time<=endTime && time>=startTime) {
                        isValid = true;
                        campaign = obj;
                        break;
                    }
                } catch (Exception e) {

                }
            }
            long futureTime = 0;
            if(isValid==false) {
                for(EventRecord record : records) {
                    try {
                        JSONObject obj = new JSONObject(record.getData());
                        long startTime = obj.getLong("sd");
                        long endTime = obj.getLong("ed");
                        // Needs a start at or after now and an end no earlier than the start, so a
                        // record with sd=5000 and ed=4000 is ignored.
                        if(startTime>=time && endTime>=startTime) {
                            isFuture = true;
                            futureTime = startTime;
                            campaign = obj;
                            break;
                        }
                    } catch (Exception e) {

                    }
                }
            }
            if(isValid==true && campaign!=null) {
                String appKey="";
                String apiKey = "";
                String appId = "";
                try {
                    ApplicationInfo ai;
                    PackageManager pm = context.getPackageManager();
                    // A missing meta-data bundle throws a NullPointerException, which is caught,
                    // and all three keys stay "". A missing key makes getString return null, which
                    // appears as "null" in the link.
                    ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    appKey = bundle.getString("com.velverix.analytics.appkey");
                    apiKey = bundle.getString("com.velverix.analytics.apikey");
                    appId = bundle.getString("com.velverix.analytics.appid");

                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                String version_name = "";
                int version_code = 0;
                try {
                    // If either lookup fails, the values already set remain: "" and 0, or the name
                    // alone.
                    version_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    version_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Exception e) {

                }

                String tid = "";
                try {
                    tid = campaign.getString("tid");
                } catch (JSONException e) {
                    
                }
                String cid="";
                try {
                    cid = campaign.getString("_id");
                } catch (JSONException e) {

                }

                String deviceId = Api.getDeviceId(context);
                // All values are concatenated into the query string as they are.
                String link = "https://feedback.example/feedbackform?&app_id=" + appId + "&api_key=" + apiKey+ "&app_key=" + appKey +  "&tid=" + tid
                        +"&did="+deviceId+"&cid="+cid
                        + "&v_code=" + version_code + "&v_name=" + version_name
                        + "&childAppId="+ContextSdk.getChildId(context);
                FeedbackLauncher.show(context, link);
            } else {
                if(isFuture && campaign!=null) {
                    // Closes any form already showing before the alarm for the next campaign is
                    // set.
                    FeedbackLauncher.dismiss();
                    Intent intentProcess = new Intent(context, DataBackupReceiver.class);
                    intentProcess.setAction("android.intent.action.BOOT_COMPLETED");
                    // Uses request code 0 with the same target intent, so repeated calls produce
                    // an equal PendingIntent and set replaces the earlier alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentProcess, 0);
                    AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP takes wall-clock milliseconds, so the campaign's sd value is used
                    // directly as the trigger time.
                    alarmMgr.set(AlarmManager.RTC_WAKEUP,futureTime,pendingIntent);
                } else {
                    FeedbackLauncher.dismiss();
                }
            }
        }
    }

}
