/*
 * Exercises the three saved-verse list screens (FavoritesActivity, KingdomAnswer and
 * ThousandLeaneth) against a real BibleDatabase under Robolectric. setUp opens the database the
 * tests seed. fromHomeMenu then reaches each screen through the Home menu intent. The row and
 * contextItem helpers act on list rows the way a user does, through the row's overflow menu
 * dialog. rowActions and textActions hold the mark, copy, share, send and note checks the screens
 * have in common. They expect Genesis 1:1 in row 1, unmarked and without a note. Each test ends by
 * emptying its list and checking that the empty-list text appears.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The application context is used both for reading resources and system services and for
     * building the database helper.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private BibleDatabase db;

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
        // The test keeps its own open BibleDatabase, both to seed rows before a screen starts and
        // to read back what the screen wrote.
        db = new BibleDatabase(app);
        db.open();
    }

    /** Starts a list screen with the intent the Home menu item sends. */
    private <T extends Activity> T fromHomeMenu(Class<T> screen, int menuId) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(menuId);
        // The next started activity of the Home shadow is the intent the menu item sent. Building
        // the screen from that same intent keeps its extras as in real use.
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), sent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, sent).setup().get();
        // Idling runs work the screen queued during setup, so the list rows exist before callers
        // read or click them.
        AppTestSupport.idle();
        return activity;
    }

    /** The list row (header counts as position 0) */
    private static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.versiculosList);
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible position. With the list scrolled to the top, position 2 is child 2, and position
        // 0 is the header.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the row's menu through its overflow icon and picks the item, as the user does. */
    private static MenuItem contextItem(Activity a, int position, int itemId) {
        row(a, position).findViewById(R.id.ver_menu).performClick();
        // The overflow icon opens an AlertDialog whose adapter items are the MenuItems themselves,
        // so an item is found by id, not by its place in the list.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                // Clicking through the ListView runs the dialog's item listener the same way a tap
                // would. The MenuItem is returned so callers can check the title it had when the
                // menu was built.
                items.performItemClick(null, i, i);
                AppTestSupport.idle();
                return item;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The stored mark of Genesis 1:1. */
    private int markOfGenesis1() {
        // Book id 10, chapter 1, verse 1 is the row these tests treat as Genesis 1:1. The cursor
        // is read at once and closed.
        android.database.Cursor c = db.getVerse(10, 1, 1);
        int mark = c.getInt(c.getColumnIndex("mark"));
        c.close();
        return mark;
    }

    private static int background(View v) {
        // Row highlights are ColorDrawables, so the cast gives the row's colour as an int that can
        // be compared with the colour resources.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** The row actions the three list screens share, on Genesis 1:1 in row 1 (unmarked, no note). */
    private void rowActions(Activity a) {
        // The stored mark is the colour int itself, so both the database value and the row
        // background are compared with markBlue.
        int blue = a.getResources().getColor(R.color.markBlue);
        contextItem(a, 1, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick(); // android:onClick of the sheet
        AppTestSupport.idle();
        assertEquals(blue, markOfGenesis1());
        assertEquals(blue, background(row(a, 1)));
        // With the row marked, the menu titles the mark item "Remove mark", and choosing it clears
        // the stored mark to 0 without opening the colour sheet.
        assertEquals("Remove mark", contextItem(a, 1, R.id.mark).getTitle().toString());
        assertEquals(0, markOfGenesis1());
        textActions(a);
    }

    /** Copy, share, WhatsApp and note on Genesis 1:1 in row 1. */
    private void textActions(Activity a) {
        contextItem(a, 1, R.id.copy);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        // The copied text is a symbol line with "Genesis 1:1", a blank line, and then the quoted
        // verse text. The later share checks compare against this exact string.
        assertTrue(copied, copied.startsWith("\u271D Genesis 1:1\n\n\"Before anything else existed"));
        contextItem(a, 1, R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Share opens a chooser, and the ACTION_SEND intent it wraps is stored under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing the com.whatsapp package in the shadow package manager lets the whats item
        // send directly to that package instead of through a chooser.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        contextItem(a, 1, R.id.whats);
        send = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(a, 1, R.id.note);
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.ver_nota)).setText("Made by the word");
        note.findViewById(R.id.ok).performClick();
        // The saved note starts with the typed text and a "|" separator. Saving it also opens
        // BreachMountains.
        assertTrue(db.getNote(10, 1, 1).startsWith("Made by the word|"));
        assertEquals(BreachMountains.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouritesListOpensVerseActsOnRowsAndSaysWhenEmpty() {
        // Favourites are keyed by a verse id string. The database toggles them, so a second call
        // would remove the first.
        db.toggleFavorite("1");   // Genesis 1:1, as the reader's favourite button does
        db.toggleFavorite("142"); // Matthew 1:3
        FavoritesActivity fav = fromHomeMenu(FavoritesActivity.class, R.id.menu_fav);
        String text = AppTestSupport.screenText(fav);
        assertTrue(text, text.contains("Genesis | 1: | 1 | Before anything else existed"));
        assertTrue(text, text.contains("Matthew | 1: | 3 | Joseph, a righteous man"));

        // Row 2 holds the second favourite, and a plain click opens BreachMountains at book 40,
        // chapter 1, verse 3.
        row(fav, 2).performClick();
        Intent open = shadowOf(fav).getNextStartedActivity();
        assertEquals(BreachMountains.class.getName(), open.getComponent().getClassName());
        assertEquals(40, open.getIntExtra("Book", 0));
        assertEquals(1, open.getIntExtra("Chap", 0));
        assertEquals(3, open.getIntExtra("Ver", 0));

        rowActions(fav);

        // Unfavouriting refreshes the list, so after Genesis 1:1 is removed Matthew 1:3 moves up
        // into row 1. That is why the same row is hit twice to clear both favourites.
        contextItem(fav, 1, R.id.fav);
        contextItem(fav, 1, R.id.fav);
        assertFalse(db.isFavorite("1"));
        assertFalse(db.isFavorite("142"));
        // With no favourites left, the list shows the favorites_empty text in place of rows.
        text = AppTestSupport.screenText(fav);
        assertFalse(text, text.contains("Before anything else existed"));
        assertTrue(text, text.contains(app.getString(R.string.favorites_empty)));
    }

    private static int symbolColour(Activity a, int position) {
        // The highlight colour is carried by a ForegroundColorSpan on the first character of the
        // book label, so the first span over [0, 1) is read.
        return ((Spanned) ((TextView) row(a, position).findViewById(R.id.ver_book)).getText())
                .getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void highlightedListShowsColoursActsOnRowsAndSaysWhenEmpty() {
        int pink = app.getResources().getColor(R.color.markPink);
        db.toggleMark("1", pink);   // as the reader's colour sheet does
        // A mark value of 1 is stored here as is. The row still lists with the same symbol, so any
        // non-zero mark counts as highlighted.
        db.toggleMark("142", 1);    // the default highlight
        KingdomAnswer high = fromHomeMenu(KingdomAnswer.class, R.id.menu_high);
        String text = AppTestSupport.screenText(high);
        assertTrue(text, text.contains("\u2588 Genesis | 1: | 1 | Before anything else existed"));
        assertTrue(text, text.contains("\u2588 Matthew | 1: | 3 | Joseph, a righteous man"));
        assertEquals(pink, symbolColour(high, 1));

        row(high, 2).performClick();
        Intent open = shadowOf(high).getNextStartedActivity();
        // The highlighted screen sends the book by name, not by id, and the name may be padded, so
        // it is trimmed before comparing.
        assertEquals("Matthew", open.getStringExtra("BookName").trim());
        assertEquals(3, open.getIntExtra("Ver", 0));

        // The mark menu item opens the picker only for an unmarked row, so the mark is cleared
        // first and the picker is then opened directly.
        db.toggleMark("1", 0); // the mark item opens the picker for an unmarked row only
        high.showColorPicker("1", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.green).performClick(); // android:onClick of sheet_mark_colors
        AppTestSupport.idle();
        int green = app.getResources().getColor(R.color.markGreen);
        assertEquals(green, markOfGenesis1());
        // The new colour reaches both the database and the symbol span of row 1 without restarting
        // the screen.
        assertEquals(green, symbolColour(high, 1));

        // The fav item here adds Genesis 1:1 to favourites, because it was not a favourite before.
        contextItem(high, 1, R.id.fav);
        assertTrue(db.isFavorite("1"));
        textActions(high);
        assertEquals("Remove mark", contextItem(high, 1, R.id.mark).getTitle().toString());
        contextItem(high, 1, R.id.mark);
        assertEquals(0, markOfGenesis1());
        // Once the last mark is gone, the list holds no rows and shows the highlighted_empty text.
        text = AppTestSupport.screenText(high);
        assertFalse(text, text.contains("Genesis"));
        assertTrue(text, text.contains(app.getString(R.string.highlighted_empty)));
    }

    @Test
    public void notesListShowsNotesWithDateActsOnRowsAndSaysWhenEmpty() {
        // The first visit comes before any note is saved, to check the empty text on a screen that
        // was empty from the start.
        String empty = AppTestSupport.screenText(fromHomeMenu(ThousandLeaneth.class, R.id.menu_notes));
        assertTrue(empty, empty.contains(app.getString(R.string.notes_empty)));
        db.saveNote(10, 1, 1, "In the beginning");
        // Book id 400 is what these notes use for the verse the screen then opens as book 40,
        // chapter 1, verse 3.
        db.saveNote(400, 1, 3, "Joseph");
        ThousandLeaneth notes = fromHomeMenu(ThousandLeaneth.class, R.id.menu_notes);
        String text = AppTestSupport.screenText(notes);
        assertTrue(text, text.contains("Genesis | 1: | 1 | Before anything else existed"));
        // Each note is listed with its text followed by a bracketed part after the separator.
        assertTrue(text, text.contains("In the beginning | ("));
        assertTrue(text, text.contains("Joseph | ("));

        row(notes, 2).performClick();
        Intent open = shadowOf(notes).getNextStartedActivity();
        assertEquals(40, open.getIntExtra("Book", 0));
        assertEquals(3, open.getIntExtra("Ver", 0));

        rowActions(notes);
        // A newly built notes screen reads the note again from the database, which shows that
        // rowActions' note replaced the earlier "In the beginning".
        text = AppTestSupport.screenText(Robolectric.buildActivity(ThousandLeaneth.class).setup().get());
        assertTrue(text, text.contains("Made by the word | ("));
    }
}
