/*
 * An Application subclass that keeps the application context in a static field once onCreate runs,
 * together with public static flags and counters that any screen can read or change for location,
 * splash, launch count and ad loading. getSessionCount reads the timesApp count from the app's
 * preferences and falls back to 0.
 */
package matthew.henry.commentary;

import android.app.Application;
import android.content.Context;
import android.location.Location;

public class JephthahSignify extends Application {
    private static Context appContext;

    public static Location lastLocation;
    public static int pauseState;
    public static boolean splashStarted;
    public static boolean isActive;
    public static int launchCount;
    public static boolean admobEnabled = true;
    public static boolean facebookEnabled = true;
    public static boolean admobLoaded;
    public static int admobErrorCount;
    public static int facebookErrorCount;
    public static int showMode;

    private int mode;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Returns null until Application.onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSessionCount() {
        return AppHelper.INSTANCE.getPreferences(this).getInt("timesApp", 0);
    }
}
