/*
 * Follows manual measures and other user entries through the plug-in. setUp signs the page in with
 * sync and listens for nuevaMedida:peso. Each test calls a plug-in action, then checks the rows
 * stored for user 42, the page's broadcast scripts and the local copy read back with
 * getDataFromBBDD. Deletion is checked by the latest value broadcast after each removal.
 */
package com.evnomex.saludconectadaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnomex.misanitas.Page;
import com.evnomex.stubs.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualMeasureTest {

    private Backend backend;
    private Page page;

    @Before
    public void setUp() throws Exception {
        Install.fresh();
        backend = Install.backend();
        page = Page.start();
        page.cordova("SaludConectadaPlugin", "sync", new JSONArray().put(Install.session(backend, Install.login(backend))));
        page.cordova("broadcaster", "addEventListener", new JSONArray().put("nuevaMedida:peso"));
        // settle runs the queued plug-in work, so the session and the listener are in place before
        // any test sends a measure.
        page.settle();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void measure(long fecha, String valor) throws Exception {
        // fecha is in epoch milliseconds, and device is always "manual".
        page.cordova("SaludConectadaPlugin", "registroTomaManual", new JSONArray().put(new JSONObject()
                .put("fecha", fecha).put("tipo", "peso").put("valor", valor).put("device", "manual")));
    }

    private String lastEvent() {
        String last = null;
        // Every script is scanned and the last match is kept, so the newest broadcast wins; the
        // result is null until one has fired.
        for (String script : page.scripts()) {
            if (script.contains("window.broadcaster.fireEvent( 'nuevaMedida:peso'")) {
                last = script;
            }
        }
        return last;
    }

    @Test
    public void aManualMeasureReachesTheServerTheStoreAndThePage() throws Exception {
        measure(1765000000000L, "71.5");
        // Waits for both the server row and the page broadcast, since they arrive separately.
        Install.until(() -> backend.stored("42", "Medidas").length() == 1 && lastEvent() != null);

        JSONObject stored = backend.stored("42", "Medidas").getJSONObject(0);
        assertEquals("71.5", stored.getString("valor"));
        assertEquals("peso", stored.getJSONObject("tipo").getString("nombre"));
        String event = lastEvent();
        assertTrue(event, event.contains("71.5") && event.contains("1765000000000"));
        String kept = page.answer(page.cordova("SaludConectadaPlugin", "getDataFromBBDD", new JSONArray().put("peso")), 5000);
        assertTrue(kept, kept.contains("71.5"));
    }

    @Test
    public void deletingAMeasureBroadcastsTheServersLatestOrNull() throws Exception {
        measure(1765000000000L, "70.0");
        measure(1765100000000L, "72.0");
        Install.until(() -> backend.stored("42", "Medidas").length() == 2);

        // Deleting the newer measure, 1765100000000, leaves 70.0 as the latest, and the broadcast
        // then carries it; the date is passed as a string here.
        page.cordova("SaludConectadaPlugin", "eliminaMedida", new JSONArray().put(new JSONObject().put("tipo", "peso").put("fecha", "1765100000000")));
        Install.until(() -> backend.stored("42", "Medidas").length() == 1 && lastEvent().contains("70.0"));

        page.cordova("SaludConectadaPlugin", "eliminaMedida", new JSONArray().put(new JSONObject().put("tipo", "peso").put("fecha", "1765000000000")));
        // Once no measure is left, the broadcast data is null and the server holds nothing.
        Install.until(() -> lastEvent().contains("{\"data\":null}"));
        assertEquals(0, backend.stored("42", "Medidas").length());
    }

    @Test
    public void assistedReproductionAndObesityAreKeptAndPosted() throws Exception {
        page.cordova("SaludConectadaPlugin", "guardaReproduccionAsistida", new JSONArray().put(new JSONObject().put("ciclo", 2)));
        page.cordova("SaludConectadaPlugin", "guardaObesidad", new JSONArray().put(new JSONObject().put("cintura", 98)));
        // Each entry is kept in its own backend collection.
        Install.until(() -> backend.stored("42", "ReproduccionAsistida").length() == 1 && backend.stored("42", "Obesidad").length() == 1);

        assertEquals(2, backend.stored("42", "ReproduccionAsistida").getJSONObject(0).getInt("ciclo"));
        String kept = page.answer(page.cordova("SaludConectadaPlugin", "getDataFromBBDD", new JSONArray().put("OBESIDAD")), 5000);
        assertTrue(kept, kept.contains("cintura"));
    }
}
