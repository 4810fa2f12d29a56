/*
 * Drives the app's start-up under Robolectric: each test launches the splash activity
 * ProphetsAstonished with a launcher intent and advances the main Looper past its 4 s timer. It
 * then checks which screen comes next and what the run left behind: the database file, preference
 * keys, requests seen by the local AppServer, and the events in the analytics loggers' LOGGED
 * lists. The server runs once for the whole class. Every test starts from
 * AppTestSupport.freshStart() and reads the same preferences the app writes through AppHelper.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.concurrent.TimeUnit;

import matthew.henry.commentary.noneagainst.ArmorbearerHear;
import stubs.server.AppServer;

/** Splash start-up (also the README's start command), push registration, location, analytics. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the server's JDK TLS cannot start its handshake with Conscrypt installed first
public class StartAppTest {
    /**
     * A relative path, so File and openDatabase resolve it against the test process's working
     * directory; tests delete it for a first run or open it to change tables.
     */
    static final String DB = "data/data/matthew.henry.commentary/databases/bible.db";
    private Application app;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for all tests, so its request and registration lists keep growing across
        // tests; a test compares counts taken before and after its own calls.
        AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AppServer.stop();
    }

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        prefs = AppHelper.INSTANCE.getPreferences(app);
    }

    @After
    public void tearDown() {
        // The default night mode is static in AppCompatDelegate and outlives the activity, so
        // resetting it keeps one test's mode from reaching the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static Intent launcher(Context context) {
        // Explicitly targets the splash, so the activity is built even without resolving the
        // launcher category.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, ProphetsAstonished.class);
    }

    static void offline(Context context) {
        // With no active network info, any check of ConnectivityManager's active network sees
        // none, which is how the tests get an offline run.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Waits (bounded) until the app's network answer has written the key. */
    static void waitFor(SharedPreferences prefs, String key) {
        // Gives up silently after 15 idle rounds; a key that never arrives shows up as a failing
        // assert later, not a hang.
        for (int i = 0; i < 15 && !prefs.contains(key); i++) AppTestSupport.idle();
    }

    /**
     * Runs pending work first so the printed title and screen text are those after start-up, then
     * hands back the same activity for chaining.
     */
    private static <T extends Activity> T show(T screen) {
        AppTestSupport.idle();
        System.out.println(screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\": "
                + AppTestSupport.screenText(screen));
        return screen;
    }

    /** The README's start command: launcher intent, splash timer, the screens that follow, up to Home's book grid. */
    @Test
    public void launcherStartsSplashThenHomeWithTheBooks() {
        // Deleting the database makes this a first run, so the test can check that the splash
        // writes the shipped database back.
        new File(DB).delete(); // a first run: the splash copies the shipped database
        Activity screen = show(Robolectric.buildActivity(ProphetsAstonished.class, launcher(app)).setup().get());
        // "store" is written from the server's answer, so waiting for it lets that network round
        // trip finish before the timer is advanced.
        waitFor(prefs, "store");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("Splash", next.getStringExtra("Ref"));
        // The intro screen only appears when a permission or mode is missing; its button is
        // clicked at most 8 times, until it finishes, and its next intent then leads to Home.
        if (WitnessesAnswered.class.getName().equals(next.getComponent().getClassName())) {
            screen = show(Robolectric.buildActivity(WitnessesAnswered.class, next).setup().get());
            Button button = screen.findViewById(R.id.button);
            for (int i = 0; i < 8 && !screen.isFinishing(); i++) button.performClick();
            next = shadowOf(screen).getNextStartedActivity();
        }
        HomeActivity home = show(Robolectric.buildActivity(HomeActivity.class, next).setup().get());

        assertTrue(new File(DB).isFile());
        assertEquals(66, prefs.getInt("bookTotal", 0));
        // On a first run the counter goes from 0 to 1; the later-run test shows 4 becoming 5.
        assertEquals(1, prefs.getInt("timesApp", 0));
        assertTrue(AppServer.requests().contains("POST /matthew.henry.commentary.json"));
        // Both values come from the config the splash fetched from AppServer, not from defaults.
        assertEquals(1, prefs.getInt("store", 0));
        assertEquals(1, prefs.getInt("video", 0));
        GridView grid = home.findViewById(R.id.librosList);
        assertEquals(66, grid.getAdapter().getCount());
        assertTrue(AppTestSupport.screenText(home).contains("Genesis"));
    }

    /** Where the splash goes after its 4 s timer, for the permissions and modes set now (offline). */
    private String splashTarget() {
        // A fresh splash on each call, so every assert below sees only the permissions and
        // preferences set up to that point.
        ProphetsAstonished splash = Robolectric.buildActivity(ProphetsAstonished.class, launcher(app)).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashChoosesHomeOrIntro() {
        offline(app);
        String home = HomeActivity.class.getName(), intro = WitnessesAnswered.class.getName();
        // The steps below are cumulative: each changes one setting on top of the previous ones.
        // Here overlays are allowed but location and phone state are not yet granted, so the intro
        // is expected.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("location and phone state missing", intro, splashTarget());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        assertEquals("all granted", home, splashTarget());
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("overlay missing", intro, splashTarget());
        prefs.edit().putInt("find", 1).putInt("state", 0).apply();
        assertEquals("location mode, location granted", home, splashTarget());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("location mode, location missing", intro, splashTarget());
        prefs.edit().putInt("find", 0).putInt("state", 0).apply();
        assertEquals("no permission modes", home, splashTarget());
        // With neverPermissions set, Home is expected even though location is still denied (from
        // the earlier step) and overlays are off.
        prefs.edit().putInt("find", 1).putInt("state", 1).putBoolean("neverPermissions", true).apply();
        assertEquals("never ask", home, splashTarget());
    }

    @Test
    public void laterRunSeedsBlessAndKeepsTheAction() {
        offline(app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping bless together with removing isUpgraded forces the upgrade path; the test
        // expects it to recreate the table with 12 rows.
        db.execSQL("DROP TABLE bless");
        db.close();
        // A timesApp of 4 makes this a later run; the splash raises it to 5.
        prefs.edit().remove("isUpgraded").putInt("timesApp", 4).apply();
        Intent intent = launcher(app).putExtra("Action", "Notes");
        Robolectric.buildActivity(ProphetsAstonished.class, intent).setup();
        db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(12, android.database.DatabaseUtils.queryNumEntries(db, "bless"));
        db.close();
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertEquals(5, prefs.getInt("timesApp", 0));
        assertEquals("Notes", prefs.getString("ExtraData", null));
    }

    @Test
    public void remoteConfigKeysGoIntoPrefs() {
        offline(app);
        ProphetsAstonished splash = Robolectric.buildActivity(ProphetsAstonished.class, launcher(app)).setup().get();
        String config = "{\"run\": 1, \"natives\": 0, \"inters\": 2, \"exits\": 3, \"find\": 0, "
                + "\"toolbar\": 0, \"nat\": 2, \"state\": 0, \"store\": 1, \"video\": 0, \"shortcut\": 4, "
                + "\"tool_prompt\": 5, \"call_prompt\": 6}";
        // A "run" of 1 sets isPurchased true, and each listed key is copied as an int.
        splash.applyRemoteConfig(config);
        assertTrue(prefs.getBoolean("isPurchased", false));
        String[] keys = {"natives", "inters", "exits", "find", "toolbar", "nat", "state", "store", "video", "shortcut",
                "tool_prompt", "call_prompt"};
        int[] values = {0, 2, 3, 0, 0, 2, 0, 1, 0, 4, 5, 6};
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], values[i], prefs.getInt(keys[i], -1));
        // A string "0" for "run" clears isPurchased but leaves the other keys as they were (exits
        // stays 3).
        splash.applyRemoteConfig("{\"run\": \"0\"}");
        assertFalse(prefs.getBoolean("isPurchased", true));
        assertEquals(3, prefs.getInt("exits", -1));
        // Input that is not JSON changes nothing: isPurchased stays false.
        splash.applyRemoteConfig("not json");
        assertFalse(prefs.getBoolean("isPurchased", true));
        // A null value must not throw, and keys already stored (exits = 3) keep their values.
        splash.applyRemoteConfig(config.replace("\"natives\": 0", "\"natives\": null")); // no crash: the rest stays
        assertEquals(3, prefs.getInt("exits", -1));
    }

    @Test
    public void pushRegistrationStoresTheTokenAndPostsTheDevice() throws Exception {
        // The referrer stored here is expected back as "ref" in the posted device JSON.
        prefs.edit().putString("installReferer", "utm_source=test").apply();
        AnalyticsTracker.INSTANCE.initFirebase(app); // as the splash does before registering
        FirebaseAnalytics.LOGGED.clear();
        // Counting registrations first lets the wait loop and asserts below skip those left by
        // earlier tests.
        int before = AppServer.registrations().size();
        ArmorbearerHear.getInstance().registerFcm(app);
        // At most 15 idle rounds, stopping as soon as the server has received one more device.
        for (int i = 0; i < 15 && AppServer.registrations().size() == before; i++) AppTestSupport.idle();
        String token = prefs.getString("registration_id", null);
        // The stored registration id must equal the token kept in Firebase's own preferences.
        assertEquals(app.getSharedPreferences("com.google.firebase.iid", 0).getString("token", "-"), token);
        assertEquals(AppHelper.INSTANCE.getBuildNumber(app), prefs.getInt("appVersion", -1));
        assertEquals(before + 1, AppServer.registrations().size());
        JSONObject device = new JSONObject(AppServer.registrations().get(before));
        assertEquals(token, device.getString("gcm_regid"));
        assertEquals(app.getPackageName(), device.getString("package"));
        assertEquals("utm_source=test", device.getString("ref"));
        AppTestSupport.idle(); // the server's answer comes back to the registration's callback, which logs it
        // Only the last logged event is checked, because it is the one written by the
        // registration's callback.
        android.util.Pair<String, android.os.Bundle> answer = FirebaseAnalytics.LOGGED.get(FirebaseAnalytics.LOGGED.size() - 1);
        assertEquals("Register_FCM", answer.first);
        assertEquals("Ok", answer.second.getString("Action"));
    }

    @Test
    public void splashLocationIsKeptForTheAdRequests() {
        offline(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The field is static, so it is cleared first; otherwise a value from an earlier run could
        // make the asserts pass.
        JephthahSignify.lastLocation = null;
        Robolectric.buildActivity(ProphetsAstonished.class, launcher(app)).setup();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.77);
        here.setLongitude(35.21);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Runs the posted location callback, which stores the fix the app later uses for its ad
        // requests.
        ShadowLooper.idleMainLooper();
        assertEquals(31.77, JephthahSignify.lastLocation.getLatitude(), 1e-6);
        assertEquals(35.21, JephthahSignify.lastLocation.getLongitude(), 1e-6);
    }

    private static boolean logged(String event) {
        boolean firebase = false, facebook = false;
        // Each list is scanned under its own lock, so entries added while the loop runs cannot
        // disturb the iteration.
        synchronized (FirebaseAnalytics.LOGGED) {
            for (android.util.Pair<String, android.os.Bundle> e : FirebaseAnalytics.LOGGED) firebase |= e.first.equals(event);
        }
        synchronized (AppEventsLogger.LOGGED) {
            for (android.util.Pair<String, android.os.Bundle> e : AppEventsLogger.LOGGED) facebook |= e.first.equals(event);
        }
        // An event logged by only one of the two loggers fails here; the return value then stands
        // for both.
        assertEquals(event + " in both or neither", firebase, facebook);
        return firebase;
    }

    @Test
    public void analyticsReachTheStandInsUnlessSwitchedOff() {
        FirebaseAnalytics.LOGGED.clear();
        AppEventsLogger.LOGGED.clear();
        // Online, so the splash starts both trackers and the Referer event reaches both lists.
        Robolectric.buildActivity(ProphetsAstonished.class, launcher(app)).setup(); // online: starts both trackers
        assertTrue(logged("Referer"));
        FirebaseAnalytics.LOGGED.clear();
        AppEventsLogger.LOGGED.clear();
        // The second launch differs in two ways: analytics is turned off in the default
        // preferences and the device is offline. The test expects no Referer event in either
        // logger.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_analytics", false).apply();
        offline(app);
        Robolectric.buildActivity(ProphetsAstonished.class, launcher(app)).setup();
        assertFalse(logged("Referer"));
    }
}
