/*
 * Drives each Lifevit device service end to end through the Cordova plug-in. start() signs a page
 * in against the stub backend, stores one device row and runs the service that the inicio* action
 * started. Each test then feeds device events through LifevitSDKManager.supply and waits for the
 * measures to reach the backend. stored(), broadcast() and the backend log are the checks, and
 * stop() runs the matching parar* action and confirms the service left no listeners on the SDK.
 * Every test must call start() first, because it sets the fields that the helpers and tearDown
 * read.
 */
package com.evnomex.saludconectadaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.evnomex.misanitas.Page;
import com.evnomex.saludconectadaplugin.lifevit.LifeVitBasculaService;
import com.evnomex.saludconectadaplugin.lifevit.LifeVitOxyService;
import com.evnomex.saludconectadaplugin.lifevit.LifeVitPulsiService;
import com.evnomex.saludconectadaplugin.lifevit.LifeVitTensiService;
import com.evnomex.stubs.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import es.lifevit.sdk.LifevitSDKManager;

@RunWith(RobolectricTestRunner.class)
public class LifevitTest {

    private Backend backend;
    private Page page;
    /**
     * The type is a wildcard because each test runs a different Lifevit service class.
     */
    private ServiceController<? extends Service> service;
    /**
     * The SDK manager of this test's install; tests read its connectingTo and deviceListeners maps
     * to see what the service asked of it.
     */
    private LifevitSDKManager manager;

    @After
    public void tearDown() {
        // Stops the backend that start() launched, so no server outlives its test.
        backend.stop();
    }

    /** A signed-in page with a stored Lifevit device row, the service started by its inicio* action. */
    private <T extends Service> void start(String action, Class<T> cls, String tipo, JSONArray args, boolean bluetoothOn) throws Exception {
        manager = Install.fresh().getLifevitSDKManager();
        backend = Install.backend();
        // The adapter is always enabled first and then disabled only when bluetoothOn is false, so
        // it ends in the requested state whatever an earlier test left.
        BluetoothAdapter.getDefaultAdapter().enable();
        if (!bluetoothOn) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
        // Fine location is granted before the service starts, because Bluetooth scanning on
        // Android needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page = Page.start();
        // sync hands the plug-in a session from a fresh login; that session gives later requests
        // their user, which the lookups below read as "42".
        page.cordova("SaludConectadaPlugin", "sync", new JSONArray().put(Install.session(backend, Install.login(backend))));
        // The answer is awaited for up to 5000 ms so the row exists before the inicio* action
        // reads it; tipo decides which device the row belongs to.
        page.answer(page.cordova("SaludConectadaPlugin", "setDataFromBBDD", new JSONArray().put("DISPOSITIVOS")
                .put(new JSONArray().put(new JSONObject().put("nombre", "Lifevit").put("fabricante", "Lifevit")
                        .put("tipo", tipo).put("plataforma", "android")).toString())), 5000);
        // The listener is registered before the action, so pulse broadcasts appear in
        // page.scripts().
        page.cordova("broadcaster", "addEventListener", new JSONArray().put("nuevaMedida:pulso"));
        page.cordova("SaludConectadaPlugin", action, args);
        // settle runs the plug-in's queued work, so the service start request gets recorded.
        page.settle();
        Intent started;
        // Other services may have been started too, for example by sync. The loop discards intents
        // until it finds one for cls, and ends on null when none is left.
        do {
            started = Page.nextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(cls.getName()));
        assertNotNull(action + " started no " + cls.getSimpleName(), started);
        // Robolectric only records started services, so the test builds this one from the recorded
        // intent and runs create and onStartCommand with start id 1.
        service = Robolectric.buildService(cls, started).create().startCommand(0, 1);
    }

    private void supply(String json) throws Exception {
        // Feeds one device event into LifevitSDKManager as if the device had sent it.
        LifevitSDKManager.supply(new JSONObject(json));
    }

    private List<String> stored(String tipo) throws Exception {
        List<String> values = new ArrayList<>();
        // These are the measures stored for user "42", in the order they arrived. Values stay as
        // the backend's strings, so assertions compare text such as "70" or "70.0".
        JSONArray medidas = backend.stored("42", "Medidas");
        for (int i = 0; i < medidas.length(); i++) {
            if (medidas.getJSONObject(i).getJSONObject("tipo").getString("nombre").equals(tipo)) {
                values.add(medidas.getJSONObject(i).getString("valor"));
            }
        }
        return values;
    }

    private boolean broadcast(String event, String content) {
        for (String script : page.scripts()) {
            // Matching is by substring: a script counts if it fires the event and contains the
            // content anywhere, so "70" would also match "170".
            if (script.contains("fireEvent( '" + event + "'") && script.contains(content)) {
                return true;
            }
        }
        return false;
    }

    /** parar* stops the service, which takes its listeners off the SDK. */
    private void stop(String action) throws Exception {
        // Earlier stop records are drained so that the getNextStoppedService call below returns
        // the stop caused by this action.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // the stops that came before this one
        }
        page.cordova("SaludConectadaPlugin", action, new JSONArray());
        page.settle();
        assertEquals(service.get().getClass().getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The listener check comes after destroy, because a stop request alone only records the
        // stop and does not run the service's onDestroy.
        service.destroy();
        assertTrue(manager.deviceListeners.isEmpty());
    }

    @Test
    public void tensiometerSendsOneReadingAndSavesItsMac() throws Exception {
        start("inicioLifevitTensi", LifeVitTensiService.class, "tensiometro", new JSONArray(), true);
        page.cordova("broadcaster", "addEventListener", new JSONArray().put("CONEXION_TENSI_LIFEVIT_BPM-200"));
        // Status and readings are supplied only after the service has asked for device 0, the same
        // number the status event carries.
        Install.until(() -> manager.connectingTo.containsKey(0));

        // Status 2 with a mac: the test later expects this mac in the Dispositivos row.
        supply("{\"device\": 0, \"status\": 2, \"mac\": \"AA:BB:CC:DD:EE:01\"}");
        supply("{\"heart\": {\"systolic\": 135, \"diastolic\": 85, \"pulse\": 70}}");
        // The identical reading arrives a second time; the assertions below still expect one
        // stored value of each kind.
        supply("{\"heart\": {\"systolic\": 135, \"diastolic\": 85, \"pulse\": 70}}");
        // Waits for the last measure type and for the device row, since both are sent separately.
        Install.until(() -> stored("tension_diastolica").size() == 1 && backend.stored("42", "Dispositivos").length() == 1);

        assertEquals("[70]", stored("pulso").toString());
        assertEquals("[135]", stored("tension_sistolica").toString());
        assertEquals("AA:BB:CC:DD:EE:01", backend.stored("42", "Dispositivos").getJSONObject(0).getString("mac"));
        assertTrue(broadcast("nuevaMedida:pulso", "70"));
        // The connection broadcast, under the device's own event name, carries the status value 2.
        assertTrue(broadcast("CONEXION_TENSI_LIFEVIT_BPM-200", "2"));
        // The device list read back through the plug-in holds the mac, so the local copy was
        // updated as well as the server's.
        String devices = page.answer(page.cordova("SaludConectadaPlugin", "getDataFromBBDD", new JSONArray().put("DISPOSITIVOS")), 5000);
        assertTrue(devices, devices.contains("AA:BB:CC:DD:EE:01"));
        stop("pararLifevitTensi");
    }

    @Test
    public void tensiometerWithoutAStoredRowConnectsAndSendsItsReading() throws Exception {
        // the stored row is an oximeter's: the tensiometer has none yet
        start("inicioLifevitTensi", LifeVitTensiService.class, "oximetro", new JSONArray(), true);
        // A connection is still attempted even though no row matches the tensiometer.
        Install.until(() -> manager.connectingTo.containsKey(0));
        supply("{\"device\": 0, \"status\": 2, \"mac\": \"AA:BB:CC:DD:EE:01\"}");
        supply("{\"heart\": {\"systolic\": 135, \"diastolic\": 85, \"pulse\": 70}}");
        Install.until(() -> stored("tension_diastolica").size() == 1);
        stop("pararLifevitTensi");
    }

    @Test
    public void bluetoothOffShowsTheNotice() throws Exception {
        start("inicioLifevitTensi", LifeVitTensiService.class, "tensiometro", new JSONArray(), false);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With Bluetooth off, the service shows a notification and never asks for device 0.
        Install.until(() -> shadowOf(notifications).size() > 0);
        assertFalse(manager.connectingTo.containsKey(0));
        stop("pararLifevitTensi");
    }

    @Test
    public void oximeterSendsPulseAndOxygenWhenTheyChange() throws Exception {
        start("inicioLifevitOxy", LifeVitOxyService.class, "oximetro", new JSONArray(), true);
        supply("{\"device\": 2, \"status\": 2, \"mac\": \"AA:BB:CC:DD:EE:02\"}");
        // Oxygen stays at 97 while the pulse goes from 72 to 75, so pulso gets two values and
        // oxigeno only one.
        supply("{\"oximeter\": {\"spo2\": 97, \"lpm\": 72, \"pi\": 4}}");
        supply("{\"oximeter\": {\"spo2\": 97, \"lpm\": 75, \"pi\": 4}}");
        Install.until(() -> stored("pulso").size() == 2);

        assertEquals("[72, 75]", stored("pulso").toString());
        assertEquals("[97]", stored("oxigeno").toString());
        assertTrue(broadcast("nuevaMedida:pulso", "75"));
        stop("pararLifevitOxy");
    }

    @Test
    public void braceletSendsCurrentValuesAndItsHistory() throws Exception {
        start("inicioLifevitPulsi", LifeVitPulsiService.class, "pulsimetro", new JSONArray(), true);
        // History arrives before the connection status. Its entries go out through the Intervalos
        // endpoints, and the rates 64 and 66 end up among the stored pulse values.
        supply("{\"history\": {\"steps\": [{\"date\": 1765000000000, \"steps\": 900, \"calories\": 40, \"distance\": 0.6}],"
                + " \"heart\": [{\"date\": 1765000000000, \"heartRate\": 64}, {\"date\": 1765000600000, \"heartRate\": 66}]}}");
        supply("{\"device\": 1, \"status\": 2, \"mac\": \"AA:BB:CC:DD:EE:03\"}");
        supply("{\"steps\": {\"steps\": 1200, \"calories\": 50.5, \"distance\": 0.9}}");
        supply("{\"heartRate\": 75}");
        // The wait covers both current values and the pulse-interval request in the backend log.
        Install.until(() -> stored("pasos").contains("1200") && stored("pulso").contains("75")
                && backend.log().toString().contains("/Medidas/Tipos/pulso/Intervalos"));

        assertTrue(backend.log().toString(), backend.log().toString().contains("/Medidas/Tipos/pasos/Intervalos"));
        // Order is not checked, only that both history rates are among the pulse values.
        assertTrue(stored("pulso").toString(), stored("pulso").containsAll(java.util.Arrays.asList("64", "66")));
        assertTrue(broadcast("nuevaMedida:pulso", "75"));
        stop("pararLifevitPulsi");
    }

    @Test
    public void braceletWithoutAStoredRowConnectsAndSendsItsPulse() throws Exception {
        // the stored row is an oximeter's: the bracelet has none yet
        start("inicioLifevitPulsi", LifeVitPulsiService.class, "oximetro", new JSONArray(), true);
        supply("{\"device\": 1, \"status\": 2, \"mac\": \"AA:BB:CC:DD:EE:03\"}");
        supply("{\"heartRate\": 75}");
        Install.until(() -> stored("pulso").contains("75"));
        stop("pararLifevitPulsi");
    }

    @Test
    public void scaleSendsEachValueOfAWeighingOnce() throws Exception {
        // The profile passed to the inicio action gives the height of 170 that the imc below
        // depends on.
        JSONObject user = new JSONObject().put("datosPersonales", new JSONObject().put("fechaNacimiento", "1980-05-01")
                .put("sexo", "Hombre")).put("datosMedicos", new JSONObject().put("altura", 170));
        start("inicioLifevitBascula", LifeVitBasculaService.class, "bascula", new JSONArray().put(user), true);
        page.cordova("broadcaster", "addEventListener", new JSONArray().put("nuevaMedida:peso"));
        // The scale uses device 5.
        Install.until(() -> manager.connectingTo.containsKey(5));
        supply("{\"device\": 5, \"status\": 2, \"mac\": \"AA:BB:CC:DD:EE:04\"}");
        String weighing = "{\"scale\": {\"type\": 0, \"weight\": 70, \"fatPercentage\": 20, \"fatRawValue\": 14, \"waterPercentage\": 55}}";
        supply(weighing);
        // The first full weighing is stored before the variants are supplied.
        Install.until(() -> stored("peso").size() == 1 && stored("agua").size() == 1);
        // The same weighing is supplied without its type field and then again with it. The wait
        // and the assertions below expect exactly one more of each value, two in all.
        supply(weighing.replace("\"type\": 0, ", ""));
        supply(weighing);
        Install.until(() -> stored("peso").size() == 2 && stored("grasa").size() == 2 && stored("imc").size() == 2
                && stored("agua").size() == 2 && stored("peso_sin_grasa").size() == 2);

        // 70 kg at 20 % fat gives 70 × 0.8 = 56.0 kg without fat, and 70 / 1.70² = 24.22 for imc.
        assertEquals("[70.0, 70.0]", stored("peso").toString());
        assertEquals("[56.0, 56.0]", stored("peso_sin_grasa").toString());
        assertTrue(stored("imc").toString(), stored("imc").contains("24.22"));
        assertTrue(broadcast("nuevaMedida:peso", "70.0"));
        stop("pararLifevitBascula");
    }
}
