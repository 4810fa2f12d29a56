// Stand-in for Facebook Audience Network com.facebook.ads.AdOptionsView: the AdChoices icon of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    private final ImageView icon;

    /**
     * nativeAd and nativeAdLayout are ignored here, while the library's view links the icon to
     * that ad's AdChoices page.
     */
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
        icon = new ImageView(context);
        addView(icon);
    }

    public void setIconColor(int color) {
        icon.setColorFilter(color);
    }

    public void setSingleIcon(boolean singleIcon) {
    }

    public void setIconSizeDp(int sizeDp) {
        int px = (int) (sizeDp * getResources().getDisplayMetrics().density);
        icon.setLayoutParams(new LinearLayout.LayoutParams(px, px));
    }
}
