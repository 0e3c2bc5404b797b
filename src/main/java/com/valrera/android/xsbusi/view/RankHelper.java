/*
 * Builds the leaderboard popups on the game's main activity. Each popup gets a full-screen
 * container of its own, added to the activity's content frame and passed to the popup so that
 * removePopup can detach it. The two static flags are the withdraw state the popups read and
 * write, and WXBindObservable tells waiting popups once a bind has happened.
 */
package com.valrera.android.xsbusi.view;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.WxHandler;

import java.util.Observable;

/**
 * Opens the leaderboard popups on the game's main activity, each in a container of its own that
 * its close button removes, and keeps the withdraw state they share.
 */
public class RankHelper {
    /**
     * Static state shared by all popups, kept across popups for as long as the process lives.
     */
    public static boolean isWithdrawed;
    public static boolean isCanWithdraw;

    private interface PopupFactory {
        View create(Context context, FrameLayout container);
    }

    /**
     * Does nothing when no main activity is alive; otherwise the view work is moved to the UI
     * thread.
     */
    private static void showPopup(final PopupFactory factory) {
        if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
            return;
        }
        final Activity activity = AdVideoHelper.mainActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity's content frame; a container added to it last is drawn above the
                // game's own views.
                FrameLayout content = activity.findViewById(android.R.id.content);
                FrameLayout container = new FrameLayout(activity);
                // The factory receives the container before it is attached, so a popup can keep it
                // and close itself later.
                container.addView(factory.create(activity, container));
                content.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public static void showRankPopup() {
        // Each popup class needs a (Context, FrameLayout) constructor to match PopupFactory.
        showPopup(RankPopup::new);
    }

    public static void showRankWithdrawPopup() {
        showPopup(RankWithdrawPopup::new);
    }

    public static void showRankTipPopup() {
        showPopup(RankTipPopup::new);
    }

    public static void showRankYdPopup() {
        showPopup(RankYdPopup::new);
    }

    /**
     * A second call does nothing, because the container no longer has a parent.
     */
    public static void removePopup(FrameLayout container) {
        if (container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
    }

    /**
     * Shows an amount such as "12.5元" with its unit at half size.
     */
    public static CharSequence changTvSize(String text) {
        SpannableString span = new SpannableString(text);
        // For "12.5元" the span covers only the last character, drawn at half the text size; text
        // without that suffix is returned unstyled.
        if (text.endsWith("元")) {
            span.setSpan(new RelativeSizeSpan(0.5f), text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static void bindWX() {
        WxHandler.getInstance().wxLoginWithdraw();
    }

    /**
     * Tells the popups waiting for a WeChat bind that it happened.
     */
    public static class WXBindObservable extends Observable {
        /**
         * Created eagerly, so every caller shares the same observer list.
         */
        private static final WXBindObservable instance = new WXBindObservable();

        public static WXBindObservable getInstance() {
            return instance;
        }

        public void onBind() {
            // Observable ignores notifyObservers unless setChanged was called first. Observers run
            // synchronously on the calling thread.
            setChanged();
            notifyObservers();
        }
    }
}
