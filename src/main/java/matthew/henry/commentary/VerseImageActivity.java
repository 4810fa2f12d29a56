/*
 * Shows one Bible verse over a background image, lets the user share a screenshot of that view,
 * and fills an ad container below it. onCreate takes the verse from the launching intent's extras,
 * else from saved state, else from a random row of BibleDatabase, and then starts ad loading
 * unless the device is offline or the preferences mark the user as purchased or banner-free. The
 * three native and banner loaders form a fallback chain that shares adFailureCount: Facebook
 * native falls back to AdMob native, AdMob native to the AdMob banner, and the banner back to
 * Facebook native. Once the count passes 6, any of those loaders turns to a web ad page instead.
 * Share buttons go through a storage permission check whose request codes map back to the chosen
 * target in the permission callbacks.
 */
package matthew.henry.commentary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements EasyPermissions.PermissionCallbacks so that the storage request started by
 * checkStoragePermission comes back to onPermissionsGranted or onPermissionsDenied. Both of those
 * callbacks still share the image; only the saving flag passed on differs.
 */
public class VerseImageActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Both fields hold shared singleton instances. helper supplies the preferences, network
     * checks, image saving, text sizing and navigation that the rest of the activity relies on.
     */
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    /**
     * bookId, chapterNumber, chapterCount and verseNumber identify the shown verse. They are
     * filled once in onCreate and then reused by the reload button, the verse click handlers and
     * onSaveInstanceState.
     */
    private int bookId;
    private int chapterNumber;
    private int chapterCount;
    private int verseNumber;
    private Context activityContext;
    /**
     * Built in onCreate from the package name and the verse numbers, and passed to
     * helper.saveShareImage for every share.
     */
    private String shareFileName;
    private int backgroundId;
    /**
     * Set to true only on the random-verse path of onCreate. In that case the reload button sends
     * no extras, so the new instance picks another random verse. This flag is not saved in
     * onSaveInstanceState.
     */
    private boolean usingDefaultVerse;
    /**
     * These hold the layout resources inflated when a native ad arrives. onCreate sets defaults,
     * and adLayoutRunnable may replace them after measuring adContainer, so ads that load after
     * that runnable runs use the size-matched layout.
     */
    private int unifiedAdLayoutId;
    private int fbAdLayoutId;
    /**
     * Base size handed to helper.getTextSize for the verse text. It starts at 15 and is replaced
     * by 9, 12, 13 or 17 once the ad container is measured.
     */
    private int titleTextSize;
    /**
     * Kept as a field so that onPause and onDestroy can remove it from adContainer's queue if it
     * has not run yet.
     */
    private Runnable adLayoutRunnable;
    private LinearLayout fbAdView;
    private MediaView admobMediaView;
    private UnifiedNativeAdView admobAdView;
    private AdView bannerAdView;
    private NativeAd fbNativeAd;
    private NativeAdLayout fbAdLayout;
    private NativeAdListener fbAdListener;
    private com.facebook.ads.MediaView fbIconView;
    private com.facebook.ads.MediaView fbMediaView;
    private WebView iframeWebView;
    /**
     * Failure counter shared by every ad loader and starting at 1. With the "<= 6" checks, six
     * increments bring it to 7, and from then on any loader call goes to loadWebAd.
     */
    private int adFailureCount = 1;
    private String referenceText;
    private String verseText;
    private String bookName;
    /**
     * Taken from the "ref" extra or saved state. When it is null or empty, back navigation opens
     * HomeActivity instead of just closing.
     */
    private String referrer;
    /**
     * Serves as both the view whose background shows the verse image and the view captured as the
     * shared bitmap.
     */
    private RelativeLayout verseImageLayout;
    private LinearLayout adContainer;

    // Admob banner
    private void loadAdmobBanner() {
        // Within the failure budget, this tries the banner; past it, the web page takes over.
        if (adFailureCount <= 6) {
            // When AdMob is off or there is no container, this moves on to Facebook native without
            // counting a failure. The Facebook loader counts one when it is also unavailable, so
            // the chain still ends.
            if (JephthahSignify.admobEnabled && adContainer != null) {
                bannerAdView = new AdView(getApplicationContext());
                //noinspection deprecation
                bannerAdView.setAdSize(getBannerAdSize());
                bannerAdView.setAdUnitId(activityContext.getString(R.string.admob_banner));
                adContainer.setGravity(Gravity.CENTER);
                AdRequest.Builder aBuilder = new AdRequest.Builder();
                // The last known location is attached to the request only when one exists.
                Location location = JephthahSignify.lastLocation;
                if (location != null) {
                    aBuilder.setLocation(location);
                }
                // The banner view is placed in the centered container before its request is sent.
                adContainer.addView(bannerAdView);
                bannerAdView.loadAd(aBuilder.build());
                bannerAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(activityContext, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(activityContext, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // On a load failure, the empty banner is removed, the failure is counted
                        // and the chain moves to Facebook native.
                        adContainer.removeView(bannerAdView);
                        analytics.logEvent(activityContext, "Admob", "Banner", "Error: " + loadAdError.toString());
                        incrementAdFailures();
                        loadFacebookNativeAd();
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                });
            } else {
                loadFacebookNativeAd();
            }
        } else {
            // With the failure budget spent, the web ad page is used.
            loadWebAd();
        }
    }

    /**
     * Builds the EasyPermissions request with the app's rationale text, the yes and no button
     * labels and the popup style. The code passed in comes back in the permission callbacks, where
     * it selects the share target.
     */
    private PermissionRequest buildPermissionRequest(int code, String permission) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(this, code, permission);
        builder.setRationale(activityContext.getString(R.string.no_permission));
        builder.setPositiveButtonText(activityContext.getString(R.string.exit_yes));
        builder.setNegativeButtonText(activityContext.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);
        return builder.build();
    }

    // check picture storage permission
    private void checkStoragePermission(String sharePlatform) {
        // When write access is already held, the share happens immediately with the saving flag
        // set to true.
        if (EasyPermissions.hasPermissions(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareImage(verseImageLayout, true, sharePlatform);
        } else {
            // Each target gets its own request code so that the callbacks, which receive only the
            // code, can recover the target: "fb" is 13, "wp" is 14, "ig" is 15, and anything else,
            // such as "all", is 12.
            int requestCode;
            switch (sharePlatform) {
                case "fb":
                    requestCode = 13;
                    break;
                case "wp":
                    requestCode = 14;
                    break;
                case "ig":
                    requestCode = 15;
                    break;
                default:
                    requestCode = 12;
                    break;
            }
            EasyPermissions.requestPermissions(buildPermissionRequest(requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
    }

    private void shareImage(View root, boolean withPermission, String sharePlatform) {
        // Captures root as a bitmap and has helper save it together with the reference, the verse
        // text and shareFileName. withPermission is passed on so the save step knows whether
        // storage access was granted. When no Uri comes back, nothing is shown.
        Bitmap screenShot = helper.getViewBitmap(root);
        Uri uri = helper.saveShareImage(activityContext, screenShot, withPermission, referenceText, verseText, shareFileName, "", true);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        if (uri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));

            // A known target restricts the intent to that app's package only when the helper finds
            // the app. The "all" target matches no case, which leaves the chooser open to every
            // receiver of JPEG images.
            switch (sharePlatform) {
                case "wp":
                    if (helper.isWhatsAppInstalled(activityContext)) {
                        try {
                            if (analytics != null)
                                analytics.logEvent(activityContext, "After", "Share image", "Whatsapp");
                            shareIntent.setPackage("com.whatsapp");
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    break;
                case "fb":
                    if (helper.isFacebookAvailable(activityContext)) {
                        if (analytics != null) {
                            analytics.logEvent(activityContext, "After", "Share image", "Facebook");
                        }

                        // The Facebook package names are tried in order and the first installed
                        // one wins. For example, with only the lite app present, the intent goes
                        // to com.facebook.lite. If none is found, no package is set.
                        if (helper.isPackageInstalled(activityContext, "com.facebook.katana")) {
                            shareIntent.setPackage("com.facebook.katana");
                        } else if (helper.isPackageInstalled(activityContext, "com.facebook.orca")) {
                            shareIntent.setPackage("com.facebook.orca");
                        } else if (helper.isPackageInstalled(activityContext, "com.facebook.android")) {
                            shareIntent.setPackage("com.facebook.android");
                        } else if (helper.isPackageInstalled(activityContext, "com.facebook.lite")) {
                            shareIntent.setPackage("com.facebook.lite");

                        }
                    }
                    break;
                case "ig":
                    if (helper.isInstagramAvailable(activityContext)) {
                        try {
                            if (analytics != null)
                                analytics.logEvent(activityContext, "After", "Share image", "Instagram");
                            shareIntent.setPackage("com.instagram.android");
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    break;
            }
            // The chooser is shown for every target that produced a Uri; when a package was set,
            // it lists only that app.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        }
    }

    // increment ad load failures and keep count
    private void incrementAdFailures() {
        // Called on every counted failure; the loaders compare the result against 6.
        adFailureCount++;
    }

    // banner ad size
    @SuppressWarnings("deprecated")
    @NonNull
    private AdSize getBannerAdSize() {
        // Get the screen width in dp
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the display width from pixels to dp for the adaptive banner. For example, 1080
        // px at density 2.75 gives 392.7, which is truncated to 392 dp.
        int screenWidth = (int) (widthPixels / density);

        // Get Current Orientation Adaptive banner ad size
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenWidth);
    }

    // Load and create facebook native ads
    private void loadFacebookNativeAd() {
        // Within the failure budget, this tries Facebook native; past it, the web page takes over.
        if (adFailureCount <= 6) {
            // This needs the helper's Facebook check, the facebookEnabled switch and a container.
            // Without all three, a failure is counted and the chain moves to AdMob native.
            if (helper.isFacebookAvailable(this) && JephthahSignify.facebookEnabled && adContainer != null) {
                fbNativeAd = new NativeAd(this, getString(R.string.fb_native));
                fbAdListener = new NativeAdListener() {
                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(activityContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // unregisterView clears any earlier registration before this ad is bound
                        // to a freshly inflated view.
                        if (fbNativeAd != null) {
                            fbNativeAd.unregisterView();
                            // The ad goes into native_banner_ad_container rather than adContainer.
                            // It is inflated from fbAdLayoutId as that field stands when the ad
                            // arrives.
                            fbAdLayout = findViewById(R.id.native_banner_ad_container);
                            fbAdLayout.setVisibility(View.VISIBLE);

                            //inflate ad container
                            LayoutInflater inflater = LayoutInflater.from(VerseImageActivity.this);
                            // The layout is inflated with the container as parent for its layout
                            // params but not attached; the addView call below attaches it.
                            fbAdView = (LinearLayout) inflater.inflate(fbAdLayoutId, fbAdLayout, false);
                            if (fbAdView != null && fbAdLayout != null) {
                                fbAdLayout.addView(fbAdView);

                                fbIconView = fbAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = fbAdView.findViewById(R.id.native_ad_title);
                                TextView nativeDescription = fbAdView.findViewById(R.id.native_ad_body);
                                fbMediaView = fbAdView.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                                // Setting the Text
                                nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
                                nativeDescription.setText(fbNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

                                // Create the AdOptionsView
                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                AdOptionsView adOptionsView = new AdOptionsView(VerseImageActivity.this, fbNativeAd, fbAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(activityContext, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);
                                // The choices container is cleared before the options view is
                                // inserted at index 0, so repeated loads do not stack several
                                // icons.
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // The icon, title, body and call-to-action views all react to
                                // taps. The media view is passed separately to
                                // registerViewForInteraction.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(fbIconView);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeDescription);
                                clickableViews.add(nativeAdCallToAction);

                                // Registering the ad
                                fbNativeAd.registerViewForInteraction(fbAdView, fbMediaView, fbIconView, clickableViews);
                            }
                        } else {
                            analytics.logEvent(activityContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(fbAdView);
                            loadAdmobNativeAd();
                        }
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // On a load error, the error is logged, the ad view is removed, the
                        // failure is counted and the chain moves to AdMob native.
                        analytics.logEvent(activityContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(fbAdView);
                        incrementAdFailures();
                        loadAdmobNativeAd();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                };

                // The listener is attached through the load config, and results arrive
                // asynchronously in the callbacks above.
                NativeAdBase.NativeLoadAdConfig loadAdConfig = fbNativeAd.buildLoadAdConfig()
                        .withAdListener(fbAdListener).build();
                fbNativeAd.loadAd(loadAdConfig);
            } else {
                incrementAdFailures();
                loadAdmobNativeAd();
            }
        } else {
            loadWebAd();
        }
    }

    // Admob unified native ads
    private void populateAdmobAd(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView admobAdView) {
        // Each asset view is registered with the UnifiedNativeAdView before it is filled. The
        // media view is kept in admobMediaView so that onDestroy can clear it.
        admobAdView.setMediaView(admobMediaView = admobAdView.findViewById(R.id.admobnativead_media));
        admobAdView.setHeadlineView(admobAdView.findViewById(R.id.appinstall_headline));
        admobAdView.setBodyView(admobAdView.findViewById(R.id.appinstall_body));
        admobAdView.setCallToActionView(admobAdView.findViewById(R.id.appinstall_call_to_action));
        admobAdView.setIconView(admobAdView.findViewById(R.id.appinstall_app_icon));

        // Without an icon, the first ad image stands in. When there are no images either, the icon
        // view keeps whatever the layout gave it.
        if (unifiedNativeAd.getIcon() == null) {
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = unifiedNativeAd.getImages();
            if (images.size() > 0) {
                ((ImageView) admobAdView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) admobAdView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
        }

        ((TextView) admobAdView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

        // INVISIBLE rather than GONE keeps the slot's space, so the layout does not shift when an
        // ad lacks a body or a call to action.
        if (unifiedNativeAd.getBody() == null) {
            admobAdView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            admobAdView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) admobAdView.getBodyView()).setText(unifiedNativeAd.getBody());
        }

        if (unifiedNativeAd.getCallToAction() == null) {
            admobAdView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            admobAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) admobAdView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        }

        // The media fits inside its view with the aspect ratio kept.
        admobMediaView.setMediaContent(unifiedNativeAd.getMediaContent());
        admobMediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        // setNativeAd comes last, after every asset view has been registered and filled.
        admobAdView.setNativeAd(unifiedNativeAd);
    }

    // Load web ads
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebAd() {
        // Does nothing when offline or when the current layout has no iframe_view. This method
        // neither checks nor changes adFailureCount.
        if (helper.isNetworkAvailable(this)) {
            iframeWebView = findViewById(R.id.iframe_view);
            if (iframeWebView != null) {
                iframeWebView.setVisibility(View.VISIBLE);
                // On API 19 and up the page draws on a hardware layer; on older versions it draws
                // in software.
                if (Build.VERSION.SDK_INT >= 19) {
                    iframeWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    iframeWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = iframeWebView.getSettings();
                // Third-party cookies can be allowed per WebView only from API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(iframeWebView, true);
                }

                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                iframeWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // http, https and market links are passed to helper.openUrl, and returning
                        // true stops the WebView from loading them. Any other scheme, or a null
                        // url, returns false so the WebView handles it itself.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            helper.openUrl(activityContext, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // The page address is server_url, then "a/", then the package name, then
                // ".banner.html".
                iframeWebView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    // Admob unified native ads
    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        // Within the failure budget, this tries AdMob native; past it, the web page takes over.
        if (adFailureCount <= 6) {
            if (JephthahSignify.admobEnabled && adContainer != null) {
                // Native mode 1 loads a unified native ad; any other mode goes straight to the
                // banner without counting a failure.
                if (helper.getAdmobNativeMode(activityContext) == 1) {
                    AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), activityContext.getString(R.string.admob_native))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(@NonNull UnifiedNativeAd unifiedNativeAd) {
                                    // Inflated with no parent from unifiedAdLayoutId as that field
                                    // stands when the ad arrives, then filled and added to
                                    // adContainer.
                                    admobAdView = (UnifiedNativeAdView) getLayoutInflater()
                                            .inflate(unifiedAdLayoutId, null);
                                    populateAdmobAd(unifiedNativeAd, admobAdView);
                                    adContainer.addView(admobAdView);
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(activityContext, "Admob", "Native", "Click");
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(activityContext, "Admob", "Native", "Closed");
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // On a load failure, the view is removed, the failure is
                                    // counted and the chain moves to the banner.
                                    adContainer.removeView(admobAdView);
                                    analytics.logEvent(activityContext, "Admob", "Native", "Error: " + loadAdError.toString());
                                    incrementAdFailures();
                                    loadAdmobBanner();
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder()
                                    .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                                    .build())
                            .build();

                    AdRequest.Builder aBuilder = new AdRequest.Builder();
                    Location location = JephthahSignify.lastLocation;
                    if (location != null) {
                        aBuilder.setLocation(location);
                    }
                    adLoader.loadAd(aBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                // With AdMob off or no container, a failure is counted before returning to
                // Facebook native, so this branch alone cannot loop forever.
                incrementAdFailures();
                loadFacebookNativeAd();
            }
        } else {
            loadWebAd();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the up button through onBackPressed so that both follow the same referrer rule.
        onBackPressed();
        return true;
    }

    // button click actions
    public void afterClick(View v) {
        // The share buttons pass a target code to checkStoragePermission, and reload restarts this
        // activity. Tapping the bibleName or imgVerse views opens HomeActivity without finishing
        // this one.
        switch (v.getId()) {
            case R.id.btn_whats:
                checkStoragePermission("wp");
                break;
            case R.id.btn_share:
                checkStoragePermission("all");
                break;
            case R.id.btn_face:
                checkStoragePermission("fb");
                break;
            case R.id.btn_ig:
                checkStoragePermission("ig");
                break;
            case R.id.btn_reload:
                Intent next = new Intent(this, VerseImageActivity.class);
                // CLEAR_TOP together with finish() replaces this screen with a fresh instance
                // instead of stacking a second one.
                next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // if verse is not default verse
                if (!usingDefaultVerse) {
                    next.putExtra("ChapQuant", chapterCount);
                    next.putExtra("v_text", verseText);
                    next.putExtra("b_name", bookName);
                    next.putExtra("v_number", verseNumber);
                    next.putExtra("c_number", chapterNumber);
                    next.putExtra("b_id", bookId);
                    // The background is read from the helper again rather than copied from
                    // backgroundId, so the image can change while the verse stays the same.
                    next.putExtra("imgBg", helper.getImageBackground(activityContext));
                }
                startActivity(next);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.bibleName:
            case R.id.imgVerse:
                // This activity stays in the back stack underneath HomeActivity.
                startActivity(new Intent(this, HomeActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }

    // Permission denined for storage
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The share still happens, with the saving flag false. Request codes other than 12 to 15
        // are ignored.
        analytics.logEvent(activityContext, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
        }
    }

    // Permission granted to storage
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Maps the request code back to its target and shares with the saving flag true.
        analytics.logEvent(activityContext, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 15:
                shareImage(verseImageLayout, true, "ig");
                break;
            case 14:
                shareImage(verseImageLayout, true, "wp");
                break;
            case 13:
                shareImage(verseImageLayout, true, "fb");
                break;
            case 12:
                shareImage(verseImageLayout, true, "all");
                break;
        }
    }

    // without a referrer, go back to HomeActivity with animation
    @Override
    public void onBackPressed() {
        // A null or empty referrer means there is no caller to return to, so HomeActivity is
        // started with NEW_TASK and CLEAR_TOP. In every case this activity finishes.
        if (referrer == null || referrer.equals("")) {
            Intent backIntent = new Intent(this, HomeActivity.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backIntent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        finish();
    }

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView, which is why
        // it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        activityContext = this;
        // Lollipop and later use one layout resource, and earlier versions use the other.
        setContentView(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.layout.conceived_thyself : R.layout.which_sacrifice);

        final ActionBar actionBar = getSupportActionBar();
        helper.applyWindowStyle(activityContext, getWindow());
        verseImageLayout = findViewById(R.id.verseImg);
        adContainer = findViewById(R.id.afterAds);

        final VerseTextView tvVerse = findViewById(R.id.verseTitle);
        TextView tvNumber = findViewById(R.id.verseNumber);
        TextView pkg = findViewById(R.id.pkgName);
        pkg.setText(activityContext.getPackageName());

        // These defaults apply to any ad that loads before adLayoutRunnable has measured the
        // container.
        unifiedAdLayoutId = R.layout.against_violence;
        fbAdLayoutId = R.layout.ahab_commandment;
        int textSize = 15;
        titleTextSize = textSize;
        if (actionBar != null) {
            actionBar.hide();
        }

        if (analytics != null) {
            analytics.trackScreen(this, "After");
        }

        // Ads load only when the device is online and neither isPurchased nor noBanner is set in
        // the helper's preferences.
        SharedPreferences purchased = helper.getPreferences(activityContext);
        boolean paid = purchased.getBoolean("isPurchased", false);
        boolean disableBanner = purchased.getBoolean("noBanner", false);
        if (helper.isNetworkAvailable(activityContext) && !disableBanner && !paid) {
            // Network 0 clears the container first; networks 0 and 1 then start at Facebook
            // native, 2 starts at AdMob native and 3 at the web page. Any other value loads no ad.
            switch (helper.getAdNetwork(this)) {
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                    }

                    this.loadFacebookNativeAd();
                    break;
                case 1:
                    this.loadFacebookNativeAd();
                    break;
                case 2:
                    this.loadAdmobNativeAd();
                    break;
                case 3:
                    this.loadWebAd();
                    break;
            }
        }

        Bundle extra = getIntent().getExtras();
        // Intent extras take precedence over saved state. A recreated instance that was launched
        // with extras therefore rereads them instead of the saved bundle.
        if (extra != null) {
            // get values from activity and set in the textview and other variables
            verseText = extra.getString("v_text");
            bookName = extra.getString("b_name");
            verseNumber = extra.getInt("v_number");
            chapterNumber = extra.getInt("c_number");
            bookId = extra.getInt("b_id");
            chapterCount = extra.getInt("ChapQuant");
            backgroundId = extra.getInt("imgBg");
            referrer = extra.getString("ref");
            extra.getString("from");
        } else if (savedInstanceState != null) {
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            backgroundId = savedInstanceState.getInt("imgBg");
            referrer = savedInstanceState.getString("ref");
        } else {
            // Load random verse if previous instance not found
            usingDefaultVerse = true;
            BibleDatabase db = new BibleDatabase(activityContext);
            db.open();
            ArrayList<String> verseArray = db.getRandomBlessing();
            // The row is read as follows: index 0 is the verse number, 1 the book id, 2 the
            // chapter, 3 the book name and 4 the verse text. An empty result leaves every verse
            // field at its default.
            if(verseArray.size() > 0) {
                verseText = verseArray.get(4);
                bookName = verseArray.get(3);
                verseNumber = Integer.parseInt(verseArray.get(0));
                chapterNumber = Integer.parseInt(verseArray.get(2));
                bookId = Integer.parseInt(verseArray.get(1));
                chapterCount = db.countChapters(bookId);
                backgroundId = helper.getImageBackground(activityContext);
            }
            // The database is released once the row and chapter count have been read.
            db.release();
        }

        // The numbers are joined with no separator. For example, book 1, chapter 12 and verse 3
        // give the package name followed by "_1123".
        shareFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;

        verseImageLayout.setBackground(helper.getImage(activityContext, backgroundId));
        Animation anFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        verseImageLayout.startAnimation(anFadeIn);

        // The quoted text is what gets measured for sizing and what is displayed.
        String quotedVerseText = "\"" + verseText + "\"";
        // For example, book "Genesis", chapter 1 and verse 3 give "Genesis 1:3". The same string
        // is passed to the image saver when sharing.
        referenceText = bookName + " " + chapterNumber + ":" + verseNumber;

        // The first sizing uses the default base of 15; adLayoutRunnable recomputes it once the
        // container height is known.
        tvVerse.setTextSize(TypedValue.COMPLEX_UNIT_SP, helper.getTextSize(titleTextSize, quotedVerseText));
        tvVerse.setText(quotedVerseText);
        tvNumber.setText(referenceText);
        // Both the verse text and the reference open the full verse through helper.openVerse with
        // the same arguments.
        tvVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.openVerse(activityContext, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });
        tvNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.openVerse(activityContext, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        // choose ad layouts and title size from the ad container height
        adLayoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Posted to adContainer, so it runs after layout, when getHeight is real. The
                // height is converted to dp and matched against bands: up to 150 gives 9 sp, 151
                // to 190 gives 12, 191 to 200 gives 13, and anything larger gives 17. For example,
                // 170 dp falls in the second band and selects the middle layouts at 12 sp.
                int height = helper.pxToDp(activityContext, adContainer.getHeight());
                if (height <= 150) {
                    unifiedAdLayoutId = R.layout.gentiles_behold;
                    fbAdLayoutId = R.layout.appointment_babylon;
                    titleTextSize = 9;
                } else if (height > 150 && height <= 190) {
                    unifiedAdLayoutId = R.layout.against_violence;
                    fbAdLayoutId = R.layout.ahab_commandment;
                    titleTextSize = 12;
                } else if(height > 190 && height <= 200) {
                    unifiedAdLayoutId = R.layout.zeruiah_together;
                    fbAdLayoutId = R.layout.disciples_escaped;
                    titleTextSize = 13;
                } else {
                    // largest native ad layouts and 17sp
                    titleTextSize = 17;
                    unifiedAdLayoutId = R.layout.touched_commanded;
                    fbAdLayoutId = R.layout.overlaid_deliver;
                }
                // The verse text is resized with the new base, using the same quoted text as
                // onCreate.
                tvVerse.setTextSize(TypedValue.COMPLEX_UNIT_SP, helper.getTextSize(titleTextSize, quotedVerseText));
            }
        };
        // Posting defers the measurement until adContainer has been laid out.
        adContainer.post(adLayoutRunnable);
    }

    // Destroy all the resources and clean
    public void onDestroy() {
        // Releases each ad and WebView that was created. Every step checks for null because only
        // the loaders that actually ran set these fields.
        super.onDestroy();
        if (admobAdView != null) {
            admobAdView.destroy();
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (iframeWebView != null) {
            iframeWebView.destroy();
        }
        if (admobMediaView != null) {
            admobMediaView.removeAllViews();
        }
        if (adContainer != null) {
            // Drops the layout runnable if it is still pending, so it cannot touch views after
            // destruction.
            adContainer.removeCallbacks(adLayoutRunnable);
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        // The Facebook ad and its layout are released and their references cleared so the
        // callbacks above see null.
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }
        if (fbAdLayout != null) {
            fbAdLayout.removeAllViews();
            fbAdLayout = null;
        }
        if (fbAdListener != null) {
            fbAdListener = null;
        }
        if (fbIconView != null) {
            fbIconView.destroy();
        }
        if (fbMediaView != null) {
            fbMediaView.destroy();
        }
    }

    // pause banner and webviews if any
    public void onPause() {
        // The WebView is paused only when online, using the same check as onResume.
        if (helper.isNetworkAvailable(this) && iframeWebView != null) {
            iframeWebView.onPause();
        }
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        if (adContainer != null) {
            // A pending layout measurement is dropped here. Only onCreate posts it, so if it had
            // not run yet, the default layouts and text size remain.
            adContainer.removeCallbacks(adLayoutRunnable);
        }
        super.onPause();
    }

    // handle permission request
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // resume banner ads and webview if any
    public void onResume() {
        // Resumes whichever of the banner and the WebView exists, using the same network check for
        // the WebView as onPause.
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        if (helper.isNetworkAvailable(this) && iframeWebView != null) {
            iframeWebView.onResume();
        }
        super.onResume();
    }

    // Save the verse state
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the same keys onCreate reads from extras, including "ref". usingDefaultVerse is
        // not stored, so a restored random verse counts as a chosen one on reload.
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundId);
        outState.putString("ref", referrer);
    }
}
