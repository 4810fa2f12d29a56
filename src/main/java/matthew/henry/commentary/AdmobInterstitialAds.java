/*
 * Keeps one AdMob interstitial for the whole app and shows it on request. loadAdUnit builds a
 * fresh ad object and asks it to load, adding the location LocationTracker last stored in
 * JephthahSignify. Its listener keeps the shared JephthahSignify.admobLoaded flag and error count
 * up to date, retries failed loads and loads the admob_inter_next unit once an ad is closed.
 * showIfLoaded first checks the ad-free preference, then shows the ad according to
 * JephthahSignify.showMode.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

public enum AdmobInterstitialAds {
    INSTANCE;

    final private AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    final private AppHelper preferences = AppHelper.INSTANCE;

    public InterstitialAd interstitialAd;

    /**
     * Result of the most recent showIfLoaded call; it is reset to false at the start of every
     * call.
     */
    private boolean adShown;



    /**
     * interstitialAd must already be set, since loadAdUnit calls this right after creating it; a
     * location is added only once LocationTracker has stored one.
     */
    private void requestAdLoad() {
        AdRequest.Builder adBuilder= new AdRequest.Builder();

        Location lastLocation = JephthahSignify.lastLocation;
        if (lastLocation!=null) {
            adBuilder.setLocation(lastLocation);
        }
        AdRequest adRequest;
        adRequest=adBuilder.build();
        interstitialAd.loadAd(adRequest);


    }


    /**
     * Any earlier ad object is dropped and the loaded flag cleared, so showIfLoaded refuses to
     * show until onAdLoaded fires for this new object.
     */
    public void loadAdUnit(final String adUnitId, final Context context) {
        interstitialAd=null;
        JephthahSignify.admobLoaded = false;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        requestAdLoad();

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                JephthahSignify.admobLoaded =true;

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                JephthahSignify.admobLoaded =false;
                // The shared count only grows in this file: failures 1 and 2 retry the same unit,
                // and the third failure stops retrying.
                JephthahSignify.admobErrorCount +=1;
                // Code to be executed when an ad request fails.
                if (JephthahSignify.admobErrorCount <3) {
                    loadAdUnit(adUnitId, context);
                }
                analytics.logEvent(context, "Admob","Interstitial","Failed: " + loadAdError.toString());
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                analytics.logEvent(context, "Admob","Interstitial","Click");
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                analytics.logEvent(context, "Admob","Interstitial","Closed");

                // After a close the next ad comes from the admob_inter_next resource unit, not the
                // unit id passed in first.
                loadAdUnit(context.getResources().getString(R.string.admob_inter_next),context);
            }
        });
    }

    /**
     * Returns whether a show was attempted, for example true when showMode is 1 and admobLoaded is
     * true even if isLoaded is false; ad-free users get false and their ad flag set to an empty
     * string.
     */
    public synchronized boolean showIfLoaded(Context context) {
        adShown = false;
        boolean adFree = preferences.isAdFree(context);
        if (adFree) {
            preferences.setAdFlag(context, "");
        }
        else {
            if (interstitialAd != null && JephthahSignify.admobLoaded) {
                adShown = JephthahSignify.showMode == 1 || interstitialAd.isLoaded();
                if (JephthahSignify.showMode==1) {
                    interstitialAd.show();
                }
                else {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        }

        return adShown;
    }


}
