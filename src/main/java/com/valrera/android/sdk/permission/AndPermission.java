/*
 * A builder for one permission request. start calls onGranted with an empty list at once when
 * every permission is already held. Otherwise it places itself in PermissionActivity.request and
 * opens that activity, in a new task, with only the lacking permissions; the answer returns
 * through onResult.
 */
package com.valrera.android.sdk.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for runtime permissions the app lacks, through PermissionActivity, and reports the
 * answer to onGranted or onDenied.
 */
public class AndPermission {
    private final Context context;
    private String[] permissions;
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    private AndPermission(Context context) {
        this.context = context;
    }

    /**
     * Returns false at the first permission not granted; an empty list returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static AndPermission with(Context context) {
        return new AndPermission(context);
    }

    public AndPermission runtime() {
        return this;
    }

    public AndPermission permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public AndPermission onGranted(Action<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    public AndPermission onDenied(Action<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    /**
     * permission and onGranted must be set before start; onDenied is needed only when a permission
     * is refused.
     */
    public void start() {
        List<String> lacking = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermissions(context, permission)) {
                lacking.add(permission);
            }
        }
        if (lacking.isEmpty()) {
            granted.onAction(lacking);
            return;
        }
        // The static slot holds one request at a time, so a second start before the answer
        // replaces this one.
        PermissionActivity.request = this;
        context.startActivity(new Intent(context, PermissionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PermissionActivity.KEY_PERMISSIONS, lacking.toArray(new String[0])));
    }

    void onResult(String[] asked, int[] results) {
        List<String> deniedList = new ArrayList<>();
        List<String> grantedList = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            // A result array shorter than the asked list counts the missing entries as denied:
            // with three asked and one result, the last two are denied.
            if (i < results.length && results[i] == PackageManager.PERMISSION_GRANTED) {
                grantedList.add(asked[i]);
            } else {
                deniedList.add(asked[i]);
            }
        }
        // A single denial calls only onDenied. onGranted gets only the permissions asked here, not
        // the ones that were already held.
        if (deniedList.isEmpty()) {
            granted.onAction(grantedList);
        } else {
            denied.onAction(deniedList);
        }
    }
}
