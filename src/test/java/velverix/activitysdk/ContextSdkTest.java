package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import velverix.context.storage.EventTable;
import velverix.data.types.GenderType;
import velverix.data.types.LocationType;

public class ContextSdkTest extends SdkTestCase {

    @Test
    public void manifestKeysComeFromTheAppsMetaData() {
        ContextSdk sdk = new ContextSdk(app);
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
        put(EventTable.ELocationCachedTbl, 100, "{\"type\":\"home\",\"conf\":\"0.5\",\"provider\":\"gps\"}");
        put(EventTable.ELocationCachedTbl, 200, "{\"type\":\"cafe\",\"conf\":\"0.75\",\"provider\":\"network\"}");
        put(EventTable.ELocationCachedTbl, 300, "not json");
        put(EventTable.EEventsFrequentTbl, 1, "{\"key\":\"first\"}");
        put(EventTable.EEventsFrequentTbl, 2, "{\"key\":\"second\"}");
        put(EventTable.EGeoFrequentTbl, 1, "{\"city\":\"Pune\"}");
        put(EventTable.EUserProfileTbl, 1, "{\"age\":30}");
        put(EventTable.EGenderFrequentTbl, 1, "GENDERSERVERFEMALE");
        put(EventTable.EInterestFrequentTbl, 1, "[\"music\",\"travel\"]");
        ContextSdk.setCustomVariable("plan", "gold", app);

        ContextData context = new ContextSdk(app).getCurrentContext();
        assertEquals(LocationType.CAFE, context.getLocationType());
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
        put(EventTable.EUserProfileTbl, 1, "{broken");
        put(EventTable.EGenderFrequentTbl, 1, "male");
        put(EventTable.EInterestFrequentTbl, 1, "[\"music\"]");
        ContextData context = new ContextSdk(app).getCurrentContext();
        assertNull(context.getProfileData());
        assertEquals(GenderType.NOGENDERVALUE, context.getGenderType());
        assertEquals(0, context.getUserInterestData().length());
        assertTrue(context.getVariablesData().isEmpty());
    }
}
