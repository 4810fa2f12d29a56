/*
 * Receives Firebase Cloud Messaging data messages and passes them on to NotificationHelper. It
 * also registers the device's messaging token. onMessageReceived reads five data keys, replaces
 * each missing one with an empty string, and lets routeMessage decide what to do from the title.
 * registerFcm fetches the token asynchronously, stores it with the build number in the app
 * preferences, and then posts it through FcmRegistrar. Success and failure are logged through
 * AnalyticsTracker.
 */
package matthew.henry.commentary.noneagainst;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import matthew.henry.commentary.AnalyticsTracker;
import matthew.henry.commentary.AppHelper;

public class ArmorbearerHear extends FirebaseMessagingService {

    private final AppHelper settings = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;

    /**
     * getInstance builds this object with new on its first call and returns the same object
     * afterwards, so registerFcm can be reached outside the service the system starts.
     */
    private static ArmorbearerHear instance;

    public static ArmorbearerHear getInstance(){
        if(instance == null){
            instance = new ArmorbearerHear();
        }
        return instance;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Missing keys become empty strings, so later code gets non-null values. For example, with
        // no "BigImg" key, loadImageAndNotify gets "" and skips the image download.
        String title = message.getData().get("Title") != null ? message.getData().get("Title") : "";
        String description = message.getData().get("Description") != null ? message.getData().get("Description") : "";
        String link = message.getData().get("Link") != null ? message.getData().get("Link") : "";
        String extra = message.getData().get("Extra") != null ? message.getData().get("Extra") : "";
        String bigImage = message.getData().get("BigImg") != null ? message.getData().get("BigImg") : "";

        NotificationHelper.INSTANCE.routeMessage(this, title, description, link, extra, bigImage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    public void registerFcm(final Context context){


        final SharedPreferences prefs = settings.getPreferences(context);
        // The token arrives asynchronously, and registerFcm returns before either listener runs.
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                String registrationId = result.getToken();
                int appVersion = settings.getBuildNumber(context);
                SharedPreferences.Editor editor = prefs.edit();
                // The token is stored together with the build number it was fetched under.
                editor.putString("registration_id", registrationId);
                editor.putInt("appVersion", appVersion);
                editor.apply();

                // This callback runs only when the server request returned a response body. A
                // failed post is not logged here.
                FcmRegistrar.INSTANCE.sendRegistration(registrationId, new StringCallback() {
                    @Override
                    public void onSuccess(String result) {
                        analytics.logEvent(context, "Register FCM", "Ok", "Fine");
                    }
                });
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only failures to get the token are logged here, with the exception's message.
                analytics.logEvent(context, "Register FCM", "Fail", e.getMessage());
            }
        });

    }
}
