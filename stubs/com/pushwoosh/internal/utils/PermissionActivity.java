// Stand-in for the Pushwoosh SDK's PermissionActivity (com.pushwoosh.internal.utils.PermissionActivity):
// a screen that asks for the permissions named in its intent and sorts the answer into two lists.
package com.pushwoosh.internal.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = "permissions";

    public static List<String> grantedPermissions;
    public static List<String> deniedPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions != null && savedInstanceState == null) {
            requestPermissions(permissions, 1);
        }
    }

    protected void handlePermissionsResult(String[] permissions, int[] grantResults) {
        grantedPermissions = new ArrayList<>();
        deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            } else {
                deniedPermissions.add(permissions[i]);
            }
        }
    }
}
