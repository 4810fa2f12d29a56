/*
 * Runs as a sticky foreground service that keeps a notification with six shortcut buttons and
 * watches audio focus. Through AppHelper's audio-state string ("music", "phone", "none") it
 * records whether music or a call is using audio. onCreate and onStartCommand both call
 * startForegroundNotification, which runs once thanks to foregroundStarted, and then
 * requestAudioFocus. Button taps arrive as broadcasts at the receiver that bindNotificationButtons
 * registers, which opens the matching activity. Losing focus schedules a 60-second retry loop on
 * the shared scheduler until focus is regained. onDestroy abandons focus, unregisters the receiver
 * and shuts the scheduler down.
 */
package matthew.henry.commentary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThousandLikewise extends Service {

    /**
     * Single-thread scheduler created in the constructor; it runs the retry loop and is shut down
     * in onDestroy.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Handle to the current retry loop; it is cancelled before a new one is scheduled, so at most
     * one loop runs from this field.
     */
    private Future<?> refreshTask;
    public String channelId;
    private AudioManager audioManager;
    /**
     * Set only after startForeground succeeds, so a failed attempt is retried on the next
     * onStartCommand.
     */
    private boolean foregroundStarted = false;
    /**
     * Replaced on every focus request that passes the entry checks; onDestroy abandons whichever
     * listener is current.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Registered on the application context by bindNotificationButtons and unregistered on that
     * same context in onDestroy.
     */
    private BroadcastReceiver toolbarReceiver;
    private final AppHelper utils = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;

    public ThousandLikewise() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        requestAudioFocus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        requestAudioFocus();
        // START_STICKY asks the system to restart the service after killing it; the
        // foregroundStarted guard keeps repeated starts from rebuilding the notification.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears the running and task flags when the app's task is swiped away; the service itself
        // is not stopped here.
        utils.setServiceRunning(getApplicationContext(), false);
        utils.setTaskActive(getApplicationContext(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioManager != null && focusListener != null)
            audioManager.abandonAudioFocus(focusListener);
        if (toolbarReceiver != null)
            getApplicationContext().unregisterReceiver(toolbarReceiver);
        scheduler.shutdownNow();
        utils.setServiceRunning(getApplicationContext(), false);
    }

    /**
     * Records the music state first and then overwrites it with "phone" when the audio mode shows
     * a call. Because the later write wins, a call takes precedence over music.
     */
    private void reportCallState(int focusChange) {
        reportMusicState();
        final int audioMode = audioManager.getMode();
        if (audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION)
            utils.setAudioState(getApplicationContext(), "phone");
    }

    /**
     * Builds the channel, the button layout and the notification, then promotes the service to the
     * foreground.
     */
    private void startForegroundNotification() {
        if (!foregroundStarted) {
            channelId = getPackageName() + ".toolbar";
            utils.setServiceRunning(getApplicationContext(), true);
            // AppHelper's service setup runs only while JephthahSignify.isActive is false.
            if (!JephthahSignify.isActive) {
                utils.setUpService(this);
                utils.setUpServiceExtras(this);
            }
            // On API 26+ the channel must exist before a notification that names channelId is
            // posted.
            createNotificationChannel();

            final Intent openIntent = new Intent(this, HomeActivity.class);
            // The layout depends on the API level; both layouts must contain the six button ids
            // bound below.
            int layoutId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.children_excellency : R.layout.blotted_dwelling;
            RemoteViews rv = new RemoteViews(getPackageName(), layoutId);
            bindNotificationButtons(rv, getApplicationContext());

            // Tapping the notification body opens HomeActivity.
            final PendingIntent launchIntent = PendingIntent.getActivity(
                    this,
                    0,
                    openIntent,
                    0
            );

            androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, channelId);
            notificationBuilder.setContentTitle(getResources().getString(R.string.title));
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setContentIntent(launchIntent);
            notificationBuilder.setSound(null);
            notificationBuilder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setContent(rv);
            final Notification notification = notificationBuilder.build();
            // The same RemoteViews is used for the expanded view, so the buttons also show when
            // the notification is expanded.
            notification.bigContentView = rv;
            // Any failure in startForeground is swallowed and leaves foregroundStarted false, so
            // the next start command tries again.
            try {
                startForeground(1350, notification);
                foregroundStarted = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requests focus only when AppHelper reports no call state 0 and no music is playing;
     * otherwise it returns without touching the listener or the retry loop.
     */
    private void requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && !utils.isCallState(0) && !audioManager.isMusicActive()) {
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(final int focusChange) {
                    // On gain, the retry loop is stopped and any recorded call state is cleared.
                    // On loss, focus is released and a retry loop starts. A change value of 0
                    // triggers an immediate new request. On transient loss, the call state is
                    // checked after a short delay. Other values are ignored.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            cancelRefreshTask();
                            clearPhoneState();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            audioManager.abandonAudioFocus(focusListener);
                            cancelRefreshTask();
                            // Fixed delay of 60 s. If focus is lost at t=0, attempts run at about
                            // 60 s, 120 s and so on. Each attempt records the music state and
                            // re-requests focus, and a granted request cancels this loop.
                            refreshTask = scheduler.scheduleWithFixedDelay(() -> {
                                reportMusicState();
                                requestAudioFocus();
                            }, 60, 60, TimeUnit.SECONDS);
                            break;
                        case 0:
                            requestAudioFocus();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Uses a throwaway executor for each transient loss. shutdown() still
                            // lets the already scheduled task run after 5 s, and then the thread
                            // ends.
                            final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
                            worker.schedule(() -> reportCallState(focusChange), 5000, TimeUnit.MILLISECONDS);
                            worker.shutdown();
                            break;
                    }
                }
            };

            // API 26+ builds an AudioFocusRequest with voice-communication attributes that accepts
            // delayed gain; older versions request focus on the voice-call stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Object o = new Object();
                final AudioFocusRequest focusRequest = new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener).build();

                synchronized (o) {
                    final int focusRequestResponse = audioManager.requestAudioFocus(focusRequest);
                    // A delayed-grant result matches neither case; that request is completed later
                    // when the listener receives AUDIOFOCUS_GAIN.
                    switch (focusRequestResponse) {
                        case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                            break;
                        // An immediate grant does the same cleanup as a gain event.
                        case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                            cancelRefreshTask();
                            clearPhoneState();
                            break;
                    }
                }
            } else {
                final int focusRequestResponse = audioManager.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN
                );
                switch (focusRequestResponse) {
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        cancelRefreshTask();
                        clearPhoneState();
                        break;
                }
            }
        }
    }

    /**
     * Acts only when the stored state is "phone": it resets the state to "none" and calls
     * restoreAfterCall. A second call sees "none" and does nothing.
     */
    private void clearPhoneState() {
        if (utils.getAudioState(getApplicationContext()).equals("phone")) {
            utils.setAudioState(getApplicationContext(), "none");
            utils.restoreAfterCall(getApplicationContext());
        }
    }

    /**
     * The call check runs after the music check, so "phone" wins when both are true.
     */
    private void reportMusicState() {
        if (audioManager.isMusicActive())
            utils.setAudioState(getApplicationContext(), "music");
        if (utils.isCallState(0))
            utils.setAudioState(getApplicationContext(), "phone");
    }

    /**
     * cancel(true) interrupts a loop that is running; the handle is not cleared, so a later cancel
     * on a finished task does nothing.
     */
    private void cancelRefreshTask() {
        if (scheduler != null && refreshTask != null)
            refreshTask.cancel(true);
    }

    /**
     * Does nothing below API 26; the channel uses low importance, so it makes no sound.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel(channelId, getPackageName() + ".service", importance);
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The six action strings serve both as the broadcast actions of the button intents and as the
     * receiver's filter entries.
     */
    public void bindNotificationButtons(RemoteViews remote, final Context context) {
        final String kActionBible = "Bible";
        final String kActionFavorites = "Favorites";
        final String kActionNotes = "Notes";
        final String kActionDaily = "Daily";
        final String kActionRandom = "Random";
        final String kActionSettings = "Settings";

        final Intent bibleIntent = new Intent(kActionBible);
        final Intent favoritesIntent = new Intent(kActionFavorites);
        final Intent notesIntent = new Intent(kActionNotes);
        final Intent dailyIntent = new Intent(kActionDaily);
        final Intent randomIntent = new Intent(kActionRandom);
        final Intent settingsIntent = new Intent(kActionSettings);

        // All six share request code 1 and flags 0; each keeps its own PendingIntent because the
        // actions differ.
        final PendingIntent bibleButtonIntent = PendingIntent.getBroadcast(context, 1, bibleIntent, 0);
        final PendingIntent favsButtonIntent = PendingIntent.getBroadcast(context, 1, favoritesIntent, 0);
        final PendingIntent notesButtonIntent = PendingIntent.getBroadcast(context, 1, notesIntent, 0);
        final PendingIntent dailyButtonIntent = PendingIntent.getBroadcast(context, 1, dailyIntent, 0);
        final PendingIntent randomButtonIntent = PendingIntent.getBroadcast(context, 1, randomIntent, 0);
        final PendingIntent settingsButtonIntent = PendingIntent.getBroadcast(context, 1, settingsIntent, 0);

        final IntentFilter actionsFilter = new IntentFilter();
        actionsFilter.addAction(kActionBible);
        actionsFilter.addAction(kActionFavorites);
        actionsFilter.addAction(kActionNotes);
        actionsFilter.addAction(kActionDaily);
        actionsFilter.addAction(kActionRandom);
        actionsFilter.addAction(kActionSettings);

        // Unregisters the previous receiver first, so repeated calls never leave more than one
        // receiver registered.
        if (toolbarReceiver != null)
            context.unregisterReceiver(toolbarReceiver);
        context.registerReceiver(toolbarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For each tap: log the action, collapse the notification shade, store the action
                // under "ExtraData", then open an activity.
                final String action = intent.getAction();
                if (action != null) {
                    Intent launchIntent = null;
                    analytics.logEvent(context, "Toolbar", "Action", action);
                    // Closing system dialogs collapses the notification shade before the activity
                    // opens.
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    utils.getPreferences(getApplicationContext()).edit().putString("ExtraData", action).apply();
                    // While the app is not ready, every action opens ProphetsAstonished with the
                    // action as an extra instead of its target screen.
                    if (!utils.isReady(getApplicationContext())) {
                        launchIntent = new Intent(context.getApplicationContext(), ProphetsAstonished.class);
                        launchIntent.putExtra("Action", intent.getAction());
                    } else {
                        final int key;
                        // Maps the action to keys 0–5. An unknown action gives -1, which leaves
                        // launchIntent null, so nothing starts.
                        switch (action) {
                            case kActionBible:
                                key = 0;
                                break;
                            case kActionFavorites:
                                key = 1;
                                break;
                            case kActionNotes:
                                key = 2;
                                break;
                            case kActionDaily:
                                key = 3;
                                break;
                            case kActionRandom:
                                key = 4;
                                break;
                            case kActionSettings:
                                key = 5;
                                break;
                            default:
                                key = -1;
                                break;
                        }

                        switch (key) {
                            case 0:
                                launchIntent = new Intent(context.getApplicationContext(), HomeActivity.class);
                                break;
                            case 1:
                                launchIntent = new Intent(context.getApplicationContext(), FavoritesActivity.class);
                                break;
                            case 2:
                                launchIntent = new Intent(context.getApplicationContext(), ThousandLeaneth.class);
                                break;
                            case 3:
                                launchIntent = new Intent(context.getApplicationContext(), VerseImageActivity.class);
                                // The daily verse is read by position: index 0 chapter quantity, 1
                                // text, 2 book id, 3 book name, 4 verse number, 5 chapter number,
                                // 7 background. A non-empty list needs at least 8 entries with
                                // integers at 0, 2, 4, 5, 6 and 7. An empty list opens the screen
                                // without extras.
                                final ArrayList<String> dailyVerse = utils.getDailyVerse(context);
                                if (dailyVerse.size() > 0) {
                                    final int cQuantity = Integer.parseInt(dailyVerse.get(0));
                                    final String vText = dailyVerse.get(1);
                                    final int bId = Integer.parseInt(dailyVerse.get(2));
                                    final String bName = dailyVerse.get(3);
                                    final int vNumber = Integer.parseInt(dailyVerse.get(4));
                                    final int cNumber = Integer.parseInt(dailyVerse.get(5));
                                    Integer.parseInt(dailyVerse.get(6));
                                    final int imgBg = Integer.parseInt(dailyVerse.get(7));
                                    launchIntent.putExtra("ChapQuant", cQuantity);
                                    launchIntent.putExtra("v_text", vText);
                                    launchIntent.putExtra("b_name", bName);
                                    launchIntent.putExtra("v_number", vNumber);
                                    launchIntent.putExtra("c_number", cNumber);
                                    launchIntent.putExtra("b_id", bId);
                                    launchIntent.putExtra("imgBg", imgBg);
                                    launchIntent.putExtra("from", "daily");
                                }
                                break;
                            case 4:
                                launchIntent = new Intent(context.getApplicationContext(), VerseImageActivity.class);
                                break;
                            case 5:
                                launchIntent = new Intent(context.getApplicationContext(), InhabitantsBlasphemeth.class);
                                break;
                        }
                    }
                    if (launchIntent != null) {
                        // NEW_TASK is required because the activity starts outside an activity
                        // context; CLEAR_TOP reuses an existing instance of the target.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                }
            }
        }, actionsFilter);

        // Attaches each broadcast to its button id in the notification layout.
        remote.setOnClickPendingIntent(R.id.btn_bible, bibleButtonIntent);
        remote.setOnClickPendingIntent(R.id.btn_favorites, favsButtonIntent);
        remote.setOnClickPendingIntent(R.id.btn_notes, notesButtonIntent);
        remote.setOnClickPendingIntent(R.id.btn_daily, dailyButtonIntent);
        remote.setOnClickPendingIntent(R.id.btn_random, randomButtonIntent);
        remote.setOnClickPendingIntent(R.id.btn_settings, settingsButtonIntent);
    }

}
