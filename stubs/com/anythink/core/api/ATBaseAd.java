package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AnyThink ad network's full-screen ads: a load completes on the main thread
 * with the answer ATStandIn holds for the placement, and a show of a ready ad plays and closes.
 */
public abstract class ATBaseAd {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final String placementId;
    protected String customData;
    private boolean loading;
    private boolean ready;

    protected ATBaseAd(String placementId) {
        this.placementId = placementId;
    }

    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        // The load answers on the next main-loop pass from ATStandIn's map with no network
        // request, unlike the AnyThink SDK.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                String error = ATStandIn.loadError.get(placementId);
                ready = error == null;
                if (ready) {
                    onLoaded();
                } else {
                    onLoadFailed(new AdError(error));
                }
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading, ready, ready ? new ATAdInfo(placementId, customData) : null);
    }

    protected void play() {
        if (!ready) {
            return;
        }
        ready = false;
        final ATAdInfo info = new ATAdInfo(placementId, customData);
        handler.post(new Runnable() {
            @Override
            public void run() {
                String error = ATStandIn.playError.get(placementId);
                if (error != null) {
                    onPlayFailed(new AdError(error), info);
                } else {
                    onPlayed(info);
                }
            }
        });
    }

    protected abstract void onLoaded();

    protected abstract void onLoadFailed(AdError error);

    protected abstract void onPlayFailed(AdError error, ATAdInfo info);

    protected abstract void onPlayed(ATAdInfo info);
}
