// Stand-in for Facebook Audience Network com.facebook.ads.NativeAdBase: common part of NativeAd and NativeBannerAd.
// An empty placement id fails the load; any other loads a placeholder whose texts the app puts into its own views.
// Listener calls are posted on the main Looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * Loading is faked: the outcome is set on the main thread after loadAd returns, so the text
 * getters give null until then and again after destroy.
 */
public abstract class NativeAdBase implements Ad {
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;

    public NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = placementId != null && !placementId.isEmpty();
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(NativeAdBase.this);
                } else {
                    listener.onError(NativeAdBase.this, new AdError(1001, "No fill"));
                }
            }
        });
    }

    public String getAdvertiserName() {
        return loaded ? "Test Ad" : null;
    }

    public String getAdBodyText() {
        return loaded ? "Placeholder native ad" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    // A click on any of the registered views is reported to the listener.
    void registerClicks(List<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(NativeAdBase.this);
                    }
                }
            });
        }
    }

    /**
     * Empty here, unlike the SDK, which detaches the ad from its views; listeners set by
     * registerClicks stay.
     */
    public void unregisterView() {
    }

    @Override
    public void destroy() {
        loaded = false;
        listener = null;
    }

    public static class NativeLoadAdConfig {
        private final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }
}
