package com.valrera.android.xsbusi.gamemodule;

/**
 * A red-packet reward the game grants; sourceId names where it came from.
 */
public class RedPacketRewardConfig {
    /**
     * Defaults to 0 when never set.
     */
    public int sourceId;
}
