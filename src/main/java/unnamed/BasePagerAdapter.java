/*
 * Leaves destroyItem empty, so pages that fall out of range are never removed from their
 * container; subclasses still supply the rest of the PagerAdapter contract.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/** Pager over pages that the layout already holds: they stay in place when out of range. */
public abstract class BasePagerAdapter extends PagerAdapter {
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
