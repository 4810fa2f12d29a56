/*
 * Runs the intro slider. It builds a list of page ids for the adapter: 0 and 5 are always
 * included, and 1–4 are added only when the matching permission extra is missing and a preference
 * or language flag calls for it. The Next button advances the pager, and onPageSelected relabels
 * it Finish on the last page. Pressing Finish there hands off to AppHelper.finishScreen.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class WitnessesAnswered extends BaseActivity {
    private boolean statePermission, overlayPermission, chinesePermission, locationPermission, isChinese = false;
    private int pageCount, stateValue, findValue;
    private Context context;
    private ViewPager pager;
    private Button nextButton;
    private List<Integer> pages = new ArrayList<>();
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper utils = AppHelper.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.firstling_neither);
        context = this;
        utils.applyWindowStyle(this, getWindow());

        if (analytics != null) {
            analytics.trackScreen(this, "Intro");
        }

        // Without extras every flag stays false, so page 4 is left out and pages 1–3 depend only
        // on the preference values.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            locationPermission = extras.getBoolean("Perm_Location");
            statePermission = extras.getBoolean("Perm_State");
            overlayPermission = extras.getBoolean("Perm_Overlay");
            chinesePermission = extras.getBoolean("Perm_Chinese");
            isChinese = extras.getBoolean("Is_Chinese");
        }

        SharedPreferences prefs = utils.getPreferences(context);

        if (prefs != null) {
            // Each preference falls back to its integer string resource; if prefs is null both
            // values stay 0 and pages 1–3 are skipped.
            findValue = prefs.getInt("find", Integer.parseInt(getString(R.string.find)));
            stateValue = prefs.getInt("state", Integer.parseInt(getString(R.string.state)));

        }

        // Example: location granted, state and overlay not granted, stateValue 1, not Chinese
        // gives [0, 2, 3, 5], which is four slides.
        pages.add(0);
        if (!locationPermission && findValue == 1) pages.add(1);
        if (!statePermission && stateValue == 1) pages.add(2);
        if (!overlayPermission && stateValue == 1) pages.add(3);
        if (isChinese && !chinesePermission) pages.add(4);
        pages.add(5);

        pager = findViewById(R.id.pagerIntroSlider);
        final TabLayout indicator = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);
        SliderPagerAdapter mAdapter = new SliderPagerAdapter(getSupportFragmentManager(), SliderPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pages);
        pager.setAdapter(mAdapter);
        indicator.setupWithViewPager(pager);
        // The count is read once, so pages must not change after the adapter is set.
        pageCount = mAdapter.getCount();
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishes only when the label reads Finish and the current item is the last. With
                // 4 pages that means item 3.
                if (nextButton.getText().toString().equals(getResources().getString(R.string.finish)) && pager.getCurrentItem() + 1 == pageCount) {
                    utils.finishScreen(context, "IntroActivity");
                }

                if (pager.getCurrentItem() < pageCount) {
                    // On the last page the index +1 is past the end, and ViewPager clamps it, so
                    // the pager stays put.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageSelected(int position) {
                // Finish shows only on the last position, e.g. position 3 of 4; every other
                // position shows Next.
                if (position == pageCount - 1) {
                    nextButton.setText(R.string.finish);
                } else {
                    nextButton.setText(R.string.next);
                }
            }

            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * These lifecycle overrides only call through to super.
     */
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
