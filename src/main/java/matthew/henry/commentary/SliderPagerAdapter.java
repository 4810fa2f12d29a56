package matthew.henry.commentary;

import androidx.fragment.app.Fragment;

import java.util.List;

public class SliderPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    private List<Integer> chapterCounts;

    public SliderPagerAdapter(androidx.fragment.app.FragmentManager fm, int behavior, List<Integer> counts) {
        super(fm, behavior);
        chapterCounts = counts;
    }

    @Override
    public Fragment getItem(int position) {
        return PermissionIntroFragment.newInstance(chapterCounts.get(position), getCount());
    }

    @Override
    public int getCount() {
        return chapterCounts.size();
    }
}
