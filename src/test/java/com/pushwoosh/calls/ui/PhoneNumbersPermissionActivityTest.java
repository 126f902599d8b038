/*
 * Checks how PhoneNumbersPermissionActivity turns the result of a READ_PHONE_NUMBERS request into
 * a PermissionStatus value and a single call to CallPermissionCallbackManager.callback. start
 * installs a recording callback and builds the activity through setup, which makes it issue the
 * request; tests then pass results directly to onRequestPermissionsResult. PermissionStatus and
 * the callback are static, so their values carry from one start to the next within a test.
 */
package com.pushwoosh.calls.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pushwoosh.internal.utils.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callbacks.CallPermissionCallbackManager;
import permissions.PermissionStatus;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumbersPermissionActivityTest {

    private static final String[] PHONE = {Manifest.permission.READ_PHONE_NUMBERS};
    /**
     * Each callback call adds one entry built from granted, grantedList and deniedList in the
     * lists' toString form, e.g. "false [] [android.permission.READ_PHONE_NUMBERS]".
     */
    private final List<String> told = new ArrayList<>();

    private PhoneNumbersPermissionActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneNumbersPermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, PHONE);
        // Replaces whatever callback is set, so every start reports into told.
        CallPermissionCallbackManager.callback = (granted, grantedList, deniedList) ->
                told.add(granted + " " + grantedList + " " + deniedList);
        // setup runs the activity through create, start and resume; by then it has requested PHONE
        // with request code 1, as the first test checks.
        return Robolectric.buildActivity(PhoneNumbersPermissionActivity.class, intent).setup().get();
    }

    @Test
    public void grantedRecordsStatusTellsTheCallbackOnceAndFinishes() {
        PhoneNumbersPermissionActivity activity = start();
        assertArrayEquals(PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The same granted result is given twice. The first records status 1, tells the callback
        // and clears it to null, so the second adds nothing to told.
        activity.onRequestPermissionsResult(1, PHONE, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, PHONE, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(1, PermissionStatus.getStatus());
        assertEquals(Arrays.asList("true [android.permission.READ_PHONE_NUMBERS] []"), told);
        assertNull(CallPermissionCallbackManager.callback);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedRecordsStatusTwoAndAnotherRequestCodeOnlyFinishes() {
        // A denial records status 2 and tells the callback false, with the permission in the
        // denied list.
        start().onRequestPermissionsResult(1, PHONE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(2, PermissionStatus.getStatus());
        assertEquals(Arrays.asList("false [] [android.permission.READ_PHONE_NUMBERS]"), told);

        told.clear();
        // A second start installs a new callback. A result with request code 7 finishes the
        // activity but neither calls nor clears that callback, and the status stays at 2 from the
        // denial above.
        PhoneNumbersPermissionActivity other = start();
        CallPermissionCallbackManager.CallPermissionCallback waiting = CallPermissionCallbackManager.callback;
        other.onRequestPermissionsResult(7, PHONE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(other.isFinishing());
        assertTrue(told.isEmpty());
        assertSame(waiting, CallPermissionCallbackManager.callback);
        assertEquals(2, PermissionStatus.getStatus());
    }

    @Test
    public void anInterruptedRequestWithNoResultsIsNotAGrant() {
        // No permissions and no results, as when a request is interrupted, count as a denial:
        // status 2, and the callback is told false with both lists empty.
        start().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(2, PermissionStatus.getStatus());
        assertEquals(Arrays.asList("false [] []"), told);
    }
}
