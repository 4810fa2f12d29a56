/*
 * Supplies the onboarding pager with a new PermissionIntroFragment per page. pages maps each pager
 * position to a slide index, e.g. pages [1, 3] makes page 0 show slide 1 and page 1 show slide 3,
 * and the page count is the list size.
 */
package matthew.henry.commentary;

import androidx.fragment.app.Fragment;

import java.util.List;

public class SliderPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    private List<Integer> pages;

    public SliderPagerAdapter(androidx.fragment.app.FragmentManager fm, int behavior, List<Integer> pages) {
        super(fm, behavior);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return PermissionIntroFragment.newInstance(pages.get(position), getCount());
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
