// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.MediaContent: the media of a native ad
// (the placeholder ad has none to play).
package com.google.android.gms.ads;

public interface MediaContent {
}
