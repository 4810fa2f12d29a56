// Stand-in for Facebook App Events com.facebook.appevents.AppEventsLogger: records each logged event (name and
// parameters) in LOGGED, in order.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    public static final List<Pair<String, Bundle>> LOGGED = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        LOGGED.add(new Pair<>(eventName, parameters));
    }
}
