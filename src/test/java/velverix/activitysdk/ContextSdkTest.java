/*
 * Checks the ContextSdk facade: keys read from the app's manifest meta-data, the current context
 * assembled from stored records and custom variables, the sensing and registration checks, the
 * store prompt for a services update, and the version and session calls. Records are seeded with
 * SdkTestCase.put, so each test controls exactly what getCurrentContext finds in each table.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.context.storage.EventTable;
import velverix.context.utility.PrefUtil;
import velverix.data.types.GenderType;
import velverix.data.types.LocationType;
import velverix.ruleengine.pushmanager.PushManager;

public class ContextSdkTest extends SdkTestCase {

    @Test
    public void manifestKeysComeFromTheAppsMetaData() {
        ContextSdk sdk = new ContextSdk(app);
        // With no meta-data every key reads as an empty string. The same instance then returns the
        // keys set afterwards, so the keys are read on each call rather than at construction.
        assertEquals("", sdk.getAppKey());
        assertEquals("", sdk.getApiKey());
        assertEquals("", sdk.getAppId());
        appKeys("app-key", "api-key", "app-id");
        assertEquals("app-key", sdk.getAppKey());
        assertEquals("api-key", sdk.getApiKey());
        assertEquals("app-id", sdk.getAppId());
    }

    @Test
    public void currentContextIsBuiltFromTheStore() throws Exception {
        // Of the three cached locations, the expected result is the cafe record at time 200. The
        // record at time 300 is not JSON, and the context is still built around it.
        put(EventTable.ELocationCachedTbl, 100, "{\"type\":\"home\",\"conf\":\"0.5\",\"provider\":\"gps\"}");
        put(EventTable.ELocationCachedTbl, 200, "{\"type\":\"cafe\",\"conf\":\"0.75\",\"provider\":\"network\"}");
        put(EventTable.ELocationCachedTbl, 300, "not json");
        // Of the two frequent events, the one at time 1 is returned as the event data.
        put(EventTable.EEventsFrequentTbl, 1, "{\"key\":\"first\"}");
        put(EventTable.EEventsFrequentTbl, 2, "{\"key\":\"second\"}");
        put(EventTable.EGeoFrequentTbl, 1, "{\"city\":\"Pune\"}");
        put(EventTable.EUserProfileTbl, 1, "{\"age\":30}");
        // The gender table holds a server token, and GENDERSERVERFEMALE maps to GenderType.FEMALE.
        put(EventTable.EGenderFrequentTbl, 1, "GENDERSERVERFEMALE");
        put(EventTable.EInterestFrequentTbl, 1, "[\"music\",\"travel\"]");
        ContextSdk.setCustomVariable("plan", "gold", app);

        ContextData context = new ContextSdk(app).getCurrentContext();
        assertEquals(LocationType.CAFE, context.getLocationType());
        // Confidence is stored as the string 0.75 and returned as a float.
        assertEquals(0.75f, context.getLocationConfidence(), 0f);
        assertEquals("network", context.getLocationProvider());
        assertEquals(200, context.getLocationTime());
        assertEquals("{\"key\":\"first\"}", context.getEventData());
        assertEquals("gold", context.getVariablesData().get("plan"));
        assertEquals(app.getPackageName(), context.getDeviceMetricsData().getString("ap"));
        assertEquals("Pune", context.getGeoMetricsData().getString("city"));
        assertEquals(30, context.getProfileData().getInt("age"));
        assertEquals(GenderType.FEMALE, context.getGenderType());
        assertEquals(new JSONArray("[\"music\",\"travel\"]").toString(), context.getUserInterestData().toString());
    }

    @Test
    public void aMalformedProfileLeavesGenderAndInterestUnset() {
        // The unparsable profile leaves profile data null. Gender and interests then stay at their
        // defaults even though their own tables hold values.
        put(EventTable.EUserProfileTbl, 1, "{broken");
        put(EventTable.EGenderFrequentTbl, 1, "male");
        put(EventTable.EInterestFrequentTbl, 1, "[\"music\"]");
        ContextData context = new ContextSdk(app).getCurrentContext();
        assertNull(context.getProfileData());
        assertEquals(GenderType.NOGENDERVALUE, context.getGenderType());
        assertEquals(0, context.getUserInterestData().length());
        assertTrue(context.getVariablesData().isEmpty());
    }

    @Test
    public void sensingFollowsTheRunningServiceAndRegistrationTheSavedFlag() {
        // Sensing means an Api service appears among the ActivityManager's running services.
        // Registration depends only on the deviceFirstRegister flag.
        assertFalse(ContextSdk.isVelverixSensing(app));
        assertFalse(Api.isDeviceRegistered(app));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Api.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        assertTrue(ContextSdk.isVelverixSensing(app));
        PrefUtil.putBoolean("deviceFirstRegister", true, app);
        assertTrue(Api.isDeviceRegistered(app));
    }

    @Test
    public void playServiceUpdateClearsTheFlagAndOpensTheMarket() {
        PushManager.playServiceUpdateRequired = true;
        // A null context still clears the update flag but starts no activity.
        ContextSdk.openPlayServiceUpdate(null);
        assertFalse(PushManager.playServiceUpdateRequired);
        assertNull(shadowOf(app).getNextStartedActivity());
        PushManager.playServiceUpdateRequired = true;
        ContextSdk.openPlayServiceUpdate(app);
        assertFalse(PushManager.playServiceUpdateRequired);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.gms", market.getDataString());
        // NEW_TASK is the only flag on the intent; the platform requires it when an activity is
        // started from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, market.getFlags());
    }

    @Test
    public void versionIsFixedAndSessionsDoNothingFromApi14On() throws Exception {
        assertEquals("SDK_v1.1.26", ContextSdk.getSdkVersion());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ContextSdk.openSession(activity);
        ContextSdk.closeSession(activity);
        // Reads Api's private static instance field by reflection to show that the session calls
        // did not create the service.
        Field instance = Api.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNull(instance.get(null));
    }
}
