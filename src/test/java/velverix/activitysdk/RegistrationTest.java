/*
 * Runs first-start registration against a local HTTP stub from RegistrationServer. A successful
 * call sets the registered flag and builds the service's components. A refused call is stored in
 * the cached API calls table as a GET. A new device id set through ContextSdk triggers another
 * registration. Registration runs on AsyncTasks, so every start is followed by drain, and the stub
 * is stopped after each test.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.context.storage.EventRecord;
import velverix.context.storage.EventTable;
import velverix.context.utility.PrefUtil;
import velverix.network.constants.ApiCallType;
import velverix.network.constants.UrlType;
import velverix.stubs.RegistrationServer;

public class RegistrationTest extends SdkTestCase {

    /**
     * Null in tests that never start a stub, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Creates and starts the service, then waits for its registration task and for whatever that
     * task posts to the main thread.
     */
    private Api startService() throws Exception {
        Api api = Robolectric.buildService(Api.class).create().startCommand(0, 0).get();
        drain();
        return api;
    }

    @Test
    public void firstStartRegistersAndSetsUpTheComponents() throws Exception {
        appKeys("app-key", "api-key", "app-id");
        server = RegistrationServer.start();
        Api api = startService();
        assertTrue(PrefUtil.getBoolean("deviceFirstRegister", app));
        assertTrue(Api.isDeviceRegistered(app));
        assertTrue(stored(EventTable.ECachedApiCallsTbl).isEmpty());
        assertNotNull(api.getContextMonitor());
        assertNotNull(api.getPushManager());
        assertNotNull(api.getRuleEngine());
        assertNotNull(api.getCountHandler());
        assertNotNull(api.getAnalyticsHandler());
        assertNotNull(api.getDataHandler());
        assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aTaskWithCallbacksSetsUpTheRunningService() throws Exception {
        appKeys("app-key", "api-key", "app-id");
        server = RegistrationServer.start();
        Api api = Robolectric.buildService(Api.class).create().get();
        // The service is created but never started. An InitializeTask built with true is expected
        // to register and set up the components of that created instance.
        new InitializeTask(true, app).execute();
        drain();
        assertTrue(Api.isDeviceRegistered(app));
        assertNotNull(api.getAnalyticsHandler());
    }

    @Test
    public void refusedRegistrationIsCachedAsAGetCall() throws Exception {
        // Only the api key is empty, and the call is then expected to be refused and cached.
        appKeys("app-key", "", "app-id");
        server = RegistrationServer.start();
        // The cached time is in whole seconds, so the bounding window is taken in seconds too.
        long before = System.currentTimeMillis() / 1000;
        startService();
        assertFalse(Api.isDeviceRegistered(app));
        List<EventRecord> calls = stored(EventTable.ECachedApiCallsTbl);
        assertEquals(1, calls.size());
        EventRecord call = calls.get(0);
        // The payload is the GET query string in a fixed order, with the empty api key still
        // present.
        assertTrue(call.getPayload(), call.getPayload().startsWith("app_key=app-key&app_id=app-id&api_key=&device_id="));
        assertTrue(call.getPayload().contains("&sdk_version=SDK_v1.1.26&inittime="));
        assertEquals(UrlType.GET_UrlType.getValue(), call.getUrlType());
        assertEquals(ApiCallType.FRST_INITIALIZE_API.getValue(), call.getApiType());
        assertTrue(call.getTime() >= before && call.getTime() <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void aNewDeviceIdIsSavedAndRegisteredAgain() throws Exception {
        appKeys("app-key", "api-key", "app-id");
        server = RegistrationServer.start();
        // Stopping the stub at once makes the registration for the new id fail, so it is cached
        // and its payload can be inspected.
        server.stop(0);
        ContextSdk.setDeviceId(app, "dev-42");
        drain();
        assertEquals("dev-42", PrefUtil.getString("sdkDeviceId", app));
        List<EventRecord> calls = stored(EventTable.ECachedApiCallsTbl);
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).getPayload().contains("&device_id=dev-42&"));
        // A case-only change, an empty string and null are all ignored: the saved id stays and no
        // second call is cached.
        ContextSdk.setDeviceId(app, "DEV-42");
        ContextSdk.setDeviceId(app, "");
        ContextSdk.setDeviceId(app, null);
        drain();
        assertEquals("dev-42", PrefUtil.getString("sdkDeviceId", app));
        assertEquals(1, stored(EventTable.ECachedApiCallsTbl).size());
    }
}
