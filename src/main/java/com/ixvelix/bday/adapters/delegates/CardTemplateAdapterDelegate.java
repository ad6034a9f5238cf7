/*
 * Shows a card template as a grid item through the base card rendering, using the template item
 * layout and view type 1.
 */
package com.ixvelix.bday.adapters.delegates;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.vos.TemplateVO;

public class CardTemplateAdapterDelegate extends CardBaseAdapterDelegate {

    private TemplateVO vo;

    public CardTemplateAdapterDelegate(TemplateVO vo){
        this.vo = vo;
    }

    @Override
    public ICard getCard() {
        return vo;
    }

    @Override
    public int getLayout() {
        return R.layout.layout_template_item;
    }

    @Override
    public int getType() {
        return 1;
    }
}
