// Stand-in for Facebook Audience Network com.facebook.ads.Ad: what every ad object is.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
