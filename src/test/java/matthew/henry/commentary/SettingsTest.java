/*
 * Robolectric tests of the settings fragment hosted by InhabitantsBlasphemeth, and of
 * VineyardsIniquity, which opens it from the notification. Each test flips preferences through the
 * fragment's Preference objects and checks the effects in Robolectric shadows. These effects are
 * services started and stopped, permission requests, the night mode, the speech language and voice
 * lists, and alarm scheduling. The default night mode is static, so tearDown resets it after every
 * test.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/** The settings screen, and settings opened from the notification. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The default night mode is process-wide and outlives a test, so it is restored for the
        // tests that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private SettingsFragment openSettings() {
        ActivityController<InhabitantsBlasphemeth> c = Robolectric.buildActivity(InhabitantsBlasphemeth.class).setup();
        AppTestSupport.idle();
        // The fragment is attached in android.R.id.content, where it is looked up after the looper
        // idles.
        return (SettingsFragment) c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Switches of the settings screen: toolbar service, caller, night mode, a permission, the lists of TTS, subscribe. */
    @Test
    public void settingsSwitchesAct() {
        // Only en-US is registered with the shadow engine, which the "fr" check below relies on.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg#male_1-local", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
        SettingsFragment f = openSettings();

        ((TwoStatePreference) f.findPreference("pref_toolbar")).setChecked(false);
        // Unchecking stops the ThousandLikewise service, and checking it again starts it.
        assertEquals(ThousandLikewise.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ((TwoStatePreference) f.findPreference("pref_toolbar")).setChecked(true);
        assertEquals(ThousandLikewise.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ((TwoStatePreference) f.findPreference("pref_caller")).setChecked(false);
        // With the caller off, both permission preferences are hidden.
        assertFalse(f.findPreference("pref_perm_state").isVisible());
        assertFalse(f.findPreference("pref_perm_overlay").isVisible());

        ((TwoStatePreference) f.findPreference("pref_night_mode")).setChecked(true);
        // Night mode is stored as "modType" 2, the same value the notification test stores.
        assertEquals(2, AppHelper.INSTANCE.getPreferences(app).getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        ((TwoStatePreference) f.findPreference("pref_perm_location")).setChecked(true);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(f.getActivity()).getLastRequestedPermission().requestedPermissions[0]);

        // the engine reports ready: the lists are the engine's languages (language-only locales) and voices
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference lang = f.findPreference("pref_audio_lang");
        // Language entries are reduced to language codes, so Locale.US appears as "en".
        assertTrue(Arrays.asList(lang.getEntryValues()).contains("en"));
        assertFalse(Arrays.asList(lang.getEntryValues()).contains("fr"));
        ListPreference voices = f.findPreference("pref_audio_voices");
        // The voice label is the locale followed by the part of the voice name after '#', with '_'
        // and '-' shown as spaces.
        assertEquals("en_US (male 1 local)", String.valueOf(voices.getEntries()[0]));

        f.findPreference("pref_subscribe").performClick();
        assertEquals(DeclareSacrifice.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns, in milliseconds, the next time the clock shows hour:minute, today or tomorrow.
     */
    private long nextAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow; for example, 21:15 checked at 22:00 gives
        // tomorrow at 21:15.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    /** Daily verse every day / week at the stored or picked time; never cancels the alarm. */
    @Test
    public void dailyVerseFrequencyAndTime() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "21:15").apply();
        SettingsFragment f = openSettings();
        ListPreference freq = f.findPreference("pref_daily_verses");

        // Value "1" schedules a weekly repeat at the stored time.
        freq.setValue("1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
        // Compared in whole seconds, so sub-second differences from the clock cannot fail the
        // check.
        assertEquals(nextAt(21, 15) / 1000, alarm.triggerAtTime / 1000);
        assertEquals(MothersWicked.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        freq.setValue("0");
        f.findPreference("btnDateFilter").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 6:05 is picked and confirmed; the schedule switches to daily because "0" was set.
        picker.updateTime(6, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only one alarm remains, so rescheduling replaced the earlier one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(nextAt(6, 5) / 1000, alarm.triggerAtTime / 1000);
        // The time is stored unpadded, as "6:5".
        assertEquals("6:5", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", ""));

        freq.setValue("2");
        // With value "2", no alarm remains scheduled and needsAlarm reports false.
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(AppHelper.INSTANCE.needsAlarm(app));
    }

    /** VineyardsIniquity applies the stored night mode and opens the settings. */
    @Test
    public void notificationOpensSettingsInStoredMode() {
        // modType 2 is the night value, as stored by the night-mode switch.
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("modType", 2).apply();
        Robolectric.buildActivity(VineyardsIniquity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(InhabitantsBlasphemeth.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
