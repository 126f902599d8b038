/*
 * Runs the spirometer service through the Cordova plug-in. Setup starts a backend and a page,
 * registers the spirometer event listeners and stores a signed-in session. start() runs
 * inicioSmartoneEspirometro and builds the service from the intent it started. The device side is
 * played through DeviceManager's device* calls with the SDK test's frame, flows and results
 * builders. Results are then checked at the backend, in the page's broadcast scripts and in the
 * stored device row.
 */
package com.evnomex.saludconectadaplugin.smartone;

import static com.zalsaren.smartonesdk.ParserTest.flows;
import static com.zalsaren.smartonesdk.ParserTest.frame;
import static com.zalsaren.smartonesdk.ParserTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.evnomex.misanitas.Page;
import com.evnomex.saludconectadaplugin.Install;
import com.evnomex.stubs.backend.Backend;
import com.zalsaren.smartonesdk.DeviceInfo;
import com.zalsaren.smartonesdk.DeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** inicioSmartoneEspirometro through the Cordova plug-in, with the spirometer played through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartOneEspirometroServiceTest {

    private Backend backend;
    private Page page;

    @Before
    public void startBackendAndPage() throws Exception {
        Install.fresh();
        backend = Install.backend();
        page = Page.start();
        // Each registration is answered before the next one, so all five listeners are in place
        // before any test starts the service.
        for (String event : new String[]{"spirometerInformationFlow", "informacionEspirometro:actual_porcentaje",
                "informacionEspirometro:mensaje_resultado", "nuevaMedida:fev1:Guardado", "nuevaMedida:pefGuardado"}) {
            page.answer(page.cordova("broadcaster", "addEventListener", new JSONArray().put(event)), 5000);
        }
        // The session goes in through setDataFromBBDD under SESION instead of through sync.
        store("SESION", Install.session(backend, Install.login(backend)).toString());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void store(String key, String value) throws Exception {
        page.answer(page.cordova("SaludConectadaPlugin", "setDataFromBBDD", new JSONArray().put(key).put(value)), 5000);
    }

    private ServiceController<SmartOneEspirometroService> start(JSONObject user) throws Exception {
        page.cordova("SaludConectadaPlugin", "inicioSmartoneEspirometro", new JSONArray().put(user));
        // settle runs the plug-in work, so the service start is recorded before it is read.
        page.settle();
        Intent started = Page.nextStartedService();
        assertEquals(SmartOneEspirometroService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(SmartOneEspirometroService.class, started).create().startCommand(0, 1);
    }

    private void await(String what, Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 10 s and settles the page on each pass, plus once at the
        // end, so queued broadcasts reach page.scripts().
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            page.settle();
            Thread.sleep(50);
        }
        page.settle();
    }

    private String events() {
        // All scripts are joined into one text, so tests can search every event with contains.
        return String.join("\n", page.scripts());
    }

    @Test
    public void testsTwoBlowsAndSavesTheBestFev1AndPef() throws Exception {
        Context app = page.activity.getApplicationContext();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Stores a device row of type espirometro for the service to find.
        store("DISPOSITIVOS", new JSONArray().put(new JSONObject().put("nombre", "SmartOne").put("fabricante", "Smartone")
                .put("tipo", "espirometro").put("plataforma", "android")).toString());
        // Born 40 years and one month ago, so the age is 40 whatever the run date; %tF formats it
        // as yyyy-MM-dd.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -40);
        born.add(Calendar.MONTH, -1);
        JSONObject user = new JSONObject()
                .put("datosPersonales", new JSONObject().put("sexo", "Hombre").put("etnia", "caucasian")
                        .put("fechaNacimiento", String.format(Locale.ROOT, "%tF", born)))
                .put("datosMedicos", new JSONObject().put("altura", "180").put("peso", "80"));
        ServiceController<SmartOneEspirometroService> service = start(user);

        DeviceManager spirometer = DeviceManager.getInstance(app);
        // The advertised value " 1234 " has spaces, but the stored row expects extra "1234".
        spirometer.deviceAdvertising(new DeviceInfo("C0:FF:EE:00:00:01", "Smartone", "4", " 1234 ", "SO-004-1234"));
        // Polls until the device side accepts the connection.
        await("the connection", () -> spirometer.deviceAcceptsConnection(10, "3.7", "1.0"));
        spirometer.deviceNotifies(frame(5));
        spirometer.deviceNotifies(flows(200, 600, 950, 700, 500, 400));
        spirometer.deviceNotifies(results(80, 950, 410, 90, 2500));
        // A second blow follows, this time without a flow frame.
        spirometer.deviceNotifies(frame(5));
        spirometer.deviceNotifies(results(90, 900, 420, 100, 2600));
        // Waits for the pef-saved event and at least six measures, since they arrive
        // independently.
        await("the saved results", () -> events().contains("nuevaMedida:pefGuardado")
                && backend.stored("42", "Medidas").length() >= 6);

        // ECSC 1993, man of 40 and 1.80 m: FEV1 4.09 L, PEF 9.482 L/s = 568.92 L/min
        // after the login: the device PUT, then the six measures (the backend takes only the token it issued)
        List<String> measure = Collections.nCopies(6, "POST /Usuarios/42/Medidas -> 201");
        List<String> expectedLog = new ArrayList<>(Collections.singletonList("PUT /Usuarios/42/Dispositivos/SmartOne -> 200"));
        expectedLog.addAll(measure);
        List<String> log = backend.log();
        // subList(1) skips entry 0, the login request.
        assertEquals(expectedLog, log.subList(1, log.size()));
        JSONObject device = backend.stored("42", "Dispositivos").getJSONObject(0);
        // The backend assigns id, so it is removed before comparing.
        device.remove("id");
        assertEquals(new JSONObject().put("nombre", "SmartOne").put("fabricante", "Smartone").put("tipo", "espirometro")
                .put("plataforma", "android").put("mac", "C0:FF:EE:00:00:01").put("extra", "1234").toString(), device.toString());
        // the six measures go out in parallel: compare them by type
        JSONObject valores = new JSONObject();
        JSONArray medidas = backend.stored("42", "Medidas");
        for (int m = 0; m < medidas.length(); m++) {
            JSONObject medida = medidas.getJSONObject(m);
            assertEquals("SO", medida.getString("device"));
            valores.put(medida.getJSONObject("tipo").getString("nombre"), Double.parseDouble(medida.getString("valor")));
        }
        // Pairs of type and value, each compared within 0.01: 4.2 / 4.09 = 102.69 % and 570 /
        // 568.92 = 100.19 %; the pef of 570 comes from the larger peak, 950 over 900.
        String[] expected = {"fev1", "4.2", "porcentaje_fev1", "102.69", "valor_teorico_fev1", "4.09",
                "pef", "570", "porcentaje_pef", "100.19", "valor_teorico_pef", "568.92"};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], Double.parseDouble(expected[i + 1]), valores.getDouble(expected[i]), 0.01);
        }
        String events = events();
        assertTrue(events, events.contains("deviceFound") && events.contains("deviceConnected") && events.contains("testStarted"));
        // 950 cL/s = 570 L/min, 100.19 % of the predicted PEF
        assertTrue(events, events.contains("actualPercentageOfTarget\\\":100.18"));
        assertTrue(events, events.contains("QUALITY_MESSAGE_GoodBlow") && events.contains("QUALITY_MESSAGE_GoodSession"));
        assertTrue(events, events.contains("nuevaMedida:fev1:Guardado"));

        // The stop action is called with null arguments.
        page.cordova("SaludConectadaPlugin", "pararSmartoneEspirometro", null);
        page.settle();
        assertEquals(SmartOneEspirometroService.class.getName(),
                shadowOf(page.activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Settling after destroy delivers the deviceDisconnected broadcast.
        page.settle();
        assertTrue(events(), events().contains("deviceDisconnected"));
    }

    @Test
    public void startsWithTheDefaultsForEmptyProfileValues() throws Exception {
        Context app = page.activity.getApplicationContext();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        // Birth date, height and weight are all empty strings. The test passes once the Bluetooth
        // state is reported, which shows startup got past them.
        JSONObject user = new JSONObject().put("datosPersonales", new JSONObject().put("sexo", "Mujer").put("fechaNacimiento", ""))
                .put("datosMedicos", new JSONObject().put("altura", "").put("peso", ""));
        ServiceController<SmartOneEspirometroService> service = start(user);
        await("the Bluetooth state", () -> events().contains("bluetoothIsPoweredOFF"));
        service.destroy();
    }

    @Test
    public void reportsBluetoothOff() throws Exception {
        Context app = page.activity.getApplicationContext();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        // Only an empty datosPersonales is given, and there is no datosMedicos at all.
        ServiceController<SmartOneEspirometroService> service = start(new JSONObject().put("datosPersonales", new JSONObject()));
        await("the Bluetooth state", () -> events().contains("bluetoothIsPoweredOFF"));
        service.destroy();
    }
}
