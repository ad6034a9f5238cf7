// Replacement for GridViewWithHeaderAndFooter (a grid with full-width header and footer rows; the app keeps
// it under com.gridViewWithHeaderAndFooter, no registry serves it), with the members its caller
// (BuyCardsPackActivity) uses:
//   headerViewInfos / footerViewInfos - the header / footer rows (a FixedViewInfo each);
//   FixedViewInfo             - one row: its view, its viewContainer (a FullWidthFixedViewsLayout), data,
//                               isSelectable;
//   FullWidthFixedViewsLayout - the container, measured as wide as the grid;
//   HeaderViewGridAdapter     - the adapter setAdapter wraps the app's adapter in: each header row (one cell
//                               with the header, empty cells after it), the items, empty cells to end the
//                               last row, the footer rows; its dataSetObservable tells the grid the rows
//                               changed.
// The item click listener gets the position of the app's item (rows of headers not counted).
package com.gridViewWithHeaderAndFooter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * There is no addHeaderView or addFooterView here, unlike the library. Rows are added straight to
 * headerViewInfos and footerViewInfos. Each row's view must already sit in its viewContainer,
 * because getView returns only that container.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    /**
     * Changing these lists does not refresh the grid. Call dataSetObservable.notifyChanged on the
     * wrapping adapter afterwards, as setNumColumns does.
     */
    public final ArrayList<FixedViewInfo> headerViewInfos = new ArrayList<FixedViewInfo>();
    public final ArrayList<FixedViewInfo> footerViewInfos = new ArrayList<FixedViewInfo>();
    private int requestedColumns; // no initializer: GridView's constructor may set it from the layout

    public GridViewWithHeaderAndFooter(Context context) {
        this(context, null);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null || adapter instanceof HeaderViewGridAdapter ? adapter : new HeaderViewGridAdapter(this, adapter));
    }

    @Override
    public void setNumColumns(int numColumns) {
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
        if (getAdapter() instanceof HeaderViewGridAdapter) ((HeaderViewGridAdapter) getAdapter()).dataSetObservable.notifyChanged();
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int item = getAdapter() instanceof HeaderViewGridAdapter ? ((HeaderViewGridAdapter) getAdapter()).itemPosition(position) : position;
                if (item >= 0) listener.onItemClick(parent, view, item, id);
            }
        });
    }

    int columns() {
        int columns = requestedColumns > 0 ? requestedColumns : getNumColumns();
        return Math.max(columns, 1);
    }

    /** A header or footer row. */
    public static class FixedViewInfo {
        public View view;
        public ViewGroup viewContainer;
        public Object data;
        public boolean isSelectable;

        public FixedViewInfo(Object unused) {
        }
    }

    /** Holds a header or footer view, as wide as the grid's content. */
    public class FullWidthFixedViewsLayout extends FrameLayout {
        public FullWidthFixedViewsLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft() - GridViewWithHeaderAndFooter.this.getPaddingRight();
            if (width > 0) widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** The app's adapter with the header and footer rows around its items. */
    public static class HeaderViewGridAdapter implements ListAdapter {
        public final DataSetObservable dataSetObservable = new DataSetObservable();
        private final GridViewWithHeaderAndFooter grid;
        private final ListAdapter adapter;

        HeaderViewGridAdapter(GridViewWithHeaderAndFooter grid, ListAdapter adapter) {
            this.grid = grid;
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    dataSetObservable.notifyChanged();
                }

                @Override
                public void onInvalidated() {
                    dataSetObservable.notifyInvalidated();
                }
            });
        }

        private int headerCells() {
            return grid.headerViewInfos.size() * grid.columns();
        }

        private int itemCells() {
            int columns = grid.columns();
            return (adapter.getCount() + columns - 1) / columns * columns;
        }

        /** The app's item at a grid position, or -1 for a header, footer or empty cell. */
        int itemPosition(int position) {
            int item = position - headerCells();
            return item >= 0 && item < adapter.getCount() ? item : -1;
        }

        /** The header or footer row whose first cell is at this position, or null. */
        private FixedViewInfo rowAt(int position) {
            int columns = grid.columns();
            if (position % columns != 0) return null;
            if (position < headerCells()) return grid.headerViewInfos.get(position / columns);
            int footer = position - headerCells() - itemCells();
            return footer >= 0 ? grid.footerViewInfos.get(footer / columns) : null;
        }

        @Override
        public int getCount() {
            return headerCells() + itemCells() + grid.footerViewInfos.size() * grid.columns();
        }

        @Override
        public Object getItem(int position) {
            int item = itemPosition(position);
            if (item >= 0) return adapter.getItem(item);
            FixedViewInfo row = rowAt(position);
            return row != null ? row.data : null;
        }

        @Override
        public long getItemId(int position) {
            int item = itemPosition(position);
            return item >= 0 ? adapter.getItemId(item) : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int item = itemPosition(position);
            if (item >= 0) return adapter.getView(item, convertView, parent);
            FixedViewInfo row = rowAt(position);
            if (row != null) return row.viewContainer;
            View empty = new View(parent.getContext());
            empty.setVisibility(View.INVISIBLE);
            return empty;
        }

        @Override
        public int getItemViewType(int position) {
            int item = itemPosition(position);
            if (item >= 0) return adapter.getItemViewType(item);
            return rowAt(position) != null ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return grid.headerViewInfos.isEmpty() && grid.footerViewInfos.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int item = itemPosition(position);
            if (item >= 0) return adapter.isEnabled(item);
            FixedViewInfo row = rowAt(position);
            return row != null && row.isSelectable;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            dataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
        }
    }
}
