/*
 * Shows a native ad as a card-grid item. The base getView draws the ad's preview, then the ad's
 * title is set on the holder's title view, and getType reports AD_TYPE.
 */
package com.ixvelix.bday.adapters.delegates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.vos.NativeAdVO;

public class CardPubnativeAdapterDelegate extends CardBaseAdapterDelegate {

    private NativeAdVO vo;

    public CardPubnativeAdapterDelegate(NativeAdVO vo){
        this.vo = vo;
    }

    @Override
    public ICard getCard() {
        return vo;
    }

    @Override
    public int getLayout() {
        return R.layout.layout_pubnative_card_item;
    }

    @Override
    public int getType() {
        return AD_TYPE;
    }

    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the view and stores the holder in its tag, which is
        // read back just below.
        View view = super.getView(context, position, convertView, parent);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.txtTitle.setText(vo.getTitle());

        return view;
    }
}
