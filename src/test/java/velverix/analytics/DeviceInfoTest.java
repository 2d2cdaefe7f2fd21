/*
 * Checks how DeviceInfo builds the payloads sent to the server. These are the analytics payload
 * with underscore-prefixed fields and nested custom variables, the URL-encoded payload that
 * flattens custom variables and names the place, the device parameters from memory and storage,
 * and the context JSON whose sections follow boolean flags. The inputs come from Robolectric
 * shadows for telephony, memory, file system stats and a sticky battery broadcast, and from
 * records and variables stored through the SdkTestCase helpers.
 */
package velverix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.net.URLDecoder;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;
import velverix.context.storage.EventTable;

public class DeviceInfoTest extends SdkTestCase {

    @Test
    public void analyticsPayloadKeepsUnderscoreVariablesOnTopAndNestsTheOthers() throws Exception {
        ContextSdk.setAlias("ann", app);
        ContextSdk.setCustomVariable("plan", "gold", app);
        // The two flags pick the returned form. (true, false) gives a JSONObject, (false, true) a
        // JSON string, and (true, true) that string URL-encoded, as the later calls show.
        JSONObject payload = (JSONObject) DeviceInfo.buildAnalyticsPayload(app, true, false);
        assertEquals("ann", payload.getString("_alias"));
        // A custom variable is nested under _custom as _custom_ plus its name and does not appear
        // on top under its own name. The alias stays on top as _alias.
        assertEquals("gold", payload.getJSONObject("_custom").getString("_custom_plan"));
        assertFalse(payload.has("plan"));
        // With no SIM the carrier is reported as No Sim.
        assertEquals("No Sim", payload.getString("_carrier"));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimOperator("310260");
        shadowOf(phone).setNetworkOperatorName("Carrier One");
        // Once the SIM is ready, the carrier name comes from the network operator name.
        assertEquals("Carrier One", DeviceInfo.getCarrierName(app));
        assertEquals(app.getPackageName(), payload.getString("_app_package"));
        String text = (String) DeviceInfo.buildAnalyticsPayload(app, false, true);
        assertEquals("gold", new JSONObject(text).getJSONObject("_custom").getString("_custom_plan"));
        String encoded = (String) DeviceInfo.buildAnalyticsPayload(app, true, true);
        // Encoding leaves no raw brace, and decoding it gives back exactly the plain string form.
        assertFalse(encoded.contains("{"));
        assertEquals(text, URLDecoder.decode(encoded, "UTF-8"));
    }

    @Test
    public void encodedPayloadPrefixesCustomVariablesAndNamesThePlace() throws Exception {
        ContextSdk.setCustomVariable("plan", "gold", app);
        // A cached place of type transit is expected to appear under context.places as TRANSPORT
        // in field _t.
        put(EventTable.ELocationCachedTbl, 1, "{\"type\":\"transit\",\"conf\":\"1\",\"provider\":\"gps\"}");
        JSONObject payload = new JSONObject(URLDecoder.decode(DeviceInfo.buildEncodedPayload(app), "UTF-8"));
        assertEquals("gold", payload.getString("_custom_plan"));
        // In this payload custom variables sit flat on top as _custom_plan, with no _custom
        // object.
        assertFalse(payload.has("_custom"));
        assertEquals("TRANSPORT", payload.getJSONObject("context").getJSONObject("places").getString("_t"));
    }

    @Test
    public void deviceParamsReadMemoryAndEachStorage() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // registerStats takes total, free and available blocks. The free fields use the available
        // count, and every size is blocks times 4096: internal free is 5 * 4096 = 20480 and total
        // is 100 * 4096 = 409600.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 5);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 40, 30);
        JSONObject params = DeviceInfo.buildDeviceParams(app);
        // rf and rt are the available and total memory in bytes, taken from MemoryInfo.
        assertEquals(1000, params.getLong("rf"));
        assertEquals(4000, params.getLong("rt"));
        assertEquals(5 * 4096, params.getLong("sif"));
        assertEquals(100 * 4096, params.getLong("sit"));
        assertEquals(30 * 4096, params.getLong("sef"));
        assertEquals(200 * 4096, params.getLong("set"));
        assertEquals(DeviceInfo.getOsVersionTag(), params.getString("pva"));
        // pva holds the OS version tag, which begins with a.
        assertTrue(params.getString("pva").startsWith("a"));
    }

    @Test
    public void contextJsonHasOneSectionPerFlag() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 42);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        app.sendStickyBroadcast(battery);
        // With the first flag false the result is plain JSON, and with all seven remaining flags
        // on, every section is present under context.
        JSONObject all = new JSONObject(DeviceInfo.buildContextJson(app, false, true, true, true, true, true, true, true));
        JSONObject sections = all.getJSONObject("context");
        for (String section : new String[]{"appinfo", "deviceinfo", "places", "ram", "battery", "space", "network"}) {
            assertTrue(section, sections.has(section));
        }
        // Level and charging come from the sticky ACTION_BATTERY_CHANGED broadcast: level 42, and
        // a USB plug counts as charging.
        assertEquals(42, sections.getJSONObject("battery").getInt("_l"));
        assertTrue(sections.getJSONObject("battery").getBoolean("_c"));
        // Under Robolectric's default connectivity the network section reports _c true.
        assertTrue(sections.getJSONObject("network").getBoolean("_c"));

        // With encoding on and every section off, only the time zone key _tz remains, with no
        // context object at all.
        JSONObject none = new JSONObject(URLDecoder.decode(
                DeviceInfo.buildContextJson(app, true, false, false, false, false, false, false, false), "UTF-8"));
        Iterator<String> keys = none.keys();
        assertEquals("_tz", keys.next());
        assertFalse(keys.hasNext());
    }
}
