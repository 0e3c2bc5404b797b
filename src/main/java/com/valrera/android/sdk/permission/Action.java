package com.valrera.android.sdk.permission;

/**
 * What to do with the permissions granted or denied.
 */
public interface Action<T> {
    /**
     * Called with the list of granted or of denied permissions.
     */
    void onAction(T data);
}
