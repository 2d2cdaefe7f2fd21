/*
 * Registers the device with the backend. doInBackground reads the key, API key and app id from
 * manifest metadata, plus the install time. It builds a query string with the device ID, Android
 * ID, metrics and child id and sends it as one blocking HTTP call. The result sets the registered
 * flag. onPostExecute then caches the same query in ECachedApiCallsTbl when registration failed.
 * When runCallbacks is true, it also sets up the Api components, starts the rule service and
 * fetches rules, in that order.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import velverix.analytics.DeviceInfo;
import velverix.context.storage.EventRecord;
import velverix.context.storage.EventStore;
import velverix.context.storage.EventTable;
import velverix.context.utility.PrefUtil;
import velverix.network.constants.ApiCallType;
import velverix.network.constants.UrlType;
import velverix.network.http.HttpProcessor;
import velverix.ruleengine.pushmanager.PushManager;

class InitializeTask extends AsyncTask<Void, Void, Void> {
    /**
     * Kept as a field so that onPostExecute can cache exactly the query that doInBackground sent.
     */
    StringBuilder queryBuilder = new StringBuilder();
    private boolean registered = false;
    private boolean runCallbacks = true;
    private Context context = null;
    private Api api = null;

    /**
     * Only this constructor sets api. Without it, onPostExecute sets up Api.getInstance().
     */
    public InitializeTask(Context context, Api api) {
        runCallbacks = true;
        this.context = context;
        this.api = api;
    }

    /**
     * The flag only controls runCallbacks. ContextSdk.setDeviceId passes false to re-register
     * without repeating the setup callbacks.
     */
    public InitializeTask(boolean isRegistered, Context context) {
        this.runCallbacks = isRegistered;
        this.context = context;
    }

    protected Void doInBackground(Void... params) {
        String appKey = "", apiKey = "", appId = "";
        try {
            Bundle bundle = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData;
            // A missing key yields null, which is appended as "null". A null bundle throws
            // NullPointerException, which is caught, so every key that was not yet read stays "".
            appKey = bundle.getString("com.velverix.analytics.appkey");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
            appId = bundle.getString("com.velverix.analytics.appid");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Stays -1 when the package lookup fails, and that value is sent as inittime.
        long installTime = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                installTime = packageInfo.firstInstallTime;
            }
        } catch (Exception ignored) {
        }
        queryBuilder.append("app_key=" + appKey);
        queryBuilder.append("&app_id=" + appId);
        queryBuilder.append("&api_key=" + apiKey);
        queryBuilder.append("&device_id=" + Api.getDeviceId(context));
        queryBuilder.append("&android_id=" + Api.getAndroidId(context));
        // Converts milliseconds to whole seconds by truncation: 12,999 ms gives 12.
        queryBuilder.append("&timestamp=" + (long) (System.currentTimeMillis() / 1000.0));
        queryBuilder.append("&sdk_version=" + "SDK_v1.1.26");
        queryBuilder.append("&inittime=" + installTime);
        queryBuilder.append("&metrics=" + DeviceInfo.buildEncodedPayload(context));
        queryBuilder.append("&childAppId=" + ContextSdk.getChildId(context));
        StringBuilder targetURL = new StringBuilder();
        targetURL.append("https://api.example/");
        targetURL.append("i/V1/initialize?");
        //Sync Http Init Call
        HttpProcessor httpProcessor = new HttpProcessor(context);
        String resp = httpProcessor.execute(targetURL.toString() + queryBuilder.toString(), true);
        //check if response is successful
        if (httpProcessor.getResponseCode() == 200 && resp != null && resp.length() > 2) {
            try {
                // convert json string to json node
                JSONObject object = new JSONObject(resp);
                String result = object.getString("result");
                if (result != null && result.length() > 0) {
                    // Only a case-insensitive "Success" registers the device and sets the
                    // "deviceFirstRegister" preference. A missing "result" key throws and is
                    // ignored.
                    if (result.equalsIgnoreCase("Success")) {
                        registered = true;
                        PrefUtil.putBoolean("deviceFirstRegister", true, context);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground, so it sees the final value of registered.
     */
    protected void onPostExecute(Void result) {
        //Save call data if not registered
        if (!registered) {
            saveInitializeCall(queryBuilder.toString());
        }
        if (runCallbacks) {
            //run callback method
            (api != null ? api : Api.getInstance()).setupComponents();
            //start rule service
            PushManager.startRuleService(context);
            //call rule fetch method
            PushManager.fetchRules(context);
        }
    }

    /**
     * Method to store API CALLS initialize data
     */
    private void saveInitializeCall(String queryData) {
        // Stores only the query string, not the base URL, tagged as a GET first-initialize call
        // with a timestamp in seconds.
        EventStore eventStore = EventStore.getInstance(context);
        EventRecord eventRecord = new EventRecord();
        eventRecord.setTimestamp(System.currentTimeMillis() / 1000L);
        eventRecord.setTableName(EventTable.ECachedApiCallsTbl.toString());
        eventRecord.setUrlType(UrlType.GET_UrlType.getValue());
        eventRecord.setApiType(ApiCallType.FRST_INITIALIZE_API.getValue());
        eventRecord.setPayload(queryData);
        eventStore.addRecord(eventRecord);
    }
}
