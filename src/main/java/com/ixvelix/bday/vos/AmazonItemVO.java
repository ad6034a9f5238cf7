package com.ixvelix.bday.vos;

/**
 * Plain holder for one product entry. All values, including price, are kept as strings exactly as
 * set, and each stays null until its setter runs.
 */
public class AmazonItemVO {
	private String _id;
	private String _title;
	private String _mediumImage;
	private String _brand;
	private String _detailedPage;
	private String _moreOffersLink;
	/**
	 * Price is text, not a number, and is paired with _currency. Callers must parse it before
	 * comparing or summing; nothing here checks the format.
	 */
	private String _price;
	private String _currency;
	/**
	 * @return the _brand
	 */
	public String getBrand() {
		return _brand;
	}
	/**
	 * @return the _currency
	 */
	public String getCurrency() {
		return _currency;
	}
	/**
	 * @return the _detailedPage
	 */
	public String getDetailedPage() {
		return _detailedPage;
	}
	/**
	 * @return the _id
	 */
	public String getId() {
		return _id;
	}
	/**
	 * @return the _mediumImage
	 */
	public String getMediumImage() {
		return _mediumImage;
	}
	/**
	 * @return the _moreOffersLink
	 */
	public String getMoreOffersLink() {
		return _moreOffersLink;
	}
	/**
	 * @return the _price
	 */
	public String getPrice() {
		return _price;
	}
	/**
	 * @return the _title
	 */
	public String getTitle() {
		return _title;
	}
	/**
	 * @param brand the _brand to set
	 */
	public void setBrand(String brand) {
		this._brand = brand;
	}
	/**
	 * @param currency the _currency to set
	 */
	public void setCurrency(String currency) {
		this._currency = currency;
	}
	/**
	 * @param detailedPage the _detailedPage to set
	 */
	public void setDetailedPage(String detailedPage) {
		this._detailedPage = detailedPage;
	}
	/**
	 * @param id the _id to set
	 */
	public void setId(String id) {
		this._id = id;
	}
	/**
	 * @param mediumImage the _mediumImage to set
	 */
	public void setMediumImage(String mediumImage) {
		this._mediumImage = mediumImage;
	}
	/**
	 * @param moreOffersLink the _moreOffersLink to set
	 */
	public void setMoreOffersLink(String moreOffersLink) {
		this._moreOffersLink = moreOffersLink;
	}
	/**
	 * @param price the _price to set
	 */
	public void setPrice(String price) {
		this._price = price;
	}
	/**
	 * @param title the _title to set
	 */
	public void setTitle(String title) {
		this._title = title;
	}
}
