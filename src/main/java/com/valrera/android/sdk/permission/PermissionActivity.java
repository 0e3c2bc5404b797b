/*
 * Shows the system prompt for the permission names in its intent, then finishes and passes the
 * results to the AndPermission waiting in the static field.
 */
package com.valrera.android.sdk.permission;

import android.app.Activity;
import android.os.Bundle;

/**
 * Invisible activity that asks for the permissions AndPermission hands it, then closes.
 */
public class PermissionActivity extends Activity {
    static final String KEY_PERMISSIONS = "permissions";
    static AndPermission request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(KEY_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The field is cleared before the callback runs, so a request that the callback starts is
        // not wiped.
        AndPermission answered = request;
        request = null;
        finish();
        if (answered != null) {
            answered.onResult(getIntent().getStringArrayExtra(KEY_PERMISSIONS), grantResults);
        }
    }
}
