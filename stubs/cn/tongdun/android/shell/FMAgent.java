package cn.tongdun.android.shell;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the TongDun device-risk SDK (a service, not served): hands out a fresh black-box
 * token for each event.
 */
public class FMAgent {
    public static String onEvent(Context context) {
        return "blackbox-" + UUID.randomUUID();
    }
}
