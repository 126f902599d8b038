/*
 * Drives each Bluetooth LE device service end to end: a cordova call on the page starts it, the
 * test builds the started service under Robolectric, connects a fake gatt with the listed services
 * and characteristics, pushes device bytes into it, and then checks what the stub backend stored
 * for user 42, which local broadcasts went out and what was written back to the device. setUp
 * gives every test a fresh install, a synced session and a receiver that records every Broadcast
 * action. start and stop are meant to be used in pairs, because stop destroys the one controller
 * that start keeps. posted, until and broadcast read the results that the services produce on
 * other threads.
 */
package com.evnomex.saludconectadaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evnomex.misanitas.BleHost;
import com.evnomex.misanitas.Page;
import com.evnomex.saludconectadaplugin.beurer.BeurerBandAS99Service;
import com.evnomex.saludconectadaplugin.beurer.BeurerBandService;
import com.evnomex.saludconectadaplugin.beurer.BeurerTermometerService;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.omron.OmronTensiometerService;
import com.evnomex.saludconectadaplugin.tempal.TempalTermometerService;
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
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The BLE device services, each started by its inicio* action and driven with the bytes its device
 * sends; Robolectric's Bluetooth shadows are the phone's Bluetooth stack.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDevicesTest {

    /**
     * Every test device uses this address: it is either stored with storeDevice or bonded under
     * it, and BleHost.connect targets it.
     */
    private static final String MAC = "A4:C1:38:5F:02:A5";

    private Backend backend;
    private Page page;
    /**
     * Holds only the most recently started service; starting a second service before stopping the
     * first leaves the first without a controller to destroy.
     */
    private ServiceController<? extends Service> controller;
    /**
     * Synchronized because the receiver adds entries on the main looper while broadcast() copies
     * the list; each entry reads action=data.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Must run before anything else so that the application singleton and its stores belong to
        // this test's Robolectric application.
        Install.fresh();
        // The backend's user id is 42, and posted and until read the measures stored under that
        // id.
        backend = Install.backend();
        BleHost.on();
        // Registering every Broadcast value means any action a service sends is recorded,
        // whichever device it comes from.
        IntentFilter filter = new IntentFilter();
        for (Broadcast broadcast : Broadcast.values()) {
            filter.addAction(broadcast.getValue());
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The data extra is kept as text so that broadcast() can match part of it, such as
                // a battery level or a JSON fragment.
                broadcasts.add(intent.getAction() + "=" + intent.getExtras().get("data"));
            }
        }, filter);
        page = Page.start();
        // Logs in against the backend and hands that session to sync, as the web app does after a
        // login, so the services have a user to post measures for.
        page.cordova("SaludConectadaPlugin", "sync", new JSONArray().put(Install.session(backend, Install.login(backend))));
        page.settle();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // ---- the phone's side: the plug-in starts the service, the web page stores the device ----

    private void storeDevice(String nombre, String fabricante, String tipo, String mac) throws Exception {
        // putOpt leaves out a null mac, so a device stored without one has no mac key at all; the
        // scanning test depends on this.
        JSONArray devices = new JSONArray().put(new JSONObject().put("nombre", nombre).put("fabricante", fabricante)
                .put("tipo", tipo).put("plataforma", "android").putOpt("mac", mac));
        // The list goes in as one JSON string under DISPOSITIVOS, and it overwrites any earlier
        // value for that key.
        page.cordova("SaludConectadaPlugin", "setDataFromBBDD", new JSONArray().put("DISPOSITIVOS").put(devices.toString()));
        page.settle();
    }

    /**
     * Calls the plug-in action, then walks the recorded start intents until one names the wanted
     * class; intents for other services are used up and dropped. Robolectric only records a
     * startService, so the matching intent is used to build and create the service and run
     * onStartCommand with flags 0 and startId 1.
     */
    private <T extends Service> T start(String action, Class<T> service) throws Exception {
        page.cordova("SaludConectadaPlugin", action, new JSONArray());
        page.settle();
        for (Intent started; (started = Page.nextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                // The plug-in stops a service before it starts it, so that stop is drained here;
                // otherwise stop() would read this stale stop instead of its own.
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
                    // the stop that comes before each start
                }
                ServiceController<T> built = Robolectric.buildService(service, started).create().startCommand(0, 1);
                controller = built;
                return built.get();
            }
        }
        // fail throws, so the return null after it is never reached.
        fail(action + " started no " + service.getSimpleName());
        return null;
    }

    /**
     * Checks that the action's next recorded stop names the service, then destroys the controller
     * so that onDestroy actually runs, because Robolectric only records the stop.
     */
    private void stop(String action, Class<? extends Service> service) throws Exception {
        page.cordova("SaludConectadaPlugin", action, new JSONArray());
        page.settle();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(service.getName(), stopped.getComponent().getClassName());
        controller.destroy();
    }

    // ---- what reached the server ----

    private List<String> posted(String tipo) throws Exception {
        // Keeps the valor of every stored measure of the given tipo, in stored order; a list
        // holding "135" prints as "[135]", which is what the tests compare.
        List<String> valores = new ArrayList<>();
        JSONArray medidas = backend.stored("42", "Medidas");
        for (int i = 0; i < medidas.length(); i++) {
            JSONObject medida = medidas.getJSONObject(i);
            if (tipo.equals(medida.getJSONObject("tipo").getString("nombre"))) {
                valores.add(medida.getString("valor"));
            }
        }
        return valores;
    }

    /** Waits until the server holds that many measures. */
    private void until(int count) throws Exception {
        // Counts measures of every type together, so until(3) after one pressure reading waits for
        // systolic, diastolic and pulse.
        Install.until(() -> backend.stored("42", "Medidas").length() >= count);
    }

    private boolean broadcast(String action, Object data) {
        // A null data matches any broadcast of the action; otherwise data only has to appear as a
        // substring, so 80 would also match a data of 800.
        for (String sent : new ArrayList<>(broadcasts)) {
            if (sent.startsWith(action + "=") && (data == null || sent.contains(String.valueOf(data)))) {
                return true;
            }
        }
        return false;
    }

    // ---- one test a device ----

    @Test
    public void omronSendsPressureAndPulseSetsTheTimeAndReportsTheBattery() throws Exception {
        storeDevice("HEM-9210T", "Omron", "tensiometro", MAC);
        start("inicioOmronTensi", OmronTensiometerService.class);
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject(
                "{'180A': ['2A29'], '1810': ['2A49', '2A35'], '1805': ['2A2B'], '180F': ['2A19']}"));
        // Connecting sends the device's connection broadcast with 2 in its data; the scanning test
        // expects 5 before any device is found.
        assertTrue(broadcast("CONEXION_TENSI_OMRON_HEM-9210T", 2));

        // The device pushes a time value, and the service answers by writing ten bytes whose first
        // two hold the current year, low byte first; the assertion rebuilds it as low | high << 8.
        BleHost.send(gatt, "2A2B", 0xE8, 0x07, 1, 1, 0, 0, 0, 1, 0, 0);
        byte[] time = BleHost.written(gatt);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(10, time.length);
        assertEquals(year, (time[0] & 0xFF) | (time[1] & 0xFF) << 8);

        BleHost.send(gatt, "2A19", 80);
        // broadcasts.toString() is the failure message, so a failing run shows every broadcast
        // that was received.
        assertTrue(broadcasts.toString(), broadcast("BATERIA_TENSI_OMRON", 80));

        // flags, systolic 135, diastolic 85, mean, 2026-12-01 08:30:00, pulse 72
        BleHost.send(gatt, "2A35", 0x1E, 135, 0, 85, 0, 100, 0, 0xEA, 0x07, 12, 1, 8, 30, 0, 72, 0, 0, 0, 0);
        // One pressure frame yields three measures, so the wait is for three.
        until(3);
        assertEquals("[135]", posted("tension_sistolica").toString());
        assertEquals("[85]", posted("tension_diastolica").toString());
        assertEquals("[72]", posted("pulso").toString());
        // The measure's fecha comes from the frame's own timestamp, not from the time it was
        // received.
        assertTrue(backend.stored("42", "Medidas").getJSONObject(0).getString("fecha").startsWith("2026-12-01T08:30:00"));
        assertTrue(broadcast("nuevaMedida:tension_sistolica", "\"valor\":\"135\""));

        stop("pararOmronTensi", OmronTensiometerService.class);
        // Stopping the service closes its gatt.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void tempalSendsTemperatureAndBatteryAndWarnsOfAnUnusualReading() throws Exception {
        storeDevice("STP-MB01-1", "Temppal", "termometro", MAC);
        TempalTermometerService service = start("inicioTermometroTempal", TempalTermometerService.class);
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject("{'C050': ['C05A']}"));
        // On connect the service writes the two bytes 1, 1 to the device.
        assertEquals("[1, 1]", Arrays.toString(BleHost.written(gatt)));
        Thread.sleep(1200); // the service forgets its last reading 1 s after it starts

        // Each frame holds two big-endian pairs: 0x0F50 = 3920 mV, and 0x0E4C = 3660 hundredths,
        // which is 36.60 °C.
        BleHost.send(gatt, "C05A", 0x0F, 0x50, 0x0E, 0x4C); // 3920 mV, 36.60 °C
        until(1);
        assertTrue(broadcast("BATERIA_TERMOMETRO_TEMPAL", 3920));
        BleHost.send(gatt, "C05A", 0x0F, 0x50, 0x0E, 0x4D); // 36.61 °C: the same reading
        BleHost.send(gatt, "C05A", 0x0F, 0x50, 0x0C, 0xE4); // 33.00 °C: not on the skin
        BleHost.send(gatt, "C05A", 0x0F, 0x50, 0x0D, 0x48); // 34.00 °C: sent, and unusual
        // Only two of the four frames reach the server, because the near repeat and the off-skin
        // reading are dropped, so until(2) waits for 36.6 and 34.0.
        until(2);
        assertEquals("[36.6, 34.0]", posted("temperatura").toString());

        // the task the service's timer runs two minutes after an unusual reading
        Class<?> task = Class.forName(TempalTermometerService.class.getName() + "$ShowNotifTemp");
        // ShowNotifTemp is an inner class, so its constructor takes the service it belongs to;
        // running it directly skips the timer's two-minute wait.
        java.lang.reflect.Constructor<?> constructor = task.getDeclaredConstructor(TempalTermometerService.class);
        constructor.setAccessible(true);
        ((Runnable) constructor.newInstance(service)).run();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (android.app.Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Any posted notification with this title passes the test; others are ignored.
            shown |= "Lectura de temperatura inusual".equals(String.valueOf(notification.extras.get(android.app.Notification.EXTRA_TITLE)));
        }
        assertTrue(shown);

        stop("pararTermometroTempal", TempalTermometerService.class);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void beurerFt95SendsEachNewTemperatureOnce() throws Exception {
        // Bonds a device named FT95 instead of storing one; the service finds it among the bonded
        // devices.
        BleHost.bond("FT95", MAC);
        start("inicioBeurerTermometro", BeurerTermometerService.class);
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject("{'1809': ['2A1C']}"));
        // [2, 0] is the standard descriptor value for enabling indications on the temperature
        // characteristic.
        assertEquals("[2, 0]", Arrays.toString(BleHost.written(gatt)));

        // Flags 0, a three-byte little-endian mantissa 0x00016D = 365 and an exponent byte 0xFF =
        // -1 give 36.5; 0x0172 and 0x0186 give 37.0 and 39.0 in the same way.
        BleHost.send(gatt, "2A1C", 0x00, 0x6D, 0x01, 0x00, 0xFF); // 36.5 °C
        until(1);
        BleHost.send(gatt, "2A1C", 0x00, 0x6D, 0x01, 0x00, 0xFF); // the same reading again
        // Gives the repeated reading time to be handled before the next one arrives; the final
        // list shows that it produced no measure.
        Thread.sleep(1500);
        BleHost.send(gatt, "2A1C", 0x00, 0x72, 0x01, 0x00, 0xFF); // 37.0 °C
        until(2);
        assertEquals("[36.5, 37.0]", posted("temperatura").toString());
        assertTrue(broadcast("nuevaMedida:temperatura", "\"valor\":\"37.0\""));

        stop("pararBeurerTermometro", BeurerTermometerService.class);
        // Sent after the stop; the sleep and settle give it time to show up if the service still
        // handled it.
        BleHost.send(gatt, "2A1C", 0x00, 0x86, 0x01, 0x00, 0xFF); // 39.0 °C, after the stop
        Thread.sleep(1500);
        page.settle();
        assertEquals("[36.5, 37.0]", posted("temperatura").toString());
        assertFalse(broadcast("nuevaMedida:temperatura", "\"valor\":\"39.0\""));
    }

    @Test
    public void beurerAs97SendsPulseAndActivityAndAsksForThePreviousDays() throws Exception {
        BleHost.bond("AS97", MAC);
        start("inicioBeurerPulsi", BeurerBandService.class);
        String custom1 = "7905FF01-B5CE-4E99-A40F-4B1E122D00D0";
        String custom2 = "7905FF02-B5CE-4E99-A40F-4B1E122D00D0";
        // The vendor service carries three characteristics; custom1 and custom2 are the two this
        // test pushes frames on.
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject("{'180D': ['2A37'], 'D0A2FF00-2996-D38B-E214-86515DF5A1DF': ['"
                + custom1 + "', '" + custom2 + "', '7905FF04-B5CE-4E99-A40F-4B1E122D00D0']}"));
        Calendar day = Calendar.getInstance();
        // Right after connect, the service's request to the band carries today's day of the month
        // in byte 7.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), BleHost.written(gatt)[7]);

        // Heart-rate flags 0 mean a one-byte value, here 150.
        BleHost.send(gatt, "2A37", 0x00, 150);
        // 2026-11-30: 8000 steps, 350 calories, 5.25 km
        BleHost.send(gatt, custom2, 0xDE, 0x02, 0x01, 0xFE, 0x07, 0xEA, 11, 30, 0, 0, 0x1F, 0x40, 0, 0, 0x01, 0x5E, 0x02, 0x0D, 0, 0);
        // Four measures: one pulse plus steps, calories and distance. In the activity frame,
        // 0x1F40 = 8000 steps, 0x015E = 350 calories and 0x020D = 525, which is posted as 5.25 km.
        until(4);
        assertEquals("[150]", posted("pulso").toString());
        assertEquals("[8000]", posted("pasos").toString());
        assertEquals("[350]", posted("calorias").toString());
        assertEquals("[5.25]", posted("distancia").toString());

        BleHost.send(gatt, custom1, 0xDE, 0x02, 0x01, 0xED); // the band acknowledges: next, the day before
        // After each acknowledgement, byte 7 of the next request moves back one day; Calendar.add
        // handles the turn of a month.
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(day.get(Calendar.DAY_OF_MONTH), BleHost.written(gatt)[7]);

        stop("pararBeurerPulsi", BeurerBandService.class);
        // A pulse sent after the stop must neither be posted nor broadcast.
        BleHost.send(gatt, "2A37", 0x00, 77); // after the stop
        Thread.sleep(1000);
        page.settle();
        assertEquals("[150]", posted("pulso").toString());
        assertFalse(broadcast("nuevaMedida:pulso", "\"valor\":\"77\""));
    }

    @Test
    public void beurerAs99SendsLivePulseAndTodaysActivity() throws Exception {
        BleHost.bond("AS99", MAC);
        start("inicioBeurerPulseraAS99", BeurerBandAS99Service.class);
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject("{'180D': ['2A37'], '6006': ['8001', '8002'], '7006': ['8004']}"));
        // On connect the service writes the single byte 3.
        assertEquals("[3]", Arrays.toString(BleHost.written(gatt)));

        // A zero pulse is not posted, so the one measure that until(1) waits for is the 140.
        BleHost.send(gatt, "2A37", 0x00, 0);   // no pulse yet
        BleHost.send(gatt, "2A37", 0x00, 140);
        until(1);
        assertEquals("[140]", posted("pulso").toString());

        BleHost.send(gatt, "8002", 0x01); // the band answers the date: today's activity is asked for
        // today: 10000 steps, 2500 cal/1000, 7300 m/1000
        BleHost.send(gatt, "8002", 0x6F, 0x57, 0x80, 0x14, 0, 0x10, 0x27, 0, 0, 0xC4, 0x09, 0, 0, 0x84, 0x1C, 0, 0, 0, 0, 0x8F);
        // The values are little-endian: 0x2710 = 10000 steps, 0x09C4 = 2500, posted as 2.5
        // calories, and 0x1C84 = 7300, posted as 7.3 distance.
        until(4);
        assertEquals("[10000]", posted("pasos").toString());
        assertEquals("[2.5]", posted("calorias").toString());
        assertEquals("[7.3]", posted("distancia").toString());

        stop("pararBeurerPulseraAS99", BeurerBandAS99Service.class);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void beurerAs99StoppedBeforeTheBandComesInRangeClosesItsConnection() throws Exception {
        BluetoothDevice band = BleHost.bond("AS99", MAC);
        start("inicioBeurerPulseraAS99", BeurerBandAS99Service.class);
        stop("pararBeurerPulseraAS99", BeurerBandAS99Service.class);
        // The service opens its gatt before the band is ever in range, and that first gatt must be
        // closed by the stop.
        assertTrue(shadowOf(shadowOf(band).getBluetoothGatts().get(0)).isClosed());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void omronAndTempalStartedWithBluetoothOffStopQuietly() throws Exception {
        // With the adapter off, start and stop must complete without throwing; their own checks
        // are the only assertions.
        BleHost.adapter().disable();
        start("inicioOmronTensi", OmronTensiometerService.class);
        stop("pararOmronTensi", OmronTensiometerService.class);
        start("inicioTermometroTempal", TempalTermometerService.class);
        stop("pararTermometroTempal", TempalTermometerService.class);
    }

    @Test
    public void omronWithoutAStoredMacScansForItsNameKeepsTheMacAndStampsUndatedMeasuresNow() throws Exception {
        // The device is stored without a mac, so the service has to find it by scanning.
        storeDevice("HEM-9210T", "Omron", "tensiometro", null);
        start("inicioOmronTensi", OmronTensiometerService.class);
        assertTrue(broadcast("CONEXION_TENSI_OMRON_HEM-9210T", 5));
        // Two advertisers whose names differ only in the last character; the later assertions show
        // that only the second is taken.
        BluetoothDevice other = BleHost.adapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("BLEsmart_0000011AB0495F02A5DD");
        BluetoothDevice device = BleHost.adapter().getRemoteDevice(MAC);
        shadowOf(device).setName("BLEsmart_0000011AB0495F02A5DC");
        BluetoothAdapter.LeScanCallback scan = shadowOf(BleHost.adapter()).getSingleLeScanCallback();
        scan.onLeScan(other, -70, new byte[0]);
        scan.onLeScan(device, -60, new byte[0]);
        // The found address is sent to the backend's Dispositivos and also kept in the page's
        // DISPOSITIVOS entry.
        Install.until(() -> backend.stored("42", "Dispositivos").length() == 1);
        assertEquals(MAC, backend.stored("42", "Dispositivos").getJSONObject(0).getString("mac"));
        String kept = page.answer(page.cordova("SaludConectadaPlugin", "getDataFromBBDD", new JSONArray().put("DISPOSITIVOS")), 5000);
        assertTrue(kept, kept.contains(MAC));

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the scan period: then it connects
        // The device that was not chosen never got a connection.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject(
                "{'180A': ['2A29'], '1810': ['2A49', '2A35'], '1805': ['2A2B'], '180F': ['2A19']}"));
        // All the date bytes in this frame are zero, so the measure is stamped with the current
        // date.
        BleHost.send(gatt, "2A35", 0x1E, 120, 0, 80, 0, 93, 0, 0, 0, 0, 0, 0, 0, 0, 65, 0, 0, 0, 0);
        until(3);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(backend.stored("42", "Medidas").getJSONObject(0).getString("fecha").startsWith(today));
    }

    @Test
    public void omronSendsOneRequestAtATimeAndSubscribesAgainAfterADropBeforeAnAnswer() throws Exception {
        storeDevice("HEM-9210T", "Omron", "tensiometro", MAC);
        start("inicioOmronTensi", OmronTensiometerService.class);
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject(
                "{'180A': ['2A29'], '1810': ['2A49', '2A35'], '1805': ['2A2B'], '180F': ['2A19']}"));
        // Keeps the service's callback and installs an empty one, so the simulated device does not
        // answer the service's writes.
        BluetoothGattCallback service = shadowOf(gatt).getGattCallback();
        BluetoothGattCharacteristic time = gatt.getService(BleHost.uuid("1805")).getCharacteristic(BleHost.uuid("2A2B"));
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { }); // the device does not answer yet
        // Calling onCharacteristicChanged directly stands in for a notification from the time
        // characteristic.
        service.onCharacteristicChanged(gatt, time);
        byte[] firstWrite = BleHost.written(gatt);
        service.onCharacteristicChanged(gatt, time); // its time write waits for the answer to the first
        // Getting the same array back shows that no new write reached the gatt while the first was
        // unanswered.
        assertSame(firstWrite, BleHost.written(gatt));

        shadowOf(gatt).setGattCallback(service);
        shadowOf(gatt).notifyDisconnection(MAC); // gone before answering
        shadowOf(gatt).notifyConnection(MAC);    // back: its services are found and subscribed again
        // After reconnecting, the latest write is [2, 0] again, the subscribe value, which shows
        // the service subscribed afresh.
        assertEquals("[2, 0]", Arrays.toString(BleHost.written(gatt)));
    }

    @Test
    public void tempalStoppedWhileScanningStopsTheScan() throws Exception {
        // No device is stored, so the service starts a scan and registers exactly one scan
        // callback.
        start("inicioTermometroTempal", TempalTermometerService.class);
        BluetoothLeScanner scanner = BleHost.adapter().getBluetoothLeScanner();
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        stop("pararTermometroTempal", TempalTermometerService.class);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void beurerAs99ReadsItsHeartAndStepHistoryThenClearsIt() throws Exception {
        BleHost.bond("AS99", MAC);
        start("inicioBeurerPulseraAS99", BeurerBandAS99Service.class);
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject("{'180D': ['2A37'], '6006': ['8001', '8002'], '7006': ['8004']}"));
        BleHost.send(gatt, "8002", 0x01);                                   // date set: today's activity is asked for
        BleHost.send(gatt, "8002", 0x6F, 0x57, 0x80, 0x00, 0x00, 0x8F);       // nothing for today: heart records?
        BleHost.send(gatt, "8002", 0x6F, 0x59, 0x80, 0x02, 0x00, 0x02, 0x00, 0x8F); // two
        // 2026-12-14 10:00 and 10:05 (band seconds + 7 h), 72 and 150 bpm
        BleHost.send(gatt, "8002", 0x6F, 0x5B, 0x80, 0x07, 0, 0x01, 0x00, 0xB0, 0x5B, 0x1F, 0x6B, 72, 0x8F);
        BleHost.send(gatt, "8002", 0x6F, 0x5B, 0x80, 0x07, 0, 0x02, 0x00, 0xDC, 0x5C, 0x1F, 0x6B, 150, 0x8F);
        until(2);
        // Both heart records are posted in the order they arrived.
        assertEquals("[72, 150]", posted("pulso").toString());

        BleHost.send(gatt, "8002", 0x6F, 0x5A, 0x80, 0x00, 0x00, 0x8F);       // heart records cleared: step records?
        BleHost.send(gatt, "8002", 0x6F, 0x52, 0x80, 0x02, 0x00, 0x01, 0x00, 0x8F); // one
        // 2026-12-14 10:00: 5000 steps, 1200 calories, distance 0x000110 = 272 in two frames
        BleHost.send(gatt, "8002", 0x6F, 0x54, 0x80, 0x16, 0, 0x01, 0x00, 0xB0, 0x5B, 0x1F, 0x6B,
                0x88, 0x13, 0, 0, 0xB0, 0x04, 0, 0, 0x10);
        BleHost.send(gatt, "8002", 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x8F);
        // The day read from the history is kept in the shared preferences file medidaDataAS99
        // under lastMedidas, as a JSON object.
        JSONObject day = new JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("medidaDataAS99", 0)
                .getString("lastMedidas", "{}"));
        assertEquals(5000, day.getInt("steps"));
        assertEquals(1200, day.getInt("calories"));
        assertEquals(272, day.getInt("distance"));
        assertEquals(1797242400000L, day.getLong("date"));
    }

    @Test
    public void beurerAs99StepHistoryEndingOnANewDaySendsTheDayBeforeAndKeepsTheNewOne() throws Exception {
        BleHost.bond("AS99", MAC);
        start("inicioBeurerPulseraAS99", BeurerBandAS99Service.class);
        BluetoothGatt gatt = BleHost.connect(MAC, new JSONObject("{'180D': ['2A37'], '6006': ['8001', '8002'], '7006': ['8004']}"));
        BleHost.send(gatt, "8002", 0x01);                                   // date set: today's activity is asked for
        BleHost.send(gatt, "8002", 0x6F, 0x57, 0x80, 0x00, 0x00, 0x8F);       // nothing for today: heart records?
        BleHost.send(gatt, "8002", 0x6F, 0x59, 0x80, 0x02, 0x00, 0x00, 0x00, 0x8F); // none: step records?
        BleHost.send(gatt, "8002", 0x6F, 0x52, 0x80, 0x02, 0x00, 0x02, 0x00, 0x8F); // two
        // 2026-12-14 10:00: 5000 steps, 1200 calories, distance 0x000110 = 272
        BleHost.send(gatt, "8002", 0x6F, 0x54, 0x80, 0x16, 0, 0x01, 0x00, 0xB0, 0x5B, 0x1F, 0x6B,
                0x88, 0x13, 0, 0, 0xB0, 0x04, 0, 0, 0x10);
        BleHost.send(gatt, "8002", 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x8F);
        // 2026-12-15 10:00: 3000 steps, 700 calories, distance 0x000220 = 544
        BleHost.send(gatt, "8002", 0x6F, 0x54, 0x80, 0x16, 0, 0x02, 0x00, 0x30, 0xAD, 0x20, 0x6B,
                0xB8, 0x0B, 0, 0, 0xBC, 0x02, 0, 0, 0x20);
        BleHost.send(gatt, "8002", 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x8F);
        // Three measures are posted for the earlier day: steps, calories and distance; the later
        // day is only kept.
        until(3);
        assertEquals("[5000]", posted("pasos").toString());
        // Distance is posted divided by 1000 (272 becomes 0.272), while the kept day stores the
        // raw 544.
        assertEquals("[0.272]", posted("distancia").toString());
        JSONObject day = new JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("medidaDataAS99", 0)
                .getString("lastMedidas", "{}"));
        assertEquals(3000, day.getInt("steps"));
        assertEquals(544, day.getInt("distance"));
        assertEquals(1797328800000L, day.getLong("date"));
    }
}
