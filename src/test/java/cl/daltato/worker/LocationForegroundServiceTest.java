/*
 * Drives the location service through the activity against a WorkerPortal, checking that a
 * position is posted with the worker's token and that none follows a stop; a second test starts
 * the service without location permission.
 */
package cl.daltato.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;
import stubs.WorkerPortal;

@RunWith(RobolectricTestRunner.class)
public class LocationForegroundServiceTest {
    @Test public void fixesReachThePortalUntilTrackingStops() throws Exception {
        WorkerPortal portal = new WorkerPortal(0, null, null);
        AppHost.apiBase = portal.apiBase();
        MainActivity activity = AppHost.launch();
        AppHost.call(activity, "startTracking", "w-7", "tok-7");
        AppHost.services();
        assertNotNull(shadowOf(AppHost.service(LocationForegroundService.class)).getLastForegroundNotification());
        AppHost.gps(-33.45, -70.66);
        // The portal answered 204, and the body begins with worker id, latitude and longitude in
        // that order.
        assertTrue(AppHost.waitFor(() -> portal.log.stream().anyMatch(line -> line.startsWith(
            "POST /app/location [Bearer tok-7] -> 204 {\"worker_id\":\"w-7\",\"lat\":-33.45,\"lng\":-70.66")), 5000));
        AppHost.call(activity, "stopTracking");
        AppHost.services();
        AppHost.gps(-33.46, -70.67);
        // A condition that never holds makes this a 300 ms pause, giving any late send time to
        // reach the log.
        AppHost.waitFor(() -> false, 300);
        // Only the position sent before stopTracking is logged.
        assertEquals(1, portal.log.size());
        portal.stop();
    }

    @Test public void withoutLocationPermissionItStopsItself() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationForegroundService.class)
            .setAction("cl.daltato.worker.START");
        // Robolectric grants no permissions by default, so the check in onStartCommand fails.
        LocationForegroundService service = Robolectric.buildService(LocationForegroundService.class, start)
            .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
