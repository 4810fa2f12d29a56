package matthew.henry.commentary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Shared steps of the tests: the shipped database put back in place, waiting for loaders and network, screen texts. */
final class AppTestSupport {
    private AppTestSupport() {}

    /** Puts the shipped sample database in place again, as a first run does (the app's relative path, see pom.xml). */
    static void freshDatabase() {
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
