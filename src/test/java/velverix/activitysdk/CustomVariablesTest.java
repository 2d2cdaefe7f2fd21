/*
 * Covers custom variable storage through ContextSdk. Each supported value type round-trips with
 * its Java type intact, a value of a new type replaces an old one under the same name, and removal
 * makes the name read back null. The alias, child id, referrer, installer and small icon wrappers
 * store and return their values.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CustomVariablesTest extends SdkTestCase {

    @Test
    public void eachTypeIsStoredAndReadBack() {
        ContextSdk.setCustomVariable("name", "ann", app);
        ContextSdk.setCustomVariable("age", 31, app);
        ContextSdk.setCustomVariable("score", 2.5f, app);
        // 9000000000 is above Integer.MAX_VALUE, so it must come back as a long rather than an
        // int.
        ContextSdk.setCustomVariable("visits", 9000000000L, app);
        ContextSdk.setCustomVariable("member", true, app);
        assertEquals("ann", ContextSdk.getCustomVariable("name", app));
        assertEquals(31, ContextSdk.getCustomVariable("age", app));
        assertEquals(2.5f, ContextSdk.getCustomVariable("score", app));
        assertEquals(9000000000L, ContextSdk.getCustomVariable("visits", app));
        assertEquals(true, ContextSdk.getCustomVariable("member", app));
    }

    @Test
    public void aNewTypeReplacesTheValueAndRemoveDeletesIt() {
        ContextSdk.setCustomVariable("plan", "gold", app);
        ContextSdk.setCustomVariable("plan", 3, app);
        assertEquals(3, ContextSdk.getCustomVariable("plan", app));
        ContextSdk.removeCustomVariable("plan", app);
        assertNull(ContextSdk.getCustomVariable("plan", app));
    }

    @Test
    public void wrappersKeepTheirVariables() {
        // Alias and child id default to an empty string, while the referrer defaults to null.
        assertEquals("", ContextSdk.getAlias(app));
        assertEquals("", ContextSdk.getChildId(app));
        assertNull(ContextSdk.getReferrer(app));
        ContextSdk.setAlias("ann", app);
        ContextSdk.setChildId("kid-1", app);
        ContextSdk.setReferrer("ads", app);
        ContextSdk.setInstaller("store", app);
        ContextSdk.setSmallIcon("ic_bell", app);
        assertEquals("ann", ContextSdk.getAlias(app));
        assertEquals("kid-1", ContextSdk.getChildId(app));
        assertEquals("ads", ContextSdk.getReferrer(app));
        assertEquals("store", ContextSdk.getInstaller(app));
        // The small icon is kept as the custom variable notificationSmallIcon, readable through
        // the generic getter.
        assertEquals("ic_bell", ContextSdk.getCustomVariable("notificationSmallIcon", app));
        // Setting the referrer to null clears it, so it reads back null again.
        ContextSdk.setReferrer(null, app);
        assertNull(ContextSdk.getReferrer(app));
    }
}
