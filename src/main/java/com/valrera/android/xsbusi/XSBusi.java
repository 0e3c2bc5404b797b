package com.valrera.android.xsbusi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Entry of the SDK: keeps the application context and the name of the game's main activity, the
 * app's launcher.
 */
public class XSBusi {
    public static Context context;
    private static String gameMainCls;

    /**
     * Must run before DataCenter, the services or DownloadUtil are used, since they all read
     * context.
     */
    public static void init(Application application) {
        context = application;
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Needs the app to declare a launcher activity.
        gameMainCls = launch.getComponent().getClassName();
    }

    public static String getGameMainCls() {
        return gameMainCls;
    }
}
