/*
 * Sends analytics events to Firebase Analytics and the Facebook app events logger through one
 * shared enum instance. Each backend works only after its init method has run. logEvent first
 * checks the app's analytics setting, then sends to whichever backends are set up; trackScreen
 * reports a screen view to Firebase alone and does not consult that setting.
 */
package matthew.henry.commentary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public enum AnalyticsTracker {
    INSTANCE;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * This field is static, unlike the Firebase field, but it is still set through the single
     * instance's initFacebook.
     */
    private static AppEventsLogger facebookLogger;

    public void initFacebook(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);
    }

    public void trackScreen(Activity activity, String screenName) {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getLocalClassName());
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }

    public void initFirebase(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(Context context, String eventName, String category, String label) {
        if (!AppHelper.INSTANCE.isAnalyticsEnabled(context)) {
            return;
        }

        if (firebaseAnalytics != null) {
            Bundle eventData = new Bundle();
            eventData.putString("Action", category);
            eventData.putString("Label", label);
            // Firebase gets spaces turned into underscores, e.g. "Open Book" becomes "Open_Book",
            // and the category and label go under fixed keys; the Facebook call below keeps the
            // raw name and uses the category itself as the key.
            firebaseAnalytics.logEvent(eventName.replaceAll(" ", "_"), eventData);
        }

        if (facebookLogger != null) {
            Bundle eventData = new Bundle();
            eventData.putString(category, label);
            facebookLogger.logEvent(eventName, eventData);
        }
    }
}
