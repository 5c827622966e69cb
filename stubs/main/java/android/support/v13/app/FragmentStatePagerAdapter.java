// Stand-in for support-v13's FragmentStatePagerAdapter, which no registry serves: a support-v4 PagerAdapter whose pages are android.app.Fragments.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager manager;
    private FragmentTransaction pending;
    /** The pages the pager holds now, by position. */
    private final SparseArray<Fragment> pages = new SparseArray<Fragment>();

    public FragmentStatePagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    /** The fragment shown at a position: a new one each time the pager builds that page. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = pages.get(position);
        if (page == null) {
            page = getItem(position);
            pages.put(position, page);
            transaction().add(container.getId(), page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        pages.remove(position);
        transaction().remove((Fragment) page);
    }

    /** The pager calls this after each round of adds and removes: they are done together. */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (pending != null) {
            pending.commitAllowingStateLoss();
            pending = null;
            manager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return ((Fragment) page).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (pending == null) {
            pending = manager.beginTransaction();
        }
        return pending;
    }
}
