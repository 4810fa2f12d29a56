// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.AdRequest: one ad request (with the location it carries).
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
    private final Location location;

    private AdRequest(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public static class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
