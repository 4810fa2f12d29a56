// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.formats.UnifiedNativeAd: the placeholder native ad
// that AdLoader hands over; the app's own binding code puts its texts and images into its views.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.MediaContent;

import java.util.Collections;
import java.util.List;

public class UnifiedNativeAd extends NativeAd {
    private final NativeAd.Image image = new NativeAd.Image(new ColorDrawable(Color.LTGRAY));

    public String getHeadline() {
        return "Test Ad";
    }

    public String getBody() {
        return "Placeholder native ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return image;
    }

    public List<NativeAd.Image> getImages() {
        return Collections.singletonList(image);
    }

    public MediaContent getMediaContent() {
        return new MediaContent() {
        };
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
