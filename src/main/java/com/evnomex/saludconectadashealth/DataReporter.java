/*
 * Reads Samsung Health records for a time range and returns them to a Cordova caller as a JSON
 * array. simpleQuery picks a reader by data type. Each reader fetches sorted rows through
 * requestSimpleQuery, turns every row into a typed object, looks up its device name through
 * getDefaultDeviceNameByUUID, and passes the list to createJsonArray. Progress and failures are
 * added to the caller's logs list as LogStatus entries rather than sent as callback errors. A
 * failed request replies with success and an empty array. mStore is shared by every resolver and
 * device manager the class creates.
 */
package com.evnomex.saludconectadashealth;

import android.app.Activity;

import com.google.gson.Gson;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.evnomex.saludconectadashealth.types.Electro;
import com.evnomex.saludconectadashealth.types.Exercise;
import com.evnomex.saludconectadashealth.types.LogStatus;
import com.evnomex.saludconectadashealth.types.Measure;
import com.evnomex.saludconectadashealth.types.PhaseSleep;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs one query per simpleQuery call and answers it through the CallbackContext it is given; it
 * keeps no results between calls.
 */
public class DataReporter {
    /**
     * Connection used both for reading data and for looking up devices; it must already be
     * connected before any query runs.
     */
    private final HealthDataStore mStore;
    Activity activity;

    public DataReporter(HealthDataStore store, Activity activity) {
        mStore = store;
        this.activity = activity;
    }

    /**
     * startDate and endDate are epoch milliseconds. The three data-type matches are checked before
     * measure, so exercise, sleep stage and electrocardiogram ignore measure entirely. Any other
     * type needs a non-empty measure; with a null type or an empty measure, status 89 is logged
     * and an empty array is returned.
     */
    public void simpleQuery(String dataType, String measure, long startDate, long endDate, boolean ascending, List<LogStatus> logs, final CallbackContext callbackContext) {
        // The resolver gets a null handler and every request is waited on with await(), so each
        // query runs synchronously on the calling thread.
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);
        if (dataType != null && dataType.equals("com.samsung.health.exercise")) {
            queryExercise(dataType, startDate, endDate, resolver, ascending, logs, callbackContext);
        } else if (dataType != null && dataType.equals("com.samsung.health.sleep_stage")) {
            querySleepPhases(dataType, startDate, endDate, resolver, ascending, logs, callbackContext);
        } else if (dataType != null && dataType.equals("com.samsung.health.electrocardiogram")) {
            queryElectrocardiogram(dataType, startDate, endDate, resolver, ascending, logs, callbackContext);
        } else if (measure != null && !measure.equals("")) {
            query(dataType, measure, startDate, endDate, resolver, ascending, logs, callbackContext);
        } else {
            String info = "Query not supported type " + dataType + " - " + measure;
            logs.add(new LogStatus("query", 89, info));
            callbackContext.success(new JSONArray());
        }
    }

    /**
     * Sums the measure column per day instead of returning raw rows, grouping on start_time with
     * time_offset into one "day" row per group.
     */
    private void queryAggregateDay(String dataType, String measure, long startDate, long endDate, HealthDataResolver resolver, boolean ascending, List<LogStatus> logs, final CallbackContext callbackContext) {

        List<Measure> results = new ArrayList<Measure>();
        HealthDataResolver.AggregateResult mAggregateResult;
        try {
            // Both bounds are shifted by the current UTC offset (see getUtcOffset) before being
            // compared with start_time.
            HealthDataResolver.Filter filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals("start_time", this.getUtcOffset(startDate)), HealthDataResolver.Filter.lessThanEquals("start_time", this.getUtcOffset(endDate)));
            HealthDataResolver.AggregateRequest request = new HealthDataResolver.AggregateRequest.Builder()
                    .setDataType(dataType)
                    .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.SUM, measure, "measure")
                    .setTimeGroup(HealthDataResolver.AggregateRequest.TimeGroupUnit.DAILY, 1, "start_time", "time_offset", "day")
                    .setFilter(filter)
                    .build();

            mAggregateResult = resolver.aggregate(request).await();
            try {
                String info = dataType + " - " + measure + " -> 1";
                logs.add(new LogStatus("permission", 95, info));
                // Reaching this loop means the request was allowed, so a "-> 1" permission entry
                // (code 95) is logged first.
                for (HealthData mAggregateData : mAggregateResult) {//recorremos todos loas datos de salud
                    // The "day" label is parsed as midnight GMT, so each Measure's timestamp is
                    // the start of that day in UTC milliseconds.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    dayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date dateDay = dayFormat.parse(mAggregateData.getString("day"));
                    float val = mAggregateData.getFloat("measure");
                    String deviceName = getDefaultDeviceNameByUUID(mAggregateData.getString("deviceuuid"));
                    Measure m = new Measure(val, deviceName, dataType, dateDay.getTime());
                    results.add(m);
                }

                info = dataType + " - " + measure + " synchronized correctly";
                logs.add(new LogStatus("success", 3, info));
            } catch (Exception e) {
                String info = "Error in queryAggregateDay - " + Arrays.toString(e.getStackTrace());
                logs.add(new LogStatus("error", 16, info));
            } finally {
                // The result is closed before replying, on both the normal path and the error
                // path.
                mAggregateResult.close();
                callbackContext.success(createJsonArray(results, ascending, logs));
            }
        } catch (Exception e) {
            // A failure of the request itself (for example missing consent) is told apart from
            // other errors only by looking for "permission" in the message. Such failures are
            // logged as "-> 0" with code 95; everything else is logged as code 16.
            if (e.getMessage().toLowerCase().contains("permission")) {
                String info = dataType + " -> 0";
                logs.add(new LogStatus("permission", 95, info));
            } else {
                String info = "Error in queryAggregateDay - " + Arrays.toString(e.getStackTrace());
                logs.add(new LogStatus("error", 16, info));
            }
            callbackContext.success(new JSONArray());
        }
    }

    /**
     * Returns one PhaseSleep per sleep stage row. Each holds the start and end times, the stage
     * value as a string and the device name.
     */
    private void querySleepPhases(String dataType, long startDate, long endDate, HealthDataResolver resolver, boolean ascending, List<LogStatus> logs, final CallbackContext callbackContext) {
        List<PhaseSleep> results = new ArrayList<PhaseSleep>();
        try {
            HealthDataResolver.ReadResult mSleepPhaseStageResult = requestSimpleQuery(dataType, startDate, endDate, resolver);
            try {
                logs.add(new LogStatus("permission", 95, dataType + " -> 1"));
                Iterator sleepPhaseIterator = mSleepPhaseStageResult.iterator();
                while (sleepPhaseIterator.hasNext()) {
                    HealthData sleepPhaseStage = (HealthData) sleepPhaseIterator.next();
                    PhaseSleep phase = new PhaseSleep(sleepPhaseStage.getLong("start_time"),
                            sleepPhaseStage.getLong("end_time"),
                            sleepPhaseStage.getString("stage"),
                            getDefaultDeviceNameByUUID(sleepPhaseStage.getString("deviceuuid")));
                    // Every row in range is kept; unlike exercises, nothing is filtered out here.
                    results.add(phase);
                }

                logs.add(new LogStatus("success", 3, dataType + " synchronized correctly"));
            } catch (Exception e) {
                logs.add(new LogStatus("error", 16, "Error in querySleepPhases - " + Arrays.toString(e.getStackTrace())));
            } finally {
                mSleepPhaseStageResult.close();
                // Always passes true, so phases stay in read order (start_time ascending)
                // whatever the ascending argument says.
                callbackContext.success(createJsonArray(results, true, logs));
            }
        } catch (Exception e) {
            if (e.getMessage().toLowerCase().contains("permission")) {
                logs.add(new LogStatus("permission", 95, dataType + " -> 0"));
            } else {
                logs.add(new LogStatus("error", 16, "Error in querySleepPhases - " + Arrays.toString(e.getStackTrace())));
            }
            callbackContext.success(new JSONArray());
        }
    }

    /**
     * Returns one Electro per electrocardiogram row. The mean heart rate and sample frequency are
     * read as strings, and the raw waveform blob is passed along unchanged.
     */
    private void queryElectrocardiogram(String dataType, long startDate, long endDate, HealthDataResolver resolver, boolean ascending, List<LogStatus> logs, final CallbackContext callbackContext) {
        List<Electro> results = new ArrayList<Electro>();
        try {
            HealthDataResolver.ReadResult mResultData = requestSimpleQuery(dataType, startDate, endDate, resolver);
            try {
                logs.add(new LogStatus("permission", 95, dataType + " -> 1"));
                Iterator electroIterator = mResultData.iterator();
                while (electroIterator.hasNext()) {
                    HealthData electro = (HealthData) electroIterator.next();
                    Electro item = new Electro(electro.getLong("start_time"),
                            electro.getLong("end_time"),
                            electro.getString("mean_heart_rate"),
                            electro.getString("sample_frequency"),
                            getDefaultDeviceNameByUUID(electro.getString("deviceuuid")),
                            electro.getString("comment"),
                            electro.getBlob("data"));
                    // Rows are added in read order, start_time ascending; createJsonArray reverses
                    // them when ascending is false.
                    results.add(item);
                }

                logs.add(new LogStatus("success", 3, dataType + " synchronized correctly"));
            } catch (Exception e) {
                logs.add(new LogStatus("error", 16, "Error in querySleepPhases - " + Arrays.toString(e.getStackTrace())));
            } finally {
                mResultData.close();
                callbackContext.success(createJsonArray(results, ascending, logs));
            }
        } catch (Exception e) {
            if (e.getMessage().toLowerCase().contains("permission")) {
                logs.add(new LogStatus("permission", 95, dataType + " -> 0"));
            } else {
                logs.add(new LogStatus("error", 16, "Error in querySleepPhases - " + Arrays.toString(e.getStackTrace())));
            }
            callbackContext.success(new JSONArray());
        }
    }

    /**
     * Returns exercise sessions as Exercise objects and drops short sessions, so the result can
     * hold fewer items than the rows read.
     */
    private void queryExercise(String dataType, long startDate, long endDate, HealthDataResolver resolver, boolean ascending, List<LogStatus> logs, final CallbackContext callbackContext) {
        List<Exercise> results = new ArrayList<Exercise>();
        try {
            HealthDataResolver.ReadResult exerciseResult = requestSimpleQuery(dataType, startDate, endDate, resolver);
            try {
                logs.add(new LogStatus("permission", 95, dataType + " -> 1"));
                Iterator exerciseIterator = exerciseResult.iterator();
                while (exerciseIterator.hasNext()) {
                    HealthData data = (HealthData) exerciseIterator.next();
                    // Duration is stored in milliseconds and scaled to seconds for the check:
                    // 90000 ms becomes 90.0 and is kept, while 60000 ms becomes 60.0 and is
                    // skipped.
                    Double duration = data.getLong("duration") * 0.001D;
                    int count = 0;
                    // only exercises longer than one minute are reported
                    if (duration > 60.0D) {
                        // The count field is used only when count_type equals 30001; for any other
                        // count_type the Exercise gets 0.
                        if (data.getInt("count_type") == 30001) {
                            count = data.getInt("count");
                        }
                        // The Exercise gets the raw millisecond duration, not the seconds value
                        // used in the check above.
                        Exercise item = new Exercise(data.getLong("start_time"),
                                data.getLong("duration"),
                                data.getInt("exercise_type"),
                                data.getFloat("distance"),
                                count,
                                data.getFloat("calorie"),
                                data.getFloat("min_heart_rate"),
                                data.getFloat("max_heart_rate"),
                                data.getFloat("mean_heart_rate"),
                                getDefaultDeviceNameByUUID(data.getString("deviceuuid")),
                                data.getFloat("vo2_max"),
                                data.getBlob("live_data"));

                        results.add(item);
                    }
                }
                logs.add(new LogStatus("success", 3, dataType + " synchronized correctly"));
            } catch (Exception e) {
                logs.add(new LogStatus("error", 16, "Error in queryExercise - " + Arrays.toString(e.getStackTrace())));
            } finally {
                exerciseResult.close();
                callbackContext.success(createJsonArray(results, ascending, logs));
            }
        } catch (Exception e) {
            if (e.getMessage().toLowerCase().contains("permission")) {
                logs.add(new LogStatus("permission", 95, dataType + " -> 0"));
            } else {
                logs.add(new LogStatus("error", 16, "Error in queryExercise - " + Arrays.toString(e.getStackTrace())));
            }
            callbackContext.success(new JSONArray());
        }
    }

    /**
     * Generic reader: takes the float value of the column named by measure from each row and wraps
     * it in a Measure together with the device name, data type and timestamp.
     */
    private void query(String dataType, String measure, long startDate, long endDate, HealthDataResolver resolver, boolean ascending, List<LogStatus> logs, final CallbackContext callbackContext) {
        List<Measure> results = new ArrayList<Measure>();

        try {
            HealthDataResolver.ReadResult readResult = requestSimpleQuery(dataType, startDate, endDate, resolver);
            try {
                String info = dataType + " - " + measure + " -> 1";
                logs.add(new LogStatus("permission", 95, info));
                Iterator dataIterator = readResult.iterator();
                while (dataIterator.hasNext()) {
                    HealthData data = (HealthData) dataIterator.next();
                    float value = data.getFloat(measure);
                    String deviceName = getDefaultDeviceNameByUUID(data.getString("deviceuuid"));
                    // The timestamp column has to match the column requestSimpleQuery filtered and
                    // sorted on: day_time for the daily step trend, start_time for all other
                    // types.
                    Measure m = new Measure(value, deviceName, dataType, data.getLong(dataType.equals("com.samsung.shealth.step_daily_trend") ? "day_time" : "start_time"));
                    results.add(m);
                }

                info = dataType + " - " + measure + " synchronized correctly";
                logs.add(new LogStatus("success", 3, info));
            } catch (Exception e) {
                String info = "Error in query - " + Arrays.toString(e.getStackTrace());
                logs.add(new LogStatus("error", 16, info));
            } finally {
                readResult.close();
                callbackContext.success(createJsonArray(results, ascending, logs));
            }
        } catch (Exception e) {
            if (e.getMessage().toLowerCase().contains("permission")) {
                String info = dataType + " -> 0";
                logs.add(new LogStatus("permission", 95, info));
            } else {
                String info = "Error in query - " + Arrays.toString(e.getStackTrace());
                logs.add(new LogStatus("error", 16, info));
            }
            callbackContext.success(new JSONArray());
        }
    }


    /**
     * Builds and runs a read for the range, sorted ascending. The daily step trend is filtered and
     * sorted on day_time and limited to source_type -2. Every other type uses start_time.
     */
    private HealthDataResolver.ReadResult requestSimpleQuery(String type, long startDate, long endDate, HealthDataResolver resolver) {
        HealthDataResolver.Filter filter;
        if (type.equals("com.samsung.shealth.step_daily_trend")) {
            filter = HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("day_time", this.getUtcOffset(startDate)),
                    HealthDataResolver.Filter.lessThanEquals("day_time", this.getUtcOffset(endDate)),
                    HealthDataResolver.Filter.eq("source_type", -2)
            );
        } else {
            filter = HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", this.getUtcOffset(startDate)),
                    HealthDataResolver.Filter.lessThanEquals("start_time", this.getUtcOffset(endDate))
            );
        }
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(type)
                .setFilter(filter)
                .setSort(!type.equals("com.samsung.shealth.step_daily_trend")
                        ? "start_time"
                        : "day_time", HealthDataResolver.SortOrder.ASC)
                .build();
        // await() blocks until the read completes. A refused read throws here, and the caller's
        // outer catch handles it.
        return resolver.read(request).await();
    }

    /**
     * Get the name of the {@link HealthDevice} associated with the data.
     *
     * @param uuid Device UUID
     * @return Device name
     */
    private String getDefaultDeviceNameByUUID(String uuid) {
        HealthDeviceManager manager;
        // A non-empty uuid returns "model - manufacturer", or null if the device is unknown. A
        // null or empty uuid falls back to the local device's model alone, without the
        // manufacturer.
        if (uuid != null && !uuid.equals("")) {
            manager = new HealthDeviceManager(mStore);
            HealthDevice device = manager.getDeviceByUuid(uuid);
            if (device == null) {
                return null;
            }
            return device.getModel() + " - " + device.getManufacturer();
        } else {
            manager = new HealthDeviceManager(mStore);
            manager.getAllDevices();
            return manager.getLocalDevice().getModel();
        }
    }

    /**
     * Shift the given time by the current UTC offset of the default zone.
     *
     * @param time in Milliseconds
     * @return shifted time in milliseconds
     */
    private Long getUtcOffset(long time) {
        // The offset is taken for the current instant, not for the given time. With the default
        // zone at +02:00 it adds 7200 s × 1000 = 7,200,000 ms to both ends of a range.
        ZonedDateTime now = ZonedDateTime.now();
        ZoneOffset offset = now.getOffset();
        return time + (offset.getTotalSeconds() * 1000);
    }

    /**
     * Converts results to the org.json type Cordova's success() accepts. Gson serialises the list
     * to a string, and that string is then parsed back into a JSONArray.
     */
    private JSONArray createJsonArray(List<?> list, boolean ascending, List<LogStatus> logs) {
        String jsonStr;
        // Reads arrive oldest first, so ascending=false reverses the list in place and puts the
        // newest first. Lists of 0 or 1 element are left alone.
        if (!ascending && list.size() > 1) {
            // The reversal changes the caller's list itself, not a copy.
            Collections.reverse(list);
        }

        JSONArray jsonArray;
        try {
            jsonStr = new Gson().toJson(list);
            jsonArray = new JSONArray(jsonStr);
        } catch (JSONException e) {
            String info = "Error in createJsonArray - " + Arrays.toString(e.getStackTrace());
            logs.add(new LogStatus("error", 17, info));
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }


}
