package com.valrera.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.service.AdMonsterService;

/**
 * The app's Application: starts the SDK and follows the activities. The game's main activity
 * starts the ads and the services when created, and drives the soft-keyboard tips; every
 * activity is watched for the soft keyboard, with the name of the activity before it.
 */
public class ValreRaApplication extends Application {
    /**
     * Set in onCreate, so it is null before the Application is created.
     */
    public static ValreRaApplication mApplication;
    private String lastActivityName;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        // Runs before the callbacks are registered, so every activity event comes after it.
        XSBusi.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                // Gets the name of the activity created before this one; null for the first
                // activity.
                ServiceManager.getService(AdMonsterService.class).register(activity, lastActivityName);
                // Class name plus hex hash, so two instances of the same class get different
                // names.
                lastActivityName = activity.getClass().getSimpleName() + "@" + Integer.toHexString(activity.hashCode());
                if (isGameMain(activity)) {
                    // Posted, so the game's own onCreate has set its view before the banner joins it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AdVideoHelper.getInstance().onGameStart(activity);
                        }
                    });
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the game's main activity reports its resumes and its destruction to the ad
                // service.
                if (isGameMain(activity)) {
                    ServiceManager.getService(AdMonsterService.class).onGameActivityResume(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (isGameMain(activity)) {
                    ServiceManager.getService(AdMonsterService.class).onGameActivityDestroyed();
                }
            }
        });
    }

    private static boolean isGameMain(Activity activity) {
        // Compares the full class name with the configured main class; getGameMainCls must not
        // return null.
        return XSBusi.getGameMainCls().equals(activity.getClass().getName());
    }
}
