/*
 * Lists the verses that the highlighted-verses content URI returns and lets the user open,
 * favourite, copy, share, annotate, mark or unmark each one. A CursorLoader feeds a
 * CursorRowAdapter whose getView swaps the stored book id for the book name, tints a block symbol
 * with the verse's mark colour and wires the row and overflow clicks. Context-menu actions and the
 * colour sheet write through the BibleDatabase opened in onCreate, then restart the loader so the
 * list redraws from stored state. The colour sheet finds its target verse through
 * SharedPreferences: showColorPicker saves the verse id and row position, and onColorSelected
 * reads them back.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class KingdomAnswer extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private final AnalyticsTracker screenTracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private TextView verseText;
    private TextView verseNumView;
    private TextView bookView;
    private TextView bookIdView;
    private TextView verseIdView;
    private TextView chapterView;
    private TextView verseMark;
    private String fontFamily;
    public Context context;
    private BottomSheetDialog colorSheet;
    private ListView verseList;
    private CursorRowAdapter adapter;
    private SharedPreferences prefs;
    private int fontSize;
    private TextView toolbarTitle;
    /**
     * Opened in onCreate and released in onDestroy, so every use in between runs against an open
     * database.
     */
    private BibleDatabase highlightStore;
    /**
     * Both scale fields are recomputed in getView but nothing in this class reads them afterwards.
     */
    private float verseTextScale;
    private float bookTextScale;
    /**
     * Background of an unmarked row. onCreateContextMenu compares a row's background against it to
     * pick the mark or unmark title, and every unmark animation ends on it.
     */
    private int grayColor;
    /**
     * Used in getView in place of a stored mark value of 1.
     */
    private int markColor;
    private RelativeLayout loadingLayout;
    /**
     * Set to this activity in onCreate so the anonymous listeners can reach the LoaderManager
     * without a qualified this.
     */
    private AppCompatActivity loaderOwner;
    /**
     * Built during field initialisation, before onCreate runs, with this activity passed in.
     */
    private NoteDialog noteHelper = new NoteDialog(this);
    /**
     * Applies the colour of the tapped swatch to the verse saved by showColorPicker. The verse id
     * and row position are read back from preferences, with defaults "1" and 0 if nothing was
     * saved. When toggleMark returns true, the row fades from gray to the new colour and a
     * confirmation appears; when it returns false, the row fades back to gray. An unknown view id
     * changes nothing in the store, but it still falls through to the loader restart and the sheet
     * dismissal.
     */
    public void onColorSelected(View view) {
        String currentID;
        int currentPosition;
        int gray, brown, green, blue, marineblue, pink, yellow, orange, violet, skyblue;
        currentID = prefs.getString("ver_id_color", "1");
        currentPosition = prefs.getInt("ver_position_color", 0);
        // The row view is looked up by its saved list position so it can be animated before the
        // reload redraws it.
        View vista = appHelper.getViewByPosition(currentPosition, verseList);

        gray = getResources().getColor(R.color.markGray);
        blue = getResources().getColor(R.color.markBlue);
        green = getResources().getColor(R.color.markGreen);
        skyblue = getResources().getColor(R.color.markSkyBlue);
        marineblue = getResources().getColor(R.color.markMarineBlue);
        pink = getResources().getColor(R.color.markPink);
        yellow = getResources().getColor(R.color.markYellow);
        orange = getResources().getColor(R.color.markOrange);
        violet = getResources().getColor(R.color.markViolet);
        brown = getResources().getColor(R.color.markBrown);

        switch (view.getId()) {
            case R.id.gray:
                if (highlightStore.toggleMark(currentID, gray)) {
                    appHelper.animateBackground(context, vista, grayColor, gray, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, gray, grayColor, 300, 0);
                break;
            case R.id.brown:
                if (highlightStore.toggleMark(currentID, brown)) {
                    appHelper.animateBackground(context, vista, grayColor, brown, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, brown, grayColor, 300, 0);
                break;
            case R.id.green:
                if (highlightStore.toggleMark(currentID, green)) {
                    appHelper.animateBackground(context, vista, grayColor, green, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, green, grayColor, 300, 0);
                break;
            case R.id.marineblue:
                if (highlightStore.toggleMark(currentID, marineblue)) {
                    appHelper.animateBackground(context, vista, grayColor, marineblue, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, marineblue, grayColor, 300, 0);
                break;
            case R.id.pink:
                if (highlightStore.toggleMark(currentID, pink)) {
                    appHelper.animateBackground(context, vista, grayColor, pink, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, pink, grayColor, 300, 0);
                break;
            case R.id.yellow:
                if (highlightStore.toggleMark(currentID, yellow)) {
                    appHelper.animateBackground(context, vista, grayColor, yellow, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, yellow, grayColor, 300, 0);
                break;
            case R.id.orange:
                if (highlightStore.toggleMark(currentID, orange)) {
                    appHelper.animateBackground(context, vista, grayColor, orange, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, orange, grayColor, 300, 0);
                break;
            case R.id.skyblue:
                if (highlightStore.toggleMark(currentID, skyblue)) {
                    appHelper.animateBackground(context, vista, grayColor, skyblue, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, skyblue, grayColor, 300, 0);
                break;
            case R.id.violet:
                if (highlightStore.toggleMark(currentID, violet)) {
                    appHelper.animateBackground(context, vista, grayColor, violet, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else
                    appHelper.animateBackground(context, vista, violet, grayColor, 300, 0);
                break;
            default:
                break;
        }

        // The steps after the switch run for every swatch, so the list is always reloaded from the
        // database and any open sheet is closed.
        view.setSelected(true);
        // Restarting under the same id as initLoader in onCreate replaces the cursor and triggers
        // onLoadFinished again.
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, KingdomAnswer.this);
        if (colorSheet != null)
            colorSheet.dismiss();
    }



    /**
     * The exit transition is set before super so it applies to the finish the back press causes.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    /**
     * Column i of the cursor is bound to view id i in viewIds, so the two arrays must keep the
     * same length and order. The book column "libro" lands in ver_book as a numeric id, which
     * getView then replaces with a name.
     */
    String projection[] = {"_id", "texto", "numero", "capitulo", "libro", "mark"};
    int viewIds[] = {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark};

    /**
     * Handles the verse context menu. Every value is read back from the row's TextViews, not from
     * the cursor. These include the raw mark text, which getView never rewrites.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int itemPosition = info.position;
        final RelativeLayout vista = (RelativeLayout) info.targetView;
        TextView viewID = vista.findViewById(R.id.ver_id);
        TextView viewVerseNumber = vista.findViewById(R.id.ver_num);
        TextView viewChapter = vista.findViewById(R.id.ver_chap);
        TextView viewText = vista.findViewById(R.id.ver_texto);
        TextView bookNameView = vista.findViewById(R.id.ver_book);
        TextView markView = vista.findViewById(R.id.ver_mark);

        String ID = String.valueOf(viewID.getText());
        String Number = String.valueOf(viewVerseNumber.getText());
        String Chapter = String.valueOf(viewChapter.getText());
        String MyText = String.valueOf(viewText.getText());
        String bookText = String.valueOf(bookNameView.getText());
        String markText = String.valueOf(markView.getText());
        // Share text is the displayed book name with its block symbol swapped for a cross, then
        // the chapter and verse. The chapter view already ends in ":" from getView, so book "█
        // Juan", chapter "3:" and number "16" give "✝ Juan 3:16". The verse is quoted below that,
        // followed by the app title and a store link built from the package name.
        String compartir = bookText.replace("\u2588","\u271D") + " " + Chapter + Number + "\n\n\"" + MyText + "\"\n\n" + getResources().getString(R.string.title) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();


        switch (item.getItemId()) {
            case R.id.fav: {

                AppHelper appHelper;
                Context context;
                View parentLayout;
                Resources resources;
                int stringResourceId;

                // toggleFavorite returning true picks the added message; false picks the removed
                // message. Both branches differ only in the string resource.
                if (highlightStore.toggleFavorite(ID)) {
                    appHelper = this.appHelper;
                    context = this.context;
                    parentLayout = findViewById(android.R.id.content);
                    resources = getResources();
                    stringResourceId = R.string.fav_ok;
                } else {
                    appHelper = this.appHelper;
                    context = this.context;
                    parentLayout = findViewById(android.R.id.content);
                    resources = getResources();
                    stringResourceId = R.string.fav_ok_del;
                }

                appHelper.showMessage(context, parentLayout, String.valueOf(resources.getText(stringResourceId)), "SHORT");
                // Reload so the row reflects the new favourite state.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            }


            case R.id.copy:
                // This is the older text ClipboardManager. If the service is unavailable, nothing
                // is copied and no message is shown.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(compartir);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;

            case R.id.share:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                i.putExtra(Intent.EXTRA_TEXT, compartir);
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.share)));
                return true;

            case R.id.whats:
                Intent is = new Intent();
                is.setAction(Intent.ACTION_SEND);
                // The intent is bound to one messaging package. onCreateContextMenu shows this
                // item only when appHelper reports that app installed.
                is.setPackage("com.whatsapp");
                is.putExtra(Intent.EXTRA_TEXT, compartir);
                is.setType("text/plain");
                startActivity(is);
                return true;

            case R.id.mark:
                // Assumes the row background is a ColorDrawable, as set by the animateBackground
                // calls. Its current colour is the starting point of the fade to gray.
                ColorDrawable viewColor = (ColorDrawable) vista.getBackground();
                int backColor = viewColor.getColor();

                // A raw mark of "0" means unmarked, so the colour picker opens. Any other value
                // clears the mark by storing 0.
                if (markText.equals("0")) {
                    showColorPicker(ID, itemPosition);
                } else {
                    highlightStore.toggleMark(ID, 0);
                    appHelper.animateBackground(context, vista, backColor, grayColor, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }

                // This reload also runs when the picker was just opened; the mark itself is saved
                // later in onColorSelected, which reloads again.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;

            case R.id.note:
                // The verse id text must be a plain integer, or parseInt throws
                // NumberFormatException.
                noteHelper.showNoteDialog(Integer.parseInt(ID));
                return true;


            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_highlighted);
        
        // context and loaderOwner must be set here, before the listeners and adapter below that
        // use them can run.
        context = this;
        loaderOwner = this;
        appHelper.applyWindowStyle(this, getWindow());
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View view = LayoutInflater.from(this).inflate(R.layout.toolbar_custom_title, null);
            toolbarTitle = view.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        
        if (screenTracker != null)
            screenTracker.trackScreen(this, "Highlighted");

        // Relies on the action bar branch above having inflated the custom title; without an
        // action bar toolbarTitle stays null.
        toolbarTitle.setText(getResources().getString(R.string.highlighted));
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        fontFamily = appHelper.getFontName(context);
        // A font size of 0, also used when the preference is missing, keeps the sizes from the row
        // layout.
        fontSize = prefs.getInt("fontSize", 0);

        // Loading starts before the database and adapter below exist; results arrive later through
        // onLoadFinished.
        LoaderManager.getInstance(this).initLoader(112, null, this);

        grayColor = getResources().getColor(R.color.colorDarkGray);
        markColor = getResources().getColor(R.color.colorMark);

        highlightStore = new BibleDatabase(this);
        highlightStore.open();

        verseList = findViewById(R.id.versiculosList);
        // A full-screen overlay with a centred spinner, added over the content and hidden once the
        // first cursor arrives.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);

        verseList.setEmptyView(progressBar);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, layoutParams);
        ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);

        TextView tv = new TextView(this);
        tv.setText(getResources().getString(R.string.highlighted));
        tv.setTextSize(34);
        tv.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        tv.setGravity(Gravity.START);
        // A freshly built TextView normally has no layout params yet, so the else branch creates
        // list-compatible ones.
        AbsListView.LayoutParams headerParams = (AbsListView.LayoutParams) tv.getLayoutParams();

        if (headerParams != null) {
            headerParams.width = AbsListView.LayoutParams.MATCH_PARENT;
            headerParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }

        tv.setLayoutParams(headerParams);


        // Passing false makes the title header non-selectable, so it cannot be tapped like a verse
        // row.
        verseList.addHeaderView(tv, null, false);
        // The adapter starts with no cursor; onLoadFinished supplies one.
        adapter = new CursorRowAdapter(this, R.layout.item_highlighted_verse, null, projection, viewIds, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The superclass binds the cursor columns first. Every lookup below reads those
                // bound values before overwriting them with display forms.
                View vista = super.getView(position, convertView, parent);
                verseIdView = vista.findViewById(R.id.ver_id);
                verseText = vista.findViewById(R.id.ver_texto);
                verseNumView = vista.findViewById(R.id.ver_num);
                verseMark = vista.findViewById(R.id.ver_mark);
                chapterView = vista.findViewById(R.id.ver_chap);
                bookView = vista.findViewById(R.id.ver_book);
                bookIdView = vista.findViewById(R.id.book_id);
                ImageView overflow = vista.findViewById(R.id.ver_menu);

                // ver_book still holds the numeric book id from the "libro" column here, and that
                // id is turned into a name.
                int bookId = Integer.parseInt(bookView.getText().toString());
                String bookName = highlightStore.getBookName(bookId);
                String chapter = chapterView.getText().toString();
                String formattedBookName = appHelper.formatText(bookName, fontFamily);
                String verse = verseText.getText().toString();
                String formattedVerse = appHelper.formatText(verse, fontFamily);
                String sMark = String.valueOf(verseMark.getText());
                // Non-numeric mark text would throw NumberFormatException.
                int Mark = Integer.parseInt(sMark);

                // A stored mark of 1 stands for the default highlight colour
                if (Mark == 1) Mark = markColor;
                // Copies the raw book id into book_id before ver_book is overwritten with the
                // name, so the click handler can still read the id.
                bookIdView.setText(bookView.getText().toString());
                verseText.setText(Html.fromHtml(formattedVerse));
                bookView.setTypeface(Typeface.DEFAULT);

                // Marked verses get a block symbol tinted with the mark colour before the book
                // name; unmarked ones show the name alone.
                if (!sMark.equals("0"))
                    bookView.setText(appHelper.colorSymbol("\u2588 " + formattedBookName, "\u2588", Mark));
                else
                    bookView.setText(formattedBookName);


                // The trailing colon is what the share text and the click handler's digitsOnly
                // call expect.
                chapterView.setText(chapter + ":");
                verseTextScale = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextScale = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // With fontSize 16, the verse text is set to 16 sp and the book, chapter and
                // number to 18 sp.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseText.setTextSize(fontSize);

                }

                vista.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View lstview) {


                        TextView viewVerseNumber = lstview.findViewById(R.id.ver_num);
                        TextView viewBook = lstview.findViewById(R.id.ver_book);
                        TextView viewChapter = lstview.findViewById(R.id.ver_chap);
                        TextView viewBookID = lstview.findViewById(R.id.book_id);


                        String Book_str = viewBook.getText().toString();
                        // The chapter text is "3:" after getView, so digitsOnly must strip the
                        // colon before parsing, giving 3.
                        int Capitulo = Integer.parseInt(appHelper.digitsOnly(viewChapter.getText().toString()));
                        int idLibro = Integer.parseInt(viewBookID.getText().toString());
                        int Numero = Integer.parseInt(viewVerseNumber.getText().toString());
                        // The chapter count of the book is looked up so openVerse receives it
                        // along with book, chapter and verse.
                        int numeroCapitulos = highlightStore.countChapters(idLibro);
                        // Block symbols are removed from the displayed name before it is passed
                        // on.
                        appHelper.openVerse(context, Book_str.replace("\u2588", ""), Capitulo, idLibro, Numero, numeroCapitulos, 0);


                    }
                });

                overflow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View lstview) {
                        // The overflow icon opens the same context menu as a long press on the
                        // row.
                        KingdomAnswer.this.openContextMenu(lstview);

                    }
                });
                return vista;
            }

        };


        // Registering the list makes long presses and openContextMenu produce
        // AdapterContextMenuInfo for the row.
        registerForContextMenu(verseList);
        verseList.setAdapter(adapter);
        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {


                view.setSelected(true);
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, KingdomAnswer.this);

            }
        });
    }

    /**
     * Adjusts the shared verse menu for this screen. The listen item is always hidden, and the
     * messaging item is shown only when that app is installed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_verse_context, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem listen = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout rl = (RelativeLayout) info.targetView;
        TextView viewID = rl.findViewById(R.id.ver_id);
        String ID = String.valueOf(viewID.getText());

        listen.setVisible(false);

        if (appHelper.isWhatsAppInstalled(context))
            whats.setVisible(true);
        else
            whats.setVisible(false);

        // The favourite title is switched only for verses already in favourites; otherwise the
        // menu's own title stays.
        if (highlightStore.isFavorite(ID)) fav.setTitle(getResources().getText(R.string.fav_del));

        ColorDrawable viewColor = (ColorDrawable) rl.getBackground();

        // Mark versus unmark is decided from the row's background colour, not from the stored mark
        // text. A row still mid-animation may therefore get the other title.
        if (viewColor.getColor() == grayColor)
            mark.setTitle(getResources().getText(R.string.mark));
        else
            mark.setTitle(getResources().getText(R.string.mark_del));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first; the database is released afterwards.
        highlightStore.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, but the item is still passed to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the ExtraData preference each time this screen comes to the front.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loading overlay is hidden on every load result, including an empty one.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(cursor);

        // An empty result shows a long message saying no highlighted verses exist; the list then
        // simply has no rows.
        if (cursor.getCount() == 0)
            appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.highlighted_empty)), "LONG");

    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        Uri myUri = AgainstThing.HIGHLIGHTED_URI;
        return new CursorLoader(this, myUri, null, null, null, null);

    }


    /**
     * Saves the verse id and row position before showing the sheet, because onColorSelected
     * receives only the tapped swatch view. A second call overwrites both values and replaces
     * colorSheet.
     */
    public void showColorPicker(String verseID, int itemPosition) {
        //Guardo en las SharedPreferences.
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        editor.putString("ver_id_color", verseID);
        editor.putInt("ver_position_color", itemPosition);
        editor.apply();

        //Creo el layout del diálogo.
        View view = getLayoutInflater().inflate(R.layout.sheet_mark_colors, null);

        //Creo el dialog
        colorSheet = new BottomSheetDialog(this);
        colorSheet.setContentView(view);
        colorSheet.show();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's cursor so no row keeps reading one the loader has released.
        adapter.swapCursor(null);
    }


}
