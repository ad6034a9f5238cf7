/*
 * Models a top-level category that groups cards, subcategories and templates and serves them
 * through ICardsHolder. setCards and setSubCategories take array-like strings, strip brackets and
 * quotes, split on commas and resolve each token through the CategoriesManager singleton, so their
 * results depend on what that manager has loaded. getCardsWithTemplates merges cards and templates
 * into a fresh list in random order. Only id, name, cards and subcategories travel through a
 * Parcel.
 */
package com.ixvelix.bday.vos;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.managers.CategoriesManager;

import java.util.ArrayList;

public class SuperCategoryVO implements ICardsHolder {

    private String _id;
    private String _name;
    /**
     * Appended to by addCard and setCards; neither clears it first.
     */
    private ArrayList<CardVO> _cards = new ArrayList<CardVO>();
    private ArrayList<CategoryVO> _subCategories = new ArrayList<CategoryVO>();
    private int _order;
    /**
     * _order and _templates are not written to or read from a Parcel, so an instance rebuilt by
     * CREATOR has order 0 and an empty template list.
     */
    private ArrayList<TemplateVO> _templates = new ArrayList<TemplateVO>();

    public static final Parcelable.Creator<SuperCategoryVO> CREATOR = new Parcelable.Creator<SuperCategoryVO>() {
        public SuperCategoryVO createFromParcel(Parcel in) {
            return new SuperCategoryVO(in);
        }

        public SuperCategoryVO[] newArray(int size) {
            return new SuperCategoryVO[size];
        }
    };

    public SuperCategoryVO() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; the two must change together.
     */
    public SuperCategoryVO(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
        this._cards = in.createTypedArrayList(CardVO.CREATOR);
        this._subCategories = in.createTypedArrayList(CategoryVO.CREATOR);
    }

    @Override
    public void addCard(CardVO cardVO) {
        if (cardVO != null) {

            _cards.add(cardVO);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Scans from the last subcategory backwards, so with duplicate names the later entry's id
     * wins; returns -1 when none match.
     */
    public int findCategoryByName(String categoryName) {
        int size = _subCategories.size();
        for (int i = size - 1; i >= 0; --i) {
            if (_subCategories.get(i).getName().equals(categoryName)) {
                return _subCategories.get(i).getId();
            }
        }
        return -1;
    }

    @Override
    public ArrayList<CardVO> getCards() {
        return _cards;
    }

    @Override
    public ArrayList<ICard> getCardsWithTemplates() {

        ArrayList<ICard> cards = new ArrayList<ICard>();
        ArrayList<CardVO> cardVOs = _cards;
        ArrayList<TemplateVO> templateVOs = _templates;
        cards.addAll(cardVOs);
        int templatesCount = templateVOs.size();
        // templates are mixed in at random positions among the cards
        for (int i = 0; i < templatesCount; ++i) {
            cards.add((int) (Math.floor(Math.random() * cards.size())), templateVOs.get(i));
        }
        return cards;
    }

    @Override
    public int getId() {
        return 666;
    }

    @Override
    public String getName() {
        return _name;
    }

    public int getOrder() {
        return _order;
    }

    public String getStringId() {
        return _id;
    }

    public ArrayList<CategoryVO> getSubCategories() {
        return _subCategories;
    }

    @Override
    public ArrayList<TemplateVO> getTemplates() {
        return _templates;
    }

    /**
     * Takes text such as ["12","34"]. Brackets and quotes are stripped to 12,34 and each id is
     * looked up in CategoriesManager and appended. "[]" returns early with no change; a space
     * after a comma makes Long.valueOf throw NumberFormatException.
     */
    public void setCards(String cards) {
        cards = cards.replace("[", "").replace("]", "").replace("\"", "");
        if (cards.length() == 0) return;
        String[] cardsArray = cards.split(",");
        int count = cardsArray.length;
        for (int i = 0; i < count; ++i) {
            CardVO cardVO = CategoriesManager.getInstance().getCardById(Long.valueOf(cardsArray[i]));
            _cards.add(cardVO);
        }
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setOrder(int order) {
        _order = order;
    }

    /**
     * Parses like setCards. The tokens vip and card_packs map to fixed category ids, and vip is
     * skipped when the VIP in-app purchase setting reads 0; every other token must be an integer
     * id.
     */
    public void setSubCategories(String categories) {
        categories = categories.replace("[", "").replace("]", "").replace("\"", "");
        if (categories.length() == 0) return;
        String[] categoriesArr = categories.split(",");
        int count = categoriesArr.length;
        for (int i = 0; i < count; ++i) {
            ICardsHolder programCategory = null;
            if (categoriesArr[i].equals("vip")) {
                if (AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 0) {
                    continue;
                } else {
                    programCategory = CategoriesManager.getInstance().getCategoryById(1001);
                }
            } else if (categoriesArr[i].equals("card_packs")) {
                programCategory = CategoriesManager.getInstance().getCategoryById(1002);
            } else {
                programCategory = CategoriesManager.getInstance().getCategoryById(Integer.valueOf(categoriesArr[i]));
            }
            // The cast throws ClassCastException if the lookup returns an ICardsHolder that is not
            // a CategoryVO.
            CategoryVO categoryVO = (CategoryVO) programCategory;
            _subCategories.add(categoryVO);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this._id);
        out.writeString(this._name);
        out.writeTypedList(this._cards);
        out.writeTypedList(this._subCategories);
    }
}
