// Stand-in for Facebook Audience Network com.facebook.ads.NativeBannerAd: a native banner ad with an icon.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeBannerAd extends NativeAdBase {

    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, MediaView adIconView, List<View> clickableViews) {
        registerClicks(clickableViews);
    }
}
