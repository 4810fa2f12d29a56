/*
 * Runs the splash screen: it counts launches, loads feature modes and permission state, and after
 * a 4-second timer sends the user to HomeActivity or WitnessesAnswered. When the network is
 * available it POSTs the device id to a server JSON endpoint. The reply goes to applyRemoteConfig,
 * which writes flags into SharedPreferences, may change findMode and stateMode before the timer
 * fires, and then checks for an immediate Play update. onStart also reads the install referrer and
 * may start location tracking, whose results go to JephthahSignify.lastLocation. The timer is
 * removed on pause and destroy, and JephthahSignify.pauseState lets onResume hand off to
 * AppHelper.handleReturn after a stop.
 */
package matthew.henry.commentary;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Window;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.LocationResult;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import matthew.henry.commentary.noneagainst.ArmorbearerHear;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class ProphetsAstonished extends BaseActivity implements InstallReferrerStateListener,
        LocationTracker.LocationUpdateListener, InstallStateUpdatedListener {
    private final AnalyticsTracker logger = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    /**
     * The permission flags stay false unless checkPermissions runs at the end of onCreate; the
     * splash timer routes on their values at the moment it fires.
     */
    private boolean neverAskPermissions, referrerStarted, isChinese = false, updateAvailable,
            chinaPermission, overlayGranted, locationGranted, stateGranted;
    private SharedPreferences prefs;
    private Context context;
    private InstallReferrerClient mReferrerClient;
    private Runnable splashRunnable;
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * Feature modes compared against 0 and 1; they are loaded from preferences with
     * string-resource defaults and overwritten in memory by applyRemoteConfig.
     */
    private int findMode, stateMode;
    private RequestQueue mRequestQueue;
    private LocationTracker mLocationHelper;
    private AppUpdateManager appUpdateManager;

    @Override
    public void onStateUpdate(InstallState state) {}

    @Override
    public void onInstallReferrerServiceDisconnected() {}

    private static class WeakHandler extends Handler { // Prevent leaks
        public WeakHandler(ProphetsAstonished ctx) {
            new WeakReference<>(ctx);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflate the view firstly
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.teach_jezreelite);

        context = this;
        appHelper.applyWindowStyle(this, getWindow());
        // pauseState is 0 here and becomes 1 after onStop, which lets onResume tell a return apart
        // from a fresh start.
        JephthahSignify.pauseState = 0;
        JephthahSignify.splashStarted = true;
        prefs = appHelper.getPreferences(getApplicationContext());

        // Below Android 6.0 permissions are granted at install, so the flag is forced true and
        // routing always goes to HomeActivity.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            prefs.edit().putBoolean("neverPermissions", true).apply();

        // Launch counter: the first launch stores 1.
        int timesApp = prefs.getInt("timesApp", 0) + 1;
        prefs.edit().putInt("timesApp", timesApp).apply();
        neverAskPermissions = prefs.getBoolean("neverPermissions", false);
        findMode = prefs.getInt("find", Integer.parseInt(getString(R.string.find)));
        stateMode = prefs.getInt("state", Integer.parseInt(getString(R.string.state)));
        int bookTotal = prefs.getInt("bookTotal", 0);
        // Retrieving data...
        Bundle params;  // Bundle from Intent
        // The Action extra is stored under ExtraData; a launch without extras leaves any earlier
        // value in place.
        if ((params = getIntent().getExtras()) != null) {
            final String action = params.getString("Action");
            prefs.edit().putString("ExtraData", action).apply();
        }

        if (logger != null)
            logger.trackScreen(this, "Splash");

        // isChinese becomes true when any of AppHelper.permissionIntents resolves to an installed
        // activity; the first match stops the scan.
        for (Intent intent : appHelper.permissionIntents) {
            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                isChinese = true;
                prefs.edit().putBoolean("is_chinese", true).apply();
                break;
            }
        }

        BibleDatabase mydb = new BibleDatabase(getApplicationContext());
        mydb.init();
        if (appHelper.isNetworkAvailable(this)) {
            if (logger != null) {
                logger.initFacebook(getApplicationContext());
                logger.initFirebase(getApplicationContext());
            }
            appHelper.registerAppActivity(context);
            appHelper.cacheDayImage(context);
            appHelper.syncData(getApplicationContext());
            // Reading the json from server
            final String APP_URL = getResources().getString(R.string.server_url) +
                    getPackageName() + ".json";
            // POST to server_url + package name + ".json"; Volley delivers the reply on the main
            // thread, so applyRemoteConfig can change fields the splash timer reads before it
            // fires.
            Request<String> postRequest = new StringRequest(Request.Method.POST, APP_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                // Re-encoding the body as ISO-8859-1 bytes and decoding those
                                // bytes as UTF-8 repairs text whose UTF-8 bytes were read as
                                // Latin-1: "é" arriving as "Ã©" becomes "%C3%A9" and then "é".
                                // URLEncoder turns spaces into "+" and URLDecoder turns them back,
                                // so plain ASCII text is unchanged.
                                String mensje = URLDecoder.decode(URLEncoder.encode(s, "iso8859-1"), "UTF-8");
                                applyRemoteConfig(mensje);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                if (logger != null)
                                    logger.logEvent(context, "Message", "Error", String.valueOf(e));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            if (logger != null)
                                logger.logEvent(context, "Json", "Read", "Error: " + e);
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to post url
                    Map<String, String> params = new HashMap<>();
                    params.put("request", appHelper.encode(appHelper.getDeviceId(context)));
                    return params;
                }
            };
            // Set request tag
            postRequest.setTag(this);
            // Adds the request to the queue
            mRequestQueue = Volley.newRequestQueue(context);
            // The tag set above lets onDestroy cancel this request with cancelAll(this).
            mRequestQueue.add(postRequest);
            ArmorbearerHear.getInstance().registerFcm(getApplicationContext());
        }

        // updateAvailable is set only by the update-check listener in applyRemoteConfig, which
        // runs after the server reply.
        if (!updateAvailable) {
            // Setting the splash screen appears time
            handler.postDelayed(splashRunnable = new Runnable() {
                @Override
                public void run() {
                    if (appHelper.needsAlarm(context))
                        appHelper.scheduleAlarm(context);
                    // creacion del intento.
                    Intent transfer;
                    // && binds tighter than ||, so the first clause needs all three grants and
                    // isChinese false. Example: with findMode 1, stateMode 0, location granted and
                    // neverAskPermissions false, the last clause sends the user to HomeActivity;
                    // with location denied, no clause holds and the user goes to
                    // WitnessesAnswered.
                    if (locationGranted && stateGranted && overlayGranted && !isChinese ||
                            neverAskPermissions ||
                            (findMode == 0 && stateMode == 0) ||
                            (findMode == 0 && stateMode == 1 && stateGranted) ||
                            (findMode == 1 && stateMode == 0 && locationGranted)) {
                        transfer = new Intent(ProphetsAstonished.this, HomeActivity.class);
                    } else if (locationGranted && stateGranted && overlayGranted && chinaPermission) {
                        transfer = new Intent(ProphetsAstonished.this, HomeActivity.class);
                    } else {
                        transfer = new Intent(ProphetsAstonished.this, WitnessesAnswered.class);
                    }
                    // Sending data to next activity...
                    transfer.putExtra("Perm_Location", locationGranted);
                    // The next screen receives the flags as computed, so a false flag can mean
                    // either denied or never checked.
                    transfer.putExtra("Perm_State", stateGranted);
                    transfer.putExtra("Perm_Overlay", overlayGranted);
                    transfer.putExtra("Perm_Chinese", chinaPermission);
                    transfer.putExtra("Is_Chinese", isChinese);
                    transfer.putExtra("Ref", "Splash");
                    startActivity(transfer);
                    // Finishing removes the splash screen from the back stack.
                    ProphetsAstonished.this.finish();
                }
            }, 4000L); // Timer
        }
        // Get total book if it 0...
        if (bookTotal == 0) {
            // The book count is cached once; later launches skip the database while bookTotal is
            // non-zero.
            mydb.open();
            int tolDatos = mydb.countBooks();
            prefs.edit().putInt("bookTotal", tolDatos).apply();
            mydb.release();
        }

        // Permission state is read only when asking is allowed and a feature needs it: location or
        // phone-state mode is 1, or vendor screens exist without their permission.
        if (!neverAskPermissions && (findMode == 1 || stateMode == 1 ||
                (!appHelper.hasVendorPermission(context) && isChinese))) {
            checkPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending splash timer so it cannot start the next activity after destruction.
        handler.removeCallbacks(splashRunnable);
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(this);
        appHelper.setActive(false, this);
        if (mLocationHelper != null)
            mLocationHelper.stopLocationUpdates();
        if (appUpdateManager != null)
            appUpdateManager.unregisterListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the splash screen cancels the timer, and onResume does not post it again.
        handler.removeCallbacks(splashRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences.Editor editor = appHelper.getPreferences(getApplicationContext()).edit();
        // On each resume, stores the current timestamp, converted by appHelper.toText, under
        // pazMundial.
        editor.putString("pazMundial", appHelper.toText(appHelper.getTimestamp()));
        editor.apply();
        // After onStop has set pauseState to 1, a return is handed to handleReturn unless an
        // immediate update flow was started.
        if (JephthahSignify.pauseState == 1 && !updateAvailable)
            appHelper.handleReturn(this, "Splash");
        if (appHelper.shouldClose(this))
            finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Referrer reading and location updates both depend on shouldTrackReferrer; location
        // starts here only when findMode is 1 at this point.
        if (appHelper.shouldTrackReferrer(getApplicationContext())) {
            mReferrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            try {
                // startConnection reports back through onInstallReferrerSetupFinished, which
                // checks referrerStarted before reading.
                mReferrerClient.startConnection(this);
                referrerStarted = true;
            } finally {
                if (logger != null)
                    logger.logEvent(context, "Referer", "Error", "No");
            }
            if (findMode == 1)
                startLocationUpdates();
        }
        if (appHelper.shouldClose(this))
            finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        JephthahSignify.pauseState = 1;
        if (mLocationHelper != null)
            mLocationHelper.stopLocationUpdates();
        if (appUpdateManager != null)
            appUpdateManager.unregisterListener(this);
    }

    private void startLocationUpdates() {
        // Only coarse location is checked; without it no tracker is started and mLocationHelper
        // keeps its previous value.
        if (EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mLocationHelper = LocationTracker.getInstance();
            mLocationHelper.startLocationUpdates(context, this);
        }
    }

    private void checkPermissions() {
        locationGranted = EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        stateGranted = EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
        // Overlay permission exists only from API 23, so below that level the flag is false.
        overlayGranted = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                Settings.canDrawOverlays(context);
        // chinaPermission is refreshed only on devices where a vendor permission screen was found.
        if (isChinese)
            chinaPermission = appHelper.hasVendorPermission(context);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // On OK the referrer string is stored under installReferer; each listed outcome then ends
        // the connection.
        if (mReferrerClient.isReady() && referrerStarted) {
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    if(mReferrerClient != null) {
                    // Connection established.
                        ReferrerDetails response;
                        try {
                            response = mReferrerClient.getInstallReferrer();
                            if (response != null) {
                                final String installReferrer = response.getInstallReferrer();
                                if (prefs != null)
                                    prefs.edit().putString("installReferer", installReferrer).apply();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        mReferrerClient.endConnection();
                    }
                    break;
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    if(mReferrerClient != null)
                    // API not available on the current Play Store app.
                        mReferrerClient.endConnection();
                    break;
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    if(mReferrerClient != null)
                    // Connection couldn't be established.
                        mReferrerClient.endConnection();
                    break;
            }
        }
    }

    /**
     * Takes the decoded server JSON, copies its flags into preferences, then asks Play for an
     * immediate update on API 21 and later, even when parsing fails.
     */
    public void applyRemoteConfig(String result) {
        // Just a JSON result...
        SharedPreferences.Editor e = prefs.edit();
        String run = null, videoc = null, natc = null, cast = null, scast = null, shortc = null,
                insc = null, extc = null, findc = null, toolc = null, prompt_v = null, prompt_c = null,
                state = null;
        try {
            JSONObject jObject = new JSONObject(result);
            if (jObject.length() > 0) {
                // JSONObject.get throws on a missing key, so fields read before it keep their
                // values while it and the rest stay null and are skipped. Example: without "find",
                // run, natives, inters and exits are applied, and find through call_prompt are
                // not.
                try {
                    run = String.valueOf(jObject.get("run"));
                    natc = String.valueOf(jObject.get("natives"));
                    insc = String.valueOf(jObject.get("inters"));
                    extc = String.valueOf(jObject.get("exits"));
                    findc = String.valueOf(jObject.get("find"));
                    toolc = String.valueOf(jObject.get("toolbar"));
                    cast = String.valueOf(jObject.get("nat"));
                    state = String.valueOf(jObject.get("state"));
                    scast = String.valueOf(jObject.get("store"));
                    videoc = String.valueOf(jObject.get("video"));
                    shortc = String.valueOf(jObject.get("shortcut"));
                    prompt_v = String.valueOf(jObject.get("tool_prompt"));
                    prompt_c = String.valueOf(jObject.get("call_prompt"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                if (run != null) {
                    // Only "0" and "1" change isPurchased; any other value leaves the stored flag
                    // as it is.
                    switch (run) {
                        case "0":
                        e = e.putBoolean("isPurchased", false);
                        e.apply();
                        break;
                        case "1":
                        e = e.putBoolean("isPurchased", true);
                        e.apply();
                    }
                }
                // Each value goes through Integer.parseInt; a non-numeric value, including a JSON
                // null read as "null", throws into the outer catch and stops the later puts, while
                // earlier applies stay.
                if (natc != null)
                    e.putInt("natives", Integer.parseInt(natc)).apply();
                if (insc != null)
                    e.putInt("inters", Integer.parseInt(insc)).apply();
                if (extc != null)
                    e.putInt("exits", Integer.parseInt(extc)).apply();
                if (cast != null)
                    e.putInt("nat", Integer.parseInt(cast)).apply();
                if (scast != null)
                    e.putInt("store", Integer.parseInt(scast)).apply();
                if (videoc != null)
                    e.putInt("video", Integer.parseInt(videoc)).apply();
                if (shortc != null)
                    e.putInt("shortcut", Integer.parseInt(shortc)).apply();
                if (toolc != null)
                    e.putInt("toolbar", Integer.parseInt(toolc)).apply();
                if (prompt_v != null)
                    e.putInt("tool_prompt", Integer.parseInt(prompt_v)).apply();
                if (prompt_c != null)
                    e.putInt("call_prompt", Integer.parseInt(prompt_c)).apply();
                // find and state are handled last, so a bad number earlier leaves the in-memory
                // modes and location tracking unchanged; find "1" starts location updates right
                // away instead of waiting for onStart.
                if (findc != null) {
                    e.putInt("find", Integer.parseInt(findc)).apply();
                    if (findc.equals("1"))
                        startLocationUpdates();
                    // Updating findMode and stateMode here changes the routing that the pending
                    // splash timer uses.
                    findMode = Integer.parseInt(findc);
                }
                if (state != null) {
                    e.putInt("state", Integer.parseInt(state)).apply();
                    stateMode = Integer.parseInt(state);
                }
            }
        } catch (JSONException | NumberFormatException ex) {
            ex.printStackTrace();
        }
        // Check app update
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The update check sits outside the try, so it runs whatever the JSON contained.
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            // Checks that the platform will allow the specified type of update.
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    // For a flexible update, use AppUpdateType.FLEXIBLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        // Request code 3545 is passed with the flow; setting updateAvailable to
                        // true then keeps onResume from calling handleReturn.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                                ProphetsAstonished.this, 3545);
                        updateAvailable = true;
                    } catch (IntentSender.SendIntentException e2) {
                        e2.printStackTrace();
                    }
                } else {
                    updateAvailable = false;
                }
            });
        }
    }

    @Override
    public void onLocationUpdate(LocationResult locationResult) {
        // Only the latest location is kept in JephthahSignify.lastLocation; a null result leaves
        // the previous one.
        if(locationResult != null)
            JephthahSignify.lastLocation = locationResult.getLastLocation();
    }
}
