/*
 * Backs a card-picking grid with a list of delegates, each of which builds its own row view and
 * reports its own view type. createDelegateFromICard turns card models into delegates by their
 * type code. The constructor may then splice one native ad into both the delegate list and the
 * caller's card list at the same index, so a position means the same item in both. updateItemById
 * marks one card purchased and forces its preview to reload, and getAdUrl exposes the store link
 * of the inserted ad.
 */
package com.ixvelix.bday.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.VipStatus;
import com.ixvelix.bday.adapters.delegates.BaseAdapterDelegate;
import com.ixvelix.bday.adapters.delegates.CardAdapterDelegate;
import com.ixvelix.bday.adapters.delegates.CardBaseAdapterDelegate;
import com.ixvelix.bday.adapters.delegates.CardPubnativeAdapterDelegate;
import com.ixvelix.bday.adapters.delegates.CardReceivedAdapterDelegate;
import com.ixvelix.bday.adapters.delegates.CardTemplateAdapterDelegate;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.managers.AdsManager;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.NativeAdVO;
import com.ixvelix.bday.vos.ReceivedCardVO;
import com.ixvelix.bday.vos.TemplateVO;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChooseCardAdapter extends ArrayAdapter<BaseAdapterDelegate> {
    /**
     * Set only when the constructor inserts an ad; otherwise it stays null.
     */
    private NativeAdVO _ad = null;

    public ChooseCardAdapter(Context context, int resource, List<BaseAdapterDelegate> delegateList, List<ICard> registeredCards, boolean showNativeAds) {
        super(context, resource, delegateList);
        // The column count only decides where the ad goes: 3 on tablets, 2 otherwise.
        int numColumns = context.getResources().getBoolean(R.bool.isTablet) ? 3 : 2;

        // Needing more than three items means a second row exists whatever numColumns is, since
        // numColumns is at most 3.
        if (delegateList.size() > 3 && AdsManager.getInstance().isAnyAdExists() && !VipStatus.isVip2() && !showNativeAds) {
            double pos = Math.floor(Math.random() * numColumns);
            _ad = AdsManager.getInstance().getNextAd();

            CardPubnativeAdapterDelegate delegate = new CardPubnativeAdapterDelegate(_ad);

            // pos lies in 0..numColumns-1. On a phone with pos 1 the ad lands at index 2 + 1 = 3,
            // the second slot of row two, and the min() caps the index at the end of the list.
            int adIndexInRow = (int) pos;

            // place the ad somewhere in the second row
            int adInsertingIndex = Math.min(numColumns + adIndexInRow, delegateList.size());

            // Both lists get the ad at the same index to stay aligned; delegateList is the list
            // handed to super, so inserting into it changes the adapter's contents, hence the
            // notify.
            registeredCards.add(adInsertingIndex, _ad);
            delegateList.add(adInsertingIndex, delegate);

            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Delegate getType() values must stay within 0..9 for view recycling to work.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        BaseAdapterDelegate item = this.getItem(position);
        return item.getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each delegate inflates or recycles its own view.
        return this.getItem(position).getView(this.getContext(), position, convertView, parent);
    }

    public static List<BaseAdapterDelegate> createDelegateFromICard(List<ICard> cards) {
        List<BaseAdapterDelegate> delegateList = new ArrayList<BaseAdapterDelegate>(cards.size());

        for (ICard item : cards) {
            BaseAdapterDelegate baseAdapterDelegate;
			// Type codes are 0 card, 1 template, 2 native ad and 3 received card; any other code
			// is cast to CardVO, so such items must be CardVO instances.
			int type = item.getType();
            switch (type) {
                case 0:
                    baseAdapterDelegate = new CardAdapterDelegate((CardVO) item);
                    break;

                case 1:
                    baseAdapterDelegate = new CardTemplateAdapterDelegate((TemplateVO) item);
                    break;

                case 3:
                    baseAdapterDelegate = new CardReceivedAdapterDelegate((ReceivedCardVO) item);
                    break;
				case 2:
                    baseAdapterDelegate = new CardPubnativeAdapterDelegate((NativeAdVO) item);
                    break;
                default: baseAdapterDelegate = new CardAdapterDelegate((CardVO)item);
            }

            delegateList.add(baseAdapterDelegate);
        }

        return delegateList;
    }

    /**
     * Stops at the first delegate whose card id matches. Invalidating the preview URL drops
     * Picasso's cached copy so the row reloads it. The notify runs even when nothing matched.
     */
    public void updateItemById(long id) {
        for (int i = 0; i < getCount(); ++i) {
            // Every item checked before a match must be a CardBaseAdapterDelegate for this cast to
            // hold.
            ICard card = ((CardBaseAdapterDelegate) getItem(i)).getCard();

            if (card.getId() == id) {
                card.setPurchased(true);
                Picasso.get().invalidate(card.getPreview());
                break;
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Only valid after the constructor inserted an ad, since _ad is null otherwise.
     */
    public String getAdUrl() {
        return _ad.getStoreUrl();
    }
}
