/*
 * Checks that the package event receiver stores an install and a removal, each with the package
 * name and a time in seconds, while a package change stores nothing.
 */
package velverix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;

import velverix.activitysdk.SdkTestCase;
import velverix.context.storage.EventRecord;
import velverix.context.storage.EventTable;

public class PackageEventReceiverTest extends SdkTestCase {

    /**
     * A fresh receiver handles each broadcast, which always names the package com.example.x, with
     * the inherited app as its context.
     */
    private void receive(String action) {
        new PackageEventReceiver().onReceive(app, new Intent(action, Uri.parse("package:com.example.x")));
    }

    @Test
    public void installAndRemovalAreStoredWithTypeAndTime() {
        // Taken in whole seconds before the first broadcast, so every stored time must fall
        // between this value and the seconds read after the broadcasts.
        long before = System.currentTimeMillis() / 1000;
        receive(Intent.ACTION_PACKAGE_ADDED);
        receive(Intent.ACTION_PACKAGE_REMOVED);
        receive(Intent.ACTION_PACKAGE_CHANGED);
        List<EventRecord> events = stored(EventTable.EPackageEventsTbl);
        // Two records, not three: the change broadcast must add nothing, and the install must come
        // before the removal.
        assertEquals(2, events.size());
        assertEquals("install", events.get(0).getType());
        assertEquals("remove", events.get(1).getType());
        for (EventRecord event : events) {
            assertEquals("com.example.x", event.getName());
            assertTrue(event.getTime() >= before && event.getTime() <= System.currentTimeMillis() / 1000);
        }
    }
}
