/*
 * Shows the verses saved as favorites in a list and lets the user open, recolor, unmark, annotate,
 * copy or share each one. A CursorLoader with id 112 queries AgainstThing.FAVORITES_URI, and
 * onLoadFinished swaps the result into an adapter whose getView turns each row's raw column values
 * into display text, a background color and font sizes. Row actions go through a context menu, and
 * each change to favorites or marks is written through BibleDatabase before loader 112 is
 * restarted so the list is queried again. Picking a mark color takes two calls: showColorSheet
 * stores the verse id and list position in SharedPreferences, and selectMarkColor reads them back
 * when a color is tapped.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class FavoritesActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Refers to this activity once onCreate runs; it serves as the Context for helper calls and
     * inside anonymous listeners, where this would mean the listener.
     */
    public Context context;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    /**
     * These fields are shared by all rows. getView reassigns them on every call, so they point at
     * whichever row was bound last, which is why the click and menu handlers look up views from
     * the clicked row instead.
     */
    private TextView bookName, chapterText, verseText, verseNumber, verseIdText, bookIdText, verseMark, toolbarTitle;
    private SharedPreferences prefs;
    private BibleDatabase verseStore;
    /**
     * Font name for the current language from appHelper, passed to formatText for both the book
     * name and the verse text.
     */
    private String script;
    /**
     * Preferred font size in sp from the fontSize preference; 0, the default when nothing is
     * stored, keeps the sizes from the row layout.
     */
    private int fontSize;
    /**
     * Text sizes converted from pixels back to sp in getView; for example, 48 px at a
     * scaledDensity of 3 gives 16.
     */
    private float verseTextSize, bookTextSize;
    /**
     * whiteColor is the background of an unmarked row and the value onCreateContextMenu compares
     * against; markColor replaces a stored mark value of 1.
     */
    private int whiteColor, markColor;
    /**
     * Overlay holding the progress bar. It is laid over the content view in onCreate and hidden by
     * onLoadFinished.
     */
    private RelativeLayout loadingLayout;
    private NoteDialog noteDialog = new NoteDialog(this);
    /**
     * Holds the latest bottom sheet from showColorSheet, which selectMarkColor dismisses; it is
     * null until the sheet is first shown.
     */
    private com.google.android.material.bottomsheet.BottomSheetDialog colorDialog;

    /**
     * The same activity, kept so anonymous listeners can pass it to LoaderManager.getInstance.
     */
    private AppCompatActivity loaderOwner;

    /**
     * Created in onCreate after initLoader is called; it must exist before the first
     * onLoadFinished, because that callback swaps cursors into it.
     */
    private CursorRowAdapter adapter;

    //Simple Cursor Adapter Settings
    String[] columnNames = {
            "_id",
            "texto",
            "numero",
            "capitulo",
            "libro",
            "mark"
    };

    //ID colums of ListView
    int[] viewIds = new int[]{
            R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark
    };

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the findViewById calls and the action bar setup below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        context = this; loaderOwner = this;

        appHelper.applyWindowStyle(FavoritesActivity.this, getWindow());

        // When an action bar exists, its title is replaced by the inflated actionbar_title view,
        // and toolbarTitle, taken from that view, is given the favorites label further down.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // hide the title and show a custom title view
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View viewActionBar = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
            toolbarTitle = viewActionBar.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(viewActionBar);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // track screen
        if (analytics != null) {
            analytics.trackScreen(this, "Favorites");
        }

        // toolbar title
        toolbarTitle.setText(getResources().getString(R.string.favorites));

        // getting data
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        // set the script for this language
        script = appHelper.getFontName(context);
        // font size
        fontSize = prefs.getInt("fontSize", 0);

        // Loader declaration
        LoaderManager.getInstance(this).initLoader(112, null, this);

        //Colors
        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);

        // Database of bible
        verseStore = new BibleDatabase(this);
        // Opened here and released in onDestroy; getView, both menu callbacks and selectMarkColor
        // read or update it during the activity's life.
        verseStore.open();

        listView = findViewById(R.id.versiculosList);
        // create our UI widgets
        // create progressbar and layout for empty view
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        // The same progress bar becomes the list's empty view and also the child of the overlay,
        // so it shows while the list has no rows.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.setIndeterminate(true);
        listView.setEmptyView(bar);
        // add progressbar to layout and set to center
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(bar, params);
        // display progress layout
        ViewGroup parentLayout = findViewById(android.R.id.content);
        // Added on top of android.R.id.content so it covers the list until onLoadFinished makes it
        // invisible; after that it is only hidden, not removed.
        parentLayout.addView(loadingLayout);

        // setup listview header
        TextView listHeader = new TextView(this);
        listHeader.setText(getResources().getString(R.string.favorites));
        listHeader.setTextSize(34);
        listHeader.setTextColor(getResources().getColor(R.color.colorPrimary));
        listHeader.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        listHeader.setGravity(Gravity.START);
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) listHeader.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        listHeader.setLayoutParams(layoutParams);
        // Passing false as isSelectable stops the header from being clicked, but it still takes
        // list position 0, so every verse row's list position is one more than its cursor row.
        listView.addHeaderView(listHeader, null, false);

        // Adapter and Filter
        adapter = new CursorRowAdapter(
                this,
                R.layout.verse_item,
                null,
                columnNames,
                viewIds,
                0) {
            // Runs for every visible row, whether new or recycled. It relies on super.getView
            // having written the raw column values into the row's text views, then reformats those
            // views in place.
            @Override
            public View getView(int pos, View view, ViewGroup parent) {
                View v = super.getView(pos, view, parent);

                verseIdText = v.findViewById(R.id.ver_id);
                verseText = v.findViewById(R.id.ver_texto);
                verseNumber = v.findViewById(R.id.ver_num);
                verseMark = v.findViewById(R.id.ver_mark);
                chapterText = v.findViewById(R.id.ver_chap);
                bookName = v.findViewById(R.id.ver_book);
                bookIdText = v.findViewById(R.id.book_id);
                ImageView versiculoMenu = v.findViewById(R.id.ver_menu);

                // converting data
                int bookId = Integer.parseInt(bookName.getText().toString());
                // The Integer.parseInt above depends on ver_book holding the raw numeric book
                // column; if it held a display name, parsing would throw NumberFormatException.
                String bookShortName = verseStore.getBookName(bookId); // getting full book name
                String chapText = chapterText.getText().toString();
                String bookInfo = appHelper.formatText(bookShortName, script);
                String vText = appHelper.formatText(verseText.getText().toString(), script);
                String versMark = String.valueOf(verseMark.getText());

                // displaying data
                bookIdText.setText(bookName.getText().toString());
                // The line above copies the numeric id into book_id before ver_book is replaced by
                // the name below. The row click reads the id from book_id, so swapping the order
                // would store the name there. The verse text is rendered as HTML.
                verseText.setText(Html.fromHtml(vText));
                bookName.setText(bookInfo);
                // Because of this appended colon, the row click passes the chapter through
                // digitsOnly before parsing, and sharetext joins chapter and verse directly; for
                // example, "3:" and "16" become 3:16.
                chapterText.setText(chapText + ":");

                // set background color for selected verse
                int argb = Integer.parseInt(versMark);
                // Mark values work as follows: 0 means unmarked, 1 means the default markColor,
                // and any other value, such as a color written by selectMarkColor, is used as the
                // ARGB color itself. A non-numeric mark makes parseInt throw.
                if (argb == 1) {
                    argb = markColor;
                }
                // The equals check handles the unmarked case so the row gets whiteColor rather
                // than the raw 0, which as an ARGB value is fully transparent.
                v.setBackgroundColor(versMark.equals("0") ? whiteColor : argb);

                // Get the text size in sp
                verseTextSize = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSize = bookName.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                // check font preferences
                if (fontSize > 0) {
                    // Only a positive preference overrides the layout sizes. For example, a
                    // fontSize of 16 sets the book, chapter and verse number to 18 sp and the
                    // verse text to 16 sp.
                    bookName.setTextSize(fontSize + 2);
                    chapterText.setTextSize(fontSize + 2);
                    verseNumber.setTextSize(fontSize + 2);
                    verseText.setTextSize(fontSize);
                }

                // click event for whole row
                v.setOnClickListener(new View.OnClickListener() {
                    // Views are looked up from the clicked row v, not from the shared fields,
                    // which point at the row bound last.
                    @Override
                    public void onClick(View v) {
                        TextView verseNumber     = v.findViewById(R.id.ver_num);
                        TextView bookNameView    = v.findViewById(R.id.ver_book);
                        TextView chapterView     = v.findViewById(R.id.ver_chap);
                        TextView bookIdTextView  = v.findViewById(R.id.book_id);
                        String   bookNombre      = bookNameView.getText().toString();
                        String   chapNum        = chapterView.getText().toString();
                        // The chapter text ends with the colon added in getView, so it goes
                        // through digitsOnly before Integer.parseInt, which would throw on the
                        // colon.
                        chapNum                 = appHelper.digitsOnly(chapNum);
                        int      capitulo        = Integer.parseInt(chapNum); // current chapter
                        // The book id comes from book_id because ver_book now holds the display
                        // name; openVerse also receives the book's chapter count from verseStore.
                        int      libro           = Integer.parseInt(bookIdTextView.getText().toString()); // current book
                        int      versiculo       = Integer.parseInt(verseNumber.getText().toString()); // current verse
                        // -- opening chapter
                        appHelper.openVerse(context, bookNombre, capitulo, libro, versiculo, verseStore.countChapters(libro), 0);
                    }
                });

                // onClick event for verseMenu overflow menu
                versiculoMenu.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // openContextMenu on the icon is handled by the registered ListView, which
                        // supplies the AdapterContextMenuInfo that both menu callbacks cast.
                        openContextMenu(view);
                    }
                });

                return v;
            }
        };

        // Setting the adapter for ListView
        listView.setAdapter(adapter);
        registerForContextMenu(listView);

        // click event for whole row
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Marks the tapped row as selected and restarts loader 112, which queries the
            // favorites again.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // onclick marker selection
                view.setSelected(true);
                // Loader: reload to marked or unmarked row
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, FavoritesActivity.this);
            }
        });
    }

    /**
     * Builds the row menu from verse_menu and retitles the favorite and mark entries to match the
     * row's current state; the listen entry is always hidden.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.verse_menu, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whatsapp = menu.findItem(R.id.whats);
        MenuItem listen = menu.findItem(R.id.listen);

        // targetView is the row root, which must be a RelativeLayout for the cast below; the verse
        // id is read from its ver_id view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Get the ID of the item in the list
        RelativeLayout container = (RelativeLayout) info.targetView;
        TextView verseIdView = container.findViewById(R.id.ver_id);
        String verid = String.valueOf(verseIdView.getText());

        // audio is disabled
        listen.setVisible(false);

        // check if installed WhatsApp
        if (appHelper.isWhatsAppInstalled(context)) {
            // The direct-share entry appears only when appHelper reports that the target app is
            // installed.
            whatsapp.setVisible(true);
        } else {
            whatsapp.setVisible(false);
        }

        // manage Favorite menu
        if (verseStore.isFavorite(verid)) {
            // The favorite entry keeps its inflated title unless isFavorite finds the verse
            // stored, in which case it shows the remove label.
            fav.setTitle(getResources().getText(R.string.fav_del));
        }

        // manage Mark menu
        ColorDrawable viewColor = (ColorDrawable) container.getBackground();
        // The background must be a ColorDrawable, which it is because getView sets a plain
        // background color. A row at whiteColor offers marking; any other color offers removal.
        int backColor = viewColor.getColor(); // get the view color
        mark.setTitle(backColor == whiteColor ? getResources().getText(R.string.mark) : getResources().getText(R.string.mark_del));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position counts the header, so the first verse is at 1; it is passed to
        // showColorSheet as a ListView position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        // get the views
        RelativeLayout container = (RelativeLayout) info.targetView;
        // Values are read from the row views after getView reformatted them, so verbook is the
        // display name and verchap ends with a colon.
        TextView verIdView = container.findViewById(R.id.ver_id);
        TextView verNumView = container.findViewById(R.id.ver_num);
        TextView verTextView = container.findViewById(R.id.ver_texto);
        TextView verChapView = container.findViewById(R.id.ver_chap);
        TextView verBookView = container.findViewById(R.id.ver_book);
        TextView verMarcaView = container.findViewById(R.id.ver_mark);

        // get the values
        String  verid      = String.valueOf(verIdView.getText());
        String  vernum     = String.valueOf(verNumView.getText());
        String  verchap    = String.valueOf(verChapView.getText());
        String  vertext    = String.valueOf(verTextView.getText());
        String  verbook    = String.valueOf(verBookView.getText());
        String  vermark    = String.valueOf(verMarcaView.getText());
        // The share text puts book and chapter:verse on one line, then the quoted verse, the app
        // title and a store link built from the package name. For example, "Genesis", "1:" and "3"
        // give Genesis 1:3.
        String  sharetext  = "\u271D " + verbook + " " + verchap + vernum + "\n\n\"" + vertext + "\"\n\n" + getResources().getString(R.string.title) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();

        switch (item.getItemId()) {
            case R.id.fav:
                // manage Favorite menu
                if (verseStore.toggleFavorite(verid)) {   // toggle if exists
                    // The return value of toggleFavorite picks the message: true shows fav_ok,
                    // false shows fav_ok_del.
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                // Restarting the loader queries FAVORITES_URI again, so the list reflects the
                // toggled favorite.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.mark:
                // get the view color
                ColorDrawable  viewColor = (ColorDrawable) container.getBackground();
                // The row's current color is where the fade to white starts when a mark is
                // removed.
                int backColor = viewColor.getColor();
                // marker selection
                if (vermark.equals("0")) {
                    // An unmarked row opens the color sheet; the mark itself is written later, in
                    // selectMarkColor.
                    showColorSheet(verid, position); // Add mark
                } else {
                    // A marked row is cleared by storing 0, the value getView treats as unmarked.
                    verseStore.toggleMark(verid, 0);  // remove mark
                    appHelper.animateBackground(context, container, backColor, whiteColor, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // This restart runs in both branches, so after the sheet opens the list is queried
                // again before any color is picked; selectMarkColor restarts the loader again
                // after writing.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            // The verse id must be numeric, because Integer.parseInt would otherwise throw before
            // the note dialog opens.
            case R.id.note:
                // create dialog for annotations
                noteDialog.showNoteDialog(Integer.parseInt(verid));
                return true;
            case R.id.copy:
                // Get clipboard manager object.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // If the service is null, both the copy and the confirmation message are skipped.
                if (clipboard != null) {
                    clipboard.setText(sharetext);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.share:
                // share verse text
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext);
                shareIntent.setType("text/plain");
                // createChooser lets the user pick any app that accepts text/plain.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                return true;
            case R.id.whats:
                // share via whatsapp
                Intent sendBible = new Intent();
                sendBible.setAction(Intent.ACTION_SEND);
                // The explicit package sends the text straight to that one app without a chooser;
                // onCreateContextMenu shows this entry only when appHelper reports the app
                // installed.
                sendBible.setPackage("com.whatsapp");
                sendBible.putExtra(Intent.EXTRA_TEXT, sharetext);
                sendBible.setType("text/plain");
                startActivity(sendBible);
                return true;

            // Items not handled here fall through to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
    }

    // set the marker color
    public void selectMarkColor(View view) {
        // getting data
        String verid = prefs.getString("ver_id_color", "1"); // get the selected id
        // Reads back the verse id and ListView position stored by showColorSheet, so this must run
        // after it; if nothing is stored, the defaults are id "1" and position 0.
        int v_position = prefs.getInt("ver_position_color", 0);
        // getViewByPosition fetches the row's current view so it can be animated directly before
        // the reload repaints the list.
        final View v = appHelper.getViewByPosition(v_position, listView); // v_position is the current position
        // background variables
        int gray         = getResources().getColor(R.color.markGray);
        int blue         = getResources().getColor(R.color.markBlue);
        int green        = getResources().getColor(R.color.markGreen);
        int skyblue      = getResources().getColor(R.color.markSkyBlue);
        int marineblue   = getResources().getColor(R.color.markMarineBlue);
        int pink         = getResources().getColor(R.color.markPink);
        int yellow       = getResources().getColor(R.color.markYellow);
        int orange       = getResources().getColor(R.color.markOrange);
        int violet       = getResources().getColor(R.color.markViolet);
        int brown        = getResources().getColor(R.color.markBrown);
        // Each color button follows the same pattern: if toggleMark with that color returns true,
        // the row fades from white to the color and a confirmation shows; if it returns false, the
        // row fades from the color back to white with no message. An unlisted id changes nothing
        // but still reloads and dismisses.
        switch (view.getId()) {
            case R.id.gray:
                if (verseStore.toggleMark(verid, gray)) {
                    appHelper.animateBackground(context, v, whiteColor, gray, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, gray, whiteColor, 300, 0);
                }
                break;
            case R.id.blue:
                if (verseStore.toggleMark(verid, blue)) {
                    appHelper.animateBackground(context, v, whiteColor, blue, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, blue, whiteColor, 300, 0);
                }
                break;
            case R.id.green:
                if (verseStore.toggleMark(verid, green)) {
                    appHelper.animateBackground(context, v, whiteColor, green, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, green, whiteColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if (verseStore.toggleMark(verid, skyblue)) {
                    appHelper.animateBackground(context, v, whiteColor, skyblue, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, skyblue, whiteColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if (verseStore.toggleMark(verid, marineblue)) {
                    appHelper.animateBackground(context, v, whiteColor, marineblue, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, marineblue, whiteColor, 300, 0);
                }
                break;
            case R.id.pink:
                if (verseStore.toggleMark(verid, pink)) {
                    appHelper.animateBackground(context, v, whiteColor, pink, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, pink, whiteColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if (verseStore.toggleMark(verid, yellow)) {
                    appHelper.animateBackground(context, v, whiteColor, yellow, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, yellow, whiteColor, 300, 0);
                }
                break;
            case R.id.orange:
                if (verseStore.toggleMark(verid, orange)) {
                    appHelper.animateBackground(context, v, whiteColor, orange, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, orange, whiteColor, 300, 0);
                }
                break;
            case R.id.violet:
                if (verseStore.toggleMark(verid, violet)) {
                    appHelper.animateBackground(context, v, whiteColor, violet, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, violet, whiteColor, 300, 0);
                }
                break;
            case R.id.brown:
                if (verseStore.toggleMark(verid, brown)) {
                    appHelper.animateBackground(context, v, whiteColor, brown, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, v, brown, whiteColor, 300, 0);
                }
                break;
        }
        // The tapped color button is marked selected just before the reload and the sheet's
        // dismissal.
        view.setSelected(true);

        // reload to marked or unmarked row
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);

        // hide the color marker dialog
        if (colorDialog != null)
            colorDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each return to this screen clears ExtraData in the shared preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        // clear extra info
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes the database opened in onCreate, after the superclass teardown.
        verseStore.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up navigation finishes the activity, and the item is still passed on to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Sets the slide animations used when leaving this screen with the back button.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    // Loaders
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ignores id and args. The query has no projection, selection or sort order, so all
        // columns come back in the provider's default order, and the same loader serves the first
        // load and every restart with id 112.
        return new CursorLoader(this, AgainstThing.FAVORITES_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Runs on every delivery, including after restarts, when the overlay is already hidden.
        loadingLayout.setVisibility(View.INVISIBLE);
        // From here on, getView reads from the cursor the loader delivered.
        adapter.swapCursor(cursor);
        // An empty result, for example after the last favorite is removed, shows favorites_empty
        // as a long message.
        if (cursor.getCount() == 0) {
            appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
        }
    }

    // Marker color selector
    public void showColorSheet(String verid, int position) {
        // get values
        SharedPreferences.Editor editor = prefs.edit();
        // Stored in preferences rather than fields so that selectMarkColor can read them back when
        // a color in the sheet is tapped.
        editor.putString("ver_id_color", verid);
        editor.putInt("ver_position_color", position);
        editor.apply();
        // layout
        View view = getLayoutInflater().inflate(R.layout.mark_color_sheet, null);
        // dialog
        colorDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        // Each call replaces colorDialog with a new sheet, and only the latest one is dismissed by
        // selectMarkColor.
        colorDialog.setContentView(view);
        colorDialog.show();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor reference so the adapter does not read a cursor the loader is about to
        // close.
        adapter.swapCursor(null);
    }
}
