/*
 * Covers the send queue behind the plug-in. Measures that can't be sent go into the
 * PersistentServiceSQL queue, and SyncService, built from the start request that sync made,
 * resends them. Other tests check three cases: an unknown token is refreshed and the request
 * replayed; a send still in flight during that refresh is not lost; and units the server rejects,
 * duplicates or that have run out of retries leave the queue. The queue count, the backend log and
 * the rows stored for user 42 are the checks.
 */
package com.evnomex.saludconectadaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.evnomex.misanitas.Page;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.stubs.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Backend backend;
    private Page page;
    /**
     * The fresh install's queue; countAll and getAllElements show which units are still pending.
     */
    private PersistentServiceSQL queue;
    private ServiceController<SyncService> sync;

    @Before
    public void setUp() throws Exception {
        queue = Install.fresh().getPersistentServiceSQL();
        backend = Install.backend();
        page = Page.start();
    }

    @After
    public void tearDown() {
        if (sync != null) {
            // Only some tests start SyncService; it is destroyed before the backend goes away.
            sync.destroy();
        }
        backend.stop();
    }

    private void measure(String fecha, String valor) throws Exception {
        page.cordova("SaludConectadaPlugin", "registroTomaManual", new JSONArray().put(new JSONObject()
                .put("fecha", fecha).put("tipo", "pulso").put("valor", valor).put("device", "manual")));
    }

    /** Runs the SyncService that "sync" started, as the system does; its first round runs at once. */
    private void runStartedSync() {
        Intent started = Page.nextStartedService();
        // The next recorded start must be SyncService, so nothing else may have started a service
        // since sync.
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        sync = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void measuresQueuedOfflineOrWhileTheServerIsDownAreSentBySyncService() throws Exception {
        page.cordova("SaludConectadaPlugin", "sync", new JSONArray().put(Install.session(backend, Install.login(backend))));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the measure is queued without a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        measure("1765000000000", "61");
        Install.until(() -> queue.countAll() == 1);
        shadowOf(cm).setActiveNetworkInfo(online);

        // Network up but backend down: this send fails and its measure joins the queue.
        backend.stop();
        measure("1765000100000", "62");
        Install.until(() -> queue.countAll() == 2);
        // The backend restarts on the same port, so the address held in the session still reaches
        // it.
        backend.start(backend.port());
        // a unit whose send failed waits 30 s before SyncService retries it
        for (StorageUnit unit : queue.getAllElements()) {
            // Moving each creation time back 31000 ms makes the unit 31 s old, one second past
            // that wait, so the first round sends it.
            unit.setCreatedAtMilis(unit.getCreatedAtMilis() - 31000);
            queue.updateElement(unit);
        }

        runStartedSync();
        Install.until(() -> backend.stored("42", "Medidas").length() == 2 && queue.countAll() == 0);
        // The stored session names the backend's address and port.
        assertTrue(page.answer(page.cordova("SaludConectadaPlugin", "getDataFromBBDD", new JSONArray().put("SESION")), 5000)
                .contains("127.0.0.1:" + backend.port()));
    }

    @Test
    public void anUnknownTokenIsRefreshedAndTheRequestReplayed() throws Exception {
        // "caducado" is a token the backend never issued, so the first POST is answered 401.
        page.cordova("SaludConectadaPlugin", "sync", new JSONArray().put(Install.session(backend, "caducado")));
        measure("1765000000000", "70");
        // the replay's success also takes the copy queued on the 401 off the queue: SyncService has nothing to resend
        Install.until(() -> backend.stored("42", "Medidas").length() == 1 && queue.countAll() == 0);

        assertTrue(backend.log().toString(), backend.log().contains("POST /Usuarios/42/Medidas -> 401"));
        String session = EvnomexApplication.getInstance(RuntimeEnvironment.getApplication()).getIonicStorageServiceSQL().getElement("SESION");
        // The stored session now holds a different access token.
        assertNotEquals("caducado", new JSONObject(session).getString("access_token"));
    }

    /** Waits until the backend has answered that line so often, delivering nothing on the main looper. */
    private void answered(String line, int times) throws Exception {
        // Polls every 20 ms for up to 10 s; Collections.frequency counts only log lines equal to
        // the given one.
        long end = System.currentTimeMillis() + 10000;
        while (Collections.frequency(backend.log(), line) < times) {
            assertTrue(backend.log().toString(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The extra 200 ms gives the response time to arrive while the main looper is still not
        // run.
        Thread.sleep(200);
    }

    @Test
    public void aDirectSendStillUnansweredWhenTheTokenIsRefreshedIsNotLost() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        EvnomexApplication.getInstance(app).getIonicStorageServiceSQL().addElement("SESION", Install.session(backend, "caducado").toString());
        // The service is called directly, without a page, while storage holds the expired token.
        RTHConnectionService service = new RTHConnectionService(app);
        RTHConnectionUtils utils = new RTHConnectionUtils(app);
        service.sendData(utils.getPostMeasureStorageUnit(MeasureType.PULSO, "70", "manual", "2025-12-06T05:46:40.000+0000"), app, true);
        // The first send's 401 puts one unit in the queue.
        Install.until(() -> queue.countAll() == 1);
        // The refresh has been answered, but its result is not yet delivered.
        answered("POST /oauth/token -> 200", 1);
        // the new token waits on the main looper while a second measure goes out with the old one
        service.sendData(utils.getPostMeasureStorageUnit(MeasureType.PULSO, "71", "manual", "2025-12-06T05:47:40.000+0000"), app, true);
        // Two 401s mean the second send also went out with the old token.
        answered("POST /Usuarios/42/Medidas -> 401", 2);

        // Both measures end up stored, so the second send is not lost even though it failed on the
        // old token.
        Install.until(() -> backend.stored("42", "Medidas").length() == 2);
    }

    @Test
    public void rejectedDuplicatedAndExhaustedUnitsLeaveTheQueue() throws Exception {
        page.cordova("SaludConectadaPlugin", "sync", new JSONArray().put(Install.session(backend, Install.login(backend))));
        measure("1765000000000", "70");
        Install.until(() -> backend.stored("42", "Medidas").length() == 1);
        RTHConnectionUtils utils = new RTHConnectionUtils(RuntimeEnvironment.getApplication());
        // This unit repeats pulse 70 with the date of the measure just stored (1765000000000 ms is
        // 2025-12-06T05:46:40Z), and the backend answers it 409.
        queue.addElement(utils.getPostMeasureStorageUnit(MeasureType.PULSO, "70", "manual", "2025-12-06T05:46:40.000+0000"));
        // "ayer" is not a date the backend accepts, so it answers 400.
        queue.addElement(utils.getPostMeasureStorageUnit(MeasureType.PULSO, "71", "manual", "ayer"));
        StorageUnit exhausted = new StorageUnit("{\"tipo\":\"pulso\"}", "/Medidas", Request.Method.POST);
        // Starts at 10 retries; only two new requests reach the log, so this unit is never sent.
        exhausted.setRetries(10);
        queue.addElement(exhausted);
        // The log size before the round, so the new requests can be counted.
        int requests = backend.log().size();

        runStartedSync();
        // After the round one unit is left, its retries raised above zero.
        Install.until(() -> backend.log().size() == requests + 2 && queue.countAll() == 1 && queue.getAllElements().get(0).getRetries() > 0);
        assertTrue(backend.log().toString(), backend.log().contains("POST /Usuarios/42/Medidas -> 409"));
        assertTrue(backend.log().toString(), backend.log().contains("POST /Usuarios/42/Medidas -> 400"));
        // The remaining unit's retries are set to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, queue.getAllElements().get(0).getRetries());
    }
}
