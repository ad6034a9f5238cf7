/*
 * Shows a CardVO as a card-grid item through CardBaseAdapterDelegate's rendering, using the card
 * item layout and view type 0.
 */
package com.ixvelix.bday.adapters.delegates;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.vos.CardVO;

public class CardAdapterDelegate extends CardBaseAdapterDelegate {

    private CardVO vo;

    public CardAdapterDelegate(CardVO vo){
        this.vo = vo;
    }

    @Override
    public ICard getCard() {
        return vo;
    }

    @Override
    public int getLayout() {
        return R.layout.layout_card_item;
    }

    public int getType(){
        return 0;
    }

}
