/*
 * Robolectric tests of the ad loaders in the reader (BreachMountains) and the verse image screen,
 * of the interstitial on Home, and of the paid ad-free state. A Resources shadow returns an empty
 * string for every ad id added to EMPTY, which makes that loader fail, so the tests can walk
 * through the fallback order step by step. Failed loads are counted from FirebaseAnalytics.LOGGED
 * as events whose Label starts with "Error". setUp resets the database, installs an extra package
 * in the package manager and clears both EMPTY and the logged events, so every test starts
 * counting from zero.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Ads: banner / native loaders of the reader and the verse image, interstitials from Home; remove ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.EmptyAdIds.class)
public class AdsTest {
    /**
     * The URL the web banner must load once every native and banner try has failed.
     */
    static final String BANNER = "http://127.0.0.1:8765/a/matthew.henry.commentary.banner.html";
    private Application app;

    /** Reads the listed ad unit / placement ids as empty (the stand-ins then fail the load). */
    @Implements(Resources.class)
    public static class EmptyAdIds extends ShadowResources {
        /**
         * Static so that a test can add ids before it starts a screen. setUp and tearDown both
         * clear it, so one test's forced failures never reach the next test.
         */
        static final Set<Integer> EMPTY = new HashSet<>();
        @RealObject Resources real;

        @Implementation
        protected String getString(int id) {
            // Any id not listed returns its real text through getText(id).toString().
            return EMPTY.contains(id) ? "" : real.getText(id).toString();
        }
    }

    @Before
    public void setUp() {
        // Runs first so that the screens opened below read a newly created database.
        AppTestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        EmptyAdIds.EMPTY.clear();
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        // initFirebase runs before LOGGED is cleared, so nothing it logs adds to the counts.
        AnalyticsTracker.INSTANCE.initFirebase(app);
        FirebaseAnalytics.LOGGED.clear();
    }

    @After
    public void tearDown() {
        EmptyAdIds.EMPTY.clear();
    }

    /** A purchase as a paying store would hand it back (test code only: the billing stand-in always answers unpaid). */
    private static List<Purchase> paid(String sku) throws Exception {
        Constructor<Purchase> purchase = Purchase.class.getDeclaredConstructor(String.class);
        purchase.setAccessible(true);
        return Collections.singletonList(purchase.newInstance(sku));
    }

    /**
     * Opens the reader on Genesis 1 (ChapQuant 50, Daily 0) and then idles, so the ad loaders have
     * finished before anything is asserted.
     */
    static BreachMountains reader() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BreachMountains.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 50)
                .putExtra("BookName", "Genesis").putExtra("Ver", 1).putExtra("Daily", 0);
        BreachMountains activity = Robolectric.buildActivity(BreachMountains.class, intent).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    /**
     * Opens the verse image screen for Genesis 1:1 and idles in the same way, so its footer ads
     * have settled.
     */
    static VerseImageActivity verseImage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerseImageActivity.class)
                .putExtra("v_text", "In the beginning").putExtra("b_name", "Genesis").putExtra("v_number", 1)
                .putExtra("c_number", 1).putExtra("b_id", 1).putExtra("ChapQuant", 50).putExtra("ref", "test");
        VerseImageActivity activity = Robolectric.buildActivity(VerseImageActivity.class, intent).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    /**
     * The number of views an ad container holds: 1 means a loader placed its ad there, 0 means
     * nothing was placed.
     */
    static int children(Activity activity, int id) {
        return ((ViewGroup) activity.findViewById(id)).getChildCount();
    }

    /**
     * The last URL the shadowed WebView loaded, or null when it loaded nothing.
     */
    static String webBanner(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    private static int failedLoads() {
        int n = 0;
        // String.valueOf turns a missing Label into "null", which does not start with "Error", so
        // events without a label are never counted.
        for (Pair<String, Bundle> e : FirebaseAnalytics.LOGGED)
            if (String.valueOf(e.second.getString("Label")).startsWith("Error")) n++;
        return n;
    }

    private static List<String> events() {
        List<String> names = new ArrayList<>();
        // Each entry becomes name/Label, for example "Admob/Closed", so a test can look for one
        // exact event.
        for (Pair<String, Bundle> e : FirebaseAnalytics.LOGGED) names.add(e.first + "/" + e.second.getString("Label"));
        return names;
    }

    @Test
    public void loadersShowTheirAdsAndHomeShowsInterstitial() {
        // reader and verse image: the Facebook native banner comes first and shows
        BreachMountains r = reader();
        // One child in the native container and no URL in the web banner mean the first loader
        // succeeded and none of the fallbacks ran.
        assertEquals(1, children(r, R.id.native_banner_ad_container));
        assertTrue(AppTestSupport.screenText(r).contains("Test Ad"));
        assertNull(webBanner(r, R.id.iframe_banner));
        VerseImageActivity v = verseImage();
        assertEquals(1, children(v, R.id.native_banner_ad_container));
        assertNull(webBanner(v, R.id.iframe_view));

        // Home: the interstitial loaded 7 s after start is shown on a title tap (opened and closed at once)
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Eight seconds of looper time gets past the delay before the interstitial loads, with
        // room to spare.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // Events are cleared here so that only what the title tap triggers is checked.
        FirebaseAnalytics.LOGGED.clear();
        home.findViewById(R.id.toolbar_title).performClick();
        AppTestSupport.idle();
        assertTrue(events().contains("Admob/Closed"));
    }

    @Test
    public void failedLoadsHandOnUpToSixTriesThenWebBanner() {
        // Facebook fails: AdMob native takes over in the footer
        EmptyAdIds.EMPTY.add(R.string.fb_native);
        BreachMountains r = reader();
        // With fb_native empty, the native container stays empty, adLayout holds the next loader's
        // view, and exactly one Error event is logged.
        assertEquals(0, children(r, R.id.native_banner_ad_container));
        assertEquals(1, children(r, R.id.adLayout));
        assertEquals(1, failedLoads());

        // all fail: six tries (Facebook, AdMob native, AdMob banner, twice round), then the web banner
        EmptyAdIds.EMPTY.add(R.string.admob_native);
        EmptyAdIds.EMPTY.add(R.string.admob_banner);
        FirebaseAnalytics.LOGGED.clear();
        r = reader();
        // The 6 is 3 loaders times 2 rounds. After that the web banner loads BANNER, and adLayout
        // is left with no child.
        assertEquals(6, failedLoads());
        assertEquals(BANNER, webBanner(r, R.id.iframe_banner));
        assertEquals(0, children(r, R.id.adLayout));

        // EMPTY still holds all three ids, so the verse image screen must show the same six
        // failures and the same banner, counted from a cleared log.
        FirebaseAnalytics.LOGGED.clear();
        VerseImageActivity v = verseImage();
        assertEquals(6, failedLoads());
        assertEquals(BANNER, webBanner(v, R.id.iframe_view));

        // interstitials: AdMob shows, its next load fails, so the next tap shows the Facebook one
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // admob_inter_next is emptied only after the first interstitial has loaded, so only the
        // reload after it is shown fails.
        EmptyAdIds.EMPTY.add(R.string.admob_inter_next);
        home.findViewById(R.id.toolbar_title).performClick();
        AppTestSupport.idle();
        // Clearing here leaves only the second tap's events, which must include the other
        // network's Closed event.
        FirebaseAnalytics.LOGGED.clear();
        home.findViewById(R.id.toolbar_title).performClick();
        AppTestSupport.idle();
        assertTrue(events().contains("Facebook_Ads/Closed"));
    }

    @Test
    public void nothingWhenPurchasedOrNoBanner() {
        // Each flag on its own must stop every loader. clear() removes the flag set in the
        // previous round, so each round tests only one.
        for (String flag : new String[]{"isPurchased", "noBanner"}) {
            AppHelper.INSTANCE.getPreferences(app).edit().clear().putBoolean(flag, true).apply();
            BreachMountains r = reader();
            // Summing both containers checks that no fallback placed a view either.
            assertEquals(0, children(r, R.id.native_banner_ad_container) + children(r, R.id.adLayout));
            assertNull(webBanner(r, R.id.iframe_banner));
            VerseImageActivity v = verseImage();
            assertEquals(0, children(v, R.id.native_banner_ad_container) + children(v, R.id.afterAds));
            assertNull(webBanner(v, R.id.iframe_view));
            assertFalse(AppHelper.INSTANCE.canShowAds(app));
        }
    }

    @Test
    public void purchaseScreenFromMenusAndSettingsMakesTheAppAdFree() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_ads);
        // The intent Home started is kept and used below to build DeclareSacrifice, the way the
        // menu opens it.
        Intent fromHome = shadowOf(home).getNextStartedActivity();
        BreachMountains r = reader();
        shadowOf(r).clickMenuItem(R.id.menu_ads);
        assertEquals(DeclareSacrifice.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        InhabitantsBlasphemeth settings = Robolectric.buildActivity(InhabitantsBlasphemeth.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The preference is found inside the fragment that InhabitantsBlasphemeth puts in
        // android.R.id.content.
        fragment.findPreference("pref_subscribe").performClick();
        assertEquals(DeclareSacrifice.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // the store answers unpaid: buying is offered, a cancelled purchase keeps the ads
        DeclareSacrifice purchase = Robolectric.buildActivity(DeclareSacrifice.class, fromHome).setup().get();
        AppTestSupport.idle();
        Button buy = purchase.findViewById(R.id.own_buy);
        // An enabled button means setup answered OK and savePurchase found no matching product.
        assertTrue(buy.isEnabled());
        buy.performClick();
        AppTestSupport.idle();
        // A buy that returns no product leaves the screen open and the ads on.
        assertFalse(purchase.isFinishing());
        assertTrue(AppHelper.INSTANCE.canShowAds(app));

        // a purchase (handed in by test code) makes the app ad-free: the reader's loaders show nothing
        purchase.onPurchasesUpdated(BillingClient.BillingResponse.OK, paid(app.getString(R.string.product_id)));
        assertTrue(purchase.isFinishing());
        assertTrue(AppHelper.INSTANCE.getPreferences(app).getBoolean("isPurchased", false));
        r = reader();
        assertEquals(0, children(r, R.id.native_banner_ad_container) + children(r, R.id.adLayout));
        assertNull(webBanner(r, R.id.iframe_banner));
    }
}
