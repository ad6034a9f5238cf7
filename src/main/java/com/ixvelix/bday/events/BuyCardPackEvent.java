/*
 * Holds one card pack value object, set in the constructor and returned only through getPack.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.CardPackVO;

public class BuyCardPackEvent {
    private CardPackVO _vo;
    /**
     * CONSTRUCTOR
     */
    public BuyCardPackEvent(CardPackVO vo) {
        _vo = vo;
    }
    /**
     * PUBLIC FUNCTIONS
     */
    public CardPackVO getPack() {
        return _vo;
    }
}
