/*
 * Holds one card pack: its title, texts, active dates, four price pairs, image names, sale and
 * purchase flags, and its cards and templates. Price keys become store product ids by turning dots
 * into underscores. getCardsWithTemplates returns a new list in which the templates are placed
 * among the cards at random positions. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.ixvelix.bday.vos;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ICardsHolder;

import java.util.ArrayList;

public class CardPackVO implements ICardsHolder {

	private int _id;

	private String _title;
	private String _description;

	/**
	 * Empty lists at creation, so the default constructor can accept addCard and addTemplate calls
	 * directly; the Parcel constructor replaces both lists with the ones it reads.
	 */
	private ArrayList<CardVO> _cards = new ArrayList<CardVO>();
	private ArrayList<TemplateVO> _templates = new ArrayList<TemplateVO>();

	private boolean _isPurchased = false;

	private String _activationDate;
	private String _deactivationDate;
	private String _fullPriceKey;
	private String _fullPrice;
	private String _salePriceKey;
	private String _salePrice;
	private String _vipFullPriceKey;
	private String _vipFullPrice;
	private String _vipSalePriceKey;
	private String _vipSalePrice;
	private String _imageInterstitial;
	private String _imageList;
	private String _imageTop;
	private String _imageUserList;
	private boolean _isOnSale;

	/**
	 * Reads the id, then the sixteen strings, then a Bundle holding the two flags, then the card
	 * and template lists, matching writeToParcel step by step. If one read is reordered, every
	 * later field receives the wrong value.
	 */
	public CardPackVO(Parcel source) {
		_id = source.readInt();
		_title = source.readString();
		_description = source.readString();
		_activationDate = source.readString();
		_deactivationDate = source.readString();
		_fullPriceKey = source.readString();
		_fullPrice = source.readString();
		_salePriceKey = source.readString();
		_salePrice = source.readString();
		_vipFullPriceKey = source.readString();
		_vipFullPrice = source.readString();
		_vipSalePriceKey = source.readString();
		_vipSalePrice = source.readString();
		_imageInterstitial = source.readString();
		_imageList = source.readString();
		_imageTop = source.readString();
		_imageUserList = source.readString();

		Bundle bundle = source.readBundle();
		_isOnSale = bundle.getBoolean("on_sale");
		_isPurchased = bundle.getBoolean("is_purchased");

		_cards = source.createTypedArrayList(CardVO.CREATOR);
		_templates = source.createTypedArrayList(TemplateVO.CREATOR);

	}

	public CardPackVO() {

	}

	/**
	 * The Constant CREATOR.
	 */
	public static final Parcelable.Creator<CardPackVO> CREATOR = new Parcelable.Creator<CardPackVO>() {

		@Override
		public CardPackVO createFromParcel(Parcel source) {
			return new CardPackVO(source);
		}

		@Override
		public CardPackVO[] newArray(int size) {
			return new CardPackVO[size];
		}
	};
	/**
	 * Turns a price key into a product id, for example "1.99" gives "card_pack_1_99"; a null key
	 * gives null.
	 */
	private static String makeSkuIdFromPrice(String price){
		return price != null ? new StringBuilder("card_pack_").append(price.replace(".","_")).toString() : null;
	}

	@Override
	public void addCard(CardVO cardVO) {
		_cards.add(cardVO);
	}

	public void addTemplate(TemplateVO templateVO) {
		_templates.add(templateVO);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getActivationDate() {
		return _activationDate;
	}

	@Override
	public ArrayList<CardVO> getCards() {
		return _cards;
	}

	/**
	 * Builds a new list starting with all cards, then inserts each template at a random index. The
	 * first template goes somewhere in the first min(size, 4) positions, so with 3 cards it lands
	 * at index 0, 1 or 2. Each later template goes at an index from 0 to size minus one of the
	 * growing list, so it never lands after the last element. The list is new, but it holds the
	 * same card and template objects.
	 */
	@Override
	public ArrayList<ICard> getCardsWithTemplates() {
		ArrayList<ICard> arrayList = new ArrayList<>();
		ArrayList<CardVO> copyCards = _cards;
		ArrayList<TemplateVO> copyTemplates = _templates;

		arrayList.addAll(copyCards);
		int random = (int) Math.floor(Math.random() * Math.min(arrayList.size(), 4));
		for (int i = 0; i < copyTemplates.size(); i++ ) {
			arrayList.add(random, copyTemplates.get(i));
			random = (int) Math.floor(Math.random() * arrayList.size());
		}
		return arrayList;
	}

	public String getDeactivationDate() {
		return _deactivationDate;
	}

	public String getDescription() {
		return _description;
	}

	public String getFullPrice() {
		return _fullPrice;
	}

	public String getFullPriceKey() {
		return _fullPriceKey;
	}

	public String getFullPriceSkuId() {
		return makeSkuIdFromPrice(getFullPriceKey());
	}

	@Override
	public int getId() {
		return _id;
	}

	public String getImageInterstitial() {
		return _imageInterstitial;
	}

	public String getImageList() {
		return _imageList;
	}

	/**
	 * Unlike the other image getters, this one returns a full URL: the images server base, then
	 * "packs/", then the stored name.
	 */
	public String getImageTop() {
		return ServerCommunicator.IMAGES_SERVER_URL + "packs/" + _imageTop;
	}

	public String getImageUserList() {
		return _imageUserList;
	}

	@Override
	public String getName() {
		return _title;
	}

	public String getSalePrice() {
		return _salePrice;
	}

	public String getSalePriceKey() {
		return _salePriceKey;
	}

	public String getSalePriceSkuId() {
		return makeSkuIdFromPrice(getSalePriceKey());
	}

	@Override
	public ArrayList<TemplateVO> getTemplates() {
		return _templates;
	}

	public String getTitle() {
		return _title;
	}

	public String getVipFullPrice() {
		return _vipFullPrice;
	}

	public String getVipFullPriceKey() {
		return _vipFullPriceKey;
	}

	public String getVipFullPriceSkuId() {
		return makeSkuIdFromPrice(getVipFullPriceKey());
	}

	public String getVipSalePrice() {
		return _vipSalePrice;
	}

	public String getVipSalePriceKey() {
		return _vipSalePriceKey;
	}

	public String getVipSalePriceSkuId() {
		return makeSkuIdFromPrice(getVipSalePriceKey());
	}

	public boolean isOnSale() {
		return _isOnSale;
	}

	public boolean isPurchased() {
		return _isPurchased;
	}

	public void setActivationDate(String activationDate) {
		_activationDate = activationDate;
	}

	public void setDeactivationDate(String deactivationDate) {
		_deactivationDate = deactivationDate;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setFullPrice(String fullPrice) {
		_fullPrice = fullPrice;
	}

	public void setFullPriceKey(String fullPriceKey) {
		_fullPriceKey = fullPriceKey;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setImageInterstitial(String imageInterstitial) {
		_imageInterstitial = imageInterstitial;
	}

	public void setImageList(String imageList) {
		_imageList = imageList;
	}

	public void setImageTop(String imageTop) {
		_imageTop = imageTop;
	}

	public void setImageUserList(String imageUserList) {
		_imageUserList = imageUserList;
	}

	public void setOnSale(boolean onSale) {
		_isOnSale = onSale;
	}

	public void setPurchased(boolean purchased) {
		_isPurchased = purchased;
	}

	public void setSalePrice(String salePrice) {
		_salePrice = salePrice;
	}

	public void setSalePriceKey(String salePriceKey) {
		_salePriceKey = salePriceKey;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setVipFullPrice(String vipFullPrice) {
		_vipFullPrice = vipFullPrice;
	}

	public void setVipFullPriceKey(String vipFullPriceKey) {
		_vipFullPriceKey = vipFullPriceKey;
	}

	public void setVipSalePrice(String vipSalePrice) {
		_vipSalePrice = vipSalePrice;
	}

	public void setVipSalePriceKey(String vipSalePriceKey) {
		_vipSalePriceKey = vipSalePriceKey;
	}

	/**
	 * Writes the fields in the order the Parcel constructor reads them. The two booleans go into a
	 * Bundle under "on_sale" and "is_purchased", and the lists are written typed so the
	 * constructor can rebuild them with CardVO.CREATOR and TemplateVO.CREATOR.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_title);
		dest.writeString(_description);
		dest.writeString(_activationDate);
		dest.writeString(_deactivationDate);
		dest.writeString(_fullPriceKey);
		dest.writeString(_fullPrice);
		dest.writeString(_salePriceKey);
		dest.writeString(_salePrice);
		dest.writeString(_vipFullPriceKey);
		dest.writeString(_vipFullPrice);
		dest.writeString(_vipSalePriceKey);
		dest.writeString(_vipSalePrice);
		dest.writeString(_imageInterstitial);
		dest.writeString(_imageList);
		dest.writeString(_imageTop);
		dest.writeString(_imageUserList);
		Bundle bundle = new Bundle();
		bundle.putBoolean("on_sale",_isOnSale);
		bundle.putBoolean("is_purchased",_isPurchased);
		dest.writeBundle(bundle);

		dest.writeTypedList(_cards);
		dest.writeTypedList(_templates);

	}
}
