package velverix.activitysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.AppTracker;
import velverix.analytics.DeviceInfo;
import velverix.analytics.tracking.EventRecorder;
import velverix.context.storage.EventRecord;
import velverix.context.storage.EventStore;
import velverix.context.storage.EventTable;
import velverix.context.utility.PrefUtil;
import velverix.network.constants.RuleType;
import velverix.ruleengine.pushmanager.PushManager;

public class ContextSdk {

    Context context;

    public ContextSdk(Context context) {
        this.context = context;
    }

    /**
     * Method to check whether the sensing service is running or not
     *
     * @param context
     * @return Boolean
     */
    public static boolean isVelverixSensing(Context context) {
        // Any exception from the service check is reported as not running, so a false result can
        // also mean the check itself failed.
        try {
            if (Api.isServiceRunning(Api.class.getName(), context)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Method to open play service update
     *
     * @param context
     */
    public static void openPlayServiceUpdate(Context context) {
        // The flag is cleared before the launch, so it stays cleared even when the context is null
        // or no activity handles the intent.
        PushManager.playServiceUpdateRequired = false;
        try {
            if (context != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                // Android requires this flag when starting an activity from a context that is not
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Method to get SDK version
     *
     * @return String SDK version
     */
    public static String getSdkVersion() {
        // InitializeTask sends the same literal as sdk_version, so the two must be changed
        // together.
        return "SDK_v1.1.26";
    }

    /**
     * Method to set device/developer defined ID
     *
     * @param devId   String developer defined device ID
     * @param context Context
     * @return void
     */
    public static void setDeviceId(Context context, String devId) {
        // A null or empty ID is ignored and leaves the stored ID and the running state untouched.
        if (devId != null && devId.length() > 0) {
            String prevDevId = PrefUtil.getString("sdkDeviceId", context);
            /*Triggered When User change PrefDeviceID*/
            boolean toReInitialize = true;
            if (prevDevId != null && prevDevId.length() > 0) {
                // The comparison ignores case, so "ABC" after "abc" does not trigger a
                // re-initialisation.
                if (devId.equalsIgnoreCase(prevDevId)) {
                    toReInitialize = false;
                }
            }
            if (toReInitialize) {
                Api.deviceIdVal = devId;
                PrefUtil.putString("sdkDeviceId", devId, context);
                Api.setDefaultInstallRef(context);
                // Passing false skips the callbacks in onPostExecute.
                new InitializeTask(false, context).execute();
            }
        }
    }

    /**
     * Method to return device ID
     *
     * @return String device ID
     */
    public String getDeviceId() {
        String result = "";
        try {
            result = Api.getDeviceId(context);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Method to return Android ID
     *
     * @return String Android ID
     */
    public String getAndroidId() {
        String result = "";
        try {
            result = Api.getAndroidId(context);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Method to get AppKey defined in AndroidManifest.xml file
     *
     * @return String AppKey
     */
    public String getAppKey() {
        String result = "";
        try {
            // Returns "" when the package lookup fails or the app declares no meta-data, but null
            // when meta-data exists without this key.
            result = (context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA)).metaData.getString("com.velverix.analytics.appkey");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Method to get ApiKey defined in AndroidManifest.xml file
     *
     * @return String ApiKey
     */
    public String getApiKey() {
        String result = "";
        try {
            // Same lookup and empty-value rules as getAppKey, for the apikey meta-data entry.
            result = (context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA)).metaData.getString("com.velverix.analytics.apikey");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Method to get AppId defined in AndroidManifest.xml file
     *
     * @return String AppId
     */
    public String getAppId() {
        String result = "";
        try {
            // Same lookup and empty-value rules as getAppKey, for the appid meta-data entry.
            result = (context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA)).metaData.getString("com.velverix.analytics.appid");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Method to get current latest context data of user
     *
     * @return ContextData
     */
    public ContextData getCurrentContext() {
        // Builds a snapshot from the local store and preferences. A section that cannot be read
        // stays unset instead of failing the whole call.
        ContextData contextData = new ContextData();
        try {
            EventStore eventStore = EventStore.getInstance(this.context);
            List<EventRecord> locationList = eventStore.getRecords(EventTable.ELocationCachedTbl, 0, "");
            // Each parsable record overwrites the previous one, so the last parsable record in
            // store order wins. A record with a missing field keeps only the fields set before the
            // failure.
            for (EventRecord eventRecord : locationList) {
                try {
                    JSONObject jsonObject = new JSONObject(eventRecord.getData());
                    contextData.setLocationTime(eventRecord.getTime());
                    contextData.setLocationType(jsonObject.getString("type"));
                    contextData.setLocationConfidence(jsonObject.getString("conf"));
                    contextData.setLocationProvider(jsonObject.getString("provider"));
                } catch (Exception e) {
                }
            }
            List<EventRecord> eventList = eventStore.getRecords(EventTable.EEventsFrequentTbl, 0, "");
            // Only the first record is used, matching the gender and interest sections below.
            if (eventList != null && eventList.size() > 0) {
                try {
                    for (EventRecord eventRecord : eventList) {
                        contextData.setEventData(eventRecord.getData());
                        // only the first record is used
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
            SharedPreferences pref = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            // Exposes every custom variable stored through storeCustomVariable, under the same
            // preference file name.
            contextData.setVariablesData(pref.getAll());
            JSONObject deviceObject = DeviceInfo.buildDeviceParams(this.context);
            contextData.setDeviceMetricsData(deviceObject);
            List<EventRecord> geoList = eventStore.getRecords(EventTable.EGeoFrequentTbl, 0, "");
            if (geoList != null && geoList.size() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(geoList.get(0).getData());
                    contextData.setGeoMetricsData(jsonObject);
                } catch (Exception ignored) {
                }
            }
            List<EventRecord> profileList = eventStore.getRecords(EventTable.EUserProfileTbl, 0, "");
            if (profileList != null && profileList.size() > 0) {
                // This parse has no inner catch. Malformed profile data jumps to the outer catch,
                // so gender and interest are left unset.
                JSONObject jsonObject = new JSONObject(profileList.get(0).getData());
                contextData.setProfileData(jsonObject);
            }
            List<EventRecord> genderList = eventStore.getRecords(EventTable.EGenderFrequentTbl, 0, "");
            if (genderList != null) {
                try {
                    for (EventRecord eventRecord : genderList) {
                        contextData.setGenderType(eventRecord.getData());
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
            List<EventRecord> interestList = eventStore.getRecords(EventTable.EInterestFrequentTbl, 0, "");
            if (interestList != null) {
                try {
                    for (EventRecord eventRecord : interestList) {
                        JSONArray jsonArray = new JSONArray(eventRecord.getData());
                        contextData.setInterestData(jsonArray);
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return contextData;
    }

    /**
     * Method to open session
     *
     * @param AppActivity Activity context
     */
    public static void openSession(Activity AppActivity) {
        // Only runs below API 14. On newer devices this call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                AppTracker mAppTracker = Api.getInstance().getAnalyticsHandler();
                mAppTracker.setAppKey(AppActivity.getClass().getName());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Close Session
     *
     * @param AppActivity Activity
     */
    public static void closeSession(Activity AppActivity) {
        // Same API level guard as openSession. Both record the activity class name the same way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                AppTracker mAppTracker = Api.getInstance().getAnalyticsHandler();
                mAppTracker.setAppKey(AppActivity.getClass().getName());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Set optional Alias for current user defined by developer
     *
     * @param alias User defined alias
     */

    public static void setAlias(String alias, Context context) {
        ContextSdk.setCustomVariable("_alias", alias, context);
    }

    /**
     * Get Alias set for current/active user
     *
     * @return String alias
     */
    public static String getAlias(Context context) {
        // The cast needs the stored value to be a String. An alias stored under another type would
        // throw here.
        String alias = (String) ContextSdk.getCustomVariable("_alias", context);
        return (alias != null) ? alias : "";
    }

    /**
     * Set optional ChildId for current user defined by developer
     *
     * @param childId User defined childId
     */
    public static void setChildId(String childId, Context context) {
        ContextSdk.setCustomVariable("_childId", childId, context);
    }

    /**
     * Get ChildId set for current/active user
     *
     * @return String ChildId
     */
    public static String getChildId(Context context) {
        String childId = (String) ContextSdk.getCustomVariable("_childId", context);
        return (childId != null) ? (childId) : "";
    }

    /**
     * Method to set Referrer value
     *
     * @param ref Referrer value
     */
    public static void setReferrer(String ref, Context context) {
        ContextSdk.setCustomVariable("_ref", ref, context);
    }

    /**
     * Method to get Referrer value
     *
     * @return Referrer value
     */
    public static String getReferrer(Context context) {
        // Returns null when no referrer has been stored. getAlias and getChildId return "" in that
        // case.
        return (String) ContextSdk.getCustomVariable("_ref", context);
    }

    /**
     * Method to set Installer value
     *
     * @param installer Installer value
     */
    public static void setInstaller(String installer, Context context) {
        ContextSdk.setCustomVariable("_installer", installer, context);
    }

    /**
     * Method to get Installer value
     *
     * @return Installer value
     */
    public static String getInstaller(Context context) {
        return (String) ContextSdk.getCustomVariable("_installer", context);
    }

    /**
     * Method to set custom variable with value in integer
     *
     * @param key   String Key name
     * @param value Integer value
     */
    public static void setCustomVariable(String key, Integer value, Context context) {
        // These overloads give each supported type its own signature. storeCustomVariable relies
        // on the runtime class to choose the preference type.
        ContextSdk.storeCustomVariable(key, value, context);
    }

    /**
     * Method to set custom variable with value in float
     *
     * @param key   String Key name
     * @param value Float value
     */
    public static void setCustomVariable(String key, Float value, Context context) {
        ContextSdk.storeCustomVariable(key, value, context);
    }

    /**
     * Method to set custom variable with value in long
     *
     * @param key   String Key name
     * @param value Long value
     */
    public static void setCustomVariable(String key, Long value, Context context) {
        ContextSdk.storeCustomVariable(key, value, context);
    }

    /**
     * Method to set custom variable with value in string
     *
     * @param key   String Key name
     * @param value String value
     */
    public static void setCustomVariable(String key, String value, Context context) {
        ContextSdk.storeCustomVariable(key, value, context);
    }

    /**
     * Method to set custom variable with value in boolean
     *
     * @param key   String Key name
     * @param value Boolean value
     */
    public static void setCustomVariable(String key, Boolean value, Context context) {
        ContextSdk.storeCustomVariable(key, value, context);
    }

    /**
     * Method to store VAR data
     */
    private static void storeCustomVariable(String key, Object value, Context context) {
        // A null value removes the variable. The file name must match getCustomVariable,
        // removeCustomVariable and getCurrentContext.
        if (value == null) {
            removeCustomVariable(key, context);
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        boolean newEntry = false;
        boolean updateEntry = false;
        if (pref.contains(key)) {
            Map<String, ?> keys = pref.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getKey().equals(key)) {
                    // Preferences cannot change a key's type in place. An Integer stored over a
                    // String is first removed, then written again in the same commit.
                    if (!value.getClass().getName().equals(entry.getValue().getClass().getName())) {
                        editor.remove(key);
                    }
                    updateEntry = true;
                    break;
                }
            }
        } else {
            newEntry = true;
        }
        if (newEntry || updateEntry) {
            // Only String, Integer, Float, Long and Boolean are written. Any other class is
            // dropped, but rules are still fetched.
            Class valueClass = value.getClass();
            if (valueClass.getName().equals(String.class.getName())) {
                editor.putString(key, (String) value);
            } else if (valueClass.getName().equals(Integer.class.getName())) {
                editor.putInt(key, (Integer) value);
            } else if (valueClass.getName().equals(Float.class.getName())) {
                editor.putFloat(key, (Float) value);
            } else if (valueClass.getName().equals(Long.class.getName())) {
                editor.putLong(key, (Long) value);
            } else if (valueClass.getName().equals(Boolean.class.getName())) {
                editor.putBoolean(key, (Boolean) value);
            }
            // This uses a synchronous commit, so PushManager.fetchRules sees the new value.
            editor.commit();
            //call rule fetch method
            PushManager.fetchRules(context);
        }
        // Rule handling runs on every call, even when nothing was written. A missing Api instance
        // is silently ignored.
        try {
            Api.getInstance().handleRuleMessage("votingmgr_already_voted", "votingmgr_voting_type", RuleType.VARIABLES.toString());
        } catch (NullPointerException npe) {
            //do nothing
        } catch (Exception exception) {
            //do nothing
        }
    }

    /**
     * Method to get stored variable data
     *
     * @param key String key name for value
     * @return object set of stored data
     */
    public static Object getCustomVariable(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
        if (pref.contains(key)) {
            Map<String, ?> keys = pref.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getKey().equals(key)) {
                    // Any unlisted type falls through to return null.
                    String dtype = entry.getValue().getClass().getName();
                    if (dtype.equals(String.class.getName())) {
                        return entry.getValue();
                    } else if (dtype.equals(Integer.class.getName())) {
                        return entry.getValue();
                    } else if (dtype.equals(Float.class.getName())) {
                        return entry.getValue();
                    } else if (dtype.equals(Long.class.getName())) {
                        return entry.getValue();
                    } else if (dtype.equals(Double.class.getName())) {
                        return entry.getValue();
                    } else if (dtype.equals(Boolean.class.getName())) {
                        return entry.getValue();
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Method to remove stored variable data by key name
     *
     * @param key String key name for value
     */
    public static void removeCustomVariable(String key, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
        // Rules are fetched only when the key existed. The variable-rule handling below runs
        // either way.
        if (pref.contains(key)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            // This uses apply, unlike storeCustomVariable, so the write can finish after
            // fetchRules is called.
            editor.apply();
            //call rule fetch method
            PushManager.fetchRules(ctx);
        }
        try {
            Api.getInstance().handleRuleMessage("votingmgr_already_voted", "votingmgr_voting_type", RuleType.VARIABLES.toString());
        } catch (NullPointerException npe) {
            //do nothing
        } catch (Exception exception) {
            //do nothing
        }
    }

    /**
     * Method to tag custom events
     *
     * @param eventName String Event ID
     * @param values    Map<String, String> hashmap of properties
     */
    public static void tagEvent(String eventName, Map<String, String> values) {
        try {
            // Three paths follow. A live tracker records the event directly. Without one, a known
            // device ID initialises analytics and records the event with count 1 and value 1.0.
            // With no device ID yet, the event goes to a background task.
            AppTracker mAppTracker = Api.getInstance().getAnalyticsHandler();
            if (mAppTracker != null) {
                mAppTracker.recordEvent(eventName, values);
            } else {
                // This path depends on ContextApplication.appContext having been set.
                Context ctx = ContextApplication.appContext;
                String deviceId = Api.getDeviceId(ctx);
                if (deviceId != null && deviceId.length() > 0) {
                    AppTracker.initAnalytics(ctx);
                    EventRecorder.getInstance(ctx).recordEvent(eventName, values, 1, 1.0d);
                } else {
                    new TagEventTask().execute(ctx, eventName, values);
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * notification small icon
     *
     * @param smallIcon
     */
    public static void setSmallIcon(String smallIcon, Context ctx) {
        // Stored as an ordinary custom variable, so it also appears in getCurrentContext variables
        // and triggers a rule fetch.
        setCustomVariable("notificationSmallIcon", smallIcon, ctx);
    }

}
