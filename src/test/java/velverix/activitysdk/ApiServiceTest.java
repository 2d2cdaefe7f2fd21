/*
 * Exercises the Api service and the ContextSdk entry points under Robolectric: starting and
 * stopping the SDK, restarting after a reboot, tagging events and routing rule messages. Most
 * tests go through startRegistered. It marks the device as registered, saves a config through
 * Api.startContext, then creates and starts the service the way Android would. Stored events are
 * read back from the frequent-events table through the SdkTestCase helpers. Each test starts from
 * the cleared process state that SdkTestCase sets up.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import velverix.context.storage.EventRecord;
import velverix.context.storage.EventTable;
import velverix.context.utility.PrefUtil;
import velverix.context.utility.SdkComponent;

@Config(application = ContextApplication.class)
public class ApiServiceTest extends SdkTestCase {

    /**
     * Builds the config every test uses, where only the analytics flag varies. Debugging is on so
     * Api.DEBUG can be checked, and the sender id is checked again after it is saved.
     */
    private static SdkConfig config(boolean analytics) {
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(analytics);
        config.setDebuggingStateAllowed(true);
        config.setGcmSenderId("sender-1");
        return config;
    }

    /** Starts the SDK on a registered device, doing Android's part of creating the service. */
    private Api startRegistered(boolean analytics) {
        // This flag alone marks the device as registered, the state Api.isDeviceRegistered
        // reports, so the created service goes on to set up its components.
        PrefUtil.putBoolean("deviceFirstRegister", true, app);
        Api.startContext(app, config(analytics));
        // startContext only requests the service and Robolectric does not run it. The test
        // therefore creates it, delivers onStartCommand itself and returns the live instance.
        return Robolectric.buildService(Api.class).create().startCommand(0, 0).get();
    }

    /**
     * Expects exactly one event in the frequent-events table, failing on none or several, and
     * returns its raw JSON text.
     */
    private String storedEvent() {
        List<EventRecord> events = stored(EventTable.EEventsFrequentTbl);
        assertEquals(1, events.size());
        return events.get(0).getData();
    }

    @Test
    public void startContextSavesTheConfigAndStartsTheService() {
        ContextSdk.setReferrer("ads", app);
        // The campaign runs from time 0 to Long.MAX_VALUE, so it is current whenever the test
        // runs; it is the source of the single notification asserted below.
        put(EventTable.EAppFeedbackCmpTbl, 0, "{\"sd\":0,\"ed\":" + Long.MAX_VALUE + "}");
        Api.startContext(app, config(true));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        SdkConfig saved = Api.getSdkConfigInfo(app);
        assertTrue(saved.getAnalyticsTrackingStateAllowed());
        // The rule engine flag is never set by config(), so its saved value reads false.
        assertFalse(saved.getRuleEngineEventAllowedState());
        assertTrue(saved.getDebuggingStateAllowed());
        assertEquals("sender-1", saved.getGcmSenderId());
        assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("ads", ContextSdk.getReferrer(app));
        // No installer was set, so the stored installer reads back as self.
        assertEquals("self", ContextSdk.getInstaller(app));
        // isDevRunActive is the persisted run flag that stopContext clears and
        // handlePhoneRestartState checks.
        assertTrue(PrefUtil.getBoolean("isDevRunActive", app));
    }

    @Test
    public void aRegisteredServiceSetsUpItsComponentsAndFollowsTheAnalyticsSetting() {
        Api api = startRegistered(true);
        assertTrue(Api.DEBUG);
        assertTrue(api.getAnalyticsHandler().isTracking());
        assertTrue(api.getPushManager().isRunning());
        // The first tracker is kept so the test can check that rerunning setupComponents stops it
        // too, not only that the current handler is off.
        velverix.analytics.AppTracker first = api.getAnalyticsHandler();
        // setupComponents reads the analytics setting from this preference, so changing it and
        // rerunning setup is enough to switch tracking off.
        PrefUtil.putBoolean("analyticsallowedstate", false, app);
        api.setupComponents();
        assertFalse(api.getAnalyticsHandler().isTracking());
        assertFalse(first.isTracking());
    }

    @Test
    public void stopContextStopsEachComponentAndTheService() {
        Api api = startRegistered(true);
        // The components are captured before stopping, so the checks look at the instances that
        // were running.
        List<SdkComponent> components = Arrays.asList(api.getContextMonitor(), api.getPushManager(),
                api.getRuleEngine(), api.getCountHandler(), api.getDataHandler());
        velverix.analytics.AppTracker tracker = api.getAnalyticsHandler();
        Api.stopContext(app);
        assertFalse(PrefUtil.getBoolean("isDevRunActive", app));
        for (SdkComponent component : components) {
            assertFalse(component.isRunning());
        }
        assertFalse(tracker.isTracking());
        // isStoppedBySelf shows the service ended itself through stopSelf.
        assertTrue(shadowOf(api).isStoppedBySelf());
    }

    @Test
    public void stopContextBeforeTheServiceRunsClearsTheRunFlag() {
        // No service instance exists here, so this checks that stopContext clears the persisted
        // flag on its own.
        PrefUtil.putBoolean("isDevRunActive", true, app);
        Api.stopContext(app);
        assertFalse(PrefUtil.getBoolean("isDevRunActive", app));
    }

    @Test
    public void phoneRestartStartsTheSdkOnlyWhenActiveAndNotRunning() {
        // Three cases run in order. With the flag off, nothing starts. With the flag on and Api
        // listed as running, nothing starts. With the flag on and no running services, the service
        // is started.
        Api.handlePhoneRestartState(app);
        assertNull(shadowOf(app).getNextStartedService());
        PrefUtil.putBoolean("isDevRunActive", true, app);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Api.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager reports this list as the running services, which is how the
        // SDK is seen as already running.
        shadowOf(manager).setServices(List.of(running));
        Api.handlePhoneRestartState(app);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(manager).setServices(List.of());
        Api.handlePhoneRestartState(app);
        assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void taggedEventIsStoredWithItsValuesWhileAnalyticsIsAllowed() throws Exception {
        startRegistered(true);
        // Segmentation values are strings, so price is stored as the string 12, and a single tag
        // gives count 1.
        ContextSdk.tagEvent("purchase", Map.of("item", "book", "price", "12"));
        JSONObject event = new JSONObject(storedEvent());
        assertEquals("purchase", event.getString("key"));
        assertEquals("book", event.getJSONObject("segmentation").getString("item"));
        assertEquals("12", event.getJSONObject("segmentation").getString("price"));
        assertEquals(1, event.getInt("count"));
    }

    @Test
    public void taggedEventIsDroppedWhenAnalyticsIsNotAllowed() {
        startRegistered(false);
        ContextSdk.tagEvent("purchase", Map.of("item", "book"));
        assertTrue(stored(EventTable.EEventsFrequentTbl).isEmpty());
    }

    @Test
    public void taggedEventBeforeSetupTakesTheKnownDevicePath() {
        // The service is created but never started, so its components are not set up. With a
        // device id already saved, the event reaches the store with no drain, so no AsyncTask is
        // needed on this path.
        Robolectric.buildService(Api.class).create();
        PrefUtil.putString("sdkDeviceId", "dev-1", app);
        ContextSdk.tagEvent("open", Map.of("screen", "home"));
        assertTrue(storedEvent().contains("\"screen\":\"home\""));
    }

    @Test
    public void taggedEventBeforeSetupWithoutDeviceIdGoesThroughTheTask() throws Exception {
        // Without a saved device id the event waits on an AsyncTask, so drain must run before the
        // store is read.
        Robolectric.buildService(Api.class).create();
        ContextSdk.tagEvent("open", Map.of("screen", "home"));
        drain();
        assertTrue(storedEvent().contains("\"screen\":\"home\""));
    }

    @Test
    public void ruleMessagesReachTheirComponents() {
        Api api = startRegistered(true);
        // Message types match regardless of case, as the mixed-case and lower-case voting types
        // show. The third argument is the voting category for voting messages and the raw context
        // JSON for a context change. An unknown type changes no state.
        api.handleRuleMessage("VotingMgr_Start_Voting", "r1", "LOCATION");
        api.handleRuleMessage("votingmgr_already_voted", "r2", "ACTIVITY");
        api.handleRuleMessage("RULEMGR_CONTEXT_CHANGE_EVENT", "r3", "{\"place\":\"home\"}");
        api.handleRuleMessage("unknown_type", "r4", "IGNORED");
        assertEquals("started", PrefUtil.getString("votingState_LOCATION", app));
        assertEquals("voted", PrefUtil.getString("votingState_ACTIVITY", app));
        assertEquals("{\"place\":\"home\"}", PrefUtil.getString("lastContextChange", app));
        // An unset preference string reads back as an empty string.
        assertEquals("", PrefUtil.getString("votingState_IGNORED", app));
        // Setting any custom variable marks the VARIABLES category as voted.
        ContextSdk.setCustomVariable("plan", "gold", app);
        assertEquals("voted", PrefUtil.getString("votingState_VARIABLES", app));
    }
}
