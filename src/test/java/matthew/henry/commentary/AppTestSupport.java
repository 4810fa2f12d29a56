package matthew.henry.commentary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;

/** Shared steps of the tests: a fresh start, waiting for loaders and network, screen texts. */
final class AppTestSupport {
    private AppTestSupport() {}

    /**
     * Starts a test as a new install would: the shipped sample database put in place again (the app's relative
     * path, see pom.xml), and the screens of earlier tests in this JVM dropped from AppCompat's static list, so a
     * night-mode change here does not recreate them (they would start their screens in this test).
     */
    static void freshStart() {
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        new File("data/data/matthew.henry.commentary/databases/bible.db").delete();
        new BibleDatabase(RuntimeEnvironment.getApplication()).init();
    }

    /** Runs the main looper while loaders and requests finish on other threads (bounded). */
    static void idle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The visible texts of a screen, in layout order, joined by " | ". */
    static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
