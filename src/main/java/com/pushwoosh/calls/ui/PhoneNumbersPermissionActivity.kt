/*
 * Handles the answer to the phone-numbers permission request. For request code 1 it records a
 * granted or denied status, passes the granted and denied lists to any registered call permission
 * callback, then clears that callback. The activity finishes whatever the outcome.
 */
package com.pushwoosh.calls.ui

import android.content.pm.PackageManager
import callbacks.CallPermissionCallbackManager
import com.pushwoosh.internal.utils.PWLog
import com.pushwoosh.internal.utils.PermissionActivity
import permissions.PermissionStatus

class PhoneNumbersPermissionActivity : PermissionActivity() {

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    PWLog.debug("PermissionActivity", "onRequestPermissionsResult")

    if (requestCode == 1) {
      handlePermissionsResult(permissions, grantResults)

      // An empty grantResults array, as when the request is interrupted, counts as not granted,
      // because all() alone returns true for an empty array.
      val isGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

      PermissionStatus.setStatus(
        if (isGranted) {
          1
        } else {
          2
        }
      )

      // Null lists become empty, so the callback always gets non-null lists.
      val granted = PermissionActivity.grantedPermissions ?: emptyList()
      val denied = PermissionActivity.deniedPermissions ?: emptyList()

      if (CallPermissionCallbackManager.callback != null) {
        PWLog.debug("CallPermissionCallbackManager", "Invoking callback: granted=$isGranted")
        // Exceptions from the callback are logged, so clearing the callback and finish() still
        // run.
        try {
          CallPermissionCallbackManager.callback!!.onPermissionResult(isGranted, granted, denied)
        } catch (e: Exception) {
          PWLog.error("CallPermissionCallbackManager", "Error invoking callback", e)
        }
      } else {
        PWLog.debug("CallPermissionCallbackManager", "No callback to invoke")
      }
      // Cleared on both paths, so a later result cannot reach a stale callback.
      CallPermissionCallbackManager.callback = null
    } else {
      PWLog.warn("PermissionActivity", "Unrecognized request code $requestCode")
    }

    // Runs for every request code, so the activity always closes once a result arrives.
    finish()
  }
}
