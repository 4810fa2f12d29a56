/*
 * Shows one chapter of a book as a list of verses and lets the reader move between chapters and
 * mark, annotate, share and listen to verses. onCreate reads the book and chapter from the
 * launching Intent, builds the list with a header row and a CursorRowAdapter, and starts loader
 * 112, whose cursor arrives in onLoadFinished. Each action that changes a mark or favorite
 * restarts that loader so rows are redrawn from the database. Preferences hold the reading options
 * and, between showMarkSheet and onColorMenuClick, the verse being colored. Speech is rebuilt in
 * onResume and released on pause, stop, back and destroy, while the ad loaders fall back to one
 * another until six counted failures switch to a web-page banner.
 */
package matthew.henry.commentary;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the search box listener that filters the verses and the loader callbacks that deliver
 * the chapter cursor.
 */
public class BreachMountains extends BaseActivity implements
		SearchView.OnQueryTextListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private ImageView numbersIcon;
	private BibleDatabase bibleDb;
	private SharedPreferences prefs;
	/**
	 * Boxed Integers filled from Intent extras in onCreate, where a missing extra reads as 0.
	 * fromDaily is 1 when the screen was opened from the daily verse, and any non-zero value makes
	 * navigation finish this screen before opening the next one.
	 */
	private Integer bookId, chapterNumber, chapterCount, bookOrder, verseNumber, fromDaily;
	private String bookName;
	private String translation, audioLanguage, audioVoices;
	private TextToSpeech tts;
	/**
	 * searchActive blocks both speech methods and is set when the search view expands or a query
	 * is submitted. The three show flags are read from preferences only in onCreate, so the
	 * toggles change them by saving and recreating the activity.
	 */
	private boolean ttsReady, searchActive, showComments, showNotes, showNumbers;
	private Context context;
	private AppCompatActivity lifecycleOwner;
	/**
	 * Computed in onResume from stored tenths, then applied to the engine in its onInit callback.
	 */
	private double speechRate, speechPitch;
	private MediaView nativeMediaView;
	/**
	 * fontSize 0 means the layout's own text sizes are kept. bookCount, from the 'bookTotal'
	 * preference, is the last book id that navigation may reach.
	 */
	private int fontSize, bookCount, colorPrimary, colorWhite, colorYellow, colorMark,
			colorBlack, imageBackground;
	private RelativeLayout loadingContainer;
	private LinearLayout menuTop, adContainer, fbNativeView;
	/**
	 * Holds the most recent sheet from showMarkSheet so that onColorMenuClick can dismiss it after
	 * any button.
	 */
	private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
	private NativeBannerAd fbNativeBanner;
	private NativeAdLayout fbNativeAdLayout;
	private UnifiedNativeAdView admobNativeView;
	private AdView admobBanner;
	private WebView iframeWebView;
	private ListView verseList;
	private CursorRowAdapter verseAdapter;
	private TextView titleView;
	private SpeechProgressListener speechListener;
	private ImageView soundIcon, commentsIcon, notesIcon;
	/**
	 * Starts at 1 and is raised by countAdFailure. Each ad loader proceeds only while it is at
	 * most 6, so after the sixth counted failure the next attempt goes to loadIframeAd.
	 */
	private int adLoadAttempts = 1;
	private final FontSizeDialog fontDialog = new FontSizeDialog(this);
	private final ChapterListDialog chapterModal = new ChapterListDialog(this);
	private final NoteDialog noteDialog = new NoteDialog(this);
	private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
	private final AppHelper bibleHelper = AppHelper.INSTANCE;

	/**
	 * Parallel to verseViewIds: the cursor column at index i is bound to the view id at index i by
	 * CursorRowAdapter.
	 */
	private final String[] verseColumns = new String[] {
			"_id",
			"numero",
			"texto",
			"mark",
			"bis" };
	/**
	 * Order must match verseColumns. getView later reads these views back as text, so the values
	 * bound to ver_id and ver_numero must parse as integers.
	 */
	private final int[] verseViewIds = new int[] {
			R.id.ver_id,
			R.id.ver_numero,
			R.id.ver_texto,
			R.id.ver_mark,
			R.id.ver_bis };

	/**
	 * Opens a new instance of this screen for the neighbouring chapter, crossing into the adjacent
	 * book at either edge, and stores the target chapter in preferences under "last" plus the book
	 * name. Any motion other than "prev" or "next" does nothing. Example: on chapter 1 of book 5,
	 * "prev" opens book 4 at its last chapter as counted by countChapters; on the last chapter of
	 * book 5, "next" opens book 6 at chapter 1.
	 */
	public void navigateChapter(String motion) {
		Intent intent;
		int enterAnim = 0;
		int exitAnim = 0;
		SharedPreferences.Editor editor;
		switch (motion) {

			case "prev":
				// Speech is stopped before leaving, even when the move then stops at the first
				// book and returns early.
				if (tts != null && tts.isSpeaking()) tts.stop();
				// si es primer capitulo
				if (chapterNumber == 1) {

					// Moving back from book 1 gives 0, which returns without starting an activity
					// or playing a transition.
					int bookPrev = bookId - 1;
					if (bookPrev == 0)
						return; // FIN

					String prevName = bibleDb.getBookName(bookPrev);
					String bookNamePrev = bibleHelper.localizeBookName(prevName, translation);
					int chapterQuantityPrev = bibleDb.countChapters(bookPrev);
					// ultimo capitulo del libro previo
					editor = prefs.edit();
					// The previous book's last chapter is stored under its localized name, the
					// same key form the in-book branch below uses for the current book.
					editor.putString("last" + bookNamePrev, String.valueOf(chapterQuantityPrev));
					editor.apply();

					intent = new Intent(this, BreachMountains.class);
					intent.putExtra("Book", bookPrev);
					intent.putExtra("Chap", chapterQuantityPrev);
					intent.putExtra("ChapQuant", chapterQuantityPrev);
					intent.putExtra("BookName", bookNamePrev);

					// cierro
					if (fromDaily != 0)
						finish();
					// From the daily verse this screen is finished first, so back does not return
					// to it; otherwise each move stacks another instance on the back stack, and
					// back steps through earlier chapters.
					startActivity(intent);
				} else {
					editor = prefs.edit();
					// The chapter count is kept as chapterCount because the book does not change
					// on this branch.
					editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
					editor.apply();

					intent = new Intent(this, BreachMountains.class);
					intent.putExtra("Book", bookId);
					intent.putExtra("Chap", chapterNumber - 1);
					intent.putExtra("ChapQuant", chapterCount);
					intent.putExtra("BookName", bookName);

					if (fromDaily != 0)
						finish();
					startActivity(intent);
				}
				enterAnim = R.anim.slide_in_left;
				exitAnim = R.anim.slide_out_right;
				break;

			case "next":
				if (tts != null && tts.isSpeaking()) tts.stop();

				//si es ultimo capitulo
				if (chapterNumber.equals(chapterCount)) {

					// This branch runs when the current chapter equals chapterCount, compared with
					// equals because == on two Integer objects compares references. A next book
					// past bookCount stops the move.
					int bookNext = bookId + 1;
					if (bookNext > bookCount)
						return; // FIN

					String nextName = bibleDb.getBookName(bookNext);
					String bookNameNext = bibleHelper.localizeBookName(nextName, translation);
					int chapterQuantityNext = bibleDb.countChapters(bookNext);
					// primer capitulo del siguiente
					editor = prefs.edit();
					editor.putString("last" + bookNameNext, String.valueOf(1));
					editor.apply();

					intent = new Intent(this, BreachMountains.class);
					intent.putExtra("Book", bookNext);
					intent.putExtra("Chap", 1);
					intent.putExtra("ChapQuant", chapterQuantityNext);
					intent.putExtra("BookName", bookNameNext);

					if (fromDaily != 0)
						finish();
					startActivity(intent);
				} else {
					// capitulo siguiente
					editor = prefs.edit();
					editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
					editor.apply();

					intent = new Intent(this, BreachMountains.class);
					intent.putExtra("Book", bookId);
					intent.putExtra("Chap", chapterNumber + 1);
					intent.putExtra("ChapQuant", chapterCount);
					intent.putExtra("BookName", bookName);

					if (fromDaily != 0)
						finish();
					startActivity(intent);
				}
				enterAnim = R.anim.slide_in_right;
				exitAnim = R.anim.slide_out_left;
				break;

			default:
				return;
		}
		// Applies to the activity just started. The early returns above skip it.
		overridePendingTransition(enterAnim, exitAnim);
	}

	//toggle numbers
	public void toggleNumbers() {
		// Saves the inverted flag and recreates the activity, so onCreate rereads it and getView
		// shows or hides the numbers. The icon tint set here lasts only until the recreation.
		boolean show;
		if (showNumbers) {
			show = false;
			numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
		} else {
			show = true;
		}
		prefs.edit().putBoolean("showNumbers", show).apply();
		recreate();
	}

	//toggle notes
	public void toggleNotes() {
		// Same save-and-recreate pattern as toggleNumbers, for the note rows that getView shows
		// under each verse.
		boolean show;
		if (showNotes) {
			show = false;
			notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
		} else {
			show = true;
		}
		prefs.edit().putBoolean("showNotes", show).apply();
		recreate();
	}

	// Toggle commentaries
	public void toggleComments() {
		// Same save-and-recreate pattern, for the commentary text that getView shows under each
		// verse.
		boolean show;
		if (showComments) {
			show = false;
			commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
		} else {
			show = true;
		}
		prefs.edit().putBoolean("showComments", show).apply();
		recreate();
	}

	//menu click color
	public void onColorMenuClick(View view) {
		//Lee
		String verId = prefs.getString("ver_id_color", "1");
		// Handles every button of the mark sheet, told apart by the clicked view's id. It acts on
		// the verse that showMarkSheet saved in preferences, so both methods must use the same
		// keys. ver_prior_color is the row color before marking and is the color a removed mark
		// fades back to.
		String verNumber = prefs.getString("ver_number", "1");
		String verText = prefs.getString("ver_text", "");
		int position = prefs.getInt("ver_position_color", 0);
		int colorPrior = prefs.getInt("ver_prior_color", colorWhite);

		// Looked up by the saved list position, which comes from item-click or context-menu info
		// and therefore counts the header row.
		View verseView = bibleHelper.getViewByPosition(position, verseList);
		String verShare = bibleHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), verNumber, verText);

		//Colores
		int colorGray = getResources().getColor(R.color.laffrightedBuilding);
		int colorBlue = getResources().getColor(R.color.ymurderersChrist);
		int colorGreen = getResources().getColor(R.color.amannerAssyria);
		int colorSkyBlue = getResources().getColor(R.color.ykadmielCalleth);
		int colorMarineBlue = getResources().getColor(R.color.esleepethHonorable);
		int colorPink = getResources().getColor(R.color.uwhosoeverMountain);
		int colorYellow = getResources().getColor(R.color.fthereofSinging);
		int colorOrange = getResources().getColor(R.color.rexceedPeoples);
		int colorViolet = getResources().getColor(R.color.bbasketTwelve);
		int colorBrown = getResources().getColor(R.color.yheadsPortion);
		int clickID = view.getId();
		// Every color case passes its color to toggleMark with the saved verse id. The list is
		// requeried after the switch so that the row's mark column matches the database.
		int highlighted;

		switch (clickID) {

			case R.id.pink:
				highlighted = colorPink;
				// When toggleMark returns true, the row fades from its prior color to the chosen one.
				// Otherwise it fades from the chosen color back to the prior one.
				if (bibleDb.toggleMark(verId, colorPink)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.orange:
				highlighted = colorOrange;
				if (bibleDb.toggleMark(verId, colorOrange)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.yellow:
				highlighted = colorYellow;
				if (bibleDb.toggleMark(verId, colorYellow)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.btn_note:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
				}
				// The saved verse id must parse as an integer for the note dialog.
				noteDialog.showNoteDialog(Integer.parseInt(verId));
				break;

			case R.id.gray:
				highlighted = colorGray;
				if (bibleDb.toggleMark(verId, colorGray)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.violet:
				highlighted = colorViolet;
				if (bibleDb.toggleMark(verId, colorViolet)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.marineblue:
				highlighted = colorMarineBlue;
				if (bibleDb.toggleMark(verId, colorMarineBlue)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.blue:
				highlighted = colorBlue;
				if (bibleDb.toggleMark(verId, colorBlue)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.skyblue:
				highlighted = colorSkyBlue;
				if (bibleDb.toggleMark(verId, colorSkyBlue)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.green:
				highlighted = colorGreen;
				if (bibleDb.toggleMark(verId, colorGreen)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.brown:
				highlighted = colorBrown;
				if (bibleDb.toggleMark(verId, colorBrown)) {
					bibleHelper.animateBackground(context, verseView, colorPrior, highlighted, 300, fromDaily);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				}else {
					bibleHelper.animateBackground(context, verseView, highlighted, colorPrior, 300, fromDaily);
				}
				break;

			case R.id.btn_share:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Share");
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
				shareIntent.putExtra(Intent.EXTRA_TEXT, verShare);
				shareIntent.setType("text/plain");
				Intent chooser = Intent.createChooser(shareIntent, getResources().getString(R.string.share));
				startActivity(chooser);
				break;
			case R.id.btn_img:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Share as img");
				}

				Intent intentImg = new Intent(context, VerseImageActivity.class);
				intentImg.putExtra("ChapQuant", chapterCount);
				intentImg.putExtra("v_text", verText);
				intentImg.putExtra("b_name", bookName);
				// The saved verse number must be an integer string. The action set from the
				// current time makes every launch carry a different Intent.
				intentImg.putExtra("v_number", Integer.parseInt(verNumber));
				intentImg.putExtra("c_number", chapterNumber);
				intentImg.putExtra("b_id", bookId);
				intentImg.putExtra("imgBg", imageBackground);
				intentImg.putExtra("ref", "Verses");
				intentImg.putExtra("from", "verse");
				intentImg.setAction(Long.toString(System.currentTimeMillis()));
				startActivity(intentImg);
				break;
			case R.id.btn_favorites:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
				}
				// toggleFavorite's result chooses the message: true shows fav_ok and false shows
				// fav_ok_del.
				String favMessage = bibleDb.toggleFavorite(verId) ? String.valueOf(getResources().getText(R.string.fav_ok)) : String.valueOf(getResources().getText(R.string.fav_ok_del));
				bibleHelper.showMessage(context, findViewById(android.R.id.content), favMessage, "SHORT");
				break;
			case R.id.btn_copy:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Copy");
				}
				// This text-only ClipboardManager receives the bare verse text here, while the
				// context-menu copy puts the formatted share string on the clipboard.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setText(verText);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
				}
				break;
		}

		// Runs after every button, including share and copy. Restarting loader 112 requeries the
		// chapter so marks and favorites redraw, and the sheet is closed if one was shown.
		view.setSelected(true);
		LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
		if(bottomSheet!=null){
			bottomSheet.dismiss();
		}
	}

	/**
	 * Builds the whole screen. The list, adapter, loader, database and toolbar icons are set up
	 * only when the launching Intent carries extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//super
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tidings_because);
		context = this;
		AppCompatActivity activity = this;

		// Kept so that the anonymous listeners below can reach LoaderManager with this activity.
		lifecycleOwner = activity; // cloned for loader
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

		bibleHelper.applyWindowStyle(context, getWindow());

		//Menu top
		menuTop = findViewById(R.id.menuTop);
		adContainer = findViewById(R.id.adLayout);

		bibleHelper.prepareActivity(activity);
		imageBackground = bibleHelper.getImageBackground(context);

		// actionBar
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflater = LayoutInflater.from(this);
			View actionView = inflater.inflate(R.layout.parents_twenty, null);
			titleView = actionView.findViewById(R.id.toolbar_title);
			actionBar.setCustomView(actionView);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		// Prefs
		prefs = bibleHelper.getPreferences(context);
		translation = bibleHelper.getTranslation(context);
		fontSize = prefs.getInt("fontSize", 0);
		bookCount = prefs.getInt("bookTotal", 0);
		showComments = prefs.getBoolean("showComments", true);
		showNotes = prefs.getBoolean("showNotes", true);
		showNumbers = prefs.getBoolean("showNumbers", true);
		boolean noBanner = prefs.getBoolean("noBanner", false);
		int modType = prefs.getInt("modType", 1);
		boolean isPurchased = prefs.getBoolean("isPurchased", false);

		// Shortcut
		int shortcutInstalled = prefs.getInt("ShorcutInstalled", 0);
		// launchCount is a static counter raised on each creation of this screen. From the second
		// creation on, a shortcut is installed when the stored 'ShorcutInstalled' value differs
		// from the current shortcut version and the helper allows it.
		JephthahSignify.launchCount++;
		if (JephthahSignify.launchCount >= 2 && shortcutInstalled != bibleHelper.getShortcutVersion(context)) {
			if (bibleHelper.canInstallShortcut(context)) {
				bibleHelper.installShortcut(context, analytics);
			}
		}

		// Analytics
		if (analytics != null) {
			analytics.trackScreen(activity, "Verses");
		}
		// Banner
		LinearLayout footer = findViewById(R.id.footer);
		LinearLayout content = findViewById(R.id.contenido);
		// Ads load only when the helper allows them and neither 'noBanner' nor 'isPurchased' is
		// set. getAdNetwork picks the first loader: 0 empties the ad slot, hides the footer and
		// clears the content padding before the Facebook native request; 1 starts with Facebook
		// native, 2 with AdMob native, and 3 with the web banner. Any other value loads nothing.
		if (bibleHelper.canShowAds(context) && !noBanner && !isPurchased) {
			int type = bibleHelper.getAdNetwork(this);
			switch (type) {
				case 0:
					if (adContainer != null) {
						adContainer.removeAllViews();
						footer.setVisibility(View.GONE);
						content.setPadding(0, 0, 0, 0);
					}
					loadFacebookNativeAd();
					break;
				case 1:
					loadFacebookNativeAd();
					break;
				case 2:
					loadAdmobNativeAd();
					break;
				case 3:
					loadIframeAd();
					break;
			}
		}

		// Hides the footer and padding whenever ads are turned off by preference, whatever
		// canShowAds returns.
		if (noBanner || isPurchased) {
			footer.setVisibility(View.GONE);
			content.setPadding(0, 0, 0, 0);
		}
		//Colors
		colorWhite = getResources().getColor(R.color.colorWhite);
		colorBlack = getResources().getColor(R.color.colorBlack);
		colorMark = getResources().getColor(R.color.colorMark);
		colorPrimary = getResources().getColor(R.color.colorPrimary);
		colorYellow = getResources().getColor(R.color.colorYellow);
		// Theme
		androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(modType);

		// Valores de la Intent
		Bundle intentExtras = getIntent().getExtras();
		// Missing extras read as 0, or null for BookName. A launch without 'Ver' therefore starts
		// at the top, and one without 'Daily' behaves as normal reading.
		if (intentExtras != null) {

			bookId = intentExtras.getInt("Book");
			chapterNumber = intentExtras.getInt("Chap");
			verseNumber = intentExtras.getInt("Ver");
			chapterCount = intentExtras.getInt("ChapQuant");
			bookName = intentExtras.getString("BookName");
			fromDaily = intentExtras.getInt("Daily");

			// Desde Daily
			if (fromDaily==1) {
				// When opened from the daily verse, this also saves the chapter and book as the
				// last read ones and cancels notification 3010.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("last"+bookName, String.valueOf(chapterNumber));
				editor.putInt("lastBook", bookId);
				editor.apply();

				// manager click
				NotificationManager nm = ((NotificationManager)
						getSystemService(Context.NOTIFICATION_SERVICE));
				if (nm != null)
					nm.cancel(3010);
			}

			// ListView
			verseList = findViewById(android.R.id.list);
			verseList.setTextFilterEnabled(true);

			// A white overlay with a spinner covers the content until a cursor arrives in onLoadFinished(),
			// which hides it.
			loadingContainer = new RelativeLayout(this);
			loadingContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));

			ProgressBar Pbar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			Pbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			Pbar.setIndeterminate(true);
			verseList.setEmptyView(Pbar);
			RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(100, 100);
			popupParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingContainer.addView(Pbar, popupParams);
			((ViewGroup) findViewById(android.R.id.content)).addView(loadingContainer);

			// loader
			LoaderManager.getInstance(this).initLoader(112, null, BreachMountains.this);

			// Bible database
			bibleDb = new BibleDatabase(this);
			// The loader started just above builds its query from bookId and chapterNumber, which
			// are already set. The database opened here serves book names, titles, subheadings,
			// commentary, notes, marks and favorites.
			bibleDb.open(); // open database

			//set title
			titleView.setText(bookName + " " + chapterNumber);

			//set header
			bookOrder = bibleDb.getBookNumber(bookId);

			// bookOrder, fetched just above from bookId, is the key getView uses for subheadings,
			// commentary and notes. The header row is a vertical LinearLayout holding the book and
			// chapter title, and tapping it opens the chapter picker.
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			TextView header = new TextView(this);
			header.setText(bookName + " " + chapterNumber);
			// With fontSize 0 the header is 34sp; otherwise it is fontSize + 13, so a fontSize of
			// 18 gives 31.
			header.setTextSize(fontSize > 0 ? fontSize + 13 : 34);
			header.setTextColor(getResources().getColor(R.color.colorPrimary));
			header.setPadding(bibleHelper.dpToPx(context, 15), bibleHelper.dpToPx(context, 15), 0, bibleHelper.dpToPx(context, 15));
			header.setGravity(Gravity.START);

			// A newly created layout has no params yet, so the else branch supplies
			// AbsListView.LayoutParams, the params type a ListView uses for its rows.
			AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) linearLayout.getLayoutParams();
			if (layoutParams != null) {
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				layoutParams = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			linearLayout.setPadding(0, bibleHelper.dpToPx(context, 10), 0, 0);
			linearLayout.setLayoutParams(layoutParams);
			linearLayout.addView(header);
			// Added before setAdapter and not selectable, so it sits at list position 0 and the
			// verse rows start at position 1.
			verseList.addHeaderView(linearLayout, null, false);
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chapterModal.showChapterPicker(bookId, chapterCount, bookName);
				}
			});


			// Adapter
			verseAdapter = new CursorRowAdapter(this, R.layout.salvation_shall,
					null, verseColumns, verseViewIds, 0) {

				// Lets the base adapter bind the five columns, then reads the bound texts back
				// from the views to style the row. Rows are recycled, so on each call the
				// subheading, commentary and note views are set to VISIBLE or GONE, and the
				// background and text colors are reset before the mark color is applied.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);

					String verNumber;
					int verseNum;
					String verText;
					String verMark;
					String verBis;
					String verComment;
					String verNote;

					// views
					TextView idView = row.findViewById(R.id.ver_id);
					TextView verseView = row.findViewById(R.id.ver_texto);
					TextView numberView = row.findViewById(R.id.ver_numero);
					TextView markView = row.findViewById(R.id.ver_mark);
					TextView bisView = row.findViewById(R.id.ver_bis);
					TextView comView = row.findViewById(R.id.ver_com);
					TextView noteView = row.findViewById(R.id.ver_nota);
					TextView headerView = row.findViewById(R.id.ver_head);
					ImageView menu = row.findViewById(R.id.ver_menu);
					ImageView share_fb = row.findViewById(R.id.share_fb);

					// values
					verText = String.valueOf(verseView.getText());
					// Verse text may carry HTML markup, which is rendered here. The raw string
					// kept in verText feeds the share text.
					verseView.setText(Html.fromHtml(verText));

					menu.setColorFilter(getResources().getColor(R.color.colorPrimary));
					share_fb.setColorFilter(getResources().getColor(R.color.colorFB));

					verMark = String.valueOf(markView.getText());
					verBis = String.valueOf(bisView.getText());
					verseNum = Integer.parseInt(numberView.getText().toString());
					verNumber = String.valueOf(verseNum);
					int verseIdNumber = Integer.parseInt(idView.getText().toString());

					//Share FB
					String verShare = bibleHelper.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), verNumber, verText);
					//Headers
					if (getResources().getString(R.string.headers).equals("1")) {
						// Subheadings, commentary and notes are each enabled by a resource string
						// equal to "1". Subheadings ignore the user's show flags, while commentary
						// and notes also need showComments or showNotes.
						verComment = bibleDb.getSubheading(bookOrder, chapterNumber, verseNum);
						if (verComment!=null) {
							headerView.setVisibility(View.VISIBLE);
							headerView.setText(verComment);
							if (fontSize > 0) {
								headerView.setTextSize(fontSize+3);
							}
						} else {
							headerView.setVisibility(View.GONE);
						}

					}else {
						headerView.setVisibility(View.GONE);
					}
					//Comments
					if (getResources().getString(R.string.commentaries).equals("1")) {
						// Set on every bind so that links inside the commentary HTML are handled
						// by VerseLinkMovement.
						comView.setMovementMethod(VerseLinkMovement.getInstance());
						verComment = bibleDb.getCommentary(bookOrder, chapterNumber, verseNum);
						if (verComment!=null && showComments) {
							comView.setVisibility(View.VISIBLE);
							comView.setText(Html.fromHtml(verComment));
							if (fontSize > 0) {
								// Commentary and note text are 4 below fontSize, so 18 gives 14.
								comView.setTextSize(fontSize - 4);
							}
						} else {
							comView.setVisibility(View.GONE);
						}
					}else {
						comView.setVisibility(View.GONE);
					}
					//Notes
					if (getResources().getString(R.string.notary).equals("1")) {
						verNote = bibleDb.getNote(bookOrder, chapterNumber, verseNum);
						if (verNote!=null && showNotes) {
							noteView.setVisibility(View.VISIBLE);
							// Only the part before the first '|' is shown. A note without '|' is
							// shown whole.
							String[] verNoteArr = verNote.split("\\|");
							noteView.setText(verNoteArr[0]);
							if (fontSize > 0) {
								noteView.setTextSize(fontSize - 4);
							}
						} else {
							noteView.setVisibility(View.GONE);
						}
					}else {
						noteView.setVisibility(View.GONE);
					}

					int n;
					int bgColor;
					//Start on verse
					if (fromDaily == 1 && verseNum == verseNumber && verMark.equals("0")) {
						// The daily verse gets the primary color only while it has no mark. A
						// marked verse keeps its mark color even when it is the daily one.
						row.setBackgroundColor(colorPrimary);
						verseView.setTextColor(colorWhite);
						numberView.setTextColor(colorYellow);
						menu.setColorFilter(colorYellow);
						share_fb.setColorFilter(getResources().getColor(R.color.colorSoft));

					} else {
						//Normal
						row.setBackgroundColor(colorWhite);
						verseView.setTextColor(colorBlack);
						numberView.setTextColor(colorPrimary);
						menu.setColorFilter(colorPrimary);
						share_fb.setColorFilter(getResources().getColor(R.color.colorFB));

						// The mark column holds "0" for no mark, "1" for the default colorMark, or
						// a color int stored directly. So "0" gives white, "1" gives colorMark,
						// and any other number becomes the background as it is.
						n = Integer.parseInt(verMark);
						bgColor = n==1 ? colorMark : n;
						row.setBackgroundColor(verMark.equals("0")? colorWhite : bgColor);
					}
					//Bis
					if (verBis.equals("1")) {
						verseView.setTypeface(null, Typeface.ITALIC);
					} else {
						verseView.setTypeface(null, Typeface.NORMAL);
					}
					//Size
					if (fontSize > 0) {
						numberView.setTextSize(fontSize +2);
						verseView.setTextSize(fontSize);
					}

					// The number view is made invisible rather than gone, so the row keeps its
					// layout. The text is replaced only after the number was parsed above.
					if(!showNumbers){
						numberView.setText("0");
						numberView.setVisibility(View.INVISIBLE);
					}

					// Clicks
					noteView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							noteDialog.showNoteDialog(verseIdNumber);
						}
					});
					menu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openContextMenu(v);
						}
					});
					share_fb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (analytics != null) {
								analytics.logEvent(context, "Verse", "Menu", "Facebook");
							}

							// Shares the verse as a quote attached to a store link for this
							// package, with referrer parameters built from the package name.
							ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
							builder.setQuote(verShare);
							builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" +
									getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"+
									getPackageName()));
							ShareLinkContent linkContent = builder.build();
							new com.facebook.share.widget.ShareDialog(BreachMountains.this).show(linkContent);
						}
					});

					return row;
				}
			};
			verseList.setAdapter(verseAdapter);

			// set position
			if (verseNumber!=0) {
				// Posted so that it runs after the list is laid out. Position 0 is the header, so
				// position verseNumber is that verse's row when verses are numbered from 1 without
				// gaps; for example, verse 5 is the fifth row after the header.
				verseList.post(new Runnable() {
					@Override
					public void run() {
						verseList.setSelection(verseNumber);
					}
				});
			}

			// Img Home/onClick
			ImageView homeImg = findViewById(R.id.home);
			homeImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(BreachMountains.this, HomeActivity.class);
					startActivity(intent);
				}
			});

			// Prev Img/onClick
			ImageView prevImg = findViewById(R.id.prev);
			ImageView nextImg = findViewById(R.id.next);
			// The arrows are grayed at chapter 1 of book 1 and at the last chapter of book
			// bookCount, the two places where navigateChapter returns without moving.
			int colorPrev = (bookId == 1) && chapterNumber.equals(1) ?
					getResources().getColor(R.color.colorGray) :
					getResources().getColor(R.color.colorPrimary);

			int colorNext =
					(bookId == bookCount) && chapterNumber.equals(chapterCount) ?
							getResources().getColor(R.color.colorGray) :
							getResources().getColor(R.color.colorPrimary);
			prevImg.setColorFilter(colorPrev);
			nextImg.setColorFilter(colorNext);

			prevImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					navigateChapter("prev");
				}
			});
			// Next Img/onClick
			nextImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					navigateChapter("next");
				}
			});

			soundIcon = findViewById(R.id.sound);
			soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
			soundIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the adapter's current cursor, which is the loaded chapter unless a
					// filter replaced it.
					speakChapter(verseAdapter.getCursor());
				}
			});


			// Comentarios
			commentsIcon = findViewById(R.id.comments);
			// A build with commentaries set to "0" hides the icon and never attaches the toggle.
			if (getResources().getString(R.string.commentaries).equals("0")) {
				commentsIcon.setVisibility(View.GONE);
			}else {
				int commentsColor = showComments?
						getResources().getColor(R.color.colorPrimary):
						getResources().getColor(R.color.colorBlack);
				commentsIcon.setColorFilter(commentsColor);
				commentsIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleComments();
					}
				});
			}

			//Notas
			notesIcon = findViewById(R.id.notes);
			if (getResources().getString(R.string.notary).equals("0")) {
				notesIcon.setVisibility(View.GONE);
			}else {
				int notesColor = showNotes?
						getResources().getColor(R.color.colorPrimary):
						getResources().getColor(R.color.colorBlack);
				notesIcon.setColorFilter(notesColor);
				notesIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleNotes();
					}
				});
			}
			//Números
			numbersIcon = findViewById(R.id.numbers);
			int numbersColor = showNumbers?
					getResources().getColor(R.color.colorPrimary):
					getResources().getColor(R.color.colorBlack);
			numbersIcon.setColorFilter(numbersColor);

			numbersIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleNumbers();
				}
			});

			//Font
			ImageView textIcon = findViewById(R.id.text);
			textIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
			textIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (analytics != null) {
						analytics.logEvent(context, "Chapter", "Click", "Font");
					}
					fontDialog.showFontDialog(verseNumber, bookId, chapterNumber, chapterCount,
							bookName, fromDaily);
				}
			});

			// Click verse
			registerForContextMenu(verseList);
			// Works together with the context menu registered above. Tapping an unmarked verse
			// opens the mark sheet; tapping a marked one clears its mark at once, fades the row to
			// white and requeries.
			verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					//Verse data
					RelativeLayout rl = view.findViewById(R.id.ver_holder);
					TextView txt_id = rl.findViewById(R.id.ver_id);
					TextView txt_mark = rl.findViewById(R.id.ver_mark);
					TextView txt_ver = rl.findViewById(R.id.ver_texto);
					TextView ver_number = rl.findViewById(R.id.ver_numero);

					String verseId = String.valueOf(txt_id.getText());
					String verseMark = String.valueOf(txt_mark.getText());
					String verseText = String.valueOf(txt_ver.getText());
					String verseNumber = String.valueOf(ver_number.getText());

					// getView sets row backgrounds with setBackgroundColor, which gives a
					// ColorDrawable. Its color is the starting point of the fade and the prior
					// color saved for the sheet.
					int color = ((ColorDrawable) view.getBackground()).getColor();

					if (verseMark.equals("0")) {
						showMarkSheet(verseId, position, color, verseNumber, verseText);
					} else {
						bibleDb.toggleMark(verseId, 0);
						bibleHelper.animateBackground(context, rl, color, colorWhite, 300, fromDaily);
						bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
					}

					view.setSelected(true);
					LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, BreachMountains.this);
				}
			});
		}

		// Filter
		verseAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Runs when a search is submitted. An empty query keeps the current cursor, a
				// single character reloads the whole chapter, and two or more characters search
				// within this book and chapter.
				if ((constraint == null) || (constraint.length() == 0)) {
					return verseAdapter.getCursor();
				}
				if (constraint.length() > 1) {
					return bibleDb.searchVerses(
							bookId, chapterNumber, constraint.toString());
				} else {
					return bibleDb.getChapterVerses(
							bookId, chapterNumber);
				}
			}
		});

		// TXT chapter-tap
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chapterModal.showChapterPicker(bookId, chapterCount, bookName);			}
		});

		// Swipe
		verseList.setOnTouchListener(new SwipeTouchListener(this) {
			// Swipes on the list: left moves to the next chapter, right to the previous one, up
			// hides the top menu and down shows it again.
			@Override
			public void onSwipeLeft() {
				navigateChapter("next");
			}

			@Override
			public void onSwipeRight() {
				navigateChapter("prev");
			}
			@Override
			public void onSwipeUp() {
				menuTop.setVisibility(View.GONE);
			}

			@Override
			public void onSwipeDown() {
				menuTop.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Adds an adaptive AdMob banner to the ad slot. On failure it removes the view, counts the
	 * failure and falls back to Facebook native. With AdMob disabled or no slot it goes to
	 * Facebook native without counting, and once the counter is past 6 it loads the web banner
	 * instead.
	 */
	private void loadAdmobBanner() {
		if (adLoadAttempts <= 6) {
			if (JephthahSignify.admobEnabled && adContainer!=null) {
				admobBanner = new AdView(context.getApplicationContext());
				admobBanner.setAdSize(getBannerAdSize());
				admobBanner.setAdUnitId(getString(R.string.admob_banner));

				adContainer.setGravity(Gravity.CENTER);
				AdRequest.Builder builderRequest = new AdRequest.Builder();
				if (JephthahSignify.lastLocation!=null) {
					// The last stored location, if there is one, is attached to the request.
					builderRequest.setLocation(JephthahSignify.lastLocation);
				}
				adContainer.addView(admobBanner);
				admobBanner.loadAd(builderRequest.build());
				admobBanner.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						adContainer.removeView(admobBanner);
						analytics.logEvent(context, "Admob", "Banner", "Error: " + loadAdError.toString());
						countAdFailure();
						loadFacebookNativeAd();
					}
					@Override
					public void onAdOpened() {
					}

					@Override
					public void onAdClicked() {
						analytics.logEvent(context, "Admob", "Banner", "Click");
					}

					@Override
					public void onAdLeftApplication() {
					}

					@Override
					public void onAdClosed() {
						analytics.logEvent(context, "Admob", "Banner", "Closed");
					}
				});
			}else {
				loadFacebookNativeAd();
			}
		}else {
			loadIframeAd();
		}
	}

	/**
	 * Wires the ad's assets into the views of the inflated knowest_bringing layout and hands the
	 * ad to the view last. The media view is kept in a field so that onDestroy can empty it.
	 */
	private void bindAdmobNativeAd(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
		// Set the media view.
		nativeMediaView = adView.findViewById(R.id.admobnativead_media);
		adView.setMediaView(nativeMediaView);

		// Set other ad assets.
		adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
		adView.setBodyView(adView.findViewById(R.id.appinstall_body));
		adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
		adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

		// Without an icon, the first image is used instead.
		if (unifiedNativeAd.getIcon() == null) {
			// With neither an icon nor images, the icon view keeps whatever the layout gives it.
			List<NativeAd.Image> images = unifiedNativeAd.getImages();
			if (images.size() > 0) {
				((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
			}
		} else {
			((ImageView) adView.getIconView()).setImageDrawable(
					unifiedNativeAd.getIcon().getDrawable());
		}

		// The headline is guaranteed to be in every UnifiedNativeAd.
		((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

		// These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
		// check before trying to display them.
		if (unifiedNativeAd.getBody() == null) {
			adView.getBodyView().setVisibility(View.INVISIBLE);
		} else {
			adView.getBodyView().setVisibility(View.VISIBLE);
			((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
		}

		if (unifiedNativeAd.getCallToAction() == null) {
			adView.getCallToActionView().setVisibility(View.INVISIBLE);
		} else {
			adView.getCallToActionView().setVisibility(View.VISIBLE);
			((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
		}

		// This method tells the Google Mobile Ads SDK that you have finished populating your
		// native ad view with this native ad.
		adView.setNativeAd(unifiedNativeAd);
	}

	/**
	 * Stops and shuts down the engine and drops the reference, so onResume builds a new one. A
	 * second call does nothing, because tts is already null.
	 */
	private void releaseTts() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if (speechListener != null) {
			speechListener = null;
		}
	}

	/**
	 * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
	 * density 2.75 gives 392 dp, because the int cast drops the fraction.
	 */
	private AdSize getBannerAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density = outMetrics.density;

		float adWidthPixels = outMetrics.widthPixels;
		int adWidth = (int) (adWidthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Requests a Facebook native banner when the helper reports it available, its flag is on and
	 * the slot exists; otherwise it counts a failure and tries AdMob native. On load the ad is
	 * inflated into native_banner_ad_container with an AdChoices icon and registered for clicks.
	 * On error the view is removed, a failure is counted and AdMob native is tried.
	 */
	private void loadFacebookNativeAd() {
		if (adLoadAttempts <= 6) {
			if (bibleHelper.isFacebookAvailable(this) && JephthahSignify.facebookEnabled && adContainer!=null) {
				fbNativeBanner = new NativeBannerAd(context.getApplicationContext(), getString(R.string.fb_native));
				NativeAdListener nativeAdListener = new NativeAdListener() {
					@Override
					public void onMediaDownloaded(Ad ad) {
					}

					@Override
					public void onError(Ad ad, AdError adError) {
						analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
						adContainer.removeView(fbNativeView);
						countAdFailure();
						loadAdmobNativeAd();
					}

					@Override
					public void onAdLoaded(Ad ad) {
						if (fbNativeBanner != null) {
							// Clears views registered for an earlier load before the new views are
							// registered below.
							fbNativeBanner.unregisterView();

							fbNativeAdLayout = findViewById(R.id.native_banner_ad_container);
							fbNativeAdLayout.setVisibility(View.VISIBLE);
							fbNativeView = (LinearLayout) LayoutInflater.from(BreachMountains.this).inflate(R.layout.lachish_jonathan, fbNativeAdLayout, false);


							if (fbNativeView != null && fbNativeAdLayout != null) {
								fbNativeAdLayout.addView(fbNativeView);

								com.facebook.ads.MediaView nativeAdIcon = fbNativeView.findViewById(R.id.native_ad_icon);
								TextView nativeAdTitle = fbNativeView.findViewById(R.id.native_ad_title);
								TextView nativeAdBody = fbNativeView.findViewById(R.id.native_ad_body);
								Button nativeAdCallToAction = fbNativeView.findViewById(R.id.native_ad_call_to_action);

								nativeAdTitle.setText(fbNativeBanner.getAdvertiserName());
								nativeAdBody.setText(fbNativeBanner.getAdBodyText());
								nativeAdCallToAction.setText(fbNativeBanner.getAdCallToAction());

								// Add the AdChoices icon
								LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
								AdOptionsView adOptionsView = new AdOptionsView(BreachMountains.this, fbNativeBanner, fbNativeAdLayout);
								adOptionsView.setIconColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary));
								adOptionsView.setSingleIcon(true);
								adOptionsView.setIconSizeDp(14);
								adChoicesContainer.removeAllViews();
								adChoicesContainer.addView(adOptionsView, 0);

								List<View> clickableViews = new ArrayList<>();
								clickableViews.add(nativeAdIcon);
								clickableViews.add(nativeAdTitle);
								clickableViews.add(nativeAdBody);
								clickableViews.add(nativeAdCallToAction);

								fbNativeBanner.registerViewForInteraction(fbNativeView, nativeAdIcon, clickableViews);
							}
						} else {
							// This path tries AdMob native without counting a failure.
							analytics.logEvent(context, "Facebook", "Native",
									"Error: null onAdLoaded");
							adContainer.removeView(fbNativeView);
							loadAdmobNativeAd();
						}
					}

					@Override
					public void onAdClicked(Ad ad) {
						analytics.logEvent(context, "Facebook", "Native", "Click");
					}

					@Override
					public void onLoggingImpression(Ad ad) {
					}
				};
				fbNativeBanner.loadAd(
						fbNativeBanner.buildLoadAdConfig()
								.withAdListener(nativeAdListener)
								.build());
			}else {
				countAdFailure();
				loadAdmobNativeAd();
			}
		}else {
			loadIframeAd();
		}
	}

	/**
	 * Each call moves the ad chain one step closer to the limit of 6 checked by the three loaders.
	 */
	private void countAdFailure() {
		adLoadAttempts++;
	}

	/**
	 * The last fallback. It shows the iframe_banner WebView and loads a banner page for this
	 * package from the server_url resource, using a hardware layer from API 19 and a software
	 * layer below it.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadIframeAd() {
		if (bibleHelper.canShowAds(this)) {
			iframeWebView = findViewById(R.id.iframe_banner);
			if(iframeWebView!=null) {
				iframeWebView.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= 19) {
					iframeWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} else {
					iframeWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				WebSettings webSettings = iframeWebView.getSettings();

				// Enable to read cookies
				if (Build.VERSION.SDK_INT >= 21) {
					// setAcceptThirdPartyCookies exists only from API 21, hence the version check.
					CookieManager.getInstance().setAcceptThirdPartyCookies(iframeWebView, true);
				}
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				webSettings.setLoadWithOverviewMode(true);
				webSettings.setPluginState(WebSettings.PluginState.ON);
				webSettings.setAppCacheEnabled(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				webSettings.setSupportMultipleWindows(true);
				iframeWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						// Links with http, https or market schemes are handed to openUrl instead
						// of loading inside the banner. Returning false lets the WebView load any
						// other URL itself.
						if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
							bibleHelper.openUrl(context, url);
							return true;
						} else {
							return false;
						}
					}
				});
				iframeWebView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
			}
		}
	}

	/**
	 * Mode 1 from getAdmobNativeMode requests a native ad that is inflated into knowest_bringing
	 * and added to the slot; any other mode uses the banner. A failed native load counts a failure
	 * and falls back to the banner. With AdMob disabled, a failure is counted and the chain
	 * returns to Facebook native.
	 */
	@SuppressLint("InflateParams")
	private void loadAdmobNativeAd() {
		if (adLoadAttempts <= 6) {
			if (JephthahSignify.admobEnabled && adContainer != null) {
				int nativeMode = bibleHelper.getAdmobNativeMode(context);
				if (nativeMode == 1) {
					AdLoader adLoader = new AdLoader.Builder(context.getApplicationContext(), getString(R.string.admob_native))
							.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
								@Override
								public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
									admobNativeView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.knowest_bringing, null);
									bindAdmobNativeAd(unifiedNativeAd, admobNativeView);
									adContainer.addView(admobNativeView);
								}
							})
							.withAdListener(new AdListener() {
								@Override
								public void onAdFailedToLoad(LoadAdError loadAdError) {
									adContainer.removeView(admobNativeView);
									analytics.logEvent(context, "Admob", "Native", "Error: " + loadAdError.toString());
									countAdFailure();
									loadAdmobBanner();
								}

								@Override
								public void onAdClicked() {
									analytics.logEvent(context, "Admob", "Native", "Click");
								}

								@Override
								public void onAdClosed() {
									analytics.logEvent(context, "Admob", "Native", "Closed");

								}
							})
							.withNativeAdOptions(new NativeAdOptions.Builder()
									.setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
									.build())
							.build();

					AdRequest.Builder builderRequest = new AdRequest.Builder();
					if (JephthahSignify.lastLocation != null) {
						builderRequest.setLocation(JephthahSignify.lastLocation);
					}
					// Start loading the ad now.
					adLoader.loadAd(builderRequest.build());
				} else {
					loadAdmobBanner();
				}
			} else {
				countAdFailure();
				loadFacebookNativeAd();
			}
		}else {
			loadIframeAd();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar's up arrow behaves exactly like back, including stopping speech.
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// Sets the slide transition and releases speech before the activity finishes.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		releaseTts();
		super.onBackPressed();
	}

	/**
	 * Adjusts the inflated verse menu for the long-pressed row. Notes are hidden when the build
	 * disables them, the WhatsApp entry is shown only when that app is installed, the favorite
	 * title changes when the verse is already a favorite, and the mark title depends on the row
	 * background. The row's root must be a RelativeLayout.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.benjamin_israel, menu);

		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem mark = menu.findItem(R.id.mark);
		MenuItem whats = menu.findItem(R.id.whats);
		MenuItem note = menu.findItem(R.id.note);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RelativeLayout rl = (RelativeLayout) info.targetView;
		TextView txt_id = rl.findViewById(R.id.ver_id);
		String verId = String.valueOf(txt_id.getText());

		if (getResources().getString(R.string.notary).equals("0")) {
			note.setVisible(false);
		}

		// WhatsApp
		if(bibleHelper.isWhatsAppInstalled(context)){
			whats.setVisible(true);
		}else
			whats.setVisible(false);

		// Delete favorite
		if (bibleDb.isFavorite(verId))
			fav.setTitle(getResources().getText(R.string.fav_del));

		// Delete mark
		ColorDrawable drawable = (ColorDrawable) rl.getBackground();

		// Because the test compares against white, a daily-highlighted row also gets the
		// remove-mark title.
		if (drawable.getColor() == colorWhite )
			mark.setTitle(getResources().getText(R.string.mark));
		else
			mark.setTitle(getResources().getText(R.string.mark_del));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		String verId;
		String verMark;
		String verNumber;
		String verText;
		String verShare;
		String fbShare;
		String waShare;

		int color;

		// Reads the verse from the target row's views and builds the three share variants (FB,
		// Other and WA) before dispatching, even for items that use none of them.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		RelativeLayout rl = (RelativeLayout) info.targetView;

		TextView txt_id = rl.findViewById(R.id.ver_id);
		TextView ver_number = rl.findViewById(R.id.ver_numero);
		TextView txt_ver = rl.findViewById(R.id.ver_texto);
		TextView txt_mark = rl.findViewById(R.id.ver_mark);

		verMark = String.valueOf(txt_mark.getText());
		verId = String.valueOf(txt_id.getText());
		verNumber = String.valueOf(ver_number.getText());
		verText = String.valueOf(txt_ver.getText());
		fbShare = bibleHelper.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), verNumber, verText);
		verShare = bibleHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), verNumber, verText);
		waShare = bibleHelper.buildShareText(context, "WA", bookName, String.valueOf(chapterNumber), verNumber, verText);

		switch (item.getItemId()) {

			case R.id.listen:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Listen");
				}
				speakVerse(txt_ver.getText().toString(), ver_number.getText().toString());

				return true;
			case R.id.fav:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Favorites");
				}
				if (bibleDb.toggleFavorite(verId)) {
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
				} else {
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
				}
				LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
				return true;
			case R.id.copy:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Copy");
				}
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					// Copies the formatted share string, unlike the sheet's copy button, which
					// copies the bare text.
					clipboard.setText(verShare);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
				}

				return true;
			case R.id.note:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Notes");
				}
				noteDialog.showNoteDialog(Integer.parseInt(verId));
				return true;
			case R.id.face:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Facebook");
				}
				ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
				builder.setQuote(fbShare);

				builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" +
						getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"+
						getPackageName()));
				ShareLinkContent linkContent = builder.build();
				new com.facebook.share.widget.ShareDialog(this).show(linkContent);
				return true;

			case R.id.whats:
				if (bibleHelper.isWhatsAppInstalled(context)) {
					try {
						if (analytics != null) {
							analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
						}

						intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setPackage("com.whatsapp");
						intent.putExtra(Intent.EXTRA_TEXT, waShare);
						intent.setType("text/plain");
						// If no activity in that package accepts the Intent, the exception is
						// swallowed and nothing is shown.
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
					}
				}

				return true;
			case R.id.share:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Share");
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
				shareIntent.putExtra(Intent.EXTRA_TEXT, verShare);
				shareIntent.setType("text/plain");
				Intent chooser = Intent.createChooser(shareIntent, getResources().getString(R.string.share));
				startActivity(chooser);
				return true;
			case R.id.share_as_img:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Share with img");
				}
				Intent intentImg = new Intent(context, VerseImageActivity.class);
				intentImg.putExtra("ChapQuant", chapterCount);
				intentImg.putExtra("v_text", txt_ver.getText().toString());
				intentImg.putExtra("b_name", bookName);
				intentImg.putExtra("v_number", Integer.parseInt(ver_number.getText().toString()));
				intentImg.putExtra("c_number", chapterNumber);
				intentImg.putExtra("b_id", bookId);
				intentImg.putExtra("imgBg", imageBackground);
				intentImg.putExtra("ref", "Verses");
				intentImg.putExtra("from", "verse");
				intentImg.setAction(Long.toString(System.currentTimeMillis()));
				startActivity(intentImg);
				return true;
			case R.id.mark:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Menu", "Mark");
				}
				ColorDrawable drawable = (ColorDrawable) rl.getBackground();
				color = drawable.getColor();
				if (verMark.equals("0")) {
					showMarkSheet(verId, position, color, verNumber, verText);
				} else {
					bibleDb.toggleMark(verId, 0);
					// Same flow as a tap on a marked verse, except that 0 is passed to the fade
					// where the item-click path passes fromDaily.
					bibleHelper.animateBackground(context, rl, color, colorWhite, 300, 0);
					bibleHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");

				}
				// Requeries so that the row reflects the new mark. This runs for both the sheet
				// branch and the clear branch.
				LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates two menus into one and connects the search view to this activity's query listener.
	 * Each toggle title switches to its hide wording while the feature is shown. Expanding search
	 * sets searchActive and grays the sound icon; collapsing it clears the flag and restarts the
	 * loader so the unfiltered chapter returns.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuCompat.setGroupDividerEnabled(menu, true);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chariots_servants, menu);

		// Options
		inflater.inflate(R.menu.goest_peter, menu);

		// searchable
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(getResources().getString(R.string.search_verse) + " " + bookName + " " + chapterNumber +"...");
		if (searchManager != null) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setSubmitButtonEnabled(true);
			searchView.setOnQueryTextListener(this); // add listener
		}

		MenuItem comen = menu.findItem(R.id.comen);
		MenuItem note = menu.findItem(R.id.note);
		MenuItem numbers = menu.findItem(R.id.numbers);

		if(showComments) {
			comen.setTitle(getResources().getString(R.string.menu_hide_com));
		}
		if(showNotes) {
			note.setTitle(getResources().getString(R.string.menu_hide_note));
		}
		if(showNumbers) {
			numbers.setTitle(getResources().getString(R.string.hide_num));
		}

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchActive = false;
				soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
				LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, BreachMountains.this);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Click", "Search");
				}
				searchActive = true;
				soundIcon.setColorFilter(getResources().getColor(R.color.colorGray));
				return true;
			}
		});

		return true;
	}

	@Override
	public void onDestroy() {
		// Speech, every ad view and the database are released before super.onDestroy.
		releaseTts();
		if (fbNativeBanner != null) {
			fbNativeBanner.destroy();
		}
		if (admobNativeView != null) {
			admobNativeView.destroy();
		}
		if(admobBanner!=null){
			admobBanner.destroy();
		}
		if(iframeWebView!=null) {
			iframeWebView.destroy();
		}
		if (adContainer != null) {
			adContainer.removeAllViews();
		}
		// nativeMediaView is kept from bindAdmobNativeAd so that it can be emptied here.
		if (nativeMediaView != null) {
			nativeMediaView.removeAllViews();
		}
		if (bibleDb != null) {
			bibleDb.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {

            case R.id.init:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Home");
				}
                // Al inicio
                intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                return true;
			case R.id.listen:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Listen");
				}
				// Speaks whatever cursor the adapter currently holds.
				speakChapter(verseAdapter.getCursor());
				return true;

			case R.id.favorites:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Favorites");
				}
				intent = new Intent(this, FavoritesActivity.class);
				startActivity(intent);
				return true;
			case R.id.highlighted:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Highlighted");
				}
				intent = new Intent(this, KingdomAnswer.class);
				startActivity(intent);
				return true;
			case R.id.notes:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Notes");
				}
				intent = new Intent(this, ThousandLeaneth.class);
				startActivity(intent);
				return true;

			case R.id.chapters:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Chap modal");
				}
				chapterModal.showChapterPicker(bookId, chapterCount, bookName);
				return true;
			case R.id.comen:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Show comments");
				}
				toggleComments();
				return true;
			case R.id.note:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Show notes");
				}
				toggleNotes();
				return true;
			case R.id.numbers:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Show numbers");
				}
				toggleNumbers();
				return true;

			case R.id.menu_settings:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Settings");
				}
                // Ajustes
                intent = new Intent(this, InhabitantsBlasphemeth.class);
                startActivity(intent);
                return true;
            case R.id.menu_ads:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Remove ads");
				}
				// Quitar anuncios
				intent = new Intent(this, DeclareSacrifice.class);
				startActivity(intent);
				return true;
			case R.id.text_size:
				if (analytics != null) {
					analytics.logEvent(context, "Chapter", "Top Menu", "Text size");
				}
				fontDialog.showFontDialog(verseNumber, bookId, chapterNumber,chapterCount, bookName, fromDaily);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Speech is released on every pause and rebuilt in onResume. The web banner is paused only
		// while the helper allows ads.
		releaseTts();
		if (bibleHelper.canShowAds(this) && iframeWebView != null) {
			iframeWebView.onPause();
		}
		if (admobBanner != null) {
			admobBanner.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if ( admobBanner!=null) {
			admobBanner.resume();
		}

		if (bibleHelper.canShowAds(this) && iframeWebView != null) {
			iframeWebView.onResume();
		}

		// This local prefs shadows the field. The audio settings are read from the default shared
		// preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		audioLanguage = prefs.getString("pref_audio_lang", getString(R.string.tts_lang));

		audioVoices = prefs.getString("pref_audio_voices", null);

		speechRate = prefs.getInt("pref_audio_speed", 0);
		speechPitch = prefs.getInt("pref_audio_voice", 0);
		// A stored 0 means unset, so speed 0 gives a rate of 1.1 and voice 0 gives a pitch of 0.8.
		// Other values are tenths, so 15 gives 1.5 and 12 gives 1.2.
		speechRate = (speechRate == 0) ? 1.1 : (float) speechRate / 10F;
		speechPitch = (speechPitch == 0) ? 0.8 : (float) speechPitch / 10F;

		// A new engine bound to the named engine package is created on every resume. onInit runs
		// later, so ttsReady, the language, pitch, voice and rate are in place only after it
		// reports SUCCESS.
		tts = new TextToSpeech(context.getApplicationContext(), new android.speech.tts.TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == android.speech.tts.TextToSpeech.SUCCESS) {
					ttsReady = true;
					try {
						Locale locale = new Locale(audioLanguage);
						tts.setLanguage(locale);
						tts.setPitch((float) speechPitch);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioVoices != null) {
							// A stored voice has six ';'-separated fields: name, locale as
							// language_COUNTRY, quality, latency, network flag, and a bracketed
							// comma list of features. For example, "v;en_US;400;200;false;[a,b]"
							// gives locale en_US and the features a and b. A name containing
							// "male" but not "female" adds "male", and one containing "female"
							// adds "female". Only a NullPointerException during setup is caught.
							if (audioVoices.contains(";")) {
								String[] voiceProp = audioVoices.split(";");
								String nameProp = voiceProp[0];
								String localeProp = voiceProp[1];
								String[] localeCountry = localeProp.split("_");
								Locale mLocale = new Locale(localeCountry[0], localeCountry[1]);
								int quality = Integer.parseInt(voiceProp[2]);
								int latency = Integer.parseInt(voiceProp[3]);
								boolean isNetWorkRequired = Boolean.parseBoolean(voiceProp[4]);
								String featuresProp = voiceProp[5].substring(1, voiceProp[5].length() - 1);
								Set<String> featuresPropSet = new HashSet<>(Arrays.asList(featuresProp.split(",")));
								if (voiceProp[0].contains("male") && !voiceProp[0].contains("female")) {
									featuresPropSet.add("male");
								} else if (voiceProp[0].contains("female")) {
									featuresPropSet.add("female");
								}
								Voice voice = new Voice(nameProp, mLocale , quality, latency, isNetWorkRequired, featuresPropSet);
								tts.setVoice(voice);
							}
						}
						tts.setSpeechRate((float) speechRate);
					} catch (NullPointerException e) {
					}
				}
			}
		}, "com.google.android.tts");

		// Listener to know when finish speaking
		speechListener = new SpeechProgressListener();
		tts.setOnUtteranceProgressListener(speechListener);

	}

	/**
	 * onDone arrives on a thread other than the UI thread, so the icon reset is posted with
	 * runOnUiThread. Verse texts are queued with the utterance id "id", while headings and
	 * silences carry no parameters.
	 */
	public class SpeechProgressListener extends UtteranceProgressListener {
		@Override
		public void onStart(String utteranceId) {
		}

		@Override
		public void onDone(String utteranceId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
				}
			});
		}

		@Override
		public void onError(String utteranceId) {
		}
	}

	/**
	 * Works as a toggle. If the engine is already speaking it stops and restores the icon;
	 * otherwise it queues the reference (book, chapter, verse number), one second of silence and
	 * the verse text. Nothing is queued before onInit succeeds or while search is active, but the
	 * low-volume warning is shown either way.
	 */
	public void speakVerse(String text, String number) {
		if (bibleHelper.isVolumeLow(context)) {
			bibleHelper.showMessage(context,findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
		}
		if (ttsReady && !searchActive ) {
			HashMap<String, String> utteranceParams = new HashMap<>();
			utteranceParams.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
			if (tts != null && tts.isSpeaking()) {
				tts.stop();
				soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
			}
			else {
				if (tts != null) {
					tts.speak(bookName + " " + chapterNumber + " " + number, TextToSpeech.QUEUE_ADD, null);
					tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
					tts.speak(text, TextToSpeech.QUEUE_ADD, utteranceParams);
					soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));

				}
			}
		}
	}

	/**
	 * Same toggle as speakVerse, but after the book and chapter heading it walks the cursor from
	 * its first row. It queues each row's "texto" column followed by 800 ms of silence, so a
	 * 3-verse chapter queues the heading, a 1 s pause, then verse and pause three times. The
	 * cursor is left positioned after its last row.
	 */
	public void speakChapter(Cursor cursor) {
		if (analytics != null) {
			analytics.logEvent(context, "Chapter", "TTS", bookName + " " +chapterNumber);
		}
		if (bibleHelper.isVolumeLow(context)) {
			bibleHelper.showMessage(context,findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
		}
		if (ttsReady && !searchActive) {
			HashMap<String, String> utteranceParams = new HashMap<>();
			utteranceParams.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
			if (tts != null && tts.isSpeaking()) {
				tts.stop();
				soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
			}
			else {
				soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
				tts.speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, null);
				tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
				if (cursor != null &&!cursor.isClosed()) {
					if (cursor.moveToFirst()) {
						while (true) {
							String text = cursor.getString(cursor.getColumnIndex("texto"));
							tts.speak(text, TextToSpeech.QUEUE_ADD, utteranceParams);
							tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
							if (!cursor.moveToNext())
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Saves the selected verse's id, list position, current background, number and text to
	 * preferences, where onColorMenuClick reads them. It then shows a bottom sheet inflated from
	 * forever_brethren on Lollipop and later, or from turned_trusted below that, and keeps it in
	 * bottomSheet for later dismissal.
	 */
	public void showMarkSheet(String verId, int position, int color, String verNumber, String verText) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ver_id_color", verId);
		editor.putInt("ver_position_color", position);
		editor.putInt("ver_prior_color", color);
		editor.putString("ver_number", verNumber);
		editor.putString("ver_text", verText);
		editor.apply();

		int layoutId;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			layoutId = R.layout.forever_brethren;
		} else {
			layoutId = R.layout.turned_trusted;
		}
		View bottomSheetLayout = getLayoutInflater().inflate(layoutId, null);
		bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
		bottomSheet.setContentView(bottomSheetLayout);
		bottomSheet.show();
	}

	/**
	 * Submitting sets searchActive and runs the adapter filter, whose query provider searches the
	 * chapter. Returning true tells the SearchView the query was handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		searchActive = true;
		verseAdapter.getFilter().filter(query);
		return true;
	}

	/**
	 * Returning false leaves typing to default handling, so filtering happens only on submit.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Hides the loading overlay and hands the new cursor to the adapter. swapCursor does not
		// close the old cursor; the loader manages that.
		loadingContainer.setVisibility(View.INVISIBLE);
		verseAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor when the loader resets so the adapter no longer reads from it.
		verseAdapter.swapCursor(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Speech is released here as well as on pause, so nothing plays while the screen is
		// hidden.
		releaseTts();
		super.onStop();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries AgainstThing.CONTENT_URI with no projection or selection arguments, passing the
		// chapter number in the selection argument and the book id in the sort-order argument, so
		// the provider must read them from those positions. args is ignored, so each restart uses
		// the current bookId and chapterNumber.
		Uri uri = AgainstThing.CONTENT_URI;
		String selChapter = String.valueOf(chapterNumber);
		String selBook = String.valueOf(bookId);

		return new CursorLoader(this, uri, null, selChapter, null, selBook);
	}
}
