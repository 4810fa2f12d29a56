/*
 * Tests the scheduled verse and toolbar parts of the app under Robolectric. These are the
 * broadcasts handled by MothersWicked, the alarm re-armed after boot, and the ThousandLikewise
 * service with its toolbar notification and audio-focus listener. The sql helper opens bible.db
 * directly, so tests can prepare the bless table and check it behind the app's back. alarms and
 * posted read the shadow AlarmManager and NotificationManager, and startToolbar inflates the
 * service's notification view into clickable buttons. Most steps send a broadcast or click and
 * then idle the main looper, because receivers and click handlers run on that looper.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.ExecutorService;

/** Daily verse notification, re-arm after boot, toolbar notification, verse after a call. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * This relative path is where the app's database file is opened during these tests, so sql and
     * the first-run test work on the same file the app uses.
     */
    private static final String DB = "data/data/matthew.henry.commentary/databases/bible.db";
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static int sql(String sql) {
        // Each call opens and closes its own connection, so no handle stays open between the app's
        // own queries.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor c = db.rawQuery(sql, null)) {
            // It returns the first column of the first row, or 0 when there is none. UPDATE and
            // DELETE statements therefore give 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            db.close();
        }
    }

    /** The daily alarm the app sets fires MothersWicked "1": the least sent verse, stored, counted, notified. */
    @Test
    public void dailyAlarmPostsLeastSentVerse() throws Exception {
        // Every bless row except id 7 gets sent = 3. The least-sent pick can then only be id 7,
        // which the app shows as Malachi 1:4.
        sql("UPDATE bless SET sent = 3 WHERE id <> 7"); // only Malachi 1:4 is unsent
        AppHelper.INSTANCE.scheduleAlarm(1, "8:00", app, "day", "MothersWicked", 1, "verTime");
        // Sending the scheduled PendingIntent does what the alarm firing would, and the idle then
        // lets MothersWicked handle it.
        alarms().peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        // The daily verse notification uses id 3010. Its content intent carries every extra the
        // verse image screen needs.
        Intent open = shadowOf(posted(3010).contentIntent).getSavedIntent();
        assertEquals(VerseImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Malachi 1:4", open.getStringExtra("b_name") + " " + open.getIntExtra("c_number", 0)
                + ":" + open.getIntExtra("v_number", 0));
        assertEquals(39, open.getIntExtra("b_id", 0));
        String text = open.getStringExtra("v_text");
        assertTrue(text.length() > 0);
        // The stored daily verse joins book id, another book number, chapter, verse, background,
        // chapter count, name and text with "|". Here that is "39|390|1|4|…|Malachi|text".
        assertEquals("39|390|1|4|" + open.getIntExtra("imgBg", -1) + "|" + open.getIntExtra("ChapQuant", 0)
                + "|Malachi|" + text, AppHelper.INSTANCE.getPreferences(app).getString("dailyVerse", ""));
        // Posting the verse adds one to its sent counter, from 0 to 1.
        assertEquals(1, sql("SELECT sent FROM bless WHERE id = 7"));

        // action "2" only re-arms the alarm, as the settings now ask (weekly)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verFreq", "week").apply();
        // Action "2" reads the frequency again from the default preferences and schedules one
        // alarm with a seven-day interval.
        app.sendBroadcast(new Intent(app, MothersWicked.class).setAction("2"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms().peekNextScheduledAlarm().interval);
        // Only one row has sent = 1, so action "2" picked and sent no verse.
        assertEquals(1, sql("SELECT count(*) FROM bless WHERE sent = 1")); // no second verse sent
    }

    /** Any broadcast to NumberAgainst sets the alarm again when one is due, none when the verse is off. */
    @Test
    public void bootRearmsDueAlarm() {
        // With the frequency "never", the boot broadcast leaves no alarm scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verFreq", "never").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(alarms().peekNextScheduledAlarm());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("verFreq", "week").putString("verTime", "7:30").apply();
        // With a weekly frequency set, the same broadcast schedules a weekly repeating alarm aimed
        // at MothersWicked.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
        assertEquals(MothersWicked.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private View startToolbar() {
        // startCommand runs the service's start path, which puts up the foreground notification
        // this helper reads.
        ThousandLikewise service = Robolectric.buildService(ThousandLikewise.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into a real view so the toolbar buttons can
        // be clicked in the test.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private Intent tap(View bar, int button) {
        bar.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        // The button's action starts its activity from the application context, so the application
        // shadow records it.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Each of the six toolbar buttons opens its screen; Daily opens the stored daily verse. */
    @Test
    public void toolbarButtonsOpenScreens() {
        // Setting bookTotal to 66 is what separates this test from the not-ready one, in which
        // buttons go to the splash screen.
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("bookTotal", 66).apply();
        app.sendBroadcast(new Intent(app, MothersWicked.class).setAction("1"));
        // Posting a daily verse first stores it, which gives the Daily button something to open
        // that can be compared with the notification.
        ShadowLooper.idleMainLooper();
        Intent notified = shadowOf(posted(3010).contentIntent).getSavedIntent();
        View bar = startToolbar();

        assertEquals(HomeActivity.class.getName(), tap(bar, R.id.btn_bible).getComponent().getClassName());
        assertEquals(FavoritesActivity.class.getName(), tap(bar, R.id.btn_favorites).getComponent().getClassName());
        assertEquals(ThousandLeaneth.class.getName(), tap(bar, R.id.btn_notes).getComponent().getClassName());
        Intent daily = tap(bar, R.id.btn_daily);
        assertEquals(VerseImageActivity.class.getName(), daily.getComponent().getClassName());
        for (String key : new String[]{"v_text", "b_name", "from"})
            assertEquals(notified.getStringExtra(key), daily.getStringExtra(key));
        // Different defaults (-1 and -2) make a key missing from either intent fail the check
        // instead of matching on the default.
        for (String key : new String[]{"v_number", "c_number", "b_id", "ChapQuant", "imgBg"})
            assertEquals(notified.getIntExtra(key, -1), daily.getIntExtra(key, -2));
        Intent random = tap(bar, R.id.btn_random);
        assertEquals(VerseImageActivity.class.getName(), random.getComponent().getClassName());
        // The random button sends no extras, so the verse screen picks its own verse.
        assertNull(random.getExtras());
        assertEquals(InhabitantsBlasphemeth.class.getName(), tap(bar, R.id.btn_settings).getComponent().getClassName());
    }

    /** Before the splash has set up the books, a button opens the splash with the action to do, once only. */
    @Test
    public void toolbarWhenNotReadyOpensSplash() {
        ThousandLikewise destroyed = Robolectric.buildService(ThousandLikewise.class).create().destroy().get();
        // Destroying the service shuts down its scheduler executor, which is read by reflection
        // because it is not exposed.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(destroyed, "scheduler")).isShutdown());
        Intent started = tap(startToolbar(), R.id.btn_notes);
        assertEquals(ProphetsAstonished.class.getName(), started.getComponent().getClassName());
        assertEquals("Notes", started.getStringExtra("Action"));
        // The requested action is also stored under ExtraData, so the splash can run it after
        // setup.
        assertEquals("Notes", AppHelper.INSTANCE.getPreferences(app).getString("ExtraData", ""));
        // Only one activity is started per tap, and the service destroyed earlier adds no second
        // one.
        assertNull(shadowOf(app).getNextStartedActivity()); // the destroyed service's buttons are gone
    }

    /** The first run's database object already gives blessings; with none in the table, no verse is posted. */
    @Test
    public void blessingOnFirstRunAndNoneWhenTableEmpty() {
        new File(DB).delete();
        // Removing isUpgraded and deleting the file make init build the database again as on a
        // first run.
        app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).edit().remove("isUpgraded").commit();
        BibleDatabase first = new BibleDatabase(app);
        first.init();
        first.open();
        // getRandomBlessing gives five rows from the newly built database.
        assertEquals(5, first.getRandomBlessing().size());
        // With the bless table empty, action "1" has no verse to pick and posts nothing under id
        // 3010.
        sql("DELETE FROM bless");
        app.sendBroadcast(new Intent(app, MothersWicked.class).setAction("1"));
        ShadowLooper.idleMainLooper();
        assertNull(posted(3010));
    }

    /** The toolbar service keeps audio focus: a call takes it for a while, and after the call the verse image opens. */
    @Test
    public void verseAfterCallOnlyWithCallerSetting() throws Exception {
        startToolbar();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener the service registered is taken from the last audio focus request and
        // called directly to simulate the call.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Both settings share one service. Each loop turn reads the next started activity, so a
        // turn never sees the previous turn's activity.
        for (boolean caller : new boolean[]{true, false}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_caller", caller).apply();
            audio.setMode(AudioManager.MODE_IN_CALL);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            // The service stores "phone" only after a delay. Polling 70 times at 100 ms waits up
            // to 7 s, which covers the service's 5 s delay.
            for (int i = 0; i < 70 && !AppHelper.INSTANCE.getAudioState(app).equals("phone"); i++) Thread.sleep(100);
            assertEquals("phone", AppHelper.INSTANCE.getAudioState(app)); // stored after the service's 5 s delay
            audio.setMode(AudioManager.MODE_NORMAL);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            // Regaining focus in normal mode sets the audio state back to "none" at once.
            assertEquals("none", AppHelper.INSTANCE.getAudioState(app));
            // The verse image opens after the call only when pref_caller is true. With it false,
            // nothing is started.
            Intent after = shadowOf(app).getNextStartedActivity();
            if (caller) assertEquals(VerseImageActivity.class.getName(), after.getComponent().getClassName());
            else assertNull(after);
        }
    }
}
