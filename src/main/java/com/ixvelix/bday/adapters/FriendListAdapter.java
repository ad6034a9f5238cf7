/*
 * Lists birthday delegates that all share one Dispatcher, on which an opening row fires
 * "onOpenBirthday". The adapter listens for that event and animates the previously opened row
 * back, then remembers the new one. Each delegate passed to the constructor, added or inserted
 * gets the current dispatcher. clear swaps in a new dispatcher, so callers of getDispatcher must
 * fetch it again afterwards.
 */
package com.ixvelix.bday.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvelix.bday.adapters.delegates.BaseAdapterDelegate;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.utils.Dispatcher;

import java.util.ArrayList;
import java.util.EventObject;

public class FriendListAdapter extends ArrayAdapter<BaseAdapterDelegate> {
    private Dispatcher _dispatcher;
    /**
     * The delegate that last fired onOpenBirthday; null until one opens and again after clear.
     */
    private BaseAdapterDelegate _lastDelegate;

    public FriendListAdapter(Context context, int resource, ArrayList<BaseAdapterDelegate> cardList) {
        super(context, resource, cardList);
        _dispatcher = new Dispatcher();

        for (BaseAdapterDelegate delegateItem : cardList) {
            delegateItem.setDispatcher(_dispatcher);
        }

        addCollapseListener();
    }

    private void addCollapseListener() {
        // collapse the previously opened item when another one opens
        _dispatcher.addEventListener("onOpenBirthday", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject evt) {
                if (_lastDelegate != null) {
                    _lastDelegate.animateBackward();
                }

                // The event source must be the delegate that opened, because it is cast and later
                // collapsed.
                _lastDelegate = (BaseAdapterDelegate) evt.getSource();
            }
        });
    }

    @Override
    public int getViewTypeCount() {
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        BaseAdapterDelegate item = this.getItem(position);
        return item.getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.getItem(position).getView(this.getContext(), position, convertView, parent);
    }

    /**
     * Asks delegates in list order and stops at the first whose markItem returns true.
     */
    public void setMarkItem(long birthdayId) {
        int numItems = getCount();
        for (int i = 0; i < numItems; ++i) {
            if (getItem(i).markItem(birthdayId)) {
                break;
            }
        }
    }

    @Override
    public void clear() {
        // After clear a fresh dispatcher replaces the old one, so later add or insert calls share
        // it.
        super.clear();

        _dispatcher.removeAllListeners();
        _dispatcher = new Dispatcher();
        _lastDelegate = null;
        addCollapseListener();
    }

    /**
     * Returns the dispatcher current at the time of the call; clear replaces it.
     */
    public Dispatcher getDispatcher() {
        return _dispatcher;
    }

    @Override
    public void add(BaseAdapterDelegate object) {

        super.add(object);

        object.setDispatcher(_dispatcher);
    }

    @Override
    public void insert(BaseAdapterDelegate object, int index) {
        object.setDispatcher(_dispatcher);
        super.insert(object, index);
    }

    /**
     * Removes only the first item with view type 6 to 9 and returns its index; 0 is returned both
     * when no ad exists and when the ad sat at index 0.
     */
    public int removeBanner() {
        int adFriendlistIndex = 0;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            int viewType = getItemViewType(i);
            // view types 6-9 are ad items
            if (viewType == 6 || viewType == 8
                    || viewType == 7 || viewType == 9) {
                remove(this.getItem(i));
                adFriendlistIndex = i;
                break;
            }
        }
        return adFriendlistIndex;
    }


}
