package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import matthew.henry.commentary.noneagainst.ArmorbearerHear;
import stubs.server.AppServer;

/** J21: push messages routed by their title. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private ArmorbearerHear service;

    @Before
    public void setUp() {
        AppTestSupport.freshDatabase();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ArmorbearerHear.class).create().get();
    }

    /** Starts the server replacement once its fixed port is free (other test runs on this machine may hold it). */
    static void startServer() throws Exception {
        for (int i = 0; ; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress("127.0.0.1", AppServer.PORT));
            } catch (IOException busy) {
                if (i > 600) throw busy;
                Thread.sleep(500);
                continue;
            }
            AppServer.start();
            return;
        }
    }

    private void push(String title, String description, String link, String extra, String bigImage) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("Title", title).addData("Description", description);
        if (link != null) b.addData("Link", link);
        if (extra != null) b.addData("Extra", extra);
        if (bigImage != null) b.addData("BigImg", bigImage);
        service.onMessageReceived(b.build());
        AppTestSupport.idle();
    }

    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(238012);
    }

    @Test
    public void plainMessagePostsNotificationWithFetchedBigPicture() throws Exception {
        startServer();
        try {
            push("News", "A <b>new</b> study", "", "7", "http://127.0.0.1:8765/img/x.png");
            for (int i = 0; i < 20 && posted() == null; i++) AppTestSupport.idle();
            assertTrue(AppServer.requests().contains("GET /img/x.png"));
        } finally {
            AppServer.stop();
        }
        Notification n = posted();
        assertNotNull(n);
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new study", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void titlesRouteTheMessage() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verFreq", "day").apply();

        // FOR: the scheduled task (daily verse broadcast to MothersWicked, action "1") runs
        push("FOR", "", null, null, null);
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(MothersWicked.class.getName(), sent.getComponent().getClassName());
        assertEquals("1", sent.getAction());
        assertTrue(AppHelper.INSTANCE.getPreferences(app).getString("dailyVerse", "").length() > 0);

        // ALA: the daily reminder is armed again at the stored time
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "7:30").apply();
        push("ALA", "", null, null, null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(MothersWicked.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // WEB: the link is viewed by another app
        push("WEB", "", "https://example.org/page", null, null);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/page", web.getDataString());

        // URI: the app opens the link itself
        push("URI", "", "market://details?id=matthew.henry.commentary", null, null);
        Intent uri = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, uri.getAction());
        assertEquals("market://details?id=matthew.henry.commentary", uri.getDataString());

        // none of these posts a notification
        assertNull(posted());
    }
}
