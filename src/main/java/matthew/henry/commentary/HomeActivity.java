/*
 * Shows the home screen: a grid of books filled from a content URI through a CursorLoader, with
 * three tabs (all, old, new). Each tab swaps the URI and restarts the same loader. selectTab must
 * run before the loader is created or restarted, because onCreateLoader reads currentTabUri and
 * only selectTab sets it; tab clicks, swipes on the grid and navigateTab all end in that path.
 * Preferences carry state across launches: the last tab and book, a run counter, the theme mode,
 * the alarm flag and a one-shot ExtraData value that onResume turns into a jump to another screen.
 * Around this sit the options menu, an exit dialog and interstitial ad calls through appHelper.
 */
package matthew.henry.commentary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Receives each cursor from the loader in onLoadFinished and drops it in onLoaderReset; it is
     * built in onCreate after the loader is started.
     */
    private CursorRowAdapter bookAdapter;
    /**
     * Same object as context, used as the loader's context and as the LoaderManager owner.
     */
    private AppCompatActivity loaderOwner;
    private GridView bookGrid;

    /**
     * Set only by selectTab, to one of the three AgainstThing URIs; onCreateLoader queries it and
     * navigateTab compares it by reference to pick the neighbouring tab.
     */
    private Uri currentTabUri;
    /**
     * Parsed in onCreate from the last_nt_book string; selectTab uses it to map lastBook into the
     * new or old tab's positions.
     */
    public static int lastNtBook;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Book id read from prefs at start; the grid click listener stores a new id in prefs but
     * leaves this field as it was.
     */
    int lastBook;
    int runCount;
    /**
     * 0 until the daily alarm has been scheduled once, after which isAlarm is stored as 1.
     */
    int alarmEnabled;
    int themeMode;
    private Context context;
    private TextView titleView;
    private TextView bookIdView;
    private TextView bookNameView;
    /**
     * Read from the exits preference, with the exit_inter string as default; a value above zero
     * lets the exit dialog hand over to appHelper.showExitAd.
     */
    int exitCount;
    private boolean purchased;

    private TextView allBooksTab;
    private TextView oldBooksTab;
    private TextView newBooksTab;
    /**
     * Source screen taken from the Ref extra; it falls back to nulo when the extra is missing or
     * empty, so the equals checks in onCreate never see null.
     */
    private String referrer = "nulo";
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * One-shot jump request read once in onCreate; onResume consumes it and onDestroy clears the
     * stored copy.
     */
    private String extraData;
    /**
     * Kept so that onPause and onDestroy can remove the delayed ad load posted in onCreate.
     */
    private Runnable loadAdRunnable;
    private final WeakHandler handler = new WeakHandler(this);

    private static class WeakHandler extends Handler {

        public WeakHandler(HomeActivity activity) {
            new WeakReference<>(activity);
        }

    }


    /**
     * Cursor columns bound by index to bookViewIds: _id into the id view and nombre into the name
     * view; the item click reads the id back from that view.
     */
    private final String[] bookColumns =
            {"_id", "nombre"};

    private final int[] bookViewIds =
            {R.id.xreckonedDespiseth, R.id.libro_name};


    /**
     * Queries the whole table at currentTabUri with no projection, selection or sort order; it is
     * called for loader 112 by initLoader and again by each restartLoader after a tab change.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new CursorLoader(
                loaderOwner,
                currentTabUri,
                null,
                null,
                null,
                null);
    }

    /**
     * A cursor that is already closed is ignored, and the adapter keeps its previous cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (!data.isClosed()) {
            bookAdapter.swapCursor(data);
        }

    }

    /**
     * Detaches the cursor so the grid holds no reference to data the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        bookAdapter.swapCursor(null);
    }



    /**
     * Highlights one tab, records its URI for the next loader run and scrolls to the last opened
     * book, translated into that tab's positions. The new tab starts after lastNtBook: with
     * lastNtBook 39 and lastBook 45 it scrolls to 6. The old tab keeps lastBook as it is when it
     * is at most lastNtBook. Any other string changes nothing, currentTabUri included.
     */
    public void selectTab(String tab) {
        switch (tab) {
            case "allBooks":
                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                // The two unselected tabs get background 0, which removes the drawable, and the
                // same plain text color.
                newBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(-1);
                oldBooksTab.setTextColor(-1);
                currentTabUri = AgainstThing.ALL_BOOKS_URI;

                scrollToBook(bookGrid, lastBook);
                break;
            case "newBooks":

                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(-1);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(-1);
                currentTabUri = AgainstThing.NEW_BOOKS_URI;
                // A last book before the new tab's range has no place in it, so the grid goes to
                // the top.
                if (lastBook >= lastNtBook) {
                    scrollToBook(bookGrid, lastBook - lastNtBook);
                } else {
                    scrollToBook(bookGrid, 0);
                }

                break;
            case "oldBooks":
                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(-1);
                newBooksTab.setTextColor(-1);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                currentTabUri = AgainstThing.OLD_BOOKS_URI;
                // A last book past lastNtBook is not in the old tab, so the grid goes to the top
                // instead.
                if (lastBook <= lastNtBook) {
                    scrollToBook(bookGrid, lastBook);
                } else {
                    scrollToBook(bookGrid, 0);
                }
                break;
        }
    }

    /**
     * Runs 200 ms later through the grid's own post queue and treats position as 1-based. With
     * position 10, item 9 is selected and checked, then item 7 is scrolled to the top over 120 ms,
     * so the chosen book sits a little below the top. Only positions above 0 select anything.
     */
    public void scrollToBook(final GridView gridView, final int position) {
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position > 0) {
                    gridView.setSelection(position - 1);
                    gridView.setItemChecked(position - 1, true);
                }
                gridView.smoothScrollToPositionFromTop(position - 3, 0, 120);
            }
        }, 200);

    }

    /**
     * Moves to the neighbouring tab by clicking it, so the tab's click listener does the saving,
     * selecting and reloading. next cycles all, old, new and back to all; prev runs the other way.
     * The == checks work because selectTab assigns the same constants compared here; an unmatched
     * URI or direction does nothing.
     */
    public void navigateTab(String direction) {
        switch (direction) {
            case "next":
                if (currentTabUri == AgainstThing.ALL_BOOKS_URI) {
                    oldBooksTab.performClick();
                } else if (currentTabUri == AgainstThing.OLD_BOOKS_URI) {
                    newBooksTab.performClick();
                } else if (currentTabUri == AgainstThing.NEW_BOOKS_URI) {
                    allBooksTab.performClick();
                }
                break;
            case "prev":
                if (currentTabUri == AgainstThing.ALL_BOOKS_URI) {
                    newBooksTab.performClick();
                } else if (currentTabUri == AgainstThing.OLD_BOOKS_URI) {
                    allBooksTab.performClick();
                } else if (currentTabUri == AgainstThing.NEW_BOOKS_URI) {
                    oldBooksTab.performClick();

                }
                break;
        }

    }

    /**
     * Replaces the default back action with a three-button confirm dialog; the activity closes
     * only through the yes and more handlers.
     */
    @Override
    public void onBackPressed() {

        final Dialog dialog = new Dialog(this, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key closes the dialog without choosing any button.
        dialog.setCancelable(true);
        LayoutInflater ll = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) ll.inflate(R.layout.them_shouldest,
                null);
        Button yes = layout.findViewById(R.id.yes);
        Button more = layout.findViewById(R.id.more);
        Button no = layout.findViewById(R.id.no);
        dialog.setContentView(layout);
        dialog.show();

        yes.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        dialog.dismiss();
                        // The exit ad takes the place of finishing only when all four hold:
                        // exitCount above 0, ads allowed, no purchase, and more than one session
                        // counted by the application object. Otherwise the app is marked not
                        // running, and this activity and those below it in the task are finished.
                        if (exitCount > 0 && appHelper
                                .canShowAds(context) && !purchased && ((JephthahSignify) getApplication()).getSessionCount() > 1 ) {
                            appHelper
                                    .showExitAd(exitCount, context);
                        } else {
                            appHelper.setAppRunning(getApplicationContext(), false);
                            finishAffinity();
                        }
                    }
                }
        );
        more.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        dialog.dismiss();
                        if (tracker != null) {
                            tracker.logEvent(context, "Exit menu", "Button", "More");
                        }
                        // Opens the exit_url page in whatever app handles VIEW, then closes the
                        // app the same way as the yes button.
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(getString(R.string.exit_url)));
                        startActivity(intent);
                        appHelper.setAppRunning(getApplicationContext(), false);
                        finishAffinity();
                    }
                }
        );


        no.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Reads saved state, records permission flags, applies the theme and counts launches. It then
     * builds the action bar, tabs and grid, starts the loader and wires every listener. Order
     * matters in two places: selectTab must set currentTabUri before initLoader, and prefs must be
     * read before themeMode reaches setDefaultNightMode.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //inflate your activity layout here!
        setContentView(R.layout.palsy_nations);

        context = this;
        loaderOwner = this;
        appHelper.applyWindowStyle(this, this.getWindow());

        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);
        // Integer.parseInt throws if last_nt_book is not a plain integer.
        lastNtBook = Integer.parseInt(context.getString(R.string.last_nt_book));
        final LinearLayout topMenuLayout = findViewById(R.id.topMenu);
        // Below 30 the top menu layout is hidden.
        if (lastNtBook < 30) {
            topMenuLayout.setVisibility(LinearLayout.GONE);

        }

        SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = appHelper.getPreferences(context);

        prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "allBooks");
        runCount = prefs.getInt("numRun", 0);
        alarmEnabled = prefs.getInt("isAlarm", 0);
        themeMode = prefs.getInt("modType", 1);
        // verTime comes from the default settings file, not from prefs, and must be in hour:minute
        // form for the alarm code below.
        String alarmHour = settingsPrefs.getString("verTime", appHelper.defaultTime());
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        purchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");

        // The three permission states are written into settings keys each time the screen is
        // created.
        boolean locationPer = EasyPermissions.hasPermissions(loaderOwner.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean statePer = EasyPermissions.hasPermissions(loaderOwner.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);

        // Starts true, so on releases before M, which have no overlay check, pref_perm_overlay is
        // stored as false.
        boolean noOverlayPer = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            noOverlayPer = !Settings.canDrawOverlays(context);

        }

        settingsPrefs.edit().putBoolean("pref_perm_location", locationPer)
                .apply();
        settingsPrefs.edit().putBoolean("pref_perm_state", statePer)
                .apply();
        settingsPrefs.edit().putBoolean("pref_perm_overlay", !noOverlayPer)
                .apply();
        // With readAgain false, the defaults in R.xml.pref are applied only if they have never
        // been applied, so values already set stay.
        PreferenceManager.setDefaultValues(
                this, R.xml.pref, false);
        // A single editor shared by the tab and grid listeners; each of them calls apply after its
        // put.
        prefsEditor = prefs.edit();


        // The stored mode goes straight to AppCompat. The menu writes 1 together with
        // MODE_NIGHT_NO and 2 with MODE_NIGHT_YES, and 1 is also the default.
        AppCompatDelegate.setDefaultNightMode(themeMode);

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            referrer = extras.getString("Ref");
        }

        if (referrer == null || referrer.isEmpty())
            referrer = "nulo";

        if (tracker != null) tracker.trackScreen(this, "Home");

        // Only a Ref extra of Splash or IntroActivity raises numRun and may schedule the alarm or
        // show an ad.
        if (referrer.equals("Splash") || referrer.equals("IntroActivity")) {

            appHelper.logLaunch(context, tracker, "tool");
            runCount = runCount + 1;
            prefs.edit().putInt("numRun", runCount).apply();
            // The alarm is scheduled once, when notification is 1 and isAlarm is still 0; isAlarm
            // is then set to 1 so later runs skip this. A verTime of 08:05 splits into hour 8 and
            // minute 5 and is passed on as 8:5. A value without a colon throws here.
            if(alarmEnabled == 0) {
                if(getResources().getString(R.string.notification).equals("1")){
                    String[] parts = alarmHour.split(":", 0);
                    int minute = Integer.parseInt(parts[1]);
                    int hour = Integer.parseInt(parts[0]); //ensure this is an int
                    appHelper.scheduleAlarm(1, hour + ":" + minute, context, "day",
                            "MothersWicked", 1, "verTime");
                    prefs.edit().putInt("isAlarm", 1).apply();
                }

            }
            // In this branch an interstitial is tried only on these eleven run counts, and never
            // after run 38.
            if (runCount == 3 || runCount == 5 || runCount == 7
                    || runCount == 9 || runCount == 12 || runCount == 15
                    || runCount == 18 || runCount == 22 || runCount == 27
                    || runCount == 33 || runCount == 38) {
                if (appHelper.canShowAds(context)) {
                    if (referrer != null && tracker != null) {
                        appHelper.showInterstitial(tracker, context, this);
                    }
                }
            }
        }

        // Replaces the plain title with the parents_twenty layout, so the title text becomes a
        // view with its own click listener.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            LayoutInflater ll = LayoutInflater.from(this);
            View toolbarLayout = ll.inflate(R.layout.parents_twenty, null);
            titleView = toolbarLayout.findViewById(R.id.toolbar_title);
            ab.setDisplayShowTitleEnabled(false);
            ab.setCustomView(toolbarLayout);
            ab.setDisplayShowCustomEnabled(true);
            ab.setElevation(0);
            titleView.setText(getResources().getString(R.string.title));

        }


        bookGrid = findViewById(R.id.librosList);
        bookGrid.setTextFilterEnabled(true);
        // Must come before initLoader so that onCreateLoader sees the restored tab's URI.
        selectTab(lastTab);
        // Loader id 112 is reused by every restartLoader below, so a tab change replaces this load
        // rather than adding a second one.
        LoaderManager.getInstance(loaderOwner).initLoader(112, null, HomeActivity.this);
        // The superclass getView binds the columns first. The name is then read back and
        // reformatted on every bind, asking appHelper for the current name mode each time.
        bookAdapter = new CursorRowAdapter(this, R.layout.forever_subdued, null,
                bookColumns, bookViewIds, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                TextView bookName = v.findViewById(R.id.libro_name);
                bookName.setText(appHelper.formatBookName(bookName.getText().toString(),
                        appHelper.getBookNameMode(context)));

                return v;
            }
        };


        bookGrid.setAdapter(bookAdapter);

        // Each tab listener runs the same four steps: animate the grid, save the tab, select it,
        // then restart the loader. selectTab must come before restartLoader for the new URI to be
        // queried.
        allBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(bookGrid, 1000);
                prefsEditor.putString("lastTab", "allBooks").apply();
                selectTab("allBooks");
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, HomeActivity.this);
            }
        });
        oldBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(bookGrid, 1000);
                prefsEditor.putString("lastTab", "oldBooks").apply();
                selectTab("oldBooks");
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, HomeActivity.this);
            }
        });
        newBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(bookGrid, 1000);
                prefsEditor.putString("lastTab", "newBooks").apply();
                selectTab("newBooks");
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, HomeActivity.this);
            }
        });

        // The book id is read back from the text of the bound _id view, so that view must hold the
        // raw number or parseInt throws. The chosen id and name are passed to ChaptersActivity as
        // Book and BookName.
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bookIdView = view.findViewById(R.id.xreckonedDespiseth);

                int bId = Integer.parseInt(bookIdView.getText().toString());

                bookNameView = view.findViewById(R.id.libro_name);

                String bName = bookNameView.getText().toString();
                prefsEditor.putInt("lastBook", bId);
                prefsEditor.apply();

                view.setSelected(true);
                Intent intent = new Intent(HomeActivity.this, ChaptersActivity.class);
                intent.putExtra("Book", bId);
                intent.putExtra("BookName", bName);
                startActivity(intent);


            }
        });


        // A title click skips the canShowAds and run-count checks and goes straight to
        // showInterstitial, as long as tracker exists.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tracker != null) {
                    tracker.logEvent(context, "Home title", "Click", "Play");
                    appHelper.showInterstitial(tracker, context, HomeActivity.this);
                }
            }
        });
        // A right swipe moves to the next tab and a left swipe to the previous one, through
        // navigateTab.
        bookGrid.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                navigateTab("next");
            }

            @Override
            public void onSwipeLeft() {
                navigateTab("prev");

            }


        });

        // The interstitial is loaded 7 s after creation. onPause removes the task and nothing
        // posts it again, so leaving the screen sooner means this instance loads no ad.
        handler.postDelayed(loadAdRunnable = new Runnable() {
            @Override
            public void run() {
                interstitialAd = appHelper.loadInterstitial(context);

            }
        }, 7000);


    }//onCreate


    /**
     * Store and video items stay visible only when appHelper reports the str or vid feature on. In
     * mode 2 the night item is titled menu_day.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.covenant_parcel, menu);


        MenuItem night = menu.findItem(R.id.menu_night);
        MenuItem notes = menu.findItem(R.id.notes);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);
        if (!appHelper.isFeatureEnabled(context, "str")) {
            store.setVisible(false);
        }
        if (!appHelper.isFeatureEnabled(context, "vid")) {
            video.setVisible(false);
        }
        if (themeMode == 2) {
            night.setTitle(getResources().getString(R.string.menu_day));
        }

        return true;
    }

    /**
     * Frees the ad and the pending load. It also clears ExtraData in the BiblePreferences file,
     * opened in multi-process mode, so a request not handled yet does not carry over to the next
     * creation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        appHelper.setHomeActive(false, this);
        if (extraData != null) extraData = null;
        if (interstitialAd != null) interstitialAd.destroy();
        handler.removeCallbacks(loadAdRunnable);
        getApplicationContext().getSharedPreferences("BiblePreferences", MODE_MULTI_PROCESS).
                edit().putString("ExtraData", "").apply();

    }

    /**
     * Logs each choice through tracker when it exists, then opens the matching screen, chooser or
     * appHelper feature. Every path returns true, so the event always counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {

            case R.id.menu_share:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Share app");

                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                // The body text is followed by the store listing address built from this app's
                // package name.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                intent.setType("text/plain");
                intent = Intent.createChooser(intent, getResources().getString(R.string.menu_share));
                startActivity(intent);

                break;

            case R.id.menu_notes:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Notes");
                intent = new Intent(this, ThousandLeaneth.class);
                startActivity(intent);
                break;
            case R.id.menu_fav:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Favorites");
                intent = new Intent(this, FavoritesActivity.class);
                startActivity(intent);
                break;
            // Night toggle: 2 becomes 1 with light mode, 1 becomes 2 with dark mode through
            // itemToDarkTheme, and any other value, 3 included, becomes 1. The new value is saved,
            // and recreate rebuilds the screen, where onCreate applies it again.
            case R.id.menu_night:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Night");
                if (themeMode == 2) {
                    themeMode = 1;
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else if (themeMode == 1) {
                    itemToDarkTheme(item);
                } else {
                    if (themeMode == 3) {
                        themeMode = 1;
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    } else {
                        themeMode = 1;
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                }
                prefs.edit().putInt("modType", themeMode).apply();
                recreate();
                return true;
            case R.id.menu_rateus:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Rate Us");
                appHelper.rateApp(context);
                return true;
            case R.id.menu_feedback:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Feedback");
                // The rfc822 type limits the chooser to mail clients; the recipient comes from the
                // email string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                intent.setType("message/rfc822");
                intent = Intent.createChooser(intent, getResources().getString(R.string.feedback_client));
                startActivity(intent);
                break;
            case R.id.menu_settings:

                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Settings");
                intent = new Intent(this, InhabitantsBlasphemeth.class);
                startActivity(intent);
                break;
            case R.id.menu_high:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Marked");
                intent = new Intent(this, KingdomAnswer.class);
                startActivity(intent);
                break;
            case R.id.menu_more:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "More apps");
                intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                startActivity(intent);
                break;
            case R.id.menu_ads:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Remove ads");
                // When either billing resource is blank, the purchase screen is not opened.
                if (getResources().getString(R.string.product_id).equals("") || getResources().getString(R.string.merchant_id).equals("")) {
                    return true;
                }
                intent = new Intent(this, DeclareSacrifice.class);
                startActivity(intent);
                break;
            case R.id.menu_store:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Store");
                appHelper.openFeature(context, "str");
                return true;
            case R.id.menu_video:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Video");
                appHelper.openFeature(context, "vid");
                return true;
        }
        return true;
    }

    /**
     * Switches to dark mode and records 2, the value that onCreate passes back to
     * setDefaultNightMode after recreate.
     */
    private void itemToDarkTheme(@NonNull MenuItem item) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        themeMode = 2;
    }

    /**
     * Stops the delayed ad load if it has not run yet.
     */
    @Override
    public void onPause() {
        super.onPause();
       handler.removeCallbacks(loadAdRunnable);
    }

    /**
     * Turns a pending ExtraData value into a jump to the matching screen, started with
     * FLAG_ACTIVITY_NEW_TASK. The field and the stored value are cleared only when a screen
     * matched, so an unknown value stays and is tried on every resume. When shouldClose holds,
     * finish is called, yet the rest of the method still runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent activityIntent;
        if (appHelper.shouldClose(this)) {
            finish();
        }

        if (extraData != null && !extraData.equals("")) {
            activityIntent = null;
            switch (extraData) {
                case "Favorites":
                    activityIntent = new Intent(context, FavoritesActivity.class);
                    break;
                case "Notes":
                    activityIntent = new Intent(context, ThousandLeaneth.class);
                    break;
                case "Daily":
                    activityIntent = new Intent(context, VerseImageActivity.class);
                    int cQuantity = 0;
                    String vText = "";
                    int bId = 0;
                    String bName = "";
                    int vNumber = 0;
                    int cNumber = 0;
                    int rcApi = 0;
                    int randBg = 0;

                    // getDailyVerse yields eight strings in fixed order: chapter count, verse
                    // text, book id, book name, verse number, chapter number, a value parsed but
                    // not passed on, and the background. parseInt throws on a non-numeric field.
                    // An empty list still opens the image screen, without extras.
                    ArrayList<String> results = appHelper.getDailyVerse(context);
                    if (results.size() > 0) {
                        cQuantity = Integer.parseInt(results.get(0));
                        vText = results.get(1);
                        bId = Integer.parseInt(results.get(2));
                        bName = results.get(3);
                        vNumber = Integer.parseInt(results.get(4));
                        cNumber = Integer.parseInt(results.get(5));
                        rcApi = Integer.parseInt(results.get(6));
                        randBg = Integer.parseInt(results.get(7));
                        activityIntent.putExtra("ChapQuant", cQuantity);
                        activityIntent.putExtra("v_text", vText);
                        activityIntent.putExtra("b_name", bName);
                        activityIntent.putExtra("v_number", vNumber);
                        activityIntent.putExtra("c_number", cNumber);
                        activityIntent.putExtra("b_id", bId);
                        activityIntent.putExtra("imgBg", randBg);
                        activityIntent.putExtra("from", "daily");
                    }

                    break;
                case "Random":
                    activityIntent = new Intent(context, VerseImageActivity.class);

                    break;
                case "Settings":
                    activityIntent = new Intent(context, InhabitantsBlasphemeth.class);

                    break;
                default:
                    break;
            }


            // Clearing before starting keeps the same request from firing again when this screen
            // resumes later.
            if (activityIntent != null) {

                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(activityIntent);
            }
        }


    }

    /**
     * Checks shouldClose here as well as in onResume, so a close request is also acted on when the
     * activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (appHelper.shouldClose(this)) {
            finish();
        }

    }


}//HomeActivity
