/*
 * Turns incoming push data into actions by branching on the title. "FOR" runs a scheduled task
 * when it is due, "ALA" reschedules the verse alarm, "WEB" and "URI" open the link, and any other
 * title becomes a system notification. For a notification, loadImageAndNotify may first download a
 * big picture with Volley, then showNotification builds and posts it. routeMessage sets the
 * preferences field and the static NotificationManager that showNotification reads, so it must run
 * first. On the image path those fields hold whatever the latest routeMessage call set.
 */
package matthew.henry.commentary.noneagainst;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import matthew.henry.commentary.AnalyticsTracker;
import matthew.henry.commentary.AppHelper;
import matthew.henry.commentary.ProphetsAstonished;
import matthew.henry.commentary.R;

public enum  NotificationHelper {
    INSTANCE;

    private SharedPreferences preferences;
    private final AppHelper settings = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private static NotificationManager notificationManager;

    private void showNotification(Context context, String link, String title, String message, String intentId, Bitmap bigImage){

        int icon = R.drawable.ic_launcher;

        // API 21 and later use the ic_comments icon instead of the launcher icon.
        if (Build.VERSION.SDK_INT >= 21) icon = R.drawable.ic_comments;

        Intent notIntent = null;

        // A non-empty link opens as a view intent. Otherwise the notification opens
        // ProphetsAstonished.
        if(link != null && !link.equals("")){
            Uri uri =  Uri.parse(link);
            notIntent = new Intent(Intent.ACTION_VIEW, uri);

        }else{
            notIntent = new Intent().setClass(context, ProphetsAstonished.class);
        }

        notIntent.putExtra("extranptificationmsg", title);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and its extras are replaced by the latest one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
        // The message is parsed as HTML for both the expanded and the collapsed text.
        Spanned text = Html.fromHtml(message);


        final Notification.Builder mBuilder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentText(text);

        // A downloaded picture replaces the BigTextStyle set above, since a builder keeps only one
        // style.
        if(bigImage != null){
            Notification.BigPictureStyle bs = new Notification.BigPictureStyle();
            bs.bigPicture(bigImage);
            mBuilder.setStyle(bs);
        }

        // Android O and later need a channel. Its id is the sender_id string resource and its name
        // is the package name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = context.getResources().getString(R.string.sender_id);
            CharSequence name = context.getPackageName();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(id);
        }

        // "9:99" marks that no verTime is stored. A notification is posted only when intentId is
        // non-empty or verTime is unset. For example, a stored "8:00" with an empty Extra posts
        // nothing.
        final String verTime = preferences.getString("verTime", "9:99");

        if ((intentId != null && !intentId.equals("")) || verTime.equals("9:99")) {
            // The fixed id 238012 makes each new notification replace the previous one.
            notificationManager.notify(238012, mBuilder.build());
        }
    }

    private void loadImageAndNotify(final Context context, final String link, final String title, final String message, final String intentId, final String bigImage){

        // bigImage must be non-null because equals is called on it. ArmorbearerHear passes "" for
        // a missing key, which posts at once without a picture.
        if(!bigImage.equals("")) {

            // A new queue is made for each download and stopped in both listeners once the result
            // arrives.
            final RequestQueue queue = Volley.newRequestQueue(context);
            Request<Bitmap> request = new ImageRequest(bigImage, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    queue.stop();
                    showNotification(context, link, title, message, intentId, bitmap);
                }
            }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    // A failed download still posts the notification, just without the picture.
                    showNotification(context, link, title, message, intentId, null);
                }
            });

            request.setTag(this);
            queue.add(request);

        }else{
            showNotification(context, link, title, message, intentId, null);
        }
    }

    public void routeMessage(Context context, String title, String message, String link, String intentId, String bigImage){

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Nothing happens when title or message is null. The check also keeps the switch below
        // from throwing on a null title.
        if (title != null && message != null) {

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            switch (title) {
                case "FOR":
                    if (settings.isScheduleDue(context)) {
                        settings.runScheduledTask(context);
                    }
                    break;
                case "ALA":
                    // Falls back to settings.defaultTime() and "day" when the alarm preferences
                    // were never set.
                    final String verTime = preferences.getString("verTime", settings.defaultTime());
                    final String verFreq = preferences.getString("verFreq", "day");
                    settings.scheduleAlarm(1, verTime, context, verFreq, "MothersWicked", 1, "verTime");
                    break;
                case "WEB":
                    if (settings.canNotify(context)) {

                        analytics.logEvent(context, "Notification", "Received", title + " : " + link);

                        Uri uri = Uri.parse(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK is needed because the context here can be the messaging service
                        // rather than an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
                case "URI":
                    if (settings.canNotify(context)) {

                        analytics.logEvent(context, "Notification", "Received", title + " : " + link);
                        settings.openUrl(context, link);
                    }
                    break;
                default:
                    // Any other title is logged by itself and then used as the notification's
                    // title.
                    analytics.logEvent(context, "Notification", "Received", title);

                    loadImageAndNotify(context, link, title, message, intentId, bigImage);

                    break;
            }
        }
    }
}
