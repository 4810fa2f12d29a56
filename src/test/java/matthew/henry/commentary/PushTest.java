/*
 * Tests push message handling in the ArmorbearerHear messaging service, and the SaithFlour web
 * screen used for the store and video pages. Each test builds a new service, and push passes it a
 * RemoteMessage carrying Title and Description plus any optional fields, then idles. The message
 * title picks the action: plain titles post notification 238012, while FOR, ALA, WEB and URI act
 * without posting. startServer waits for the local stub server's fixed port before starting it,
 * and the test that fetches a big picture stops the server in a finally block.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import matthew.henry.commentary.noneagainst.ArmorbearerHear;
import stubs.server.AppServer;

/** Push messages routed by their title; the store and video web pages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private ArmorbearerHear service;

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        // create() alone is enough, because messages are passed straight to onMessageReceived.
        service = Robolectric.buildService(ArmorbearerHear.class).create().get();
    }

    /** Starts the server replacement once its fixed port is free (other test runs on this machine may hold it). */
    static void startServer() throws Exception {
        // A bind that succeeds shows the port is free. The probe socket is closed before
        // AppServer.start binds the same port, and setReuseAddress lets that second bind succeed
        // straight after.
        for (int i = 0; ; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress("127.0.0.1", AppServer.PORT));
            } catch (IOException busy) {
                if (i > 600) throw busy;
                // A busy port is tried again every 500 ms. After 601 tries, about 300 s, the last
                // bind error is thrown.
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
        // A null argument leaves the key out of the message entirely, which is not the same as an
        // empty value (the first test passes an empty Link).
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
        // The big picture URL points at the local stub server, so it must be running before the
        // push is handled.
        startServer();
        try {
            push("News", "A <b>new</b> study", "", "7", "http://127.0.0.1:8765/img/x.png");
            // The picture is fetched before the notification is posted. The loop idles up to 20
            // times until notification 238012 shows up.
            for (int i = 0; i < 20 && posted() == null; i++) AppTestSupport.idle();
            assertTrue(AppServer.requests().contains("GET /img/x.png"));
        } finally {
            AppServer.stop();
        }
        Notification n = posted();
        assertNotNull(n);
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // HTML in the description is rendered, so the visible text has the tags removed.
        assertEquals("A new study", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void titlesRouteTheMessage() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // FOR: the scheduled task (daily verse broadcast to MothersWicked, action "1") runs only when one is due
        push("FOR", "", null, null, null);
        // verFreq is not set yet, so FOR sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // Once a daily frequency is set, FOR broadcasts action "1" to MothersWicked, and that
        // stores a daily verse.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verFreq", "day").apply();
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
        // verFreq is still "day" from the earlier step, so ALA schedules a repeating alarm with a
        // one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(MothersWicked.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // WEB: the link is viewed by another app
        push("WEB", "", "https://example.org/page", null, null);
        // WEB starts an ACTION_VIEW intent on the Link value.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/page", web.getDataString());

        // URI: the app opens the link itself
        push("URI", "", "market://details?id=matthew.henry.commentary", null, null);
        // URI also starts ACTION_VIEW with the link unchanged, here a market: link.
        Intent uri = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, uri.getAction());
        assertEquals("market://details?id=matthew.henry.commentary", uri.getDataString());

        // none of these posts a notification
        assertNull(posted());
    }

    @Test
    public void storeAndVideoPagesLoadAndHandLinksToOtherApps() {
        // The store and video values are set before Home is built, so its menu offers both items.
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("store", 1).putInt("video", 1).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_video);
        // Each page is built from the intent its Home menu item sent, which decides the title and
        // the URL loaded.
        SaithFlour video = Robolectric.buildActivity(SaithFlour.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_store);
        SaithFlour store = Robolectric.buildActivity(SaithFlour.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Videos", ((TextView) video.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("http://127.0.0.1:8765/vid/", shadowOf((WebView) video.findViewById(R.id.browser_view)).getLastLoadedUrl());
        WebView web = store.findViewById(R.id.browser_view);
        assertEquals("Store", ((TextView) store.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("http://127.0.0.1:8765/str/", shadowOf(web).getLastLoadedUrl());

        // mailto, tel, sms and map links go to other apps; page links load in place
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:shop@example.org?subject=Order"));
        // mailto links start a chooser, and the wrapped intent carries the address and the subject
        // taken from the link's query.
        Intent mail = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("shop@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(store).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:5551234"));
        assertEquals("sms:5551234", shadowOf(store).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "map:Chester"));
        // map links become a maps web URL, with the text after "map:" as the q parameter.
        assertEquals("http://maps.google.com/maps?q=Chester", shadowOf(store).getNextStartedActivity().getDataString());
        // Returning false lets the WebView load ordinary http links itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/vid/"));

        // offline: nothing is loaded, "no internet" is shown
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the page is built from a bare intent with whoUrl "str". No URL
        // is loaded, and the no-internet text is shown.
        SaithFlour offline = Robolectric.buildActivity(SaithFlour.class,
                new Intent(app, SaithFlour.class).putExtra("whoUrl", "str")).setup().get();
        AppTestSupport.idle();
        assertNull(shadowOf((WebView) offline.findViewById(R.id.browser_view)).getLastLoadedUrl());
        assertTrue(AppTestSupport.screenText(offline).contains("No internet connection"));
    }
}
