/*
 * Posts a daily verse notification when the broadcast action is "1", and reschedules the app alarm
 * when it is "2"; a null, empty or other action does nothing. For "1" it takes a random verse row
 * from BibleDatabase, saves it in preferences as the last daily verse, and builds custom
 * RemoteViews whose tap opens VerseImageActivity with the verse details as extras. The layouts and
 * the way the expanded view is attached differ by platform level. On Android 8.0 and later a
 * high-importance channel is created before posting.
 */
package matthew.henry.commentary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class MothersWicked extends BroadcastReceiver {

    /**
     * Expanded layout, built only on API 21 and later; it is attached as the big view on API 22–23
     * through the notification field and on API 24 and later through the builder.
     */
    private RemoteViews remoteView;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if(action != null && !action.equals("")) {
            AppHelper appHelper = AppHelper.INSTANCE;
            if (action.equals("1")) {
                BibleDatabase mydb = new BibleDatabase(context);
                mydb.open();
                // The row is read by index below: 0 verse number, 1 book id, 2 chapter number, 3
                // book name, 4 verse text; the numeric entries go through Integer.parseInt, which
                // throws on non-numeric text.
                ArrayList<String> mVerse = mydb.getRandomBlessing();
                if (mVerse.size() > 0) {
                    NotificationManager mNM;
                    Notification notif;
                    RemoteViews smallView, bigView;
                    final String CHANNEL = context.getResources().getString(R.string.sender_id);
                    String verseText = mVerse.get(4);
                    String bookName = mVerse.get(3);
                    int vNumber = Integer.parseInt(mVerse.get(0));
                    int cNumber = Integer.parseInt(mVerse.get(2));
                    int b_id = Integer.parseInt(mVerse.get(1));
                    int chapQuant = mydb.countChapters(b_id);
                    // For book John, chapter 3, verse 16 and text T this builds: John 3:16 "T".
                    String notificationText = bookName + " " + cNumber + ":" + vNumber + " \"" + verseText + "\"";
                    // The same image index drives the notification bitmap, the saved verse and the
                    // activity extra, so all three show one image; the saved string that follows
                    // joins book id, book number, chapter, verse, image index, chapter count, book
                    // name and verse text with "|", in that order.
                    int imgBg = appHelper.getImageBackground(context);
                    // Saving last Daily Blessing...
                    appHelper.getPreferences(context).edit().putString("dailyVerse", b_id + "|" +
                            mydb.getBookNumber(b_id) + "|" + cNumber + "|" + vNumber +
                            "|" + imgBg + "|" + chapQuant + "|" + bookName + "|" +
                            verseText).apply();
                    Uri path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Intent resultIntent = new Intent(context, VerseImageActivity.class);
                    resultIntent.putExtra("ChapQuant", chapQuant);
                    resultIntent.putExtra("v_text", verseText);
                    resultIntent.putExtra("b_name", bookName);
                    resultIntent.putExtra("v_number", vNumber);
                    resultIntent.putExtra("c_number", cNumber);
                    resultIntent.putExtra("b_id", b_id);
                    resultIntent.putExtra("imgBg", imgBg);
                    resultIntent.putExtra("from", "daily");
                    // The timestamp action, together with the time-based request code below, keeps
                    // this PendingIntent from matching an earlier one, since PendingIntent
                    // matching ignores extras and would otherwise reuse stale verse data.
                    final long millis = System.currentTimeMillis();
                    resultIntent.setAction(Long.toString(millis));
                    final int EXIT_CODE = 1;
                    Intent updateIntent = new Intent(context, VineyardsIniquity.class);
                    updateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    updateIntent.putExtra("Daily", EXIT_CODE);
                    // The request code is the current time truncated to int, and FLAG_ONE_SHOT
                    // lets the intent be sent only once.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                            (int) System.currentTimeMillis(), resultIntent,
                            PendingIntent.FLAG_ONE_SHOT);
                    PendingIntent updatePending = PendingIntent.getActivity(context,
                            (int) System.currentTimeMillis(), updateIntent, PendingIntent.FLAG_ONE_SHOT);
                    mNM = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Creating notification
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        // On API 21 and later two layouts are built: remoteView as the expanded
                        // view, and bigView, whose text ends in " (+)", as the collapsed content.
                        remoteView = new RemoteViews(context.getPackageName(),
                                R.layout.solomon_prophet);
                        remoteView.setTextViewText(R.id.notificationText, "\"" + verseText + "\"");
                        remoteView.setTextViewText(R.id.verseNumber, bookName + " " + cNumber +
                                ":" + vNumber);
                        remoteView.setImageViewBitmap(R.id.verseImg, appHelper.toBitmap(
                                appHelper.getImage(context, imgBg)));
                        bigView = new RemoteViews(context.getPackageName(),
                                R.layout.therefore_thereof);
                        bigView.setTextViewText(R.id.notificationText, "\"" + verseText + "\" (+)");
                        bigView.setTextViewText(R.id.verseNumber, bookName + " " + cNumber + ":" +
                                vNumber);
                        bigView.setImageViewBitmap(R.id.verseImg, appHelper.toBitmap(
                                appHelper.getImage(context, imgBg)));
                        // smallView reuses bigView, so the collapsed view carries the " (+)"
                        // suffix and the expanded remoteView does not.
                        smallView = bigView;
                    } else {
                        // Below API 21 only this one layout is built and no expanded view is
                        // attached.
                        smallView = new RemoteViews(context.getPackageName(), R.layout.
                                commanded_neither);
                        smallView.setTextViewText(R.id.notificationText, "\"" + verseText + "\" (+)");
                        smallView.setTextViewText(R.id.verseNumber, bookName + " " + cNumber + ":" +
                                vNumber);
                        smallView.setImageViewBitmap(R.id.verseImg, appHelper.toBitmap(
                                appHelper.getImage(context, imgBg)));
                    }

                    // Building the notification
                    Notification.Builder notificationBuilder = new Notification.Builder(context)
                            .setSmallIcon(android.os.Build.VERSION.SDK_INT < 21 ?
                                    R.drawable.ic_launcher : R.drawable.ic_book)
                            .setContentTitle(context.getResources().getString(R.string.title))
                            .setContentText(notificationText)
                            .setAutoCancel(true)
                            .setContent(smallView)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setSound(path);
                    // setCustomBigContentView exists from API 24; API 22 and 23 get the expanded
                    // view through the bigContentView field after build, and API 21 gets none.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        notificationBuilder.setCustomBigContentView(remoteView);

                    notificationBuilder.setContentIntent(resultPendingIntent);

                    // Channel ID for 8.0
                    if (android.os.Build.VERSION.SDK_INT >= 26) { // Build.VERSION_CODES.O
                        // Create the NotificationChannel
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL,
                                context.getPackageName(), NotificationManager.IMPORTANCE_HIGH);
                        // Creating a channel whose id already exists leaves a single channel, so
                        // repeating this on each broadcast does not add channels.
                        if (mNM != null)
                            mNM.createNotificationChannel(mChannel);
                        // Channel ID
                        notificationBuilder.setChannelId(CHANNEL);
                    }

                    notif = notificationBuilder.build();
                    if (android.os.Build.VERSION.SDK_INT < 24
                            && android.os.Build.VERSION.SDK_INT > 21) {
                        notif.bigContentView = remoteView;
                    }
                    // The fixed id 3010 means each new daily notification replaces one still
                    // shown.
                    if (mNM != null)
                        mNM.notify(3010, notif);
                }
                // Runs whether or not a row came back, so the empty path releases the database as
                // well.
                mydb.release();
            } else if (action.equals("2")) {
                // Action "2" only reschedules, and only when needsAlarm reports true.
                if (appHelper.needsAlarm(context))
                    appHelper.scheduleAlarm(context);
            }
        }
    }
}
