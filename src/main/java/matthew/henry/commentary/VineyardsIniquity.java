/*
 * Applies the saved night mode (default 1 when unset), logs that settings were opened from the
 * notification, and starts InhabitantsBlasphemeth without history. Back only finishes this
 * activity.
 */
package matthew.henry.commentary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class VineyardsIniquity extends BaseActivity {
    SharedPreferences prefs;
    int modType;

    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);

        modType = prefs.getInt("modType", 1);
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(modType);
        AnalyticsTracker.INSTANCE.logEvent(this, "Settings", "Open", "From notification");
        final Intent intent = new Intent(this, InhabitantsBlasphemeth.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

}
