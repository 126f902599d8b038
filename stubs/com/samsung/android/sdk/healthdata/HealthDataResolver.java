// Stand-in for the Samsung Health data SDK's resolver (see HealthDataStore): reads and aggregates
// the records supplied for a data type, with the request's filter and sort, once reading that type
// is granted.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.TimeZone;

public class HealthDataResolver {

    public enum SortOrder { ASC }

    public static class Filter {
        private interface Test {
            boolean on(HealthData data);
        }

        private final Test test;

        private Filter(Test test) {
            this.test = test;
        }

        public static Filter and(Filter... filters) {
            return new Filter(data -> {
                for (Filter filter : filters) {
                    if (!filter.test.on(data)) return false;
                }
                return true;
            });
        }

        public static <T> Filter eq(String property, T value) {
            return new Filter(data -> !data.values.isNull(property) && compare(data.values.opt(property), value) == 0);
        }

        public static <T> Filter greaterThanEquals(String property, T value) {
            return new Filter(data -> !data.values.isNull(property) && compare(data.values.opt(property), value) >= 0);
        }

        public static <T> Filter lessThanEquals(String property, T value) {
            return new Filter(data -> !data.values.isNull(property) && compare(data.values.opt(property), value) <= 0);
        }

        private static int compare(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    public static class ReadRequest {
        private final String dataType;
        private final Filter filter;
        private final String sortProperty;

        private ReadRequest(Builder builder) {
            dataType = builder.dataType;
            filter = builder.filter;
            sortProperty = builder.sortProperty;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;
            private String sortProperty;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            /**
             * The order argument is ignored, and only ASC exists here, while the SDK also sorts
             * descending; read() sorts by the property's numeric value, with missing or
             * non-numeric values counting as 0.
             */
            public Builder setSort(String property, SortOrder order) {
                this.sortProperty = property;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(this);
            }
        }
    }

    public static class AggregateRequest {
        public enum AggregateFunction { SUM }

        public enum TimeGroupUnit { DAILY }

        private final Builder builder;

        private AggregateRequest(Builder builder) {
            this.builder = builder;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;
            private final Map<String, String> sums = new LinkedHashMap<>();
            private int days;
            private String timeProperty;
            private String offsetProperty;
            private String timeAlias;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder addFunction(AggregateFunction function, String property, String alias) {
                sums.put(alias, property);
                return this;
            }

            public Builder setTimeGroup(TimeGroupUnit unit, int amount, String timeProperty, String offsetProperty, String alias) {
                this.days = amount;
                this.timeProperty = timeProperty;
                this.offsetProperty = offsetProperty;
                this.timeAlias = alias;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public AggregateRequest build() {
                return new AggregateRequest(this);
            }
        }
    }

    public static class ReadResult implements Iterable<HealthData> {
        private final List<HealthData> data;

        ReadResult(List<HealthData> data) {
            this.data = data;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return data.iterator();
        }

        /**
         * Does nothing here; in the SDK it releases the result's underlying data and must be
         * called when done.
         */
        public void close() {
        }
    }

    public static class AggregateResult extends ReadResult {
        AggregateResult(List<HealthData> data) {
            super(data);
        }
    }

    private final HealthDataStore store;

    /**
     * The handler is ignored here; in the SDK it sets the thread that result listeners run on,
     * while this stub always posts them to the main thread (see HealthResultHolder).
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<HealthData> data = records(request.dataType, request.filter);
        if (request.sortProperty != null) {
            data.sort(Comparator.comparingDouble(d -> d.values.optDouble(request.sortProperty, 0)));
        }
        return new HealthResultHolder<>(new ReadResult(data));
    }

    /** Sums each function's property over the records of each group of days (by time plus offset, in UTC). */
    public HealthResultHolder<AggregateResult> aggregate(AggregateRequest request) {
        AggregateRequest.Builder b = request.builder;
        long groupMs = 86400000L * Math.max(1, b.days);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        try {
            for (HealthData record : records(b.dataType, b.filter)) {
                long time = record.values.optLong(b.timeProperty) + record.values.optLong(b.offsetProperty);
                String day = dayFormat.format(new Date(Math.floorDiv(time, groupMs) * groupMs));
                JSONObject group = groups.get(day);
                if (group == null) {
                    groups.put(day, group = new JSONObject().put(b.timeAlias, day));
                }
                for (Map.Entry<String, String> sum : b.sums.entrySet()) {
                    group.put(sum.getKey(), group.optDouble(sum.getKey(), 0) + record.values.optDouble(sum.getValue(), 0));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        List<HealthData> data = new ArrayList<>();
        for (String day : new TreeSet<>(groups.keySet())) {
            data.add(new HealthData(groups.get(day)));
        }
        return new HealthResultHolder<>(new AggregateResult(data));
    }

    private List<HealthData> records(String dataType, Filter filter) {
        HealthDataStore.checkConnected(store);
        if (!HealthDataStore.granted.contains(dataType)) {
            throw new SecurityException("No permission to read " + dataType);
        }
        List<HealthData> data = new ArrayList<>();
        JSONObject all = HealthDataStore.host.optJSONObject("records");
        JSONArray records = all == null ? null : all.optJSONArray(dataType);
        for (int i = 0; records != null && i < records.length(); i++) {
            HealthData record = new HealthData(records.optJSONObject(i));
            if (filter == null || filter.test.on(record)) {
                data.add(record);
            }
        }
        return data;
    }
}
