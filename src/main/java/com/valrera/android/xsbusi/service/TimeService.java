package com.valrera.android.xsbusi.service;

/**
 * The time that daily records and caches are kept by.
 */
public class TimeService {
    public long getCurrentTime() {
        // The device clock, so changing the device time moves it.
        return System.currentTimeMillis();
    }
}
