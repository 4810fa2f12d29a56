// Stand-in for Facebook Audience Network com.facebook.ads.NativeAdListener: events of a native ad.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
