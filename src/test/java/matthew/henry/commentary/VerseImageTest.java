/*
 * Tests the verse-over-picture screen VerseImageActivity, opened either from the daily
 * notification posted by MothersWicked or with no extras for a random verse. The tests check the
 * verse text and background picture against the stored dailyVerse fields, and that reload starts
 * the screen again. Each share button must send an ACTION_SEND JPEG, served by the app's
 * FileProvider, inside a chooser. Tapping the title must open BreachMountains at the stored book,
 * chapter and verse. setUp clears FileProvider's static path cache so each test's data folder is
 * used.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VerseImageTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshStart();
        // FileProvider keeps the paths of the first test's data folder in a static cache; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reads a private static field by reflection; if androidx renames it, getDeclaredField
        // throws and every test fails in setUp.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static String verse(VerseImageActivity a) {
        // The expected form is number, space, title: for fields "John", "3", "16" and "For God so
        // loved" the test below expects John 3:16 "For God so loved".
        return ((TextView) a.findViewById(R.id.verseNumber)).getText() + " "
                + ((TextView) a.findViewById(R.id.verseTitle)).getText();
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // A bare PackageInfo is enough for the package manager to report the app as installed, so
        // a share button aimed at that app finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The picture the share sent: an ACTION_SEND of a JPEG the FileProvider serves. */
    private Intent sentPicture(VerseImageActivity a) throws Exception {
        // The share is wrapped in a chooser; the real ACTION_SEND is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://matthew.henry.commentary.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        // Throws if the path is shorter than 8 characters, failing the test either way.
        assertEquals("/images/", uri.getPath().substring(0, 8));
        // The URI path is resolved under the cache folder, and the bytes there must decode as a
        // bitmap, not just exist.
        assertNotNull(BitmapFactory.decodeFile(new File(app.getCacheDir(), uri.getPath()).getPath()));
        return send;
    }

    @Test
    public void dailyNotificationShowsVerseOverPictureSharesItAndOpensChapter() throws Exception {
        new MothersWicked().onReceive(app, new Intent("1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 3010 is the notification id the receiver posts under; the saved intent is the one the
        // content PendingIntent would start.
        Intent daily = shadowOf(shadowOf(nm).getNotification(3010).contentIntent).getSavedIntent();
        assertEquals("daily", daily.getStringExtra("from"));
        VerseImageActivity image = Robolectric.buildActivity(VerseImageActivity.class, daily).setup().get();
        AppTestSupport.idle();

        // The pipe must be escaped because split takes a regex; unescaped, it would split between
        // every character.
        String[] stored = AppHelper.INSTANCE.getPreferences(app).getString("dailyVerse", "").split("\\|");
        assertEquals(stored[6] + " " + stored[2] + ":" + stored[3] + " \"" + stored[7] + "\"", verse(image));
        int[] pictures = {R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4, R.drawable.bg_5, R.drawable.bg_6};
        // Field 4 picks one of six backgrounds by index, so it must lie between 0 and 5.
        assertEquals(pictures[Integer.parseInt(stored[4])],
                shadowOf(image.findViewById(R.id.verseImg).getBackground()).getCreatedFromResId());

        // Granting storage first lets the WhatsApp share go straight to sending, without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        install("com.whatsapp");
        image.findViewById(R.id.btn_whats).performClick();
        assertEquals("com.whatsapp", sentPicture(image).getPackage());
        image.findViewById(R.id.btn_share).performClick();
        sentPicture(image);

        image.findViewById(R.id.verseTitle).performClick();
        Intent open = shadowOf(image).getNextStartedActivity();
        assertEquals(BreachMountains.class.getName(), open.getComponent().getClassName());
        // Fields 0, 2 and 3 become the Book, Chap and Ver extras of the chapter screen.
        assertEquals(Integer.parseInt(stored[0]), open.getIntExtra("Book", 0));
        assertEquals(Integer.parseInt(stored[2]), open.getIntExtra("Chap", 0));
        assertEquals(Integer.parseInt(stored[3]), open.getIntExtra("Ver", 0));
    }

    @Test
    public void randomVerseReloadShowsAnotherVerse() {
        // toolbar "Random" starts the screen without extras
        VerseImageActivity first = Robolectric.buildActivity(VerseImageActivity.class,
                new Intent(app, VerseImageActivity.class)).setup().get();
        String shown = verse(first);
        assertTrue(shown, shown.matches("\\w+ \\d+:\\d+ \".+\""));
        // Reload starts a new VerseImageActivity instead of changing the text in place, so the
        // second instance is built from that intent.
        first.findViewById(R.id.btn_reload).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(VerseImageActivity.class.getName(), next.getComponent().getClassName());
        VerseImageActivity second = Robolectric.buildActivity(VerseImageActivity.class, next).setup().get();
        assertNotEquals(shown, verse(second));
    }

    @Test
    public void shareAsksStoragePermissionAndSendsThePictureEitherWay() throws Exception {
        install("com.facebook.katana");
        install("com.instagram.android");
        VerseImageActivity image = Robolectric.buildActivity(VerseImageActivity.class,
                new Intent(app, VerseImageActivity.class)).setup().get();
        image.findViewById(R.id.btn_face).performClick();
        // Facebook asks with request code 13 and Instagram with 15; answering each code separately
        // shows the picture is sent whether the permission is denied or granted.
        assertEquals(13, shadowOf(image).getLastRequestedPermission().requestCode);
        image.onRequestPermissionsResult(13, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("com.facebook.katana", sentPicture(image).getPackage());

        image.findViewById(R.id.btn_ig).performClick();
        assertEquals(15, shadowOf(image).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        image.onRequestPermissionsResult(15, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("com.instagram.android", sentPicture(image).getPackage());
    }
}
