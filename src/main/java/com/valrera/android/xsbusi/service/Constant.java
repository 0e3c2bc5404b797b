package com.valrera.android.xsbusi.service;

public class Constant {
    /**
     * The game server's address: the xs.base_url system property, else the server stand-in on
     * this machine.
     */
    public static String BASE_URL = System.getProperty("xs.base_url", "http://127.0.0.1:8080/");
    public static final String REQUEST_HEADER_FLAG = "xsbusi";
    public static final String ACTION_AD_MONSTER_CONFIG = "monster/conf";
    public static final String ACTION_AD_MONSTER_REPORT = "monster/report";
}
