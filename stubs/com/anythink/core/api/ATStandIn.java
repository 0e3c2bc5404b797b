package com.anythink.core.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AnyThink ad network (a service, not served here). Holds what the network
 * would answer for each placement: its eCPM and the error code of a failing load or play. Runs
 * and tests set them; by default every load succeeds at eCPM 0 and every show plays.
 */
public class ATStandIn {
    public static final Map<String, Double> ecpm = new HashMap<>();
    public static final Map<String, String> loadError = new HashMap<>();
    public static final Map<String, String> playError = new HashMap<>();
}
