// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.formats.NativeAdOptions: options of a native ad request.
package com.google.android.gms.ads.formats;

/**
 * Only image orientation is kept; the SDK's other options are absent.
 */
public class NativeAdOptions {
    public static final int ORIENTATION_ANY = 0;
    public static final int ORIENTATION_PORTRAIT = 1;

    private final int imageOrientation;

    private NativeAdOptions(int imageOrientation) {
        this.imageOrientation = imageOrientation;
    }

    public static class Builder {
        private int imageOrientation = ORIENTATION_ANY;

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(imageOrientation);
        }
    }
}
