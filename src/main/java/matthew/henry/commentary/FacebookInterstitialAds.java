/*
 * Keeps one Facebook Audience Network interstitial for the app, using the placement id from the
 * fb_inter resource. loadInterstitial creates the ad with a listener that logs analytics events,
 * reloads after a dismissal and retries after errors using the shared
 * JephthahSignify.facebookErrorCount. show is skipped for ad-free users and for ads not yet
 * loaded.
 */
package matthew.henry.commentary;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public enum FacebookInterstitialAds {
    INSTANCE;


    final private AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    final private AppHelper preferences = AppHelper.INSTANCE;

    public com.facebook.ads.InterstitialAd interstitialAd;

    public void loadInterstitial(final Context context) {
        final String inter;

        inter=context.getResources().getString(R.string.fb_inter);

        // Each call replaces the previous ad object, so show always works on the one made most
        // recently.
        interstitialAd = new com.facebook.ads.InterstitialAd(context, inter);
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                analytics.logEvent(context, "Facebook Ads","Interstitial","Closed");
                // Reloading right after a dismissal means an ad can be ready for the next show,
                // but only for users who are not ad-free.
                if (!preferences.isAdFree(context)) {
                    interstitialAd.loadAd();
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // The count is shared across calls: errors 1 and 2 start a new loadInterstitial,
                // and from the third error on there are no more retries.
                JephthahSignify.facebookErrorCount+=1;
                if (JephthahSignify.facebookErrorCount<3) {
                    loadInterstitial(context);
                }
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Error: "+adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {
                analytics.logEvent(context, "Facebook Ads", "Interstitial","Click");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        // Loading only starts here, with the listener attached through the load config.
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
    }
    /**
     * Returns the SDK's own show result; it is false when the user is ad-free (their ad flag is
     * then cleared), when no ad exists, or when the ad is not loaded.
     */
    public boolean show(Context context) {
        boolean shown = false;
        boolean adFree = preferences.isAdFree(context);

        if (adFree) {
            preferences.setAdFlag(context, "");
        }
        else {
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                shown = interstitialAd.show();
            }  
        }
        return shown;
    }
    

}
