/*
 * Drives the SHealth Cordova plugin's actions through a started Page and checks the JSON each
 * action answers with. Before every test, HealthDataStore is given the DATA records and
 * permissions and a new Page is started. call posts one exec, waits for its answer and unwraps the
 * first argument; query and connectAndAuthorize are built on top of it. Data tests connect and
 * authorize first, because before connecting, and without a granted type, queries answer an error
 * or an empty array, as the last tests show.
 */
package com.evnomex.saludconectadashealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evnomex.misanitas.Page;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The SHealth Cordova jobs through the bridge, against the Samsung Health stand-in's supplied records. */
@RunWith(RobolectricTestRunner.class)
public class SHealthTest {
    /**
     * Type names that serve both as keys of DATA's permissions and records maps and as the
     * dataType sent by query.
     */
    private static final String STEPS = "com.samsung.shealth.step_daily_trend";
    private static final String EXERCISE = "com.samsung.health.exercise";
    private static final String SLEEP = "com.samsung.health.sleep_stage";
    private static final String ECG = "com.samsung.health.electrocardiogram";
    private static final String HEART = "com.samsung.health.heart_rate";
    /**
     * DATA is lenient org.json text, with unquoted keys and single-quoted strings. Every type
     * except HEART is marked true, so a request for HEART is refused. Each deviceuuid points into
     * devices except 'gone', which has no entry. The records are chosen so that each query keeps
     * some of them and drops others, as the tests assert.
     */
    private static final String DATA = "{permissions: {'" + STEPS + "': true, '" + EXERCISE + "': true, '" + SLEEP + "': true, '"
            + ECG + "': true, '" + HEART + "': false},"
            + " devices: {w1: {model: 'Watch', manufacturer: 'Samsung'}},"
            + " records: {'" + STEPS + "': ["
            + "  {day_time: 1709337600000, count: 8100, source_type: -2},"                    // 2024-03-02
            + "  {day_time: 1709251200000, count: 5200, source_type: -2, deviceuuid: 'w1'},"  // 2024-03-01
            + "  {day_time: 1709337600000, count: 3000, source_type: 0, deviceuuid: 'w1'},"   // one device's own count
            + "  {day_time: 1709596800000, count: 9999, source_type: -2}],"                   // 2024-03-05, after the range
            + " '" + EXERCISE + "': [{start_time: 1709290800000, duration: 30000, exercise_type: 1001},"
            + "  {start_time: 1709377200000, duration: 1800000, exercise_type: 1002, count_type: 30001, count: 4200, calorie: 350.5}],"
            + " '" + SLEEP + "': [{start_time: 1709334000000, end_time: 1709337600000, stage: 40002, deviceuuid: 'w1'},"
            + "  {start_time: 1709337600000, end_time: 1709341200000, stage: 40003, deviceuuid: 'w1'},"
            + "  {start_time: 1709341200000, end_time: 1709344800000, stage: 40004, deviceuuid: 'gone'}],"
            + " '" + ECG + "': [{start_time: 1709380800000, end_time: 1709380830000, mean_heart_rate: 72, sample_frequency: 500,"
            + "  comment: 'Sinus rhythm', deviceuuid: 'w1'}]}}";

    /**
     * Replaced before every test by start.
     */
    private Page page;

    /**
     * Supplies DATA first and then starts a new Page, so each test begins from the same records
     * and with its own page.
     */
    @Before
    public void start() throws Exception {
        HealthDataStore.supply(new JSONObject(DATA));
        page = Page.start();
    }

    /** Posts the page's exec call and returns the first value of its answer. */
    private Object call(String action, Object... args) throws Exception {
        // page.cordova returns the callback id; answer waits up to 5000 for the callback script
        // with that id, and the assertion fails when none arrives.
        String id = page.cordova("SHealth", action, new JSONArray(Arrays.asList(args)));
        String script = page.answer(id, 5000);
        assertNotNull(action + " got no answer", script);
        // The answer is a script ending in ...,true,1,[args],false);. The text from the '[' after
        // ",1," up to the last ",false)" is the argument array, so only answers with status 1 and
        // a closed callback parse. For ",true,1,[{"code":1}],false);" the result is the object
        // {"code":1}.
        return new JSONArray(script.substring(script.indexOf(",1,[") + 3, script.lastIndexOf(",false)"))).get(0);
    }

    /**
     * Queries one type over a fixed window that holds the step records stamped 1709251200000 and
     * 1709337600000 but not 1709596800000; ascending selects oldest-first order.
     */
    private Object query(String type, String measure, boolean ascending) throws Exception {
        return call("query", new JSONObject().put("dataType", type).put("measure", measure)
                .put("startDate", "2024-02-29T12:00:00.000Z").put("endDate", "2024-03-04T12:00:00.000Z").put("ascending", ascending));
    }

    /**
     * Both answers must be 1. connectToSHealth answers an object with code 1, and
     * requestAuthorization answers the bare number 1 when at least one requested type is granted;
     * HEART alone gets 0 in allPermissionsRejectedAnswersZero.
     */
    private void connectAndAuthorize(String... types) throws Exception {
        assertEquals(1, ((JSONObject) call("connectToSHealth")).getInt("code"));
        assertEquals(1, call("requestAuthorization", new JSONArray(Arrays.asList(types))));
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        JSONObject connected = (JSONObject) call("connectToSHealth");
        assertEquals("success", connected.getString("status"));
        assertEquals(1, connected.getInt("code"));
        // disconnect reports code 2, distinct from the code 1 of the connect.
        assertEquals(2, ((JSONObject) call("disconnect")).getInt("code"));
    }

    @Test
    public void queryBeforeConnectingAnswersItsOwnCall() throws Exception {
        // Without connecting, getStatusAuth is 0, and a query still gets an answer of its own: an
        // object with status error and code 14 instead of a data array.
        assertEquals(0, call("getStatusAuth"));
        JSONObject answer = (JSONObject) query(STEPS, "count", false);
        assertEquals("error", answer.getString("status"));
        assertEquals(14, answer.getInt("code"));
    }

    @Test
    public void asksForKnownTypesAndChecksThem() throws Exception {
        // The unknown type is requested together with a granted type and a refused one; the
        // request still answers 1 because STEPS is granted.
        connectAndAuthorize(STEPS, HEART, "com.samsung.health.unknown");
        assertEquals(1, call("checkPermission", STEPS));
        assertEquals(0, call("checkPermission", HEART));
        assertEquals(1, call("getStatusAuth"));
        // getLogsPlugin returns the plugin's log entries. The unknown type is logged with code 13
        // and a text naming it, and an entry with code 97 is also expected.
        String logs = call("getLogsPlugin").toString();
        assertTrue(logs, logs.contains("\"code\":13,") && logs.contains("Unidentified com.samsung.health.unknown permission"));
        assertTrue(logs, logs.contains("\"code\":97,"));
    }

    @Test
    public void allPermissionsRejectedAnswersZero() throws Exception {
        call("connectToSHealth");
        // HEART is false in DATA, so the only requested type is refused, and both the request and
        // the status answer 0.
        assertEquals(0, call("requestAuthorization", new JSONArray().put(HEART)));
        assertEquals(0, call("getStatusAuth"));
        assertTrue(call("getLogsPlugin").toString().contains("The user has rejected all permissions"));
    }

    @Test
    public void stepsOfAllSourcesInTheDateRangeInBothOrders() throws Exception {
        connectAndAuthorize(STEPS);
        // Of the four step records, only those with source_type -2 inside the window remain. The
        // 3000 record has source_type 0 and the 9999 record lies after endDate, so two are left.
        // Oldest first puts 5200 (1709251200000) before 8100 (1709337600000). The deviceuuid w1 of
        // the 5200 record is resolved through devices into model and manufacturer, joined as
        // "Watch - Samsung".
        JSONArray oldestFirst = (JSONArray) query(STEPS, "count", true);
        assertEquals(2, oldestFirst.length());
        assertEquals(5200, oldestFirst.getJSONObject(0).getInt("value"));
        assertEquals(1709251200000L, oldestFirst.getJSONObject(0).getLong("startDate"));
        assertEquals("Watch - Samsung", oldestFirst.getJSONObject(0).getString("device"));
        assertEquals(8100, oldestFirst.getJSONObject(1).getInt("value"));
        assertEquals(1709337600000L, oldestFirst.getJSONObject(1).getLong("startDate"));
        // Descending order reverses the same two records.
        JSONArray newestFirst = (JSONArray) query(STEPS, "count", false);
        assertEquals(8100, newestFirst.getJSONObject(0).getInt("value"));
        assertEquals(5200, newestFirst.getJSONObject(1).getInt("value"));
    }

    @Test
    public void onlyExercisesLongerThanAMinute() throws Exception {
        connectAndAuthorize(EXERCISE);
        // Exercise is queried with an empty measure. The first exercise lasts 30000 ms and is
        // dropped. The second lasts 1800000 ms, so its timestamp_end is start_time plus duration;
        // its count of 4200 comes back as steps, and its exercise_type 1002 is read as running.
        JSONArray exercises = (JSONArray) query(EXERCISE, "", false);
        assertEquals(1, exercises.length());
        JSONObject run = exercises.getJSONObject(0);
        assertEquals("running", run.getString("typeActivity"));
        assertEquals(1709377200000L + 1800000L, run.getLong("timestamp_end"));
        assertEquals(4200, run.getInt("steps"));
    }

    @Test
    public void sleepStagesAndElectrocardiograms() throws Exception {
        connectAndAuthorize(SLEEP, ECG);
        // Ascending order follows start_time, so the first two stages are the 40002 and 40003
        // records, which the plugin labels LIGHT and DEEP.
        JSONArray stages = (JSONArray) query(SLEEP, "", true);
        assertEquals("LIGHT", stages.getJSONObject(0).getString("value"));
        assertEquals("DEEP", stages.getJSONObject(1).getString("value"));
        // The single ECG record's mean_heart_rate, sample_frequency and comment come back as
        // averageHeartRate, samplingFrequency and classification.
        JSONObject ecg = ((JSONArray) query(ECG, "", false)).getJSONObject(0);
        assertEquals(72, ecg.getInt("averageHeartRate"));
        assertEquals(500, ecg.getInt("samplingFrequency"));
        assertEquals("Sinus rhythm", ecg.getString("classification"));
    }

    @Test
    public void aStageFromAnUnknownDeviceIsKept() throws Exception {
        connectAndAuthorize(SLEEP);
        // The third stage's deviceuuid 'gone' has no entry in devices, yet the stage stays in the
        // answer as the third of three, labelled REM.
        JSONArray stages = (JSONArray) query(SLEEP, "", true);
        assertEquals(3, stages.length());
        assertEquals("REM", stages.getJSONObject(2).getString("value"));
    }

    @Test
    public void queryWithoutPermissionOrMeasureAnswersEmpty() throws Exception {
        // Connected but never authorized: a STEPS count query answers an empty array and logs
        // "STEPS -> 0". HEART queried with an empty measure also answers empty and logs an entry
        // with code 89.
        call("connectToSHealth");
        assertEquals(0, ((JSONArray) query(STEPS, "count", false)).length());
        assertEquals(0, ((JSONArray) query(HEART, "", false)).length());
        String logs = call("getLogsPlugin").toString();
        assertTrue(logs, logs.contains(STEPS + " -> 0") && logs.contains("\"code\":89,"));
    }
}
