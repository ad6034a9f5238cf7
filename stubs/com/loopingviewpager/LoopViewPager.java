// Replacement for the LoopViewPager library (com.loopingviewpager, no registry serves it): a ViewPager
// whose pages wrap around. The adapter is shown with one extra page at each end (copies of the last and
// first page); when a scroll settles on one of them the pager jumps to the real page it copies.
// Positions given to and returned by setCurrentItem/getCurrentItem are the adapter's own.
package com.loopingviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Page-change listeners added by callers are not wrapped, unlike the library. So they get padded
 * positions: real page + 1, with 0 and count + 1 for the copies.
 */
public class LoopViewPager extends ViewPager {

    private LoopAdapter loopAdapter;

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != SCROLL_STATE_IDLE || loopAdapter == null || !loopAdapter.loops()) return;
                int inner = LoopViewPager.super.getCurrentItem();
                int real = loopAdapter.toReal(inner);
                if (inner != real + 1) LoopViewPager.super.setCurrentItem(real + 1, false);
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        loopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        super.setAdapter(loopAdapter);
        setCurrentItem(0, false);
    }

    @Override
    public PagerAdapter getAdapter() {
        return loopAdapter == null ? null : loopAdapter.real;
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (loopAdapter == null || !loopAdapter.loops()) {
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        int count = loopAdapter.real.getCount();
        super.setCurrentItem(((item % count) + count) % count + 1, smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        return loopAdapter == null ? super.getCurrentItem() : loopAdapter.toReal(super.getCurrentItem());
    }

    private static final class LoopAdapter extends PagerAdapter {
        final PagerAdapter real;

        LoopAdapter(PagerAdapter real) {
            this.real = real;
            real.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        boolean loops() {
            return real.getCount() > 1;
        }

        int toReal(int inner) {
            if (!loops()) return inner;
            int count = real.getCount();
            return ((inner - 1) % count + count) % count;
        }

        @Override
        public int getCount() {
            return loops() ? real.getCount() + 2 : real.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return real.instantiateItem(container, toReal(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            real.destroyItem(container, toReal(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return real.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            real.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            real.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            return real.getItemPosition(object);
        }
    }
}
