/*
 * Robolectric tests of the Home screen, the chapters screen and the reader's chapter picker,
 * checking what each action stored in BiblePreferences. startHome opens Home the way the splash
 * does (Ref = Splash) and idles until the loaders finish, and setUp gives every test the database
 * from freshStart. Helpers read a grid row as "id name" from the adapter's cursor, send a
 * five-step horizontal swipe, build the options menu into a fresh MenuBuilder, and unwrap chooser
 * intents so a menu target can be compared by short class name or by action and data. tearDown
 * sets the default night mode back to follow-system because one test switches it.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
    }

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private SharedPreferences prefs() {
        // Opened by name so the tests see the values the screens write, such as numRun, lastTab,
        // lastBook and modType.
        return app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    private ActivityController<HomeActivity> startHome() {
        Intent intent = new Intent(app, HomeActivity.class).putExtra("Ref", "Splash");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        AppTestSupport.idle();
        return controller;
    }

    private static GridView grid(HomeActivity home) {
        return home.findViewById(R.id.librosList);
    }

    /** The _id and name of every book the grid shows, as "1 Genesis", ... */
    private static String bookAt(ListAdapter adapter, int position) {
        // getItem returns the cursor moved to that row. Column 0 is read as the id and column 1 as
        // the name, so book 43 reads "43 John".
        Cursor c = (Cursor) adapter.getItem(position);
        return c.getInt(0) + " " + c.getString(1);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void swipe(View view, float fromX, float toX) {
        // All events share the down time t. The four moves at t+10 to t+40 land at fromX + (toX −
        // fromX)·i/5, so 100→600 passes 200, 300, 400 and 500, and UP comes at 600 at t+50, all at
        // y = 300.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 300, 0));
        AppTestSupport.idle();
    }

    // Home started by the splash: books grid, tabs, swipe, lastTab/lastBook, tap a book, back dialog, numRun and alarm
    @Test
    public void homeShowsBooksTabsAndOpensChapters() {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        GridView grid = grid(home);
        // A first run shows all 66 books, starting with Genesis as row 0, saves numRun 1, and sets
        // isAlarm to 1 once the daily alarm is scheduled for MothersWicked.
        assertEquals(66, grid.getAdapter().getCount());
        assertEquals("1 Genesis", bookAt(grid.getAdapter(), 0));
        assertEquals(1, prefs().getInt("numRun", 0));
        assertEquals(1, prefs().getInt("isAlarm", 0));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent daily = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertEquals(MothersWicked.class.getName(), shadowOf(daily).getSavedIntent().getComponent().getClassName());

        home.findViewById(R.id.newBooks).performClick();
        AppTestSupport.idle();
        assertEquals("newBooks", prefs().getString("lastTab", ""));
        // 27 is books 40 to 66, the New tab, and tapping it is also saved as lastTab.
        assertEquals(27, grid.getAdapter().getCount());
        swipe(grid, 100, 600); // right: next tab after New is All
        assertEquals(66, grid.getAdapter().getCount());
        swipe(grid, 600, 100); // left: previous tab before All is New
        assertEquals(27, grid.getAdapter().getCount());
        assertEquals("newBooks", prefs().getString("lastTab", ""));

        // Position 3 in the New tab is book 43 (40 + 3), which the tap must save as lastBook and
        // pass to ChaptersActivity together with the name.
        View row = grid.getAdapter().getView(3, null, grid); // John
        grid.performItemClick(row, 3, grid.getAdapter().getItemId(3));
        assertEquals(43, prefs().getInt("lastBook", 0));
        Intent chapters = shadowOf(home).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals(43, chapters.getIntExtra("Book", 0));
        assertEquals("John", chapters.getStringExtra("BookName"));

        // Back opens a dialog instead of leaving. "no" keeps Home open, and "more" opens exit_url
        // and finishes.
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        click(exit, R.id.no);
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.id.more);
        assertEquals(app.getString(R.string.exit_url), shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
        // The first Home is fully destroyed so that the next start counts as a new run.
        controller.pause().stop().destroy();

        // a second run remembers the tab and counts the run
        HomeActivity again = startHome().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(27, grid(again).getAdapter().getCount());
        // The grid's selected row must be the saved book 43, inside the remembered New tab, after
        // one extra second of looper time.
        assertEquals("43 John", bookAt(grid(again).getAdapter(), grid(again).getSelectedItemPosition()));
        assertEquals(2, prefs().getInt("numRun", 0));
        again.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        assertTrue(again.isFinishing());
    }

    // Rule: tabs split at last_nt_book (39): All = 1..66, Old = 1..39, New = 40..66
    @Test
    public void tabsSplitAtLastNtBook() {
        HomeActivity home = startHome().get();
        GridView grid = grid(home);
        // Each row holds the tab button, the first id and the last id. The count is last − first +
        // 1, for example 66 − 40 + 1 = 27 for New.
        int[][] expected = {{R.id.allBooks, 1, 66}, {R.id.oldBooks, 1, 39}, {R.id.newBooks, 40, 66}};
        for (int[] tab : expected) {
            home.findViewById(tab[0]).performClick();
            AppTestSupport.idle();
            ListAdapter adapter = grid.getAdapter();
            assertEquals(tab[2] - tab[1] + 1, adapter.getCount());
            // The trailing space in the prefix stops id 1 from also matching 19 or 10.
            assertTrue(bookAt(adapter, 0).startsWith(tab[1] + " "));
            assertTrue(bookAt(adapter, adapter.getCount() - 1).startsWith(tab[2] + " "));
        }
    }

    private static MenuBuilder menuOf(HomeActivity home) {
        // A new MenuBuilder on each call, so item visibility follows the preferences as they are
        // at that moment.
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        return menu;
    }

    private static Intent select(HomeActivity home, MenuBuilder menu, int id) {
        home.onOptionsItemSelected(menu.findItem(id));
        Intent started = shadowOf(home).getNextStartedActivity();
        // Share goes out through a chooser, so the intent wrapped in EXTRA_INTENT is the one
        // compared.
        if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction()))
            return started.getParcelableExtra(Intent.EXTRA_INTENT);
        return started;
    }

    private static String target(Intent intent) {
        // Explicit intents compare by short class name, such as ".KingdomAnswer", and implicit
        // ones by action plus data URI.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName()
                : intent.getAction() + " " + intent.getDataString();
    }

    // Home options menu
    @Test
    public void homeMenuItemsOpenTheirScreens() {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        MenuBuilder menu = menuOf(home);

        Intent share = select(home, menu, R.id.menu_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must contain the store link built from the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + app.getPackageName()));
        assertEquals(".ThousandLeaneth", target(select(home, menu, R.id.menu_notes)));
        assertEquals(".FavoritesActivity", target(select(home, menu, R.id.menu_fav)));
        assertEquals(".KingdomAnswer", target(select(home, menu, R.id.menu_high)));
        assertEquals(".InhabitantsBlasphemeth", target(select(home, menu, R.id.menu_settings)));
        assertEquals(".DeclareSacrifice", target(select(home, menu, R.id.menu_ads)));
        assertEquals("android.intent.action.VIEW market://details?id=" + app.getPackageName(),
                target(select(home, menu, R.id.menu_rateus)));
        assertEquals("android.intent.action.VIEW " + app.getString(R.string.exit_url),
                target(select(home, menu, R.id.menu_more)));
        Intent mail = select(home, menu, R.id.menu_feedback);
        assertEquals(app.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // menu_night saves modType 2 and switches the default mode to night, which recreates Home,
        // so controller.get() then returns a different instance whose menu offers the day title.
        home.onOptionsItemSelected(menu.findItem(R.id.menu_night));
        AppTestSupport.idle();
        assertEquals(2, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        HomeActivity night = controller.get();
        assertNotSame(home, night);
        MenuBuilder nightMenu = menuOf(night);
        assertEquals(app.getString(R.string.menu_day), nightMenu.findItem(R.id.menu_night).getTitle().toString());
        assertTrue(backgroundLuminance(night) < 0.2f); // the recreated screen is dark
        night.onOptionsItemSelected(nightMenu.findItem(R.id.menu_night));
        // A second tap saves modType 1 and brings the light theme back.
        assertEquals(1, prefs().getInt("modType", 0));
        AppTestSupport.idle();
        assertTrue(backgroundLuminance(controller.get()) > 0.8f); // and light again
    }

    /** The luminance of the screen's theme background (android:colorBackground). */
    private static float backgroundLuminance(HomeActivity screen) {
        TypedValue background = new TypedValue();
        // Passing true resolves references, so data holds the color value itself, ready for
        // Color.luminance.
        screen.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        return Color.luminance(background.data);
    }

    // Rule: Store and Video show only when the remote config enabled them ("store" / "video" = 1)
    @Test
    public void storeAndVideoShownOnlyWhenEnabled() {
        HomeActivity home = startHome().get();
        MenuBuilder menu = menuOf(home);
        // With neither key in preferences, both items are hidden.
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());

        prefs().edit().putInt("store", 1).apply();
        menu = menuOf(home);
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        assertEquals("str", select(home, menu, R.id.menu_store).getStringExtra("whoUrl"));

        // store is set back to 0 so that each key is tested on its own.
        prefs().edit().putInt("store", 0).putInt("video", 1).apply();
        menu = menuOf(home);
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        assertTrue(menu.findItem(R.id.menu_video).isVisible());
        Intent video = select(home, menu, R.id.menu_video);
        assertEquals(".SaithFlour", target(video));
        assertEquals("vid", video.getStringExtra("whoUrl"));
    }

    // The chapters screen as Home starts it, last read chapter marked, a chapter opens the reader, the book picker
    @Test
    public void chaptersOfBookAndBookPicker() {
        // Stored as a string because ChaptersActivity compares each cell's text with it.
        prefs().edit().putString("lastGenesis", "2").apply();
        Intent intent = new Intent(app, ChaptersActivity.class).putExtra("Book", 1).putExtra("BookName", "Genesis");
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, intent).setup().get();
        GridView grid = chapters.findViewById(R.id.chapterGrid);
        ListAdapter adapter = grid.getAdapter();
        // Genesis has 3 chapter rows in the test database.
        assertEquals(3, adapter.getCount());
        int white = app.getResources().getColor(android.R.color.white);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            TextView number = adapter.getView(i, null, grid).findViewById(R.id.capitulo_name);
            // White text marks the highlighted cell, written here as a trailing "*".
            shown.append(number.getText()).append(number.getCurrentTextColor() == white ? "* " : " ");
        }
        assertEquals("1 2* 3 ", shown.toString());

        View third = adapter.getView(2, null, grid);
        // Position 2 is chapter 3. The tap must send Book 1, Chap 3 and ChapQuant 3 to the reader
        // and save "3" as lastGenesis.
        grid.performItemClick(third, 2, adapter.getItemId(2));
        Intent reader = shadowOf(chapters).getNextStartedActivity();
        assertEquals(BreachMountains.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("Book", 0));
        assertEquals(3, reader.getIntExtra("Chap", 0));
        assertEquals(3, reader.getIntExtra("ChapQuant", 0));
        assertEquals("Genesis", reader.getStringExtra("BookName"));
        assertEquals("3", prefs().getString("lastGenesis", ""));

        chapters.findViewById(R.id.gridHeader).performClick();
        ListView books = ShadowDialog.getLatestDialog().findViewById(R.id.librosListing);
        assertEquals(66 + 1, books.getAdapter().getCount()); // header + all books
        int psalms = 19; // position 19 is book 19 (row 0 is the header)
        View row = books.getAdapter().getView(psalms, null, books);
        books.performItemClick(row, psalms, books.getAdapter().getItemId(psalms));
        Intent picked = shadowOf(chapters).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals(19, picked.getIntExtra("Book", 0));
        assertEquals("Psalms", picked.getStringExtra("BookName"));
        // The picked book's screen counts its own chapters, which is 2 rows for Psalms here.
        assertEquals(2, Robolectric.buildActivity(ChaptersActivity.class, picked).setup().get()
                .<GridView>findViewById(R.id.chapterGrid).getAdapter().getCount());
    }

    // ChapterListDialog (reader's chapter picker): the last read chapter is marked and selected
    @Test
    public void chapterPickerMarksLastChapter() {
        prefs().edit().putString("lastGenesis", "2").apply();
        // Opens the picker for book 1 with 3 chapters. Cell 1 shows chapter 2, which must be drawn
        // white and be the grid's selected position.
        new ChapterListDialog(app).showChapterPicker(1, 3, "Genesis");
        AppTestSupport.idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.chapterGrid);
        int white = app.getResources().getColor(android.R.color.white);
        TextView second = grid.getAdapter().getView(1, null, grid).findViewById(R.id.capitulo_name);
        assertEquals("2", second.getText().toString());
        assertEquals(white, second.getCurrentTextColor());
        assertEquals(1, grid.getSelectedItemPosition());
    }
}
