/*
 * Renders one slide of a permission onboarding pager and runs the request that slide stands for:
 * coarse location, phone state, drawing over other apps, or opening a vendor autostart screen. The
 * slide index from the arguments picks entries from four parallel arrays, and the title id chosen
 * identifies the slide in every switch. Location and phone requests go through EasyPermissions
 * with codes 25 and 35, and their results come back through onRequestPermissionsResult to the
 * granted and denied callbacks. The application's mode value carries the last visible slide's
 * title id, so a newly created slide can repeat that step when it becomes visible.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionIntroFragment extends Fragment implements EasyPermissions.PermissionCallbacks, LocationTracker.LocationUpdateListener {
    private int sliderPosition;
    /**
     * The four arrays are parallel and must keep the same length and order, since one
     * sliderPosition from 0 to 5 indexes them all; the title id also serves as the slide's
     * identity in performSlideAction and runPendingStep.
     */
    private static final int[] titleResIds = new int[]{
            R.string.permissions_subtitle,
            R.string.location_title,
            R.string.phone_state_title,
            R.string.overlay_title,
            R.string.autostart_title,
            R.string.finish_title
    };
    private static final int[] descResIds = new int[]{
            R.string.permissions_desc,
            R.string.location_desc,
            R.string.phone_state_desc,
            R.string.overlay_desc,
            R.string.autostart_desc,
            R.string.finish_desc
    };
    private static final int[] iconResIds = new int[]{
            R.drawable.ic_list,
            R.drawable.ic_location,
            R.drawable.ic_phone_state,
            R.drawable.ic_overlay,
            R.drawable.ic_start,
            R.drawable.ic_checked
    };
    private static final int[] backgroundResIds = new int[]{
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg
    };
    private Context context;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper utils = AppHelper.INSTANCE;
    private LocationTracker locationTracker;
    private SharedPreferences prefs;
    /**
     * Holds the mode read from the application in onCreate; runPendingStep replays it when this
     * slide becomes visible, and onDestroy resets it to 0.
     */
    private int currentStep = 0;
    private Runnable timeoutRunnable;
    private final SlideHandler handler = new SlideHandler(this);

    /**
     * position is the slide index stored under slider-position, not necessarily the pager
     * position; total is stored under slider-quantity.
     */
    public static PermissionIntroFragment newInstance(int position, int total) {
        PermissionIntroFragment fragment = new PermissionIntroFragment();
        Bundle args = new Bundle();
        args.putInt("slider-position", position);
        args.putInt("slider-quantity", total);
        fragment.setArguments(args);
        return fragment;
    }

    private static class SlideHandler extends Handler {
        public SlideHandler(PermissionIntroFragment fragment) {
            new WeakReference(fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.covenant_after, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackground(requireActivity().getDrawable(backgroundResIds[sliderPosition]));

        TextView title = view.findViewById(R.id.subTitle);
        TextView desc = view.findViewById(R.id.description);
        ImageView icon = view.findViewById(R.id.logoIcon);

        title.setText(titleResIds[sliderPosition]);
        desc.setText(descResIds[sliderPosition]);
        icon.setImageResource(iconResIds[sliderPosition]);

        final TextView allowButton = view.findViewById(R.id.allowButton);
        if (allowButton != null) {
            // The intro slide at index 0 has no action, so its button is hidden; the finish slide
            // relabels its button with the never-ask text.
            if (titleResIds[sliderPosition] == R.string.permissions_subtitle) {
                allowButton.setVisibility(View.GONE);
            } else if (titleResIds[sliderPosition] == R.string.finish_title) {
                allowButton.setText(getString(R.string.never_permission));
            }
        }

        if (allowButton != null) {
            allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The finish slide is recognised by the button's current text. The confirming
                    // choice stores neverPermissions as true when prefs is set and logs the
                    // choice, while the negative button just closes the dialog.
                    if (allowButton.getText().toString().equals(context.getText(R.string.never_permission).toString())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.popupRationaleStyle);
                        builder.setTitle(context.getString(R.string.are_you_sure));
                        builder.setMessage(context.getString(R.string.never_permission_body));
                        builder.setCancelable(false);
                        builder.setPositiveButton(context.getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (prefs != null) {
                                    prefs.edit().putBoolean("neverPermissions", true).apply();
                                }
                                analytics.logEvent(context, "Intro", "Click", "Never permissions");
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.exit_no), null);
                        builder.show();
                    } else {
                        performSlideAction(sliderPosition);
                    }
                }
            });
        }

        // Tapping the icon runs the same action as the button; on the intro and finish slides no
        // switch case matches, so nothing happens.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSlideAction(sliderPosition);
            }
        });
    }

    /**
     * position indexes titleResIds; only the location, phone state, overlay and autostart titles
     * have a case.
     */
    public void performSlideAction(int position) {
        handler.removeCallbacks(timeoutRunnable);

        switch (titleResIds[position]) {
            case R.string.location_title:
                requestLocationPermission();
                break;

            case R.string.phone_state_title:
                requestPhonePermission();
                break;

            case R.string.overlay_title:
                // The Granted event is logged only when the helper returns true.
                if (utils.requestOverlayPermission(context, this)) {
                    analytics.logEvent(context, "Permission", "Overlay", "Granted");
                }
                break;

            case R.string.autostart_title:
                // open the first vendor autostart settings screen that exists on this device
                for (Intent intent : utils.autostartIntents) {
                    // Only the first intent that resolves is started and recorded, in both
                    // preference stores; the inner break leaves the loop, and if no intent
                    // resolves, nothing is stored.
                    if (context.getPackageManager().resolveActivity(
                            intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        if (prefs != null) {
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        }
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit().putBoolean("pref_perm_autostart", true)
                                .apply();
                        break;
                    }
                }
                break;
        }
    }

    private void requestLocationPermission() {
        // When the permission is already granted, this starts updates with the fragment as
        // listener. Otherwise it asks with code 25, and onPermissionsGranted calls this method
        // again, which then takes the granted branch.
        if (EasyPermissions.hasPermissions(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            locationTracker = LocationTracker.getInstance();
            locationTracker.startLocationUpdates(context, this);
        } else {
            EasyPermissions.requestPermissions(utils.buildPermissionRequest(
                    context, this, 25,
                    "android.permission.ACCESS_COARSE_LOCATION"));
        }
    }

    private void requestPhonePermission() {
        // Nothing further happens when the phone state permission is already held; only a missing
        // permission triggers a request with code 35.
        if (!EasyPermissions.hasPermissions(context, "android.permission.READ_PHONE_STATE")) {
            EasyPermissions.requestPermissions(utils.buildPermissionRequest(
                    context, this, 35,
                    "android.permission.READ_PHONE_STATE"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs stays null when getContext returns null, and every preference write below checks
        // for that.
        context = getContext();
        if (context != null) {
            prefs = utils.getPreferences(context);
        }

        // The mode is read at creation time, so it reflects the last slide that became visible, or
        // 0 after an onDestroy reset.
        currentStep = ((JephthahSignify) requireActivity().getApplication()).getMode();

        if (getArguments() != null) {
            sliderPosition = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The intro slide at index 0 neither replays a step nor records one.
        if (isVisibleToUser && sliderPosition > 0) {
            // The pending step runs before the mode is overwritten. For example, if this fragment
            // read location_title in onCreate and is now the overlay slide, it first replays the
            // location step and then records overlay_title.
            runPendingStep(currentStep);

            // The finish slide has no case, so the mode keeps the previous slide's value.
            switch (titleResIds[sliderPosition]) {
                case R.string.autostart_title:
                    ((JephthahSignify) requireActivity().getApplication()).setMode(R.string.autostart_title);
                    break;

                case R.string.location_title:
                    ((JephthahSignify) requireActivity().getApplication()).setMode(R.string.location_title);
                    break;

                case R.string.phone_state_title:
                    ((JephthahSignify) requireActivity().getApplication()).setMode(R.string.phone_state_title);
                    break;

                case R.string.overlay_title:
                    ((JephthahSignify) requireActivity().getApplication()).setMode(R.string.overlay_title);
                    break;
            }
        }
    }

    private void runPendingStep(int step) {
        // Mirrors performSlideAction, except that the overlay result is not logged here.
        switch (step) {
            case R.string.autostart_title:
                for (Intent intent : utils.autostartIntents) {
                    if (context.getPackageManager().resolveActivity(
                            intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        if (prefs != null) {
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        }
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                        break;
                    }
                }
                break;

            case R.string.location_title:
                requestLocationPermission();
                break;

            case R.string.overlay_title:
                utils.requestOverlayPermission(context, this);
                break;

            case R.string.phone_state_title:
                requestPhonePermission();
                break;

            // A mode of 0, as set by onDestroy, or any other unmatched id does nothing.
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request code; canDrawOverlays exists from API 23, so older devices skip the
        // check and show no toast.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied on this
        // fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                // Calling back in now finds the permission held and starts location updates.
                requestLocationPermission();
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;

            case 35:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                break;

            case 35:
                analytics.logEvent(context, "Permission", "State", "Denied");
                break;
            default:
                break;
        }
        // The toast appears for every denial, whatever the request code.
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocationUpdate(LocationResult locationResult) {
        if (locationResult != null) {
            // Null results are ignored; otherwise the newest fix replaces the static location on
            // JephthahSignify.
            JephthahSignify.lastLocation = locationResult.getLastLocation();
        }
    }

    public void onStop() {
        super.onStop();
        // locationTracker is set only when updates were started, so this does nothing if location
        // was never granted on this slide.
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
    }

    public void onPause() {
        super.onPause();
        handler.removeCallbacks(timeoutRunnable);
    }

    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeoutRunnable);
        // Resetting the application mode to 0 means the next slide created reads 0 and replays
        // nothing.
        currentStep = 0;
        ((JephthahSignify) requireActivity().getApplication()).setMode(0);
    }
}
