/*
 * Shows the user's verse notes in a list and lets each row be opened, marked with a color,
 * favorited, copied, shared or annotated. onCreate starts cursor loader 112 over the notes URI,
 * and onLoadFinished hands each cursor to a row adapter whose getView reworks the bound row: book
 * id becomes book name, the mark value becomes a background color and the bis flag becomes
 * italics. Long press or the row's menu icon opens a context menu whose actions use the verse id
 * read back from the row's hidden views. Marking an unmarked verse goes through showColorPicker,
 * which saves the verse id and list position to preferences and opens a bottom sheet;
 * onColorMenuClick reads them back when a color is tapped. Changes to marks, favorites or colors
 * restart loader 112 so the list re-reads the data.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The activity is its own loader callback, so onCreateLoader, onLoadFinished and onLoaderReset for
 * loader 112 all arrive on this instance.
 */
public class ThousandLeaneth extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>  {
    public Context context;
    int fontSize;
    /**
     * Created in onCreate with no cursor; it gets rows only when onLoadFinished swaps one in.
     */
    private CursorRowAdapter notesAdapter;
    /**
     * These row view fields are reassigned on every getView call, so they point at the views of
     * whichever row was bound last, not at any fixed row.
     */
    private TextView bookNameView;
    private TextView chapterView;
    private TextView verseNumView;
    /**
     * Text sizes of the last bound row in sp, derived in getView.
     */
    float verseTextSp;
    float refTextSp;
    private TextView verseText;
    private TextView markView;
    private TextView bookIdView;
    private SharedPreferences prefs;
    private TextView bisView;
    /**
     * Opened in onCreate and released in onDestroy; every mark, favorite, book name and chapter
     * count lookup goes through it.
     */
    private BibleDatabase store;
    /**
     * Serves both as the background of unmarked rows and as the test in onCreateContextMenu for
     * whether a row is marked, so the two must use the same color.
     */
    int whiteColor;
    /**
     * Background used when a row's mark value is exactly 1.
     */
    int markColor;
    private TextView verseIdView;
    /**
     * Holds this activity so loader restarts can name the host without relying on which this is in
     * scope.
     */
    private AppCompatActivity loaderHost;
    private String fontFamily;
    private TextView toolbarTitle;
    private RelativeLayout loadingOverlay;
    /**
     * Kept so onColorMenuClick can close the sheet after a color is chosen; stays null until
     * showColorPicker runs once.
     */
    private BottomSheetDialog colorDialog;
    /**
     * Built during field initialization with this activity, before onCreate has run.
     */
    private NoteDialog noteDialog = new NoteDialog(this); 
    private ListView notesList;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;

    /**
     * Handles a tap on one of the color swatches: the verse id and list position come from
     * preferences written by showColorPicker, falling back to verse 1 and position 0 if none were
     * saved.
     */
    public void onColorMenuClick(View v){
        String verseId = prefs.getString("ver_id_color", "1");
        int position = prefs.getInt("ver_position_color", 0);
        // The saved position counts the header row, because it comes from the context menu info of
        // the same list, so it can be passed straight back to this list.
        View listItem = appHelper.getViewByPosition(position, notesList);
        int animationDelay = 300;
        int colorBlue = getResources().getColor(R.color.ymurderersChrist);
        int colorPink = getResources().getColor(R.color.uwhosoeverMountain);
        int colorYellow = getResources().getColor(R.color.fthereofSinging);
        int colorOrange = getResources().getColor(R.color.rexceedPeoples);
        int colorGreen = getResources().getColor(R.color.amannerAssyria);
        int colorGray= getResources().getColor(R.color.laffrightedBuilding);
        int colorVioleta= getResources().getColor(R.color.bbasketTwelve);
        int colorMarineBlue= getResources().getColor(R.color.esleepethHonorable);
        int colorSkyBlue= getResources().getColor(R.color.ykadmielCalleth);
        int colorBrown = getResources().getColor(R.color.yheadsPortion);
        // Passed as the last argument to every background animation below.
        int timeoutRecolor = 0;

        // toggleMark returns true when the mark was applied, false when it was removed
        switch(v.getId()){
            case R.id.pink:
                // On apply, the row fades from white to the chosen color and a confirmation is
                // shown; on removal it fades back to white with no message.
                if (store.toggleMark(verseId, colorPink)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorPink, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorPink, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
            case R.id.blue:
                if (store.toggleMark(verseId, colorBlue)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorBlue, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorBlue, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
            case R.id.green:
                if (store.toggleMark(verseId, colorGreen)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorGreen, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorGreen, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
            case R.id.orange:
                if (store.toggleMark(verseId, colorOrange)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorOrange, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorOrange, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
            case R.id.marineblue:
                if (store.toggleMark(verseId, colorMarineBlue)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorMarineBlue, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorMarineBlue, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
            case R.id.skyblue:
                if (store.toggleMark(verseId, colorSkyBlue)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorSkyBlue, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorSkyBlue, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
            case R.id.gray:
                if (store.toggleMark(verseId, colorGray)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorGray, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorGray, whiteColor, animationDelay, timeoutRecolor);
                    
                }
                break;
            case R.id.violet:
                if (store.toggleMark(verseId, colorVioleta)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorVioleta, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorVioleta, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
            case R.id.yellow:
                if (store.toggleMark(verseId, colorYellow)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorYellow, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorYellow, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
            case R.id.brown:
                if (store.toggleMark(verseId, colorBrown)) {
                    AppHelper.INSTANCE.animateBackground(context, listItem, whiteColor, colorBrown, animationDelay, timeoutRecolor);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    AppHelper.INSTANCE.animateBackground(context, listItem, colorBrown, whiteColor, animationDelay, timeoutRecolor);
                }
                break;
        }



        // Marks the tapped swatch as selected.
        v.setSelected(true);

        // Loader id 112 must match the id used in onCreate, reloadNotes and the item click listener,
        // or a second loader would be started.
        LoaderManager.getInstance(loaderHost).restartLoader(112, null, this);

        // Guarded because the sheet may never have been created.
        if (colorDialog!=null)
            colorDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        
        // Sets the slide animations for leaving this screen before the default back handling runs.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The position includes the header row at index 0, and targetView is the row layout
        // inflated by the adapter, hence the cast to RelativeLayout.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int pos = info.position;

        RelativeLayout listItem = (RelativeLayout) info.targetView;

        // All verse data comes from the row's text views as getView left them, not from the
        // cursor, so the values here are the rewritten ones.
        TextView textView = listItem.findViewById(R.id.ver_id);
        TextView verse = listItem.findViewById(R.id.ver_num);
        TextView versiculo = listItem.findViewById(R.id.ver_texto);
        TextView capituloNum = listItem.findViewById(R.id.ver_chap);
        TextView bookName = listItem.findViewById(R.id.ver_book);
        TextView mark = listItem.findViewById(R.id.ver_mark);

        final String verseId = String.valueOf(textView.getText());
        final String verseNumber = String.valueOf(verse.getText());
        // Already ends with a colon added in getView, so no separator is inserted between chapter
        // and verse number.
        final String chapNumber = String.valueOf(capituloNum.getText());
        final String versiculoText = String.valueOf(versiculo.getText());
        final String fullBookName = String.valueOf(bookName.getText());
        final String markText = String.valueOf(mark.getText());


        // Shared text: a cross, then the reference (book John, chapter text 3: and verse 16 give
        // John 3:16), the quoted verse, the app title and a store listing address built from the
        // package name.
        String mensaje = "✝ "+fullBookName+" "+chapNumber+verseNumber+"\n\n"
                +"\""+versiculoText+"\""+"\n\n"+
                getResources().getString(R.string.title)+"\n\n"+"https://play.google.com/store/apps/details?id="+getPackageName();

        switch (item.getItemId()) {


            case R.id.mark:

                int markColor;
                // The cast holds because getView always sets the row background with
                // setBackgroundColor, which keeps it as a ColorDrawable.
                ColorDrawable viewColor = (ColorDrawable) listItem.getBackground();
                markColor = viewColor.getColor();
                // Mark value 0 means unmarked, so a color must be chosen first; any other value is
                // removed right away by toggling with color 0 and fading from the current color to
                // white.
                if(markText.equals("0")) {
                    showColorPicker(verseId, pos);
                }else{

                    store.toggleMark(verseId, 0);
                    AppHelper.INSTANCE.animateBackground(context, listItem, markColor, whiteColor, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // Runs in both branches, so the list reloads even while the color sheet is still
                // open; onColorMenuClick reloads again after the choice.
                reloadNotes();
                return true;
            case R.id.copy:
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only writes to the clipboard when the service was returned, and only then
                // confirms.
                if (clipboard != null) {
                    clipboard.setText(mensaje);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.fav:
                // The message tells whether the verse became a favorite or stopped being one, as
                // toggleFavorite reports.
                if (store.toggleFavorite(verseId))
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                else
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");

                reloadNotes();
                return true;
            case R.id.whats:
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                // Limited to the WhatsApp package; onCreateContextMenu hides this item when that
                // app is not installed.
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, mensaje);
                whatsappIntent.setType("text/plain");
                startActivity(whatsappIntent);
                return true;
            case R.id.share:
                
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));

                sharingIntent.putExtra(Intent.EXTRA_TEXT, mensaje);
                sharingIntent.setType("text/plain");

                // A chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share)));

                return true;
            case R.id.note:
                // The verse id is the row's _id value, so it must parse as an integer.
                noteDialog.showNoteDialog(Integer.parseInt(verseId));
                return true;
            default:
                // Items this switch does not handle fall through to the default handling.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Restarts rather than inits so the loader runs its query again and the list shows changed
     * marks or favorites.
     */
    private void reloadNotes() {
        LoaderManager.getInstance(this).restartLoader(112, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the list with id versiculosList used below.
        setContentView(R.layout.ordinance_servants);
        context = this;
        loaderHost = this;
        appHelper.applyWindowStyle(this, getWindow());
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            // A custom title view replaces the default action bar title, which is turned off just
            // above.
            View view = inflater.inflate(R.layout.parents_twenty, null);
            toolbarTitle = view.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Notes");
        }
        toolbarTitle.setText(getResources().getString((R.string.notes)));

        // Reads the font family and a saved font size; a size of 0 means rows keep their layout
        // sizes.
        prefs = appHelper.getPreferences(context);
        fontFamily = appHelper.getFontName(context);
        fontSize = prefs.getInt("fontSize", 0);

        // Loader results arrive only after the activity has started, by which time the overlay and
        // the adapter below exist for onLoadFinished to use.
        LoaderManager.getInstance(this).initLoader(112, null, this);
        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);
        (store = new BibleDatabase(this)).open();
        notesList = findViewById(R.id.versiculosList);

        // Crear y mostrar el RelativeLayout con el ProgressBar
        loadingOverlay = new RelativeLayout(this);
        // A white overlay with a spinner covers the content until the first load ends, when
        // onLoadFinished hides it.
        loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        // Crear ProgressBar
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(true);
        // The same spinner is also the list's empty view, so the list can show it while the
        // adapter has no rows.
        notesList.setEmptyView(progressBar);

        // Agregar ProgressBar al RelativeLayout
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(100, 100);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // These centered 100 by 100 params replace the full-size params set on the spinner above.
        loadingOverlay.addView(progressBar, progressBarParams);

        // Agregar RelativeLayout al contentView de la Activity
        ViewGroup rootView = findViewById(android.R.id.content);
        // Added last to the content view so it draws above the list.
        rootView.addView(loadingOverlay);

        // Crear un header personalizado para el ListView
        TextView header = new TextView(this);
        header.setText(getResources().getString((R.string.notes)));
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        header.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        header.setGravity(Gravity.START);

        // Establecer el layoutParams para el header
        AbsListView.LayoutParams headerParams = (AbsListView.LayoutParams) header.getLayoutParams();
        if (headerParams != null) {
            headerParams.width = AbsListView.LayoutParams.MATCH_PARENT;
            headerParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        header.setLayoutParams(headerParams);

        // Agregar el header al ListView
        notesList.addHeaderView(header, null, false);


        // projection and viewIds are field initializers, so they are set before onCreate builds
        // the adapter.
        notesAdapter = new CursorRowAdapter(this, R.layout.children_jesus, null, projection, viewIds, 0)
        {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // getView relies on the base binding having filled ver_book, ver_mark, ver_bis and
                // ver_chap with the libro, mark, bis and capitulo values.
                View row = super.getView(position, convertView, parent);

                verseIdView = row.findViewById(R.id.ver_id);
                verseText = row.findViewById(R.id.ver_texto);
                verseNumView = row.findViewById(R.id.ver_num);
                markView = row.findViewById(R.id.ver_mark);
                chapterView = row.findViewById(R.id.ver_chap);
                bookNameView = row.findViewById(R.id.ver_book);
                bookIdView = row.findViewById(R.id.book_id);
                ImageView menuImage = row.findViewById(R.id.ver_menu);

                bisView = row.findViewById(R.id.ver_bis);
                // Right after binding, ver_book holds the numeric book id, which is looked up as a
                // name and then overwritten.
                int bookId =  Integer.parseInt(bookNameView.getText().toString());
                String bookName = store.getBookName(bookId);
                String chapterText = chapterView.getText().toString();
                String bookNameFinal=appHelper.formatText(bookName, fontFamily);
                String versiculosFinal=appHelper.formatText(verseText.getText().toString(), fontFamily);
                String bisText = String.valueOf(bisView.getText());
                String markText = String.valueOf(markView.getText());
                // Must run before ver_book is overwritten with the name, or the hidden book id
                // needed by the row click would be lost.
                bookIdView.setText(bookNameView.getText().toString());
                verseText.setText(Html.fromHtml(versiculosFinal));
                bookNameView.setText(bookNameFinal);
                // The colon makes the chapter and verse number read as 3:16; the row click strips
                // it again with digitsOnly.
                chapterView.setText(chapterText +":");


                // The mark value is 0 for unmarked, 1 for the default mark color, or otherwise a
                // color int used as is.
                int argb = Integer.parseInt(markText);

                if (argb==1){
                    argb=markColor;
                }

                // Both branches set a background because rows are recycled, and a reused row would
                // otherwise keep the previous verse's color.
                if(markText.equals("0"))
                    row.setBackgroundColor(whiteColor);
                else
                    row.setBackgroundColor(argb);

                // Typeface is reset to normal in the else branch for the same recycling reason.
                if (bisText.equals("1")){
                    verseText.setTypeface(null, Typeface.ITALIC);
                }else verseText.setTypeface(null, Typeface.NORMAL);

                // Turns pixel sizes back into sp by dividing by the scaled density; for example 42
                // px at a density of 2.625 gives 16 sp.
                verseTextSp = (verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
                refTextSp = (bookNameView.getTextSize() / getResources().getDisplayMetrics().scaledDensity);

                // A saved size overrides the layout: with 18, the book, chapter and verse number
                // use 20 sp and the verse text 18 sp.
                if (fontSize>0){
                    int fontSizeRef = fontSize + 2;
                    bookNameView.setTextSize(fontSizeRef);
                    chapterView.setTextSize(fontSizeRef);
                    verseNumView.setTextSize(fontSizeRef);
                    verseText.setTextSize(fontSize);
                }

                // The listener is set on every bind so a recycled row opens its current verse and
                // not the one it showed before.
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View listaItem) {

                        TextView verse = listaItem.findViewById(R.id.ver_num);
                        TextView bookName = listaItem.findViewById(R.id.ver_book);
                        TextView capituloNum = listaItem.findViewById(R.id.ver_chap);
                        TextView bookId = listaItem.findViewById(R.id.book_id);
                        String bookName2 = bookName.getText().toString();
                        // Chapter, book id and verse number must parse as integers after the colon
                        // is removed, or parseInt throws.
                        int capituloNumInt = Integer.parseInt(AppHelper.INSTANCE.digitsOnly(capituloNum.getText().toString()));
                        int bookIdInt = Integer.parseInt(bookId.getText().toString());
                        int verseInt = Integer.parseInt(verse.getText().toString());
                        int chapCount = store.countChapters(bookIdInt);

                        AppHelper.INSTANCE.openVerse(context, bookName2, capituloNumInt, bookIdInt, verseInt, chapCount, 0);

                    }
                });

                // The menu icon opens the same context menu as a long press, since the list is
                // registered for it below.
                menuImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });

                return row;
            }
        };

        notesList.setAdapter(notesAdapter);
        // The context menu for any row is built in onCreateContextMenu.
        registerForContextMenu(notesList);

        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {

                v.setSelected(true);

                // Restarts the same loader id so the list re-queries instead of adding a second
                // loader.
                LoaderManager.getInstance(loaderHost).restartLoader(112, null, ThousandLeaneth.this);
            }
        });
        
        
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.benjamin_israel, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem listen = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // targetView is the row that was long pressed or whose menu icon was tapped, and its
        // hidden ver_id text gives the verse.
        RelativeLayout listItem = (RelativeLayout) info.targetView;

        TextView textView = listItem.findViewById(R.id.ver_id);
		final String verseId = String.valueOf(textView.getText());

        // The listen item is always hidden on this screen.
        listen.setVisible(false);

        
        if(!appHelper.isWhatsAppInstalled(context)){
            whats.setVisible(false);
        }else{
            whats.setVisible(true);
        }

        // The favorite title changes only when the verse is already a favorite; otherwise the menu
        // resource's title stays.
        if (store.isFavorite(verseId))
            fav.setTitle(getResources().getText(R.string.fav_del));
        ColorDrawable viewColor = (ColorDrawable) listItem.getBackground();
        // A row counts as marked whenever its background is not white, matching the colors set in
        // getView.
        if (viewColor.getColor()==whiteColor)
            mark.setTitle(getResources().getText(R.string.mark));
        else
            mark.setTitle(getResources().getText(R.string.mark_del));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Releases the database opened in onCreate, after the base teardown.
        store.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the event is still passed on to the base class.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();
        // Resets the ExtraData preference each time the screen comes back to the foreground.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        
        super.onStop();
    }

    /**
     * Paired by index with viewIds, so both arrays must keep the same length and order; the loader
     * selects all columns, so each name here must exist in the notes cursor.
     */
    String[] projection = { "_id", "texto", "numero", "capitulo", "libro", "mark","bis", "notas", "date"};

    int[] viewIds = 
    {
            R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark,
            R.id.ver_bis,
            R.id.ver_nota,
            R.id.note_date
    };

    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

        // Hidden after every load, not only the first; it is never shown again.
        loadingOverlay.setVisibility(View.INVISIBLE);

        // Handing the new cursor to the adapter redraws the rows through getView.
        notesAdapter.swapCursor(arg1);
        // An empty result still replaces the list contents, then a long message tells the user
        // there are no notes.
        if (arg1.getCount()==0){
            
            appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.notes_empty)), "LONG");
        }
        
    }

    /**
     * Stores the verse id and position because onColorMenuClick receives only the tapped view.
     * apply updates the in-memory values at once, so a quick tap still reads them.
     */
    public void showColorPicker(String verseId, int i){

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verseId);
        editor.putInt("ver_position_color", i);
        editor.apply();

        // The sheet is inflated again on each call, and its swatch taps reach onColorMenuClick,
        // which reads the values saved above.
        View view = getLayoutInflater().inflate(R.layout.forever_brethren, null);
        colorDialog = new BottomSheetDialog(this);
        colorDialog.setContentView(view);
        colorDialog.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Queries the notes URI with no projection, selection or sort, so the order of rows is
        // whatever the provider returns.
        return new CursorLoader(this, AgainstThing.NOTES_URI, null, null, null, null);

    }

    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the cursor from the adapter so rows stop reading it once the loader discards it.
        notesAdapter.swapCursor(null);
    }

}
