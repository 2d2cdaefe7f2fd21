/*
 * Collects device, OS, carrier, screen, locale and app-version facts through small static getters,
 * then builds several JSON payloads from them for different consumers. buildAnalyticsPayload and
 * buildEncodedPayload use underscore-prefixed keys and merge in entries from the
 * "AnalyticsCustomData" preferences, buildDeviceParams uses short keys plus memory and storage
 * readings, and buildContextJson adds only the sections its flags select. Every builder rebuilds
 * its object on each call from live system values, and the class keeps no state of its own. The
 * builders swallow most exceptions, so a failed lookup yields a fallback value or a partly filled
 * object instead of an error.
 */
package velverix.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.network.NetworkInfoCollector;
import velverix.context.utility.DebugFlags;
import velverix.context.utility.PrefUtil;

public class DeviceInfo {

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;

    }
    public static String getOsVersionTag() {
        // Prefixes "a" and swaps dots for colons, so release "11.0.1" becomes "a11:0:1".
        return "a"+Build.VERSION.RELEASE.replaceAll("\\.", ":");
    }

    public static String getDeviceModel() {
        // Joins manufacturer and model with a single space, for example "Google Pixel 7".
        return android.os.Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Reads the default display's metrics and formats them as width "x" height, for example
        // "1080x2400".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Returns the operator name only when the SIM is ready and has a non-empty operator code. Every
     * other case, including any exception, yields "No Sim".
     */
    public static String getCarrierName(Context context) {
        try {			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String sim = manager.getSimOperator();
                if(sim!=null && sim.length()>0){
                    // This is the network operator name, not the SIM's own name, and an empty
                    // value also falls back to "No Sim".
                    String operatorName = manager.getNetworkOperatorName();
                    if(operatorName!=null && operatorName.length()>0) {
                        return operatorName;
                    } else {
                        return "No Sim";
                    }
                }else{
                    return "No Sim";
                }
            } else {
                return "No Sim";
            }
        } catch(final SecurityException ex){

        }catch (final NullPointerException nex){

        } catch (Exception e) {

        }
        return "No Sim";
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // Language and country joined by an underscore, such as "en_US". A locale with no country
        // gives a trailing underscore, as in "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getCountryCode() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();

    }

    public static String getAppVersionName(Context context) {
        String version = "1.0";
        try {
            // The "1.0" default survives only a NameNotFoundException. A null versionName from the
            // package info replaces it and is returned as null.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {

        }
        return version;
    }
    public static String getEncodedAppVersionName(Context context) {
        String version = "1.0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Dots become colons, so "2.3.1" turns into "2:3:1". A null or empty name is returned
            // unchanged.
            if(version!=null && version.length()>0){
                version =  version.replaceAll("\\.",":");
            }

        } catch (NameNotFoundException e) {

        }
        return version;
    }
    public static String getAppVersionCode(Context context) {
        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {

        }

        // The int code becomes a string, so a failed lookup returns "0".
        return "" + code;
    }

    public static String getAppPackageName(Context context) {
        String version = "1.0";
        try {
            // The "1.0" fallback is returned only if getPackageName throws.
            version = context.getPackageName();
        } catch (Exception e) {

        }
        return version;
    }

    /**
     * Returns the JSON text, URL-encoded when shouldUrlEncode is set, if returnString is true, and
     * the JSONObject itself otherwise. In that second case shouldUrlEncode has no effect on the
     * result.
     */
    public static Object buildAnalyticsPayload(Context context,boolean shouldUrlEncode,boolean returnString){
        String payload = "";
        JSONObject parcel = new JSONObject();
        try {
            parcel.put("_device", getDeviceModel());
            parcel.put("_os", getOsName());
            parcel.put("_os_version", getOsVersion());
            parcel.put("_carrier", getCarrierName(context));
            parcel.put("_resolution",getResolution(context));
            parcel.put("_locale", getLocale());
            // getOffset returns milliseconds for the current instant, daylight saving included,
            // and dividing by 1000 gives seconds. A zone at UTC+5:30 gives 19800000 / 1000 =
            // 19800.
            parcel.put("_tz",(TimeZone.getDefault().getOffset(System.currentTimeMillis()))/1000);
            parcel.put("_app_version", getAppVersionName(context));
            parcel.put("_app_code", getAppVersionCode(context));
            parcel.put("_app_package", getAppPackageName(context));
            JSONObject customJSON = new JSONObject();
            SharedPreferences prefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            Map customVariables = prefs.getAll();
            // Stored custom entries are merged after the fixed fields, so they are written last.
            if(customVariables!=null && customVariables.entrySet()!=null && customVariables.entrySet().size()>0){
                for (Map.Entry entry : (Set<Map.Entry>) customVariables.entrySet()){
                    // Keys that begin with "_" go on the top level and replace any fixed field
                    // with the same name, such as "_device". Other keys are nested under "_custom"
                    // with a "_custom_" prefix, so "plan" becomes "_custom":{"_custom_plan":...}.
                    if(((String)entry.getKey()).startsWith("_")){
                        parcel.put((String)entry.getKey(),entry.getValue());
                    }else{
                        customJSON.put("_custom_"+entry.getKey(),entry.getValue());
                    }

                }
            }
            parcel.put("_custom",customJSON);
            // Adds the value PrefUtil returns for "lastGCMRegisterId" under "gcmid".
            parcel.put("gcmid", PrefUtil.getString("lastGCMRegisterId",context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        payload+=parcel.toString();
        try {
            if(shouldUrlEncode){
                // URLEncoder turns spaces into "+" and escapes JSON punctuation, so braces and
                // quotes become percent sequences.
                payload = URLEncoder.encode(payload,"UTF-8");
            }
        } catch (UnsupportedEncodingException e1) {

        }
        if(returnString) {
            return payload;
        } else {
            return parcel;
        }
    }

    /**
     * Carries the same fixed fields as buildAnalyticsPayload, plus a context.places entry. The
     * result is always URL-encoded. Custom entries without a leading "_" are written flat on the
     * top level here, not nested under "_custom".
     */
    public static String buildEncodedPayload(Context context){
        String payload = "";
        JSONObject parcel = new JSONObject();
        try {
            parcel.put("_device", getDeviceModel());
            parcel.put("_os", getOsName());
            parcel.put("_os_version", getOsVersion());
            parcel.put("_carrier", getCarrierName(context));
            parcel.put("_resolution",getResolution(context));
            parcel.put("_locale", getLocale());
            parcel.put("_tz",(TimeZone.getDefault().getOffset(System.currentTimeMillis()))/1000);
            parcel.put("_app_version", getAppVersionName(context));
            parcel.put("_app_code", getAppVersionCode(context));
            parcel.put("_app_package", getAppPackageName(context));
            // Only a JSONException is caught by this inner try. Any other exception from the SDK
            // lookup leaves this method.
            try {
                ContextSdk sdk = new ContextSdk(context);
                ContextData currentContext = sdk.getCurrentContext();
                JSONObject places = new JSONObject();
                // Stores the location type's toString form as "_t", giving
                // "context":{"places":{"_t":...}}.
                places.put("_t",(currentContext.getLocationType()).toString());
                JSONObject contextJson = new JSONObject();
                contextJson.put("places",places);
                parcel.put("context",contextJson);
            }catch (JSONException e){

            }
            SharedPreferences prefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            Map customVariables = prefs.getAll();
            if(customVariables!=null && customVariables.entrySet()!=null && customVariables.entrySet().size()>0){
                for (Map.Entry entry : (Set<Map.Entry>) customVariables.entrySet()){
                    if(((String)entry.getKey()).startsWith("_")){
                        parcel.put((String)entry.getKey(),entry.getValue());
                    }else{
                        // The prefixed key goes straight onto the parcel, so "plan" becomes a
                        // top-level "_custom_plan".
                        parcel.put("_custom_"+entry.getKey(),entry.getValue());
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        payload+=parcel.toString();
        try {
                payload = URLEncoder.encode(payload,"UTF-8");
        } catch (UnsupportedEncodingException e1) {

        }
        return payload;
    }


    /**
     * Uses the short keys of the device-parameter format. "pva" and "ava" hold the colon-encoded
     * OS and app versions next to their plain forms in "pv" and "av".
     */
    public static JSONObject buildDeviceParams(Context context){
        JSONObject deviceInfo = new JSONObject();
        try{
            // The device id goes in first. Any exception here or in a later put ends the fill, and
            // the object is returned with only the keys added before the failure.
            deviceInfo.put("did",Api.getDeviceId(context));
            deviceInfo.put("d", getDeviceModel());
            deviceInfo.put("p", getOsName());
            deviceInfo.put("pv", getOsVersion());
            deviceInfo.put("pva", getOsVersionTag());
            deviceInfo.put("c", getCarrierName(context));
            deviceInfo.put("r",getResolution(context));
            deviceInfo.put("cc", getCountryCode());
            deviceInfo.put("l", getLocale());
            deviceInfo.put("tz",(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()))/1000);
            deviceInfo.put("av", getAppVersionName(context));
            deviceInfo.put("ava", getEncodedAppVersionName(context));
            deviceInfo.put("ac", getAppVersionCode(context));
            deviceInfo.put("ap", getAppPackageName(context));
            // The first argument, 0 or 1, picks which of the two memory readings DebugFlags
            // returns. The boolean passed to the space getters selects the "i" or "e" pair of
            // storage keys.
            deviceInfo.put("rf", DebugFlags.getRamSize(0,context));
            deviceInfo.put("rt", DebugFlags.getRamSize(1,context));
            deviceInfo.put("sif", DebugFlags.getFreeSpace(true));
            deviceInfo.put("sit", DebugFlags.getTotalSpace(true));
            deviceInfo.put("sef", DebugFlags.getFreeSpace(false));
            deviceInfo.put("set", DebugFlags.getTotalSpace(false));

        }catch (Exception e){

        }
        return deviceInfo;
    }

    /**
     * Each flag adds one named section under "context": di deviceinfo, ai appinfo, p places, ra
     * ram, ba battery, sp space, ne network. Every section has its own try, so one failing section
     * does not stop the others. encode URL-encodes the final string.
     */
    public static String buildContextJson(Context context, boolean encode,
                                          boolean ai, boolean di, boolean p, boolean ra,
                                          boolean ba, boolean sp, boolean ne) {
        JSONObject root = new JSONObject();
        String payload = "";
        JSONObject contextSections = new JSONObject();
        if (di) {
            try {
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("_d", getDeviceModel());
                deviceInfo.put("_p", getOsName());
                deviceInfo.put("_pv", getOsVersion());
                deviceInfo.put("_c", getCarrierName(context));
                deviceInfo.put("_r",getResolution(context));
                deviceInfo.put("_cc", getCountryCode());
                deviceInfo.put("_l", getLocale());
                deviceInfo.put("_tz",(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()))/1000);
                contextSections.put("deviceinfo", deviceInfo);
            } catch (Exception e) {

            }
        }

        if (ai) {
            try {
                JSONObject appInfo = new JSONObject();
                appInfo.put("_av", getAppVersionName(context));
                appInfo.put("_ac", getAppVersionCode(context));
                appInfo.put("_ap", getAppPackageName(context));
                contextSections.put("appinfo", appInfo);
            } catch (Exception e) {

            }
        }

        if (p) {
            try {
                // Only a JSONException is caught for the places section. Other exceptions from the
                // SDK call are not handled here.
                ContextSdk sdk = new ContextSdk(context);
                ContextData currentContext = sdk.getCurrentContext();
                JSONObject places = new JSONObject();
                places.put("_t",(currentContext.getLocationType()).toString());
                contextSections.put("places",places);
            }catch (JSONException e){
                
            }
        }

        if (ra) {
            try {
                JSONObject ram = new JSONObject();
                // Memory and storage numbers are turned into strings with +"" before they are
                // stored, unlike the numeric values in buildDeviceParams.
                ram.put("_f",DebugFlags.getRamSize(0,context)+"");
                ram.put("_t",DebugFlags.getRamSize(1,context)+"");
                contextSections.put("ram", ram);
            } catch (Exception e) {

            }
        }

        if (ba) {
            try {
                JSONObject batInfo = DebugFlags.getBatteryInfo(context);
                // The battery and network sections are added only when their collectors return a
                // non-null object.
                if(batInfo!=null){
                    contextSections.put("battery", batInfo);
                }
            } catch (Exception e) {

            }
        }

        if (sp) {
            try {
                JSONObject space = new JSONObject();
                space.put("_i_f",DebugFlags.getFreeSpace(true)+"");
                space.put("_i_t",DebugFlags.getTotalSpace(true)+"");
                space.put("_e_f",DebugFlags.getFreeSpace(false)+"");
                space.put("_e_t",DebugFlags.getTotalSpace(false)+"");
                contextSections.put("space", space);
            } catch (Exception e) {

            }
        }

        if (ne) {
            try {
                JSONObject network = NetworkInfoCollector.collect(context);
                if(network!=null){
                    contextSections.put("network", network);
                }
            } catch (Exception e) {

            }
        }

        try{
            // contextSections is never null here. The key check omits "context" when no section was
            // added, so all flags false gives just {"_tz":19800}-style output.
            if(contextSections!=null && contextSections.keys().hasNext()){
                root.put("context", contextSections);
            }
            // _tz is written at the root on every call, whatever the flags say.
            root.put("_tz",(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()))/1000);
        }catch (Exception e){

        }

        try {
            // payload stays "" if an exception occurs before this assignment completes.
            payload = root.toString();
            if (encode) {
                payload = URLEncoder.encode(payload, "UTF-8");
            }
        } catch (UnsupportedEncodingException e1) {

        } catch (Exception e){

        }
        return  payload;
    }

}
