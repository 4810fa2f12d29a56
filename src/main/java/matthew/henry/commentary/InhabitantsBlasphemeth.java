/*
 * Settings screen that puts a SettingsFragment into the window's content view each time it is
 * created.
 */
package matthew.henry.commentary;

import android.os.Bundle;

public class InhabitantsBlasphemeth extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
