// Stand-in for the Samsung Health data SDK's permission manager (see HealthDataStore): a request
// gets the answers supplied under "permissions", and what is granted stays acquired.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {

    public enum PermissionType { READ }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType type;

        public PermissionKey(String dataType, PermissionType type) {
            this.dataType = dataType;
            this.type = type;
        }

        public String getDataType() {
            return dataType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PermissionKey && ((PermissionKey) o).dataType.equals(dataType) && ((PermissionKey) o).type == type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, type);
        }
    }

    public static class PermissionResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    private final HealthDataStore store;

    public HealthPermissionManager(HealthDataStore store) {
        this.store = store;
    }

    /**
     * Shows no screen and ignores the activity; the answers come from the supplied "permissions"
     * data. The SDK shows Samsung Health's permission screen to the user instead.
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        HealthDataStore.checkConnected(store);
        Map<PermissionKey, Boolean> answers = new HashMap<>();
        for (PermissionKey key : keys) {
            boolean answer = HealthDataStore.host.optJSONObject("permissions") != null
                    && HealthDataStore.host.optJSONObject("permissions").optBoolean(key.dataType, false);
            if (answer) {
                HealthDataStore.granted.add(key.dataType);
            }
            answers.put(key, answer);
        }
        return new HealthResultHolder<>(new PermissionResult(answers));
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        HealthDataStore.checkConnected(store);
        Map<PermissionKey, Boolean> acquired = new HashMap<>();
        for (PermissionKey key : keys) {
            acquired.put(key, HealthDataStore.granted.contains(key.dataType));
        }
        return acquired;
    }
}
