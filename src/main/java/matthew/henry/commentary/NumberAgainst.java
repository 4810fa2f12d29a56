/*
 * Reschedules the app alarm through AppHelper for any broadcast with a non-null action, but only
 * when needsAlarm reports that one is needed.
 */
package matthew.henry.commentary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NumberAgainst extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (AppHelper.INSTANCE.needsAlarm(context)) {
                AppHelper.INSTANCE.scheduleAlarm(context);
            }
        }
    }
}
