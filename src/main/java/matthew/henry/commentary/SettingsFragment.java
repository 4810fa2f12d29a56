/*
 * Drives a settings screen: it loads one of two preference XML layouts by API level, then hides or
 * checks entries based on values in the app's own preference store. It reacts to each changed key
 * in onSharedPreferenceChanged by requesting permissions, starting or stopping the toolbar
 * service, flipping night mode or rescheduling the daily alarm. A text-to-speech engine created in
 * onCreatePreferences calls back into onInit, which fills the language and voice lists from what
 * the engine reports. The daily time is edited with the system TimePickerDialog, which returns
 * through onTimeSet, or on API 21 to 23 with a spinner dialog that schedules directly. Permission
 * outcomes come back through EasyPermissions and onActivityResult, which turn the matching switch
 * off when access was not given.
 */
package matthew.henry.commentary;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The fragment is its own listener for preference changes, the time picker, TTS initialisation and
 * permission results, so all those callbacks share the fields below and run on the same instance.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener,
        TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    // Entry of a list preference: stored value and display label
    static class ListEntry implements Comparable<ListEntry> {
        private String value;
        private String label;

        ListEntry(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Both sorts in this class pass LABEL_COMPARATOR explicitly, so this natural ordering is
         * not what orders the lists.
         */
        @Override
        public int compareTo(ListEntry another) {
            return 0;
        }

        /**
         * Orders entries by label without regard to case, so "german" sorts after "English";
         * values play no part in the order.
         */
        public static Comparator<ListEntry> LABEL_COMPARATOR = new Comparator<ListEntry>() {
            @Override
            public int compare(ListEntry e1, ListEntry e2) {
                return e1.getLabel().toUpperCase().compareToIgnoreCase(e2.getLabel().toUpperCase());
            }
        };
    }

    /**
     * Kept as fields because the permission callbacks and onActivityResult uncheck them after the
     * user refuses access.
     */
    private TwoStatePreference statePermPref;
    private TwoStatePreference overlayPermPref;
    private TwoStatePreference locationPermPref;
    /**
     * Holds the alarm time as "hour:minute" text read from the "verTime" key; "0:00" is treated as
     * unset and replaced with the helper's default.
     */
    private String dailyTime;
    /**
     * Set in onAttach and cleared in onDetach; onCreatePreferences falls back to the application
     * context when it is still null.
     */
    private Context context;
    private Activity activity;
    /**
     * Created in onCreatePreferences and released with stop and shutdown in onPause,
     * onDestroyView, onDestroy and onDetach.
     */
    private TextToSpeech tts;
    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    private SharedPreferences sharedPrefs;
    /**
     * 1 means day mode and 2 night mode; loaded from "modType" with default 1 and flipped each
     * time the night-mode switch changes.
     */
    int nightModeType;

    private final AppHelper alarmHelper = AppHelper.INSTANCE;
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    /**
     * Becomes true as soon as one of the helper's autostart intents resolves to an activity on
     * this device.
     */
    private boolean autostartAvailable = false;

    /**
     * Called from onInit once the engine is ready, and fills both the language list and the voice
     * list from the engine's answers.
     */
    private void populateLanguages() {
        List<ListEntry> listEntries = new ArrayList<>();

        // all available languages
        Locale[] locales = Locale.getAvailableLocales();

        for (Locale locale : locales) {
            // are the languages used for TTS (Text To Speech)
            if (tts == null || tts.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE) {
                continue;
            }

            String displayName = locale.getDisplayName();
            // Upper-cases only the first character of the display name, so a name such as
            // "français" is shown as "Français".
            displayName = displayName.substring(0, 1).toUpperCase() + displayName.substring(1);
            // The stored value is Locale.toString(), for example "fr" or "fr_FR", which is the
            // format later split on "_" when voices are filtered.
            listEntries.add(new ListEntry(String.valueOf(locale), displayName));
        }

        // sort entries by name
        Collections.sort(listEntries, ListEntry.LABEL_COMPARATOR);

        // Both arrays are filled from the same sorted list, so entries[i] and entryValues[i]
        // always describe the same locale.
        int listSize = listEntries.size();

        CharSequence[] entries = new CharSequence[listSize];
        CharSequence[] entryValues = new CharSequence[listEntries.size()];
        for (int i = 0; i < listSize; i++) {
            entries[i] = listEntries.get(i).label;
            entryValues[i] = listEntries.get(i).value;
        }

        // With no usable language the preference keeps whatever entries and enabled state its XML
        // gave it.
        if (listSize > 0) {
            audioLangPref.setEntries(entries);
            audioLangPref.setEntryValues(entryValues);
            audioLangPref.setEnabled(true);
        }

        // set default translation
        String selected = sharedPrefs.getString("pref_audio_lang", null);
        // The resource default is written only when nothing is stored yet, so a language the user
        // already picked is kept.
        if (selected == null) {
            audioLangPref.setValue(getString(R.string.tts_lang));
        }

        // Voice objects come from the API 21 TextToSpeech API; without an engine or voices the
        // voice list is hidden instead of being filled.
        if (tts != null && tts.getVoices() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ListEntry> listVoiceEntries = new ArrayList<>();

            // all available voices
            Set<Voice> voices = tts.getVoices();

            for (Voice voice : voices) {
                // The chosen language is cut to its part before "_", so "en_US" becomes "en" and
                // every English voice, whether "en_GB" or "en_US", passes the prefix test below.
                String lang = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("pref_audio_lang", getString(R.string.tts_lang));
                if (lang.contains("_")) {
                    String[] q = lang.split("_");
                    lang = q[0];
                }
                if (voice.getLocale().toString().startsWith(lang)) {
                    // The stored value packs name, locale, quality, latency, network flag and
                    // features separated by ";", while the label is just the voice name.
                    String voiceDetail = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures();
                    listVoiceEntries.add(new ListEntry(voiceDetail, voice.getName()));
                }
            }

            Collections.sort(listVoiceEntries, ListEntry.LABEL_COMPARATOR);

            int listSizeVoices = listVoiceEntries.size();
            CharSequence[] entriesVoices = new CharSequence[listSizeVoices];
            CharSequence[] entryValuesVoices = new CharSequence[listVoiceEntries.size()];

            // The three checks run in order, each on the text the previous one produced. For a
            // name "en-us-x-abc#male_1-local" the "#" branch gives "en_US (" plus
            // getLanguageName("male 1 local") plus ")", and that result contains no further "-x-".
            for (int i = 0; i < listSizeVoices; i++) {
                String voicesTranslated = listVoiceEntries.get(i).label;
                if (voicesTranslated.contains("#")) {
                    String[] q = voicesTranslated.split("#");
                    voicesTranslated = q[1].replace("_", " ").replace("-", " ");
                    q = q[0].split("-");
                    voicesTranslated = q[0] + "_" + q[1].toUpperCase() + " (" + alarmHelper.getLanguageName(voicesTranslated) + ")";
                }
                // For "en-us-x-abc-local" the part after "-x-" becomes "abc local" and is passed
                // to getLanguageName, giving "en_US (…)".
                if (voicesTranslated.contains("-x-")) {
                    String[] q = voicesTranslated.split("-x-");
                    String variant = q[1].replace("-", " ");
                    q = q[0].split("-");
                    voicesTranslated = q[0] + "_" + q[1].toUpperCase() + " (" + alarmHelper.getLanguageName(variant) + ")";
                }
                // Plain hyphenated names are reshaped only when they have two or three parts:
                // "de-de" becomes "de (" plus getLanguageName("de") plus ")", and "a-b-c" becomes
                // "a_b (" plus getLanguageName("c") plus ")"; other counts stay unchanged.
                if (voicesTranslated.contains("-")) {
                    String[] q = voicesTranslated.split("-");
                    if (q.length == 2) {
                        voicesTranslated = q[0] + " (" + alarmHelper.getLanguageName(q[1]) + ")";
                    } else if (q.length == 3) {
                        voicesTranslated = q[0] + "_" + q[1] + " (" + alarmHelper.getLanguageName(q[2]) + ")";
                    }
                }
                entriesVoices[i] = voicesTranslated;
                entryValuesVoices[i] = listVoiceEntries.get(i).value;
            }

            // The voice list is enabled only when at least one voice matched the selected
            // language.
            if (listSizeVoices > 0) {
                audioVoicesPref.setEntries(entriesVoices);
                audioVoicesPref.setEntryValues(entryValuesVoices);
                audioVoicesPref.setEnabled(true);
            }
        } else {
            // No voice list without TTS or before Lollipop
            audioVoicesPref.setVisible(false);
        }
    }

    /**
     * Reads the saved time and opens an editor for it; on API levels outside 21 to 23 the system
     * dialog is used and its result arrives in onTimeSet.
     */
    private void showTimePicker() {
        dailyTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("verTime", alarmHelper.defaultTime());
        if (dailyTime.equals("0:00")) {
            dailyTime = alarmHelper.defaultTime();
        }
        String[] time = dailyTime.split(":");
        // Expects "hour:minute", so "7:30" yields hour 7 and minute 30; Integer.parseInt accepts
        // both "05" and "5" for the minutes.
        int minute = Integer.parseInt(time[1]);
        int hour = Integer.parseInt(time[0]);
        if ((!isApi21Or22()) && (Build.VERSION.SDK_INT != 23)) {
            // Theme 0 selects the default dialog theme and the final true shows a 24-hour clock;
            // this fragment is the OnTimeSetListener.
            new TimePickerDialog(getActivity(), 0, SettingsFragment.this, hour, minute, true).show();
        } else {
            String ampm = "AM";
            // Converts to the 12-hour form the spinners use, so hour 19 becomes 7 with "PM", while
            // hour 0 stays 0 with "AM".
            if (hour > 12) {
                hour -= 12;
                ampm = "PM";
            }
            // Zero-padding matches the spinner items, so getPosition finds "07" and "05" in the
            // adapters below.
            String sHour = hour < 10 ? "0" + hour : String.valueOf(hour);
            String sMinute = minute < 10 ? "0" + minute : String.valueOf(minute);

            ArrayList<String> spinnerArrayHours = new ArrayList<>();
            // Thirteen hour items, "00" through "12", as zero-padded strings.
            for (int i = 0; i <= 12; i++) {
                String addMe = Integer.toString(i);
                if (i < 10) {
                    addMe = "0" + addMe;
                }
                spinnerArrayHours.add(addMe);
            }
            final ArrayAdapter<String> hoursAdapter = new ArrayAdapter<>(context, R.layout.looking_omega, spinnerArrayHours);

            ArrayList<String> spinnerArrayMinutes = new ArrayList<>();
            // Sixty minute items, "00" through "59".
            for (int i = 0; i <= 59; i++) {
                String addMe = Integer.toString(i);
                if (i < 10) {
                    addMe = "0" + addMe;
                }
                spinnerArrayMinutes.add(addMe);
            }
            final ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(context, R.layout.looking_omega, spinnerArrayMinutes);

            ArrayList<String> spinnerArrayTimes = new ArrayList<>();
            spinnerArrayTimes.add("AM");
            spinnerArrayTimes.add("PM");
            final ArrayAdapter<String> ampmAdapter = new ArrayAdapter<>(context, R.layout.looking_omega, spinnerArrayTimes);

            final Dialog dialog = new Dialog(context, R.style.popupRationaleStyle);
            // Back press or an outside touch closes the dialog without scheduling, the same as
            // Cancel.
            dialog.setCancelable(true);

            LayoutInflater inflater = LayoutInflater.from(context);
            final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.children_therefore, null);

            final Spinner hourSpinner = layout.findViewById(R.id.hourSpinner);
            hourSpinner.setAdapter(hoursAdapter);
            final Spinner minuteSpinner = layout.findViewById(R.id.minuteSpinner);
            minuteSpinner.setAdapter(minutesAdapter);
            final Spinner ampmSpinner = layout.findViewById(R.id.timeSpinner);
            ampmSpinner.setAdapter(ampmAdapter);

            hourSpinner.setSelection(hoursAdapter.getPosition(sHour));
            minuteSpinner.setSelection(minutesAdapter.getPosition(sMinute));
            ampmSpinner.setSelection(ampmAdapter.getPosition(ampm));

            Button cancel = layout.findViewById(R.id.promptCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close the dialog without saving
                    dialog.dismiss();
                }
            });

            Button okay = layout.findViewById(R.id.promptSave);
            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Converts back to 24 hours: "07" with "PM" becomes 19, while "12" with "PM"
                    // stays 12 because of the < 12 guard.
                    int hour24 = Integer.parseInt(hourSpinner.getSelectedItem().toString());
                    if (ampmSpinner.getSelectedItem().toString().equals("PM") && hour24 < 12) {
                        hour24 += 12;
                    }

                    // Only values "0" (day) and "1" (week) schedule; for any other value the
                    // dialog closes and nothing is saved. The minute keeps its padding, for
                    // example "19:05".
                    if (dailyVersesPref.getValue().equals("0")) {
                        alarmHelper.scheduleAlarm(1, hour24 + ":"
                                        + minuteSpinner.getSelectedItem().toString(),
                                context, "day", "MothersWicked", 1, "verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) {
                        alarmHelper.scheduleAlarm(1, hour24 + ":"
                                        + minuteSpinner.getSelectedItem().toString(),
                                context, "week", "MothersWicked", 1, "verTime");
                    }
                    dialog.dismiss();
                }
            });

            dialog.setContentView(layout);

            // getWindow() may return null, so the width is stretched to the screen only when a
            // window exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Display the dialog
            dialog.show();
        }
    }

    private static boolean isApi21Or22() {
        return isSdkIntInRange(21, 22);
    }

    /**
     * Both bounds are inclusive, so isApi21Or22 is true for exactly SDK 21 and 22.
     */
    private static boolean isSdkIntInRange(int startVersion, int endVersion) {
        return Build.VERSION.SDK_INT >= startVersion && Build.VERSION.SDK_INT <= endVersion;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so no change events reach the fragment while it
        // is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onResume() {
        // Set up a listener whenever a key changes
        super.onResume();
        // Re-registers each time the screen returns, which pairs with the removal in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Older devices get the low-API preference layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Devices below API 21 load pref_low, whose entries are cast to CheckBoxPreference
            // further down.
            addPreferencesFromResource(R.xml.pref);
        } else {
            addPreferencesFromResource(R.xml.pref_low);
        }

        if (context == null) {
            // Used when onAttach has not set a context yet, so the preference lookups below still
            // have one.
            context = JephthahSignify.getAppContext();
        }

        // Two stores are used: the helper's store holds app integers such as "modType", "state",
        // "find" and "toolbar", and the default store holds the preference keys.
        SharedPreferences sharedPref = alarmHelper.getPreferences(context);
        nightModeType = sharedPref.getInt("modType", 1);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The fallback values come from string resources and go through Integer.parseInt, so those
        // resources must hold plain integers. A state of 0 hides the caller-related switches, and
        // a find of 0 hides the location switch.
        int start = Integer.parseInt(context.getString(R.string.state));
        int state = sharedPref.getInt("state", start);
        int freeToFind = Integer.parseInt(context.getString(R.string.find));
        int find = sharedPref.getInt("find", freeToFind);

        locationPermPref = (SwitchPreference) findPreference("pref_perm_location");
        statePermPref = (SwitchPreference) findPreference("pref_perm_state");
        overlayPermPref = (SwitchPreference) findPreference("pref_perm_overlay");
        TwoStatePreference autostartPermissionPref = (SwitchPreference) findPreference("pref_perm_autostart");

        dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
        audioLangPref = (ListPreference) findPreference("pref_audio_lang");
        audioVoicesPref = (ListPreference) findPreference("pref_audio_voices");

        TwoStatePreference toolbarPref;
        TwoStatePreference callerPref;
        TwoStatePreference nightModePref;

        // Both branches do the same work; they differ only in the widget class each XML layout
        // uses for these keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarPref = (SwitchPreference) findPreference("pref_toolbar");
            callerPref = (SwitchPreference) findPreference("pref_caller");
            nightModePref = (SwitchPreference) findPreference("pref_night_mode");

            if (toolbarPref != null) {
                // read the stored toolbar setting
                int toolbarSetting = sharedPref.getInt("toolbar",
                        Integer.parseInt(context.getString(R.string.toolbar_notification)));

                // the toolbar preference is turned off when the stored setting is 0
                if (toolbarSetting == 0) {
                    toolbarPref.setVisible(false);
                }
            }

            if (state == 0) {
                if (callerPref != null) {
                    callerPref.setVisible(false);
                }
                if (statePermPref != null) {
                    statePermPref.setVisible(false);
                }
                if (overlayPermPref != null) {
                    overlayPermPref.setVisible(false);
                }
            }

            // Only checks the switch for night mode; the switch is not unchecked here for other
            // values.
            if (nightModeType == 2) {
                if (nightModePref != null) {
                    nightModePref.setChecked(true);
                }
            }

        } else {
            toolbarPref = (CheckBoxPreference) findPreference("pref_toolbar");
            callerPref = (CheckBoxPreference) findPreference("pref_caller");
            nightModePref = (CheckBoxPreference) findPreference("pref_night_mode");

            if (toolbarPref != null) {
                // read the stored toolbar setting
                int toolbarSetting = sharedPref.getInt("toolbar",
                        Integer.parseInt(context.getString(R.string.toolbar_notification)));

                // the toolbar preference is turned off when the stored setting is 0
                if (toolbarSetting == 0) {
                    toolbarPref.setVisible(false);
                }
            }

            if (state == 0) {
                if (callerPref != null) {
                    callerPref.setVisible(false);
                }
                if (statePermPref != null) {
                    statePermPref.setVisible(false);
                }
                if (overlayPermPref != null) {
                    overlayPermPref.setVisible(false);
                }
            }

            if (nightModeType == 2) {
                if (nightModePref != null) {
                    nightModePref.setChecked(true);
                }
            }
        }

        // Runtime permissions arrived with API 23, so older devices hide every permission switch
        // and their whole category.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationPermPref != null) {
                locationPermPref.setVisible(false);
            }
            if (statePermPref != null) {
                statePermPref.setVisible(false);
            }
            if (overlayPermPref != null) {
                overlayPermPref.setVisible(false);
            }
            if (autostartPermissionPref != null) {
                autostartPermissionPref.setVisible(false);
            }

            final PreferenceCategory mCategory = (PreferenceCategory) findPreference("pref_permissions");
            if (mCategory != null) {
                mCategory.setVisible(false);
            }
        } else if (find == 0) {
            locationPermPref.setVisible(false);
        }

        // Hide autostart option if not found
        for (Intent intent : alarmHelper.autostartIntents) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                autostartAvailable = true;
                break;
            }
        }

        // Check for autostart availability on this phone
        if (autostartPermissionPref != null) {
            if (autostartAvailable) {
                autostartPermissionPref.setVisible(true);
            } else {
                autostartPermissionPref.setVisible(false);
            }
        }

        // Dismiss possible notification
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            // Removes the notification posted under id 3010 if it is still showing; cancelling one
            // that is not shown has no effect.
            nMgr.cancel(3010);
        }

        // For Audio player
        tts = new TextToSpeech(JephthahSignify.getAppContext(), this, "com.google.android.tts");

        // Track Screen
        tracker.trackScreen(activity, "Settings");

        /*
         * Sets up a listener to watch for changes to the SharedPreferences.
         */
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        Preference myPref = this.findPreference("btnDateFilter");
        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTimePicker();
                    // Returning false leaves the click to the preference's default handling after
                    // the picker opens.
                    return false;
                }
            });
        }

        Preference subscribePref = this.findPreference("pref_subscribe");
        if (subscribePref != null) {
            subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public boolean onPreferenceClick(Preference preference) {
                    // Logs the tap, then opens DeclareSacrifice from the activity captured in
                    // onAttach; returning true marks the click as handled.
                    tracker.logEvent(context, "Preferences", "Button", "Subscribe");
                    Intent myIntent = new Intent(activity, DeclareSacrifice.class);
                    startActivity(myIntent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code and checks only overlay access. Writing false triggers
        // onSharedPreferenceChanged with a false value, which skips a new overlay request.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.canDrawOverlays(context.getApplicationContext()))) {
            // Something went wrong or the user didn't allow the permission
            sharedPrefs.edit().putBoolean("pref_perm_overlay", false).apply();
            overlayPermPref.setChecked(false);
            Toast.makeText(context, String.valueOf(getResources()
                    .getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Permission granted: only log it
        switch (requestCode) {
            // 25 and 35 are the request codes this class passes for location and phone-state
            // access in onSharedPreferenceChanged.
            case 25:
                tracker.logEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                tracker.logEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Permission denied: log it and switch the matching preference off
        switch (requestCode) {
            case 25:
                tracker.logEvent(context, "Permission", "Location", "Denied");
                // Writing false fires onSharedPreferenceChanged for this key when the stored value
                // was true, and that path shows the revoke hint as well as the toast below.
                sharedPrefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPermPref.setChecked(false);
                break;
            case 35:
                tracker.logEvent(context, "Permission", "State", "Denied");
                sharedPrefs.edit().putBoolean("pref_perm_state", false).apply();
                statePermPref.setChecked(false);
                break;
        }
        // Shown for every denied request, including request codes not matched above.
        Toast.makeText(context, String.valueOf(getResources()
                .getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        // Captures context and activity before onCreatePreferences needs them for lookups,
        // analytics and intents.
        context = mContext;
        activity = getActivity();
    }

    @Override
    public void onInit(int status) {
        // Runs for any status; the per-locale availability check inside populateLanguages decides
        // what gets listed.
        populateLanguages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this); /* receive the result of the permission request */
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sPrefs, String key) {
        // Check which preference is it
        SharedPreferences sharedPref = alarmHelper.getPreferences(JephthahSignify.getAppContext());

        if (key.equals("pref_perm_location")) {
            // Check the requested preference is Allow Location Access
            // We will bring a dialog to accept permission and proceed accordingly

            boolean switchPref = sPrefs.getBoolean("pref_perm_location", true);

            // Turning the switch on asks only when access is not already held; turning it off
            // cannot take access back, so the user is shown the revoke hint instead.
            if (switchPref) {
                // Check for permission to access Location
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Ask for permission
                    EasyPermissions.requestPermissions(
                            alarmHelper.buildPermissionRequest(context, this, 25,
                                    Manifest.permission.ACCESS_COARSE_LOCATION));
                }
            } else {
                // Show the revoke-permissions hint
                Toast.makeText(context, String.valueOf(getResources()
                        .getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }

        // Same case for STATE PERMISSION
        if (key.equals("pref_perm_state")) {
            // Mirrors the location branch with request code 35 for phone-state access.
            boolean switchPref = sPrefs.getBoolean("pref_perm_state", true);
            if (switchPref) {
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    EasyPermissions.requestPermissions(
                            alarmHelper.buildPermissionRequest(context, this, 35,
                                    Manifest.permission.READ_PHONE_STATE));
                }
            } else {
                // Show the revoke-permissions hint
                Toast.makeText(context, String.valueOf(getResources()
                        .getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }

        // Same case for OVERLAY PERMISSION
        if (key.equals("pref_perm_overlay")) {
            boolean switchPref = sPrefs.getBoolean("pref_perm_overlay", true);
            // Only turning the switch on starts a request; onActivityResult later checks whether
            // overlay access was granted and resets the switch if not.
            if (switchPref) {
                alarmHelper.requestOverlayPermission(context, this);
            }
        }

        // Same case for autostart PERMISSION
        if (key.equals("pref_perm_autostart")) {
            // Runs on any change of this switch, on or off, and opens the first autostart screen
            // that resolves, then records "chinesePermission" as 1.
            for (Intent intent : alarmHelper.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    sharedPref.edit().putInt("chinesePermission", 1).apply();
                    break;
                }
            }
        }

        if (key.equals("pref_toolbar")) {
            // The toolbar state comes from the helper rather than from sPrefs; when off, the
            // ThousandLikewise service is stopped, and when on, the helper starts the toolbar.
            boolean switchPref = alarmHelper.isToolbarEnabled(context);

            if (!switchPref) {
                Intent notifIntent = new Intent(context, ThousandLikewise.class);
                context.stopService(notifIntent);
            } else {
                alarmHelper.startToolbar(context);
            }
            tracker.logEvent(context, "Preferences", "Toolbar", String.valueOf(switchPref));
        }

        // The phone-state and overlay switches follow the caller switch, so turning the caller
        // switch off hides both.
        if (key.equals("pref_caller")) {
            boolean switchPref = sPrefs.getBoolean("pref_caller", true);
            if (statePermPref != null) {
                statePermPref.setVisible(switchPref);
            }
            if (overlayPermPref != null) {
                overlayPermPref.setVisible(switchPref);
            }
        }

        if (key.equals("pref_night_mode")) {
            // 1 = day mode, 2 = night mode
            if (nightModeType == 2) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightModeType = 1;
            } else if (nightModeType == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightModeType = 2;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightModeType = 1;
            }

            // Stored in the helper's store so onCreatePreferences can check the switch on the next
            // visit.
            sharedPref.edit().putInt("modType", nightModeType).apply();
            tracker.logEvent(JephthahSignify.getAppContext(), "Preferences", "Action", "NightMode");
        }

        if (key.equals("pref_audio_voices")) {
            if (audioVoicesPref != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SharedPreferences.Editor mEditor = sPrefs.edit();
                    // Writes the list's current value back under the same key on API 21 and later.
                    String finalVoice = audioVoicesPref.getValue();
                    mEditor.putString("pref_audio_voices", finalVoice);// store the selected voice
                    mEditor.apply();
                }
            }
        }

        if (key.equals("pref_daily_verses")) {

            if (dailyVersesPref != null) {
                // Reuses the saved time and reschedules for the new frequency; the time is rebuilt
                // without padding, so "07:05" becomes "7:5".
                dailyTime = sPrefs.getString("verTime", alarmHelper.defaultTime());
                if (dailyTime.equals("0:00")) {
                    dailyTime = alarmHelper.defaultTime();
                }
                String[] time = dailyTime.split(":");
                int minute = Integer.parseInt(time[1]);
                int hour = Integer.parseInt(time[0]);
                switch (dailyVersesPref.getValue()) {
                    case "0":
                        alarmHelper.scheduleAlarm(1, hour + ":" + minute,
                                context, "day", "MothersWicked", 1, "verTime");
                        tracker.logEvent(context, "Alarm", "Set", "day");
                        break;
                    case "1":
                        alarmHelper.scheduleAlarm(1, hour + ":" + minute,
                                context, "week", "MothersWicked", 1, "verTime");
                        tracker.logEvent(context, "Alarm", "Set", "week");
                        break;
                    // Value "2" logs first and still calls scheduleAlarm, passing "never" as the
                    // frequency.
                    case "2":
                        tracker.logEvent(context, "Alarm", "Set", "never");
                        alarmHelper.scheduleAlarm(1, hour + ":" + minute,
                                context, "never", "MothersWicked", 1, "verTime");
                        break;
                }
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Receives the system picker's 24-hour result; only values "0" and "1" schedule, so a
        // "never" setting ignores the chosen time.
        if (dailyVersesPref.getValue().equals("0")) {
            alarmHelper.scheduleAlarm(1, hourOfDay + ":" + minute,
                    context, "day", "MothersWicked", 1, "verTime");
        } else if (dailyVersesPref.getValue().equals("1")) {
            alarmHelper.scheduleAlarm(1, hourOfDay + ":" + minute,
                    context, "week", "MothersWicked", 1, "verTime");
        }
    }

    @Override
    public void onDestroy() {
        // Releases the engine again; the field is not nulled, so every release callback acts on
        // the same instance.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // context is cleared after the release, so onCreatePreferences uses the application
        // context if it runs again before onAttach.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        context = null;
    }
}
