/*
 * Checks that LocationService, started by a plain intent, posts each location it receives to the
 * backend. A session is written into the app's storage first and the service is built from the
 * intent. Then one GPS location is simulated, and the test waits for it to appear under
 * Localizaciones for user 42.
 */
package com.evnomex.saludconectadaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evnomex.saludconectadaplugin.location.LocationService;
import com.evnomex.stubs.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void anIntentStartsItAndItsFixesArePosted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Backend backend = Install.backend();
        // No page runs here to pass the session through sync, so it goes straight into storage
        // under SESION before the service is created.
        Install.fresh().getIonicStorageServiceSQL().addElement("SESION", Install.session(backend, Install.login(backend)).toString());
        Intent intent = new Intent(app, LocationService.class);
        // resolveService returns null when the manifest declares no matching service, and that
        // ends the test with this message.
        assertNotNull("not in the manifest", app.getPackageManager().resolveService(intent, 0));

        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // Delivers the location to the listeners registered with the shadowed LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Install.until(() -> backend.stored("42", "Localizaciones").length() == 1);

        JSONObject stored = backend.stored("42", "Localizaciones").getJSONObject(0);
        // The 1e-6 tolerance absorbs double rounding on the way through JSON.
        assertEquals(40.4168, stored.getDouble("latitud"), 1e-6);
        assertEquals("gps", stored.getString("provider"));
        service.destroy();
        backend.stop();
    }
}
