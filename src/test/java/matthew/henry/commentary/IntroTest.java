/*
 * Drives the intro slider activity WitnessesAnswered under Robolectric, started with the extras
 * the splash sends and with every Perm_* flag false, so that each permission page is shown. start
 * builds the activity and keeps the pager and the shared next button. The page, title and allow
 * helpers all look at whichever page is on screen, so every test must call start before using
 * them. One test walks all six pages with Is_Chinese true; the other uses the five-page flow and
 * the confirm dialog behind the never-ask button.
 */
package matthew.henry.commentary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The intro / permissions slider, with the extras the splash sends. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private Application app;
    private WitnessesAnswered intro;
    private ViewPager pager;
    private Button next;

    @Before
    public void setUp() {
        AppTestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Every Perm_* extra is false, so no permission counts as granted and each permission page is
     * kept; isChinese alone decides whether the autostart page is added (6 pages when true, 5 when
     * false).
     */
    private void start(boolean isChinese) {
        Intent intent = new Intent(app, WitnessesAnswered.class).putExtra("Perm_Location", false)
                .putExtra("Perm_State", false).putExtra("Perm_Overlay", false).putExtra("Perm_Chinese", false)
                .putExtra("Is_Chinese", isChinese).putExtra("Ref", "Splash");
        // setup() takes the activity through create, start and resume, so the pager and its first
        // page exist before the views are looked up.
        intro = Robolectric.buildActivity(WitnessesAnswered.class, intent).setup().get();
        pager = intro.findViewById(R.id.pagerIntroSlider);
        next = intro.findViewById(R.id.button);
    }

    /** The page on screen (the only resumed fragment of the pager). */
    private Fragment page() {
        // The pager keeps neighbouring pages alive, so more than one fragment can be attached;
        // only the page on screen is resumed, and the first resumed fragment found is returned.
        for (Fragment f : intro.getSupportFragmentManager().getFragments())
            if (f.isResumed()) return f;
        throw new AssertionError("no page on screen");
    }

    private String title() {
        return ((TextView) page().requireView().findViewById(R.id.subTitle)).getText().toString();
    }

    private Button allow() {
        return page().requireView().findViewById(R.id.allowButton);
    }

    private void nextPage() {
        next.performClick();
        // Idling lets the pager's page change and the fragment lifecycle finish, so page() finds
        // the new page as resumed and not the old one.
        AppTestSupport.idle();
    }

    @Test
    public void slidesAskForEachMissingPermissionThenFinishOpensHome() {
        // a vendor autostart screen exists on this device
        Intent autostart = AppHelper.INSTANCE.autostartIntents[0];
        // Registering the first autostart intent's component makes the package manager resolve it,
        // which is what lets the autostart page appear and its allow button start that screen.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart.getComponent());
        start(true);
        // Welcome, location, phone state, overlay, autostart and finish make 6 pages.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.permissions_subtitle), title());
        assertEquals(app.getString(R.string.next), next.getText().toString());

        nextPage();
        assertEquals(app.getString(R.string.location_title), title());
        allow().performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);

        nextPage();
        assertEquals(app.getString(R.string.phone_state_title), title());
        allow().performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);

        nextPage();
        assertEquals(app.getString(R.string.overlay_title), title());
        allow().performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(intro).getNextStartedActivity().getAction());

        nextPage();
        assertEquals(app.getString(R.string.autostart_title), title());
        allow().performClick();
        assertEquals(autostart.getComponent(), shadowOf(intro).getNextStartedActivity().getComponent());
        // Tapping allow on the autostart page also stores chinesePermission as 1 in the app's
        // preferences.
        assertEquals(1, AppHelper.INSTANCE.getPreferences(app).getInt("chinesePermission", 0));

        nextPage();
        assertEquals(app.getString(R.string.finish_title), title());
        assertEquals(app.getString(R.string.finish), next.getText().toString());
        next.performClick();
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The finish button hands over to HomeActivity with Ref set to "IntroActivity" and closes
        // the intro, so it is not left on the back stack.
        assertEquals("IntroActivity", home.getStringExtra("Ref"));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void neverAsksForConfirmationAndStoresIt() {
        start(false);
        // Without Is_Chinese the autostart page is dropped, so four next taps (index 0 to 4) land
        // on the finish page.
        assertEquals(5, pager.getAdapter().getCount()); // welcome, location, phone state, overlay, finish
        for (int i = 0; i < 4; i++) nextPage();
        // On the finish page the allow button carries the never-ask label instead of a permission
        // request.
        assertEquals(app.getString(R.string.never_permission), allow().getText().toString());
        allow().performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the dialog without saving anything, so neverPermissions keeps
        // its default of false.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertFalse(AppHelper.INSTANCE.getPreferences(app).getBoolean("neverPermissions", false));
        allow().performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the positive button writes neverPermissions as true.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(AppHelper.INSTANCE.getPreferences(app).getBoolean("neverPermissions", false));
    }
}
