/*
 * Parcelable holder with a name and an int id, exposing CardVO and TemplateVO lists, a combined
 * ICard list, and addCard for one CardVO.
 */
package com.ixvelix.bday.interfaces;

import android.os.Parcelable;

import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.TemplateVO;

import java.util.ArrayList;

public interface ICardsHolder extends Parcelable {
    ArrayList<CardVO> getCards();

    ArrayList<TemplateVO> getTemplates();

    ArrayList<ICard> getCardsWithTemplates();

    void addCard(CardVO card);

    String getName();

    int getId();
}
