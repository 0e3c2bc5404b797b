/*
 * Displays a full-screen overlay that announces a coin reward, shows its cash value from
 * GameDataService, and embeds a native ad. showRewardPopup is the entry point: on the main
 * activity's UI thread it adds the overlay to the content view and may schedule an interstitial.
 * Each instance registers an application lifecycle callback that resumes, pauses or dismisses it
 * as the game's main activity does. dismiss, reached by a tap on the overlay or main activity
 * destruction, unregisters that callback, detaches the view and destroys the ad.
 */
package com.valrera.android.xsbusi.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.NativeAd;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.ValreRaApplication;
import com.valrera.android.sdk.manager.ADNativeManager;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.manager.NativeRender;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketService;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.text.DecimalFormat;
import java.util.Random;

public class RewardPopup extends FrameLayout {
    /**
     * Null when ADNativeManager had no ad for the source; every use checks for null.
     */
    private NativeAd mNativeAd;
    private ATNativeAdView mAdView;


    /**
     * Registering the lifecycle callback here pairs with the unregister in dismiss.
     */
    public RewardPopup(Context context, int source, int amount) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.reward_popup, this);
        initView(source, amount);
        ValreRaApplication.mApplication.registerActivityLifecycleCallbacks(mLifeCallback);
    }

    private void initView(int source, int amount) {
        // A tap anywhere on the overlay that is not consumed by a child dismisses it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tvReward = findViewById(R.id.tvReward);
        TextView tvCrashTip = findViewById(R.id.tvCrashTip);
        tvReward.getPaint().setFakeBoldText(true);
        tvReward.setText("红包币 + " + amount);
        // Amount is divided by 10000 and formatted with at most two decimals; for example 25000
        // gives 2.5 and shows "2.5".
        float cashAmount = ServiceManager.getService(GameDataService.class).getAmount() / 10000f;
        DecimalFormat df = new DecimalFormat("#.##");
        tvCrashTip.setText("可兑换" + df.format(cashAmount) + "元");
        mAdView = findViewById(R.id.adview);
        showNativeAd(source);

        // The placeholder's height is forced to NATIVE_AD_HEIGHT, overriding the layout's value.
        View fakeAdview = findViewById(R.id.fakeAdview);
        ViewGroup.LayoutParams params = fakeAdview.getLayoutParams();
        params.height = ADNativeManager.NATIVE_AD_HEIGHT;
        fakeAdview.setLayoutParams(params);
    }

    private void showNativeAd(int source) {
        // The ad comes from the manager for this source; with no ad, mAdView is left unrendered.
        mNativeAd = ADNativeManager.getInstance().getNativeAd(AdVideoHelper.mainActivity.get(), source);
        if (mNativeAd != null) {
            NativeRender nativeRender = new NativeRender(getContext());
            // A render exception is swallowed, and prepare is still called on the same view.
            try {
                mNativeAd.renderAdView(mAdView, nativeRender);
            } catch (Exception e) {
            }
            mNativeAd.prepare(mAdView);
        }
    }

    /**
     * Forwards the main activity's resume to the ad; any exception is ignored.
     */
    protected void onResume() {
        try {
            if (mNativeAd != null) {
                mNativeAd.onResume();
            }
        } catch (Exception e) {
        }
    }

    protected void onPause() {
        try {
            if (mNativeAd != null) {
                mNativeAd.onPause();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each step is guarded by one try, so an exception in one step skips the remaining ones.
     */
    public void dismiss() {
        try {
            ValreRaApplication.mApplication.unregisterActivityLifecycleCallbacks(mLifeCallback);
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (mNativeAd != null) {
                mNativeAd.destory();
            }
        } catch (Exception e) {
        }
    }

    private Application.ActivityLifecycleCallbacks mLifeCallback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only events for the activity whose class name matches XSBusi.getGameMainCls() are
            // forwarded; other activities are ignored.
            if (XSBusi.getGameMainCls().equals(activity.getClass().getName())) {
                onResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (XSBusi.getGameMainCls().equals(activity.getClass().getName())) {
                onPause();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (XSBusi.getGameMainCls().equals(activity.getClass().getName())) {
                dismiss();
            }
        }
    };

    /**
     * Does nothing without a live main activity; otherwise builds and attaches the popup on its UI
     * thread.
     */
    public static void showRewardPopup(RedPacketRewardConfig config, int amount) {
        if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
            return;
        }
        AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RewardPopup popup = new RewardPopup(AdVideoHelper.mainActivity.get(), config.sourceId, amount);
                    FrameLayout content = AdVideoHelper.mainActivity.get().findViewById(android.R.id.content);
                    content.addView(popup, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    UnityNative.OnEvent("RewardPopup:"+config.sourceId);
                    // nextInt(100) yields 0 to 99, so a getRandomAfter() of 30 passes for 30 of
                    // 100 values; 0 never schedules the interstitial and 100 or more always does.
                    if (new Random().nextInt(100) < ServiceManager.getService(InitConfigService.class).getRandomAfter()) {
                        ServiceManager.getService(RedPacketService.class).showIntersitialDelay(config.sourceId);
                    }
                } catch (Throwable e) {
                    XSSDKDebug.onError("ERROR_RewardPopup_showRewardPopup");
                }
            }
        });

    }
}
