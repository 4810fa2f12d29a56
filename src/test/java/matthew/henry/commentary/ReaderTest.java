/*
 * Robolectric tests drive the chapter reader activity BreachMountains end to end, against a
 * BibleDatabase and preferences reset by AppTestSupport.freshStart. Each test opens a chapter in
 * one of two ways: through AppHelper.openVerse from a throwaway host activity, or by replaying an
 * intent captured from an earlier screen. The main looper is then idled so the list rows exist
 * before they are read. Helpers tap rows, choose context-menu items, submit toolbar searches and
 * read the next started intent. Assertions check the rows on screen, the stored notes, marks and
 * favourites, the last-read preferences and the speech queue. Navigation is checked by capturing
 * intents rather than following them, so each new screen is started explicitly from its intent.
 */
package matthew.henry.commentary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The reader (BreachMountains) and its dialogs. A tall screen lays out every verse row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ReaderTest {
    /**
     * Expected text of the first verse in the sample data, checked at the start of the screen text
     * and in the font preview.
     */
    private static final String GEN1_1 = "Before anything else existed, God made the sky above and the land below.";
    private Application app;
    /**
     * Opened in setUp and used both to seed notes, marks and favourites before a screen opens and
     * to verify what the screen stored.
     */
    private BibleDatabase db;

    @Before
    public void setUp() {
        // Runs before the preference write and the database open below, so both apply to the state
        // it leaves behind.
        AppTestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        // The Revelation case relies on this total: pressing next on book 66 starts no activity.
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("bookTotal", 66).apply(); // stored by the splash
        db = new BibleDatabase(app);
        db.open();
    }

    /** Opens a chapter the way AppHelper.openVerse does from a screen. */
    private BreachMountains open(int book, int chap, int count, String name, int verse) {
        // A plain activity supplies the context openVerse starts from; its shadow keeps the
        // started intent, which is then launched explicitly.
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        AppHelper.INSTANCE.openVerse(host, name, chap, book, verse, count, 0);
        return start(shadowOf(host).getNextStartedActivity());
    }

    private static BreachMountains start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows runs posted work so the rows are filled before any test reads them.
        BreachMountains a = Robolectric.buildActivity(BreachMountains.class, intent).setup().get();
        AppTestSupport.idle();
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    /** List position n is verse n: the chapter header sits at 0. */
    private static TextView field(Activity a, int verse, int id) {
        // getChildAt counts laid-out children, so this matches verse numbers only while the list
        // is unscrolled and all rows fit, which the tall h2000dp qualifier provides.
        return list(a).getChildAt(verse).findViewById(id);
    }

    private static int background(Activity a, int verse) {
        // Assumes the row background is a ColorDrawable; any other drawable throws
        // ClassCastException here.
        return ((ColorDrawable) list(a).getChildAt(verse).getBackground()).getColor();
    }

    /** Taps a verse: an unmarked verse opens the colour sheet, whose button is then pressed. */
    private static void sheet(Activity a, int verse, int button) {
        // Position and id are both the verse number, since the header occupies position 0.
        list(a).performItemClick(list(a).getChildAt(verse), verse, verse);
        // A button of 0 only taps the row, for marked verses where no sheet opens; otherwise
        // getLatestDialog would return an older dialog.
        if (button != 0) ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppTestSupport.idle();
    }

    /** The verse's menu icon opens the context menu; the item is chosen in the menu dialog. */
    private static void context(Activity a, int verse, int itemId) {
        list(a).getChildAt(verse).findViewById(R.id.ver_menu).performClick();
        // The context menu appears as an AlertDialog whose adapter items are MenuItems, so items
        // are matched by id rather than position.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every item with a matching id is clicked; if none matches, nothing is clicked and the
        // caller's assertions fail instead.
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) items.performItemClick(null, i, i);
        AppTestSupport.idle();
    }

    /** The search action of the reader's menu: expanded, the query typed and submitted. */
    private static MenuItem search(Activity a, String query) {
        // The reader's toolbar is found under the appcompat action_bar id, and the search item is
        // taken from its menu.
        MenuItem item = ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        AppTestSupport.idle();
        // Returned so a test can collapse the view afterwards and check that the full chapter
        // comes back.
        return item;
    }

    private static Intent next(Activity a) {
        // Each call consumes one queued intent and returns null when none remain, which tests use
        // to assert that no navigation happened.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The text handed to the share chooser. */
    private static String text(Intent chooser) {
        // Share actions wrap the send intent in a chooser; the verse text sits in the inner
        // intent's EXTRA_TEXT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Databases open in this process (weakly held): a leaked one adds to the count. */
    private static int openDatabases() {
        // Calls the hidden static getActiveDatabases by reflection; only its size is compared
        // before and after an action.
        return ReflectionHelpers.<List<?>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases").size();
    }

    private String last(String bookName) {
        // The last chapter read is stored as a string under "last" plus the book name; after a
        // link to John 1, "lastJohn" is "1".
        return AppHelper.INSTANCE.getPreferences(app).getString("last" + bookName, null);
    }

    @Test
    public void readChapterFromChaptersScreen() {
        // The note stored under (10, 1, 2) is expected on verse 2's row, right after that verse's
        // text.
        db.saveNote(10, 1, 2, "My own note");
        // Verse ids are strings; this red mark becomes verse 3's row background.
        db.toggleMark("3", 0xFFFF0000);
        // A favourite verse is drawn in italic, as checked for verse 4.
        db.toggleFavorite("4");
        Intent i = new Intent(app, ChaptersActivity.class).putExtra("Book", 1).putExtra("BookName", "Genesis");
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, i).setup().get();
        GridView grid = chapters.findViewById(R.id.chapterGrid);
        // Grid cell 0 is chapter 1; the resulting intent is taken from the chapters screen and
        // launched below.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The controller is kept because the comments switch rebuilds the screen, and the activity
        // is then read from it again.
        ActivityController<BreachMountains> c = Robolectric.buildActivity(BreachMountains.class, next(chapters)).setup();
        AppTestSupport.idle();
        BreachMountains a = c.get();

        String screen = AppTestSupport.screenText(a);
        // screenText joins the visible texts with " | ": chapter title, heading, then each verse's
        // number, text and commentary.
        assertTrue(screen, screen.startsWith("Genesis 1 | The Creation | 1 | " + GEN1_1
                + " | The first line names the Maker before any of his works. Compare John 1:1. | 2 | "));
        assertTrue(screen, screen.contains("moved above it. | My own note | 3 | God spoke"));
        // Six rows: the chapter header plus the five verses of chapter 1 in the sample data.
        assertEquals(6, list(a).getCount());
        // The first link span in verse 1's commentary carries its target as a "B:" reference
        // string.
        assertEquals("B:430 1:1", ((Spanned) field(a, 1, R.id.ver_com).getText()).getSpans(0, 99, URLSpan.class)[0].getURL());
        assertEquals(0xFFFF0000, background(a, 3));
        assertEquals(Typeface.ITALIC, field(a, 4, R.id.ver_texto).getTypeface().getStyle());
        // Verse 5 is neither marked nor a favourite, so its text view keeps no typeface.
        assertNull(field(a, 5, R.id.ver_texto).getTypeface()); // normal

        // switches: commentary and notes off (the screen is built again)
        a.findViewById(R.id.comments).performClick();
        AppTestSupport.idle();
        a = c.get();
        screen = AppTestSupport.screenText(a);
        // Only the comments switch was pressed: the commentary must be gone and the note must
        // still show.
        assertFalse(screen, screen.contains("Compare John") || !screen.contains("My own note"));

        // title opens the chapter picker
        a.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title).performClick();
        // The picker grid has three cells, one for each Genesis chapter in the sample data.
        assertEquals(3, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.chapterGrid)).getCount());
        // next button, swipe to the left (next), home button
        a.findViewById(R.id.next).performClick();
        assertEquals(2, next(a).getIntExtra("Chap", 0));
        long t = SystemClock.uptimeMillis();
        // A swipe from x 350 to x 50 at the same height within 40 ms, a leftward swipe that the
        // reader treats as next, like the button.
        list(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 300, 0));
        list(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        list(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 300, 0));
        assertEquals(2, next(a).getIntExtra("Chap", 0));
        a.findViewById(R.id.home).performClick();
        assertEquals(HomeActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void colourSheetAndContextMenu() {
        // Book 1, chapter 1 of 3, with no target verse.
        BreachMountains a = open(1, 1, 3, "Genesis", 0);
        int pink = a.getResources().getColor(R.color.uwhosoeverMountain);
        sheet(a, 2, R.id.pink);
        assertEquals(pink, background(a, 2));
        // ver_mark holds the mark colour as a decimal string, and "0" once the mark is cleared.
        assertEquals(String.valueOf(pink), field(a, 2, R.id.ver_mark).getText().toString());

        // Verse 3 is tapped repeatedly because the sheet opens only on unmarked verses, and these
        // buttons leave it unmarked.
        sheet(a, 3, R.id.btn_favorites);
        assertTrue(db.isFavorite("3"));
        sheet(a, 3, R.id.btn_copy);
        assertEquals("God spoke, and light appeared.", ((ClipboardManager) a.getSystemService(ClipboardManager.class)).getText().toString());
        sheet(a, 3, R.id.btn_share);
        // Shared text is the verse in quotes followed by its reference.
        assertTrue(text(next(a)).startsWith("\"God spoke, and light appeared.\" Genesis 1:3"));
        sheet(a, 3, R.id.btn_img);
        Intent image = next(a);
        assertEquals(VerseImageActivity.class.getName(), image.getComponent().getClassName());
        VerseImageActivity shown = Robolectric.buildActivity(VerseImageActivity.class, image).setup().get();
        assertEquals("Genesis 1:3", ((TextView) shown.findViewById(R.id.verseNumber)).getText().toString());
        shown.findViewById(R.id.verseTitle).performClick(); // the verse opens its chapter at the tapped verse
        assertEquals(3, next(shown).getIntExtra("Ver", 0));

        // The menu's favourite item toggles, so it removes the favourite the sheet set earlier.
        context(a, 3, R.id.fav);
        assertFalse(db.isFavorite("3"));
        context(a, 4, R.id.share);
        assertTrue(text(next(a)).startsWith("\"God saw that the light was good"));
        context(a, 4, R.id.face);
        // This item adds a store link on a new line after the reference.
        assertTrue(text(next(a)).contains("darkness.\" Genesis 1:4\nhttps://play.google.com/"));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp"; // installed: the WhatsApp item shows
        // The package is registered with the shadow package manager before the menu opens, so the
        // item exists when context() looks for it.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        context(a, 4, R.id.whats);
        Intent wa = next(a);
        // This intent targets the package directly, without a chooser, so its text is read
        // straight from EXTRA_TEXT.
        assertEquals("com.whatsapp", wa.getPackage());
        assertTrue(wa.getStringExtra(Intent.EXTRA_TEXT).startsWith("\"God saw"));
        context(a, 4, R.id.share_as_img);
        // Sharing as an image passes the verse number as "v_number".
        assertEquals(4, next(a).getIntExtra("v_number", 0));
        context(a, 4, R.id.copy);
        assertTrue(((ClipboardManager) a.getSystemService(ClipboardManager.class)).getText().toString().startsWith("\"God saw"));
        context(a, 2, R.id.mark); // marked: clears it
        assertEquals("0", field(a, 2, R.id.ver_mark).getText().toString());
        context(a, 5, R.id.mark); // unmarked: opens the colour sheet
        // Pressing violet on the sheet that the mark item opened marks verse 5 with that colour.
        ShadowDialog.getLatestDialog().findViewById(R.id.violet).performClick();
        AppTestSupport.idle();
        assertEquals(a.getResources().getColor(R.color.bbasketTwelve), background(a, 5));
    }

    @Test
    public void searchInChapter() {
        BreachMountains a = open(1, 1, 3, "Genesis", 0);
        // Upper-case "LIGHT" still matches "light", so the search ignores case.
        MenuItem search = search(a, "LIGHT");
        // Four rows: the header plus three matching verses, the first of which is verse 3.
        assertEquals(4, list(a).getCount());
        assertEquals("3", field(a, 1, R.id.ver_numero).getText().toString());
        Spanned found = (Spanned) field(a, 1, R.id.ver_texto).getText();
        // The highlight span covers exactly the matched word, keeping the verse's own case.
        ForegroundColorSpan hl = found.getSpans(0, found.length(), ForegroundColorSpan.class)[0];
        assertEquals("light", found.subSequence(found.getSpanStart(hl), found.getSpanEnd(hl)).toString());
        // Apart from the span, the verse text is left unchanged.
        assertEquals("God spoke, and light appeared.", found.toString());
        search.collapseActionView();
        AppTestSupport.idle();
        // Collapsing the search view restores all six rows.
        assertEquals(6, list(a).getCount());
    }

    @Test
    public void listenQueuesReferenceThenText() {
        // Speed 15 and voice 12 show up as rate 150 and pitch 120 in the assertions below; the
        // voice entry's first field, "v1", becomes the selected voice.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_audio_speed", 15)
                .putInt("pref_audio_voice", 12).putString("pref_audio_lang", "es")
                .putString("pref_audio_voices", "v1;en_US;400;200;false;[a,b]").apply();
        BreachMountains a = open(1, 1, 3, "Genesis", 0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech engine = shadowOf(tts);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine binds
        // The sound button queues the chapter reference and then every verse text.
        a.findViewById(R.id.sound).performClick();
        Cursor verses = db.getChapterVerses(1, 1);
        // Expected queue: "Genesis 1", then each verse's texto column in the cursor's order.
        java.util.List<String> expected = new java.util.ArrayList<>(Arrays.asList("Genesis 1"));
        while (verses.moveToNext()) expected.add(verses.getString(verses.getColumnIndex("texto")));
        assertEquals(expected, engine.getSpokenTextList());
        // QUEUE_ADD makes each item wait behind the previous one instead of replacing it.
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        assertEquals(new Locale("es"), engine.getCurrentLanguage());
        assertEquals("v1", engine.getCurrentVoice().getName());
        // Rate and pitch are read from the engine's private mParams bundle by reflection.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        // Listening to verse 3 appends its reference and text; they are compared after the earlier
        // items, because the spoken list accumulates.
        context(a, 3, R.id.listen);
        assertEquals(Arrays.asList("Genesis 1 3", "God spoke, and light appeared."),
                engine.getSpokenTextList().subList(expected.size(), expected.size() + 2));
    }

    @Test
    @Config(qualifiers = "h470dp") // a phone-sized screen, so a verse further down means a scrolled list
    public void commentaryLinkOpensLinkedVerse() {
        // Opens at verse 3 on the short screen, so the list may be scrolled.
        BreachMountains a = open(1, 1, 3, "Genesis", 3);
        // getViewByPosition finds the row by adapter position, which stays correct when the list
        // is scrolled.
        TextView com = AppHelper.INSTANCE.getViewByPosition(3, list(a)).findViewById(R.id.ver_com);
        Spanned text = (Spanned) com.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals("B:430 1:4-5", link.getURL());
        assertEquals(text.length(), text.getSpanEnd(link)); // the sample commentary ends with its link
        Layout layout = com.getLayout(); // the touch point: right of the last line's end, where the link ends
        // x is the view's last pixel column, to the right of where the last line's text ends.
        int line = layout.getLineCount() - 1, x = com.getWidth() - 1;
        // Layout coordinates exclude padding, so the top padding is added to the middle of the
        // last line.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + com.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        // Open database count taken before the touch, to compare after it.
        int open = openDatabases();
        com.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        com.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(openDatabases() <= open); // each touch closes the database it looked the link up in

        // The linked chapter is started from the application, so the intent is taken from the
        // application's shadow.
        Intent linked = shadowOf(app).getNextStartedActivity();
        assertEquals(43, linked.getIntExtra("Book", 0));
        assertEquals(1, linked.getIntExtra("Chap", 0));
        assertEquals(4, linked.getIntExtra("Ver", 0));
        // The link stores the last chapter and last book before the new screen starts.
        assertEquals("1", last("John"));
        assertEquals(43, AppHelper.INSTANCE.getPreferences(app).getInt("lastBook", 0));
        BreachMountains john = start(linked);
        TextView verse4 = AppHelper.INSTANCE.getViewByPosition(4, list(john)).findViewById(R.id.ver_texto);
        // The reader scrolled to bring the target verse into view.
        assertTrue(list(john).getFirstVisiblePosition() > 0);
        assertTrue(verse4.isShown());
        assertTrue(verse4.getText().toString().startsWith("The light keeps shining"));
    }

    @Test
    public void fontSize() {
        // Chapter 2 at verse 2; the OK button later reopens this chapter.
        BreachMountains a = open(1, 2, 3, "Genesis", 2);
        a.findViewById(R.id.text).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView preview = d.findViewById(R.id.ver_texto_font);
        // The preview shows the first verse, even though chapter 2 is open.
        assertEquals(GEN1_1, preview.getText().toString());
        ((SeekBar) d.findViewById(R.id.fontSeekBar)).setProgress(2);
        // Seek position 2 gives a size of 24, both in the preview and in the stored "fontSize".
        assertEquals(24f, preview.getTextSize(), 0.01);
        d.findViewById(R.id.ok).performClick();
        assertEquals(24, AppHelper.INSTANCE.getPreferences(app).getInt("fontSize", 0));
        // Confirming restarts the reader on the same chapter, so the new size applies to freshly
        // built rows.
        Intent again = next(a);
        assertEquals(2, again.getIntExtra("Chap", 0));
        BreachMountains b = start(again);
        assertEquals(24f, field(b, 1, R.id.ver_texto).getTextSize(), 0.01);
    }

    @Test
    public void noteFromColourSheet() {
        BreachMountains a = open(1, 1, 3, "Genesis", 0);
        // The sheet's note button opens the note dialog, filled with the book, the verse number
        // and the verse text.
        sheet(a, 2, R.id.btn_note);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Genesis", ((TextView) d.findViewById(R.id.ver_book)).getText().toString());
        assertEquals("2", ((TextView) d.findViewById(R.id.ver_num)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.ver_texto)).getText().toString().startsWith("The land had no shape"));
        ((EditText) d.findViewById(R.id.ver_nota)).setText("Deep water");
        d.findViewById(R.id.ok).performClick();
        // The stored note is the text followed by "|" and a suffix; the note dialog later shows
        // that suffix as the date.
        assertTrue(db.getNote(10, 1, 2).startsWith("Deep water|"));
        // Saving starts the chapter again, and the new screen shows the note on verse 2's row.
        BreachMountains b = start(next(a));
        assertEquals("Deep water", field(b, 2, R.id.ver_nota).getText().toString());
        field(b, 2, R.id.ver_nota).performClick(); // the note text opens the dialog with the note and its date
        d = ShadowDialog.getLatestDialog();
        assertEquals("Deep water", ((TextView) d.findViewById(R.id.ver_nota)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.note_date).getVisibility());
    }

    @Test
    public void prevNextAcrossBooksAndPickerLastChapter() {
        BreachMountains gen3 = open(1, 3, 3, "Genesis", 0);
        gen3.findViewById(R.id.next).performClick(); // last chapter -> next book's chapter 1
        Intent exodus = next(gen3);
        // Exodus has one chapter in the sample data, so next from Genesis 3 lands on Exodus 1 of
        // 1.
        assertEquals(Arrays.asList(2, 1, 1, "Exodus"), Arrays.asList(exodus.getIntExtra("Book", 0),
                exodus.getIntExtra("Chap", 0), exodus.getIntExtra("ChapQuant", 0), exodus.getStringExtra("BookName")));
        assertEquals("1", last("Exodus"));
        BreachMountains ex1 = start(exodus);
        ex1.findViewById(R.id.prev).performClick(); // first chapter -> previous book's last
        Intent genesis = next(ex1);
        assertEquals(Arrays.asList(1, 3, 3, "Genesis"), Arrays.asList(genesis.getIntExtra("Book", 0),
                genesis.getIntExtra("Chap", 0), genesis.getIntExtra("ChapQuant", 0), genesis.getStringExtra("BookName")));
        // The intent from the next button was already consumed, so this reads the one from the
        // prev button.
        gen3.findViewById(R.id.prev).performClick();
        assertEquals(2, next(gen3).getIntExtra("Chap", 0));
        assertEquals("2", last("Genesis"));
        BreachMountains gen1 = open(1, 1, 3, "Genesis", 0);
        // open() starts its screens from a separate host, so gen1 and rev queue only what their
        // own buttons start.
        gen1.findViewById(R.id.prev).performClick();
        BreachMountains rev = open(66, 1, 1, "Revelation", 0);
        rev.findViewById(R.id.next).performClick();
        // Book 1 chapter 1 has no previous chapter and book 66 chapter 1 has no next one, so
        // neither starts anything.
        assertNull(next(gen1));
        assertNull(next(rev));

        // the chapter picker marks the last chapter read and opens the chosen one
        ((android.view.ViewGroup) list(gen1).getChildAt(0)).getChildAt(0).performClick(); // the list header
        AppTestSupport.idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.chapterGrid);
        for (int i = 0; i < 3; i++) {
            TextView number = grid.getChildAt(i).findViewById(R.id.capitulo_name);
            // Only cell 1 (chapter 2) is drawn white, marking the last chapter read; the other
            // cells use colorBlack.
            assertEquals(i == 1 ? 0xFFFFFFFF : gen1.getResources().getColor(R.color.colorBlack), number.getCurrentTextColor());
        }
        // Choosing cell 2 opens chapter 3 and stores "3" as the last chapter.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(3, next(gen1).getIntExtra("Chap", 0));
        assertEquals("3", last("Genesis"));
    }

    @Test
    public void searchIsLiteralCaseInsensitiveFromTwoCharacters() {
        BreachMountains a = open(1, 1, 3, "Genesis", 0);
        search(a, "l.ght"); // the dot is no wildcard: no verse
        // Only the header row remains.
        assertEquals(1, list(a).getCount());
        search(a, "AY"); // "lay" (verse 2) and "day" (verse 5)
        assertEquals(3, list(a).getCount());
        assertEquals("2", field(a, 1, R.id.ver_numero).getText().toString());
        assertEquals("5", field(a, 2, R.id.ver_numero).getText().toString());
        search(a, "y"); // one character: the whole chapter
        assertEquals(6, list(a).getCount());
    }

    @Test
    public void markToggleAndColours() {
        db.toggleMark("1", 1); // 1 is the default mark colour
        BreachMountains a = open(1, 1, 3, "Genesis", 0);
        // Mark colour 1 is drawn with the colorMark resource.
        assertEquals(a.getResources().getColor(R.color.colorMark), background(a, 1));
        sheet(a, 2, R.id.brown);
        int brown = a.getResources().getColor(R.color.yheadsPortion);
        assertEquals(brown, background(a, 2));
        assertEquals(String.valueOf(brown), field(a, 2, R.id.ver_mark).getText().toString());
        assertTrue(db.isMarked("2"));
        sheet(a, 2, 0); // tapping a marked verse clears it at once, without the sheet
        sheet(a, 1, 0);
        assertEquals("0", field(a, 2, R.id.ver_mark).getText().toString());
        assertEquals("0", field(a, 1, R.id.ver_mark).getText().toString());
        // Both marks are gone from the database as well as from the rows.
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    @Test
    public void noteSavedOrUpdatedButNeverEmpty() {
        BreachMountains a = open(1, 1, 3, "Genesis", 0);
        context(a, 3, R.id.note);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.note_date).getVisibility());
        ((EditText) d.findViewById(R.id.ver_nota)).setText("   ");
        d.findViewById(R.id.ok).performClick();
        // Nothing is stored, no reload starts, and the dialog still closes.
        assertNull(db.getNote(10, 1, 3));
        assertNull(next(a));
        assertFalse(d.isShowing());

        db.saveNote(10, 1, 3, "first");
        // The row id is kept to check that an edit updates this note in place.
        int id = db.findNoteId(10, 1, 3);
        context(a, 3, R.id.note);
        d = ShadowDialog.getLatestDialog();
        assertEquals("first", ((TextView) d.findViewById(R.id.ver_nota)).getText().toString());
        ((EditText) d.findViewById(R.id.ver_nota)).setText("second");
        d.findViewById(R.id.ok).performClick();
        assertTrue(db.getNote(10, 1, 3).startsWith("second|"));
        // The same id means the note was updated, not added again.
        assertEquals(id, db.findNoteId(10, 1, 3));
        // Saving restarts the chapter at the edited verse.
        assertEquals(3, next(a).getIntExtra("Ver", 0));
        int open = openDatabases();
        context(a, 3, R.id.note); // cancelled, the dialog closes its database too
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        AppTestSupport.idle();
        assertTrue(openDatabases() <= open);
    }
}
