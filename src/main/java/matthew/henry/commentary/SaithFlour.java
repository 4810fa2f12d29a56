/*
 * Shows a remote page in a WebView. The page path comes from the "whoUrl" extra, which also picks
 * the toolbar title and the analytics screen name. When the network is up, the activity loads
 * server_url + key + "/"; otherwise it shows a no-internet message. JavaScript dialogs are
 * suppressed, a progress bar follows each page load, and mailto, tel, sms and map links are handed
 * to other apps instead of being loaded. Back steps through the WebView history before leaving the
 * activity.
 */
package matthew.henry.commentary;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SaithFlour extends BaseActivity {
	private WebView webView;
	private String url;
	private Context context;
	private TextView titleView;
	private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
	private final AppHelper utils = AppHelper.INSTANCE;

	/**
	 * Goes back one page while the WebView has history, and only closes the activity once that
	 * history is exhausted.
	 */
	public void onBackPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.according_pharaoh);

		// Kept so the later network checks in onPause and onResume have a context.
		context = this;
		final ProgressBar progressBar = findViewById(R.id.progress_bar);
		// Starts hidden at 0; onPageStarted makes it visible once a load begins.
		progressBar.setVisibility(View.GONE);
		progressBar.setProgress(0);
		webView = findViewById(R.id.browser_view);

		utils.applyWindowStyle(context, getWindow());

		androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			// The custom title view is inflated without a parent, and titleView is assigned only
			// here, inside the action bar branch.
			@SuppressLint("InflateParams") View customView = LayoutInflater.from(this).inflate(R.layout.parents_twenty, null);
			titleView = customView.findViewById(R.id.toolbar_title);
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("whoUrl");
			if (url != null) {
				int title;
				// The key chooses the title: "str" gives the store title, "vid" the video title,
				// and anything else the default. The same key becomes the path segment loaded at
				// the end of onCreate, so "vid" loads server_url + "vid/".
				switch (url) {
					case "str":
						title = R.string.store;
						break;
					case "vid":
						title = R.string.video;
						break;
					default:
						title = R.string.title;
						break;
				}
				if (analytics != null)
					analytics.trackScreen(this, url);
				titleView.setText(getResources().getString(title));
			}
		}

		// Uses a hardware layer from API 19 upward and a software layer on older devices.
		if (Build.VERSION.SDK_INT >= 19)
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		else
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		WebSettings webSettings = webView.getSettings();

		// Each JavaScript dialog is cancelled and reported as handled, so no dialog appears. The
		// page sees a cancelled result: confirm gets false and prompt gets null.
		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				result.cancel();
				return true;
			}

			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				result.cancel();
				return true;
			}

			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				result.cancel();
				return true;
			}

			// Progress runs 0–100 for the current load; visibility is handled by the WebViewClient
			// below.
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				progressBar.setProgress(progress);
			}
		});

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setSupportMultipleWindows(false);

		// onPageStarted resets the bar to 0 and shows it, and onPageFinished hides it, so each
		// navigation shows a fresh bar.
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				webView.requestFocus();
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
			}

			// Returning true stops the WebView from loading the URL. The checks are separate ifs,
			// so a URL that matches none of them returns false and loads normally.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// Null mailto fields become empty strings, so the email intent always carries all
				// three extras.
				if (MailTo.isMailTo(url)) {
					MailTo mt = MailTo.parse(url);
					String mailTo = (mt.getTo() != null) ? mt.getTo() : "";
					String mailSubject = (mt.getSubject() != null) ? mt.getSubject() : "";
					String mailBody = (mt.getBody() != null) ? mt.getBody() : "";
					Intent sendEmail = new Intent(Intent.ACTION_SEND);
					sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
					sendEmail.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
					sendEmail.putExtra(Intent.EXTRA_TEXT, mailBody);
					sendEmail.setType("message/rfc822");
					// If no email app exists, the exception is only printed. The link still counts
					// as handled, so the WebView does not try to load mailto itself.
					try {
						startActivity(Intent.createChooser(sendEmail, "Send email using:"));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					handled = true;
				}

				if (url.startsWith("tel:")) {
					Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						startActivity(call);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					handled = true;
				}

				if (url.startsWith("sms:") || url.startsWith("smsto:")) {
					Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(send);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					handled = true;
				}

				// whatsapp: links are swallowed: nothing is launched and nothing is loaded.
				if (url.startsWith("whatsapp:"))
					handled = true;

				if (url.startsWith("map:")) {
					url = "http://maps.google.com/maps?q=" + url.substring(4);
					Intent viewMap = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(viewMap);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					handled = true;
				}
				return handled;
			}
		});

		// Loads only when both the network is up and a key was supplied; a null key shows the
		// no-internet message even when online.
		if (utils.isNetworkAvailable(context) && url != null)
			webView.loadUrl(context.getResources().getString(R.string.server_url) + url + "/");
		else
			utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.no_internet)), "LONG");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroys the WebView when the activity goes away, releasing its page and resources.
		if (webView != null)
			webView.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes the activity, and the item is still passed on to super.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and resumed only while the network is reported available.
		if (utils.isNetworkAvailable(context) && webView != null)
			webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (utils.isNetworkAvailable(context) && webView != null)
			webView.onResume();
	}
}
