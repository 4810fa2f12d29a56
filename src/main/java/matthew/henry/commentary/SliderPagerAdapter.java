package matthew.henry.commentary;

import androidx.fragment.app.Fragment;

import java.util.List;

public class SliderPagerAdapter extends androidx.fragment.app.o {
    private List<Integer> chapterCounts;

    public SliderPagerAdapter(androidx.fragment.app.l fm, int behavior, List<Integer> counts) {
        super(fm, behavior);
        chapterCounts = counts;
    }

    @Override
    public Fragment p(int position) {
        return PermissionIntroFragment.newInstance(chapterCounts.get(position), c());
    }

    @Override
    public int c() {
        return chapterCounts.size();
    }
}
