/*
 * Gathers app-wide helpers behind a single enum instance: preference reads and writes, starting
 * screens, the toolbar foreground service, the repeating daily-verse alarm, drawing and text
 * formatting, package and network checks, server posts through Volley and ad display. Most state
 * sits either in the private file returned by getPreferences or in the default preferences, so a
 * method that reads a key relies on other code having written it first. Server calls are
 * fire-and-forget, and their responses and errors are discarded. Ad methods check canShowAds
 * before loading or showing, and showExitAd counts exits before it closes every screen of the
 * task.
 */
package matthew.henry.commentary;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import pub.devrel.easypermissions.PermissionRequest;

/**
 * A single-element enum gives one shared instance through INSTANCE, so fields such as random are
 * shared by every caller.
 */
public enum AppHelper {
    INSTANCE;

    // Vendor screens that let the user allow the app to start on its own
    public final Intent[] autostartIntents = {
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")).setData(Uri.parse("mobilemanager://function/entry/AutoStart"))
    };

    // Vendor screens that edit the app's special permissions
    public final Intent[] permissionIntents = {
            new Intent("miui.intent.action.APP_PERM_EDITOR").setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"))
    };

    /**
     * Used only by getImageBackground to pick a background index.
     */
    private final Random random = new Random();

    // ---- preferences and app state

    public SharedPreferences getPreferences(Context context) {
        // This named file is separate from the default preferences. Keys such as isPurchased,
        // numRun and uid live here, while the pref_ settings, verFreq and verTime live in the
        // default file.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    public boolean isAnalyticsEnabled(Context context) {
        // Analytics counts as on when the setting was never saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_analytics", true);
    }

    public boolean isReady(Context context) {
        // A missing bookTotal reads as 0, so a fresh install is not ready until a positive count
        // is stored.
        return getPreferences(context).getInt("bookTotal", 0) > 0;
    }

    public void setActive(boolean active, Context context) {
        // This setter and the three below all write the same static flag, so whichever was called
        // last decides its value.
        JephthahSignify.isActive = active;
    }

    public void setHomeActive(boolean active, Context context) {
        JephthahSignify.isActive = active;
    }

    public void setAppRunning(Context context, boolean running) {
        JephthahSignify.isActive = running;
    }

    public void setTaskActive(Context context, boolean active) {
        JephthahSignify.isActive = active;
    }

    public void setServiceRunning(Context context, boolean running) {
        // apply writes to disk in the background, but the new value is visible at once to later
        // reads in this process.
        getPreferences(context).edit().putBoolean("serviceRunning", running).apply();
    }

    // A second copy of the launcher screen on top of a running task closes itself
    public boolean shouldClose(Activity activity) {
        Intent intent = activity.getIntent();
        // An activity that is the task root never closes here, even when it was launched from the
        // launcher.
        return !activity.isTaskRoot() && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction());
    }

    public boolean shouldTrackReferrer(Context context) {
        // Tracking stays wanted until some value is saved under installReferer; the stored value
        // itself is never checked.
        return !getPreferences(context).contains("installReferer");
    }

    public boolean hasVendorPermission(Context context) {
        // Only the stored value 1 counts; the default 0 or any other number reads as false.
        return getPreferences(context).getInt("chinesePermission", 0) == 1;
    }

    public boolean isFeatureEnabled(Context context, String feature) {
        // Any feature other than the exact string "str" reads the video key, so "vid" and "xyz"
        // both check video.
        return getPreferences(context).getInt(feature.equals("str") ? "store" : "video", 0) == 1;
    }

    public void setAdFlag(Context context, String flag) {
        getPreferences(context).edit().putString("adFlag", flag).apply();
    }

    public boolean isAdFree(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Either a purchase or the noBanner flag is enough to count as ad-free.
        return prefs.getBoolean("isPurchased", false) || prefs.getBoolean("noBanner", false);
    }

    public ArrayList<String> getDailyVerse(Context context) {
        // stored by MothersWicked: bookId|bookNumber|chapter|verse|image|chapters|bookName|text
        String daily = getPreferences(context).getString("dailyVerse", "");
        ArrayList<String> result = new ArrayList<>();
        // With nothing stored, the returned list is empty.
        if (!daily.equals("")) {
            // The limit of 8 keeps any extra '|' inside the last field, so a verse text that
            // contains '|' stays whole. A string with fewer than 8 fields makes the index reads
            // below throw ArrayIndexOutOfBoundsException.
            String[] parts = daily.split("\\|", 8);
            // The list is reordered to chapters, text, bookId, bookName, verse, chapter,
            // bookNumber, image, which are the stored indices 5, 7, 0, 6, 3, 2, 1, 4.
            result.addAll(Arrays.asList(parts[5], parts[7], parts[0], parts[6], parts[3], parts[2], parts[1], parts[4]));
        }
        return result;
    }

    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    public String toText(long value) {
        return String.valueOf(value);
    }

    // ---- screens and intents

    public void applyWindowStyle(Context context, Window window) {
        // The status bar color can only be set from API 21; older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
    }

    public void prepareActivity(Activity activity) {
        // While this activity is in front, the hardware volume keys adjust the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void finishScreen(Context context, String referrer) {
        // Returns to HomeActivity with the referrer in extra "Ref" and then finishes the caller.
        // The context must be an Activity, or the cast below throws ClassCastException.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("Ref", referrer);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    public void handleReturn(Activity activity, String referrer) {
        finishScreen(activity, referrer);
    }

    public void openVerse(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        // Hands the chosen verse to BreachMountains under the extra keys Book, Chap, ChapQuant,
        // BookName, Ver and Daily; code reading these extras has to use the same strings.
        Intent intent = new Intent(context, BreachMountains.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Ver", verse);
        intent.putExtra("Daily", daily);
        context.startActivity(intent);
    }

    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this be called from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openFeature(Context context, String feature) {
        Intent intent = new Intent(context, SaithFlour.class);
        intent.putExtra("whoUrl", feature);
        context.startActivity(intent);
    }

    public void rateApp(Context context) {
        // The market: scheme opens the store listing; if no installed app handles it,
        // startActivity throws ActivityNotFoundException.
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        // Below API 23 drawing over other apps needs no runtime grant, so true comes back at once.
        // Otherwise false means the settings screen was opened and the answer arrives later in the
        // fragment's onActivityResult with request code 5469.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return true;
        }
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), 5469);
        return false;
    }

    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        // Builds the EasyPermissions rationale dialog with the app's text, yes/no button labels
        // and popup theme.
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setRationale(context.getString(R.string.permissions_desc))
                .setPositiveButtonText(context.getString(R.string.exit_yes))
                .setNegativeButtonText(context.getString(R.string.exit_no))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    public int getShortcutVersion(Context context) {
        // Reads 0 when no shortcut number was ever stored.
        return getPreferences(context).getInt("shortcut", 0);
    }

    public boolean canInstallShortcut(Context context) {
        // True only when the current launcher accepts requests to pin shortcuts.
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    public void installShortcut(Context context, AnalyticsTracker tracker) {
        Intent launch = new Intent(context, ProphetsAstonished.class);
        launch.setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "home")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                .setIntent(launch)
                .build();
        // With a null callback nothing reports whether the user accepted the pin, and the next
        // lines run right after the request.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        // Copies the current shortcut number into ShorcutInstalled and logs the same number as the
        // event label.
        getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        tracker.logEvent(context, "Shortcut", "Install", String.valueOf(getShortcutVersion(context)));
    }

    public void logLaunch(Context context, AnalyticsTracker tracker, String feature) {
        // The event is labelled with the feature and the numRun count. The toolbar service is also
        // started on each launch when it is enabled.
        tracker.logEvent(context, "Launch", feature, String.valueOf(getPreferences(context).getInt("numRun", 0)));
        if (isToolbarEnabled(context)) {
            startToolbar(context);
        }
    }

    // ---- toolbar service

    public boolean isToolbarEnabled(Context context) {
        // The default for the stored toolbar key is a string resource parsed as an int, which
        // throws NumberFormatException if the resource is not numeric. The stored value must be 1
        // and pref_toolbar (default true) must be on.
        int toolbar = getPreferences(context).getInt("toolbar",
                Integer.parseInt(context.getString(R.string.toolbar_notification)));
        return toolbar == 1 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", true);
    }

    public void startToolbar(Context context) {
        // On API 26 and above the service has to call startForeground soon after starting;
        // ContextCompat uses plain startService on older versions.
        ContextCompat.startForegroundService(context, new Intent(context, ThousandLikewise.class));
    }

    public void setUpService(Service service) {
        // Both trackers get the application context rather than the service itself.
        AnalyticsTracker.INSTANCE.initFirebase(service.getApplicationContext());
        AnalyticsTracker.INSTANCE.initFacebook(service.getApplicationContext());
    }

    public void setUpServiceExtras(Service service) {
        // Re-arms the alarm only when a day or week frequency is stored.
        if (needsAlarm(service)) {
            scheduleAlarm(service);
        }
    }

    public String getAudioState(Context context) {
        // Reads "none" until some state has been saved.
        return getPreferences(context).getString("audioState", "none");
    }

    public void setAudioState(Context context, String state) {
        getPreferences(context).edit().putString("audioState", state).apply();
    }

    public boolean isCallState(int normalMode) {
        // Compares the current audio mode with the value the caller passes as normal, so any other
        // mode, such as an in-call mode, returns true.
        AudioManager audioManager = (AudioManager) JephthahSignify.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getMode() != normalMode;
    }

    // After a call a verse is shown when the caller setting is on
    public void restoreAfterCall(Context context) {
        // The pref_caller setting counts as on when it was never saved.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_caller", true)) {
            Intent intent = new Intent(context, VerseImageActivity.class);
            // NEW_TASK is needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // ---- daily verse alarm

    public String defaultTime() {
        // "H:mm" text in 24-hour form, parsed by scheduleAlarm.
        return "8:00";
    }

    /**
     * Saves the time under key and the frequency under verFreq, then arms a repeating broadcast to
     * a receiver class in this package. The PendingIntent is told apart by id and action, so
     * calling again with the same pair replaces the earlier alarm.
     */
    public void scheduleAlarm(int id, String time, Context context, String frequency, String receiver, int action, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, time).putString("verFreq", frequency).apply();
        Intent intent = new Intent();
        // receiver is a simple class name, e.g. "MothersWicked" becomes
        // matthew.henry.commentary.MothersWicked.
        intent.setClassName(context, AppHelper.class.getPackage().getName() + "." + receiver);
        intent.setAction(String.valueOf(action));
        // FLAG_UPDATE_CURRENT reuses a matching pending intent, and from API 31 a mutability flag
        // such as FLAG_IMMUTABLE is required.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first clears any earlier schedule, so a frequency other than day or week
        // leaves no alarm at all.
        alarmManager.cancel(pending);
        if (frequency.equals("day") || frequency.equals("week")) {
            // The time must contain a colon with digits on both sides; otherwise the reads below
            // throw ArrayIndexOutOfBoundsException or NumberFormatException.
            String[] parts = time.split(":");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            calendar.set(Calendar.SECOND, 0);
            // A time that has already passed today moves the first run to tomorrow, e.g. at 9:30 a
            // time of 8:00 first fires tomorrow at 8:00.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            // A week is seven times INTERVAL_DAY, that is 604800000 ms.
            long interval = frequency.equals("day") ? AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY * 7;
            // RTC_WAKEUP wakes the device at the wall-clock time; from API 19 repeating alarms are
            // delivered inexactly.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pending);
        }
    }

    public void scheduleAlarm(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Reschedules from the saved settings with id 1, receiver MothersWicked and action 1,
        // defaulting to daily at 8:00; the same id and action replace the previous alarm.
        scheduleAlarm(1, settings.getString("verTime", defaultTime()), context,
                settings.getString("verFreq", "day"), "MothersWicked", 1, "verTime");
    }

    public boolean needsAlarm(Context context) {
        String frequency = PreferenceManager.getDefaultSharedPreferences(context).getString("verFreq", "");
        // A missing verFreq reads as an empty string, so no alarm is needed.
        return frequency.equals("day") || frequency.equals("week");
    }

    public boolean isScheduleDue(Context context) {
        return needsAlarm(context);
    }

    public void runScheduledTask(Context context) {
        Intent intent = new Intent(context, MothersWicked.class);
        // Sends the same action "1" that the alarm uses, so the receiver handles it like a timed
        // trigger.
        intent.setAction("1");
        context.sendBroadcast(intent);
    }

    public boolean canNotify(Context context) {
        // False when the user has turned off this app's notifications.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // ---- messages, views and drawing

    public void showMessage(Context context, View view, String text, String length) {
        // Any length other than "LONG" gives a short Snackbar.
        Snackbar.make(view, text, length.equals("LONG") ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    public void animateBackground(Context context, final View view, int colorFrom, int colorTo, int duration, int delay) {
        // ArgbEvaluator blends each color channel separately, so a fade passes through mixed
        // colors instead of stepping through the integer values between the two ints.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast unboxes the Integer that the evaluator produces.
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void animateView(View view, int duration) {
        // Alpha is set to 0 first, so the view starts invisible even if it was already showing;
        // the fade then starts on its own.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration);
    }

    public View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        // For example, a first visible position of 10 with 5 children covers positions 10 to 14.
        int last = first + listView.getChildCount() - 1;
        if (position < first || position > last) {
            // Off-screen positions get a new view built by the adapter that is not attached to the
            // list, so changing it does not show on screen.
            return listView.getAdapter().getView(position, null, listView);
        }
        // Visible rows are children counted from the first visible position, e.g. position 12 with
        // first 10 is child 2.
        return listView.getChildAt(position - first);
    }

    public int dpToPx(Context context, float dp) {
        // The cast truncates, e.g. 3.3 dp at density 1.5 is 4.95 and becomes 4 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        // Also truncated, e.g. 5 px at density 2.0 gives 2 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public float getTextSize(int baseSize, String text) {
        // Shorter texts get a bigger size: over 150 characters keep the base, 81 to 150 add 3, and
        // up to 80 add 6, e.g. base 14 with 100 characters gives 17.
        if (text.length() > 150) {
            return baseSize;
        }
        return text.length() > 80 ? baseSize + 3 : baseSize + 6;
    }

    public boolean isVolumeLow(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Integer division: with a maximum of 15 the limit is 3, so volumes 0 to 2 count as low.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4;
    }

    public int getImageBackground(Context context) {
        // Returns 0 to 5, one index for each of the six images in getImage.
        return random.nextInt(6);
    }

    public Drawable getImage(Context context, int index) {
        int[] images = {R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4, R.drawable.bg_5, R.drawable.bg_6};
        // An index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        return ContextCompat.getDrawable(context, images[index]);
    }

    public Bitmap toBitmap(Drawable drawable) {
        // Works only for a BitmapDrawable; any other drawable throws ClassCastException.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    public Bitmap getViewBitmap(View view) {
        // The view must be laid out already, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Saves the picture in the app's cache and hands it on through the FileProvider
    public Uri saveShareImage(Context context, Bitmap bitmap, boolean withPermission, String title,
                              String description, String fileName, String folder, boolean jpeg) {
        File dir = new File(context.getCacheDir(), "images");
        // A folder that already exists is fine, because the result of mkdirs is not checked.
        dir.mkdirs();
        // The same fileName overwrites the earlier picture, which is written as JPEG at quality
        // 90.
        File file = new File(dir, fileName + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On a write error the caller receives null instead of a URI.
            return null;
        }
        // The authority, package name plus ".fileprovider", has to match a declared FileProvider
        // whose paths include the cache images folder; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    // ---- text

    // The stored text is plain: no decoding
    public String decodeText(String text, String key) {
        return text;
    }

    public String getTextKey(Context context) {
        // The package name serves as the key, the font name and the translation in the methods
        // below.
        return context.getPackageName();
    }

    public String formatText(String text, String fontName) {
        return decodeText(text, fontName);
    }

    public String getFontName(Context context) {
        return getTextKey(context);
    }

    public String getTranslation(Context context) {
        return getTextKey(context);
    }

    public String localizeBookName(String bookName, String translation) {
        return decodeText(bookName, translation);
    }

    public int getBookNameMode(Context context) {
        return getPreferences(context).getInt("bookNameMode", 0);
    }

    public String formatBookName(String bookName, int mode) {
        // Mode 1 uppercases using the device locale; any other mode returns the name unchanged.
        return mode == 1 ? bookName.toUpperCase(Locale.getDefault()) : bookName;
    }

    public String digitsOnly(String text) {
        // Removes every non-digit, e.g. "Psalm 23:1" becomes "231".
        return text.replaceAll("\\D", "");
    }

    public CharSequence colorSymbol(String text, String symbol, int color) {
        SpannableString span = new SpannableString(text);
        // Each search starts after the end of the previous match, so overlapping matches are
        // skipped, e.g. "**" in "***" colors only the first two characters.
        int start = text.indexOf(symbol);
        while (start >= 0) {
            span.setSpan(new ForegroundColorSpan(color), start, start + symbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf(symbol, start + symbol.length());
        }
        return span;
    }

    public String formatDate(String date) {
        try {
            // Parses the stored "yyyy-MM-dd HH:mm:ss" form and formats it in the device locale
            // with a medium date and short time; unparseable input comes back unchanged.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public String buildShareText(Context context, String target, String bookName, String chapter, String verse, String text) {
        // For example, text "In the beginning", Genesis, chapter 1 and verse 1 give "\"In the
        // beginning\" Genesis 1:1".
        String share = "\"" + text + "\" " + bookName + " " + chapter + ":" + verse;
        // Only the "FB" target gets the bare quote; any other target also gets the app name and
        // the store link on a new line.
        if (target.equals("FB")) {
            return share;
        }
        return share + "\n" + context.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public String getLanguageName(String code) {
        // The code is read as a language, e.g. "es" gives that language's name in the device
        // locale.
        return new Locale(code).getDisplayName();
    }

    // ---- device, packages and network

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 only checks that the package exists; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isInstagramAvailable(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isFacebookAvailable(Context context) {
        // True when any one of the four listed packages is present.
        return isPackageInstalled(context, "com.facebook.katana") || isPackageInstalled(context, "com.facebook.orca")
                || isPackageInstalled(context, "com.facebook.android") || isPackageInstalled(context, "com.facebook.lite");
    }

    public int getSocialFlag(int network, Context context) {
        String[] packages = {"com.facebook.katana", "com.twitter.android", "com.instagram.android", "com.whatsapp", "com.android.chrome"};
        // network is 1-based, so 1 picks the first entry and 5 the last; 0 or a value above 5
        // throws ArrayIndexOutOfBoundsException.
        return isPackageInstalled(context, packages[network - 1]) ? 1 : 0;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return info != null && info.isConnected();
    }

    public String getAppName() {
        return JephthahSignify.getAppContext().getString(R.string.app_name);
    }

    public String getVersion() {
        // This is the Android release string, not the app's version.
        return Build.VERSION.RELEASE;
    }

    public String getCountry(Context context) {
        // The country comes from the configuration's primary locale.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public int getVersionCode(Context context) {
        try {
            // Falls back to 0 when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public int getBuildNumber(Context context) {
        return getVersionCode(context);
    }

    public String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getSource(Context context) {
        // Returns null when no installer was recorded for this package.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public String getDeviceId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The first call creates a random UUID and saves it, and later calls return that same
        // value until app data is cleared.
        if (!prefs.contains("uid")) {
            prefs.edit().putString("uid", UUID.randomUUID().toString()).apply();
        }
        // apply has already put the value in memory, so reading it right after the write returns
        // it.
        return prefs.getString("uid", "");
    }

    public String getUid(Context context) {
        return getDeviceId(context);
    }

    public boolean isDebug(Context context) {
        // The FLAG_DEBUGGABLE bit is set for debuggable builds.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isEmulator(Context context) {
        // Checks well-known emulator build strings; a match on any one of the three is enough.
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator") || Build.PRODUCT.contains("sdk");
    }

    public String encode(String text) {
        // NO_WRAP keeps the output on one line with no newline characters.
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    // ---- server

    private void post(Context context, String path, final Map<String, String> params) {
        // path is appended directly, so the resource has to end with a slash for a path like
        // "api/sync/" to join correctly.
        String url = context.getString(R.string.server_url) + path;
        // Both listeners are empty, so the reply and any error are dropped.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends this map as the form-encoded POST body.
                return params;
            }
        };
        // Each call builds a new request queue just for this request.
        Volley.newRequestQueue(context).add(request);
    }

    public void registerAppActivity(Context context) {
        Map<String, String> params = new HashMap<>();
        // The device id is sent Base64-encoded under "request".
        params.put("request", encode(getDeviceId(context)));
        params.put("package", context.getPackageName());
        // timesApp reads 0 when it was never stored.
        params.put("runs", String.valueOf(getPreferences(context).getInt("timesApp", 0)));
        post(context, "api/activity/", params);
    }

    public void syncData(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("request", encode(getDeviceId(context)));
        params.put("purchased", String.valueOf(getPreferences(context).getBoolean("isPurchased", false)));
        params.put("toolbar", String.valueOf(isToolbarEnabled(context)));
        post(context, "api/sync/", params);
    }

    // Keeps the picture of the day in the app's cache
    public void cacheDayImage(final Context context) {
        // For example, the name becomes server_url + "a/" + package name + ".day.jpg".
        String url = context.getString(R.string.server_url) + "a/" + context.getPackageName() + ".day.jpg";
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Every successful download overwrites day.jpg in the cache.
                try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "day.jpg"))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // A failed download leaves any earlier day.jpg in place, since the error listener does
        // nothing.
        Volley.newRequestQueue(context).add(request);
    }

    // ---- ads

    public boolean canShowAds(Context context) {
        // Ads need both a network connection and a user who is not ad-free.
        return isNetworkAvailable(context) && !isAdFree(context);
    }

    // Native ad order: 0/1 Facebook first, 2 AdMob first, 3 web banner (remote "nat")
    public int getAdNetwork(Context context) {
        return getPreferences(context).getInt("nat", 1);
    }

    // 1 = AdMob unified native ads (remote "natives")
    public int getAdmobNativeMode(Context context) {
        return getPreferences(context).getInt("natives", 1);
    }

    public com.facebook.ads.InterstitialAd loadInterstitial(Context context) {
        // Each enabled network loads its own ad, and the Facebook ad only loads when one of its
        // apps is installed.
        if (canShowAds(context)) {
            if (JephthahSignify.admobEnabled) {
                AdmobInterstitialAds.INSTANCE.loadAdUnit(context.getString(R.string.admob_inter_next), context);
            }
            if (JephthahSignify.facebookEnabled && isFacebookAvailable(context)) {
                FacebookInterstitialAds.INSTANCE.loadInterstitial(context);
            }
        }
        // Returns the Facebook interstitial field even when nothing was loaded on this call.
        return FacebookInterstitialAds.INSTANCE.interstitialAd;
    }

    public void showInterstitial(AnalyticsTracker tracker, Context context, Activity activity) {
        // AdMob is tried first, and Facebook is shown only when AdMob had nothing loaded. The
        // event below is logged even when no ad was shown.
        if (canShowAds(context) && !AdmobInterstitialAds.INSTANCE.showIfLoaded(context)) {
            FacebookInterstitialAds.INSTANCE.show(context);
        }
        tracker.logEvent(context, "Interstitial", "Show", activity.getLocalClassName());
    }

    // The exit ad comes every exitCount-th exit
    public void showExitAd(int exitCount, Context context) {
        // The counter lasts across launches, e.g. with exitCount 3 the ad shows on exits 3, 6 and
        // 9; an exitCount of 0 makes the modulo throw ArithmeticException.
        int exits = getPreferences(context).getInt("exitTimes", 0) + 1;
        getPreferences(context).edit().putInt("exitTimes", exits).apply();
        if (exits % exitCount == 0) {
            // The context must be an Activity for this cast and for finishAffinity below.
            showInterstitial(AnalyticsTracker.INSTANCE, context, (Activity) context);
        }
        // Clears the running flag before finishing every activity of the task.
        setAppRunning(context, false);
        ((Activity) context).finishAffinity();
    }
}
