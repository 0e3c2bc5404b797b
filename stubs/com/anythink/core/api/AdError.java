package com.anythink.core.api;

/**
 * Stand-in for the AnyThink ad network's error: the code a failed load or play carries.
 */
public class AdError {
    private final String code;

    public AdError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
