/*
 * Holds application-wide settings: the app id, two CDN roots, a templates JSON object, share
 * templates per language, store links by name, pack numbers, an ad mode and several feature and
 * purchase flags. Values arrive through the setters and add methods. isInitialised reports whether
 * the required subset has been filled. equals compares a chosen set of fields so that one settings
 * object can be checked against another.
 */
package com.ixvelix.bday.vos;

import com.ixvelix.bday.vos.share.ShareTemplateVO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApplicationSettingsVO {
	private String _cdnWebRoot;
	private String _cdnRoot;
	private String _facebook;
	private Map<String, ShareTemplateVO> _templatesForShare;
	private JSONObject _templates;
	private boolean _enableCompatibility;
	private boolean _forcedRegistrationUsed;
	private JSONObject _disableVipVersions;
	private JSONObject _disabledPremiumCardsVersions;
	private JSONObject _disabledCardPacksVersions;
	private String _userCardsUrl;
	private int _day2VipPack;
	private int _day2PrevPack;
	private int _day1PrevPack;
	private int _day1NewPack;
	private boolean _likeEnabled;
	private boolean _isFyberEnabled = false;
	private boolean _isCelebritiesEnabled = true;
	/**
	 * Holds one of NO_AD, BDC_AD or PUB_AD and starts as PUB_AD; setNativeAdSettings stores any
	 * int without checking the range.
	 */
	private int _nativeAdSettings = PUB_AD;
	private boolean _isNativeDialogPossible = true;
	private boolean _isGiftingEnabled = true;
	private String _giftingLandingPage = "";
	private Map<String, String> _mapStoreIds;
	private boolean _needToGrab = false;
	private boolean _isPremiumCardInAppPurchasesEnabled = true;
	/**
	 * These int-coded flags default to 1; the card-packs flag reads as enabled only at exactly 1,
	 * while the VIP flag is handed back as the raw int.
	 */
	private int _isVipInAppPurchaseEnabled = 1;
	private int _isCardPacksPurchaseEnabled = 1;
	private CrosspromoVO _crosspromo = null;
	
	
	public static final int NO_AD = 0;
	public static final int BDC_AD = 1;
	public static final int PUB_AD = 2;
	
	
	/**
	 * CONSTRUCTOR
	 * */
	public ApplicationSettingsVO(){
		// Both maps are created here so the add and get methods never meet a null map.
		this._templatesForShare = new HashMap<String, ShareTemplateVO>();
		this._mapStoreIds = new HashMap<String, String>();
	}
	
	/**
	 * PUBLIC METHODS
	 * */
	
	public void addShareTemplate(String lang, ShareTemplateVO templateForShare){
		// Keyed by language; a second template for the same language replaces the first, and
		// getTemplate returns null for a language never added.
		_templatesForShare.put(lang, templateForShare);
	}
	
	public void addStoreItem(String name, String link){
		// Same replace-on-duplicate rule applies; getStoreItem returns null for a name never
		// added.
		this._mapStoreIds.put(name, link);
	}
	
	/**
	 * Compares field by field and returns false at the first difference. A null string on this
	 * side always gives false, even when obj holds null too, so two objects without an app id
	 * never compare equal. The parameter type is this class, so this method is chosen only when
	 * the argument's static type is ApplicationSettingsVO. The share-template map, the
	 * disabled-version objects, and the celebrity, gifting, like and grab flags are not compared.
	 */
	public boolean equals(ApplicationSettingsVO obj){
		if (this._facebook == null || !this._facebook.equals(obj._facebook)) return false;
		if (this._cdnWebRoot == null || !this._cdnWebRoot.equals(obj._cdnWebRoot)) return false;
		if (this._cdnRoot == null || !this._cdnRoot.equals(obj._cdnRoot)) return false;
		if (this._isFyberEnabled != obj._isFyberEnabled) return false;
		if (this._nativeAdSettings != obj._nativeAdSettings) return false;
		// Crosspromo is compared by reference, so two distinct CrosspromoVO objects with the same
		// content count as different.
		if (this._crosspromo != obj._crosspromo) return false;
		if (this._forcedRegistrationUsed != obj._forcedRegistrationUsed) return false;
		if (this._isNativeDialogPossible != obj._isNativeDialogPossible) return false;
		
		if (this._isVipInAppPurchaseEnabled != obj._isVipInAppPurchaseEnabled) return false;
		if (this._isPremiumCardInAppPurchasesEnabled != obj._isPremiumCardInAppPurchasesEnabled) return false;
		
		if (this._userCardsUrl == null || !this._userCardsUrl.equals(obj._userCardsUrl)) return false;
		
		if (this._day2VipPack != obj._day2VipPack) return false;
		if (this._day2PrevPack != obj._day2PrevPack) return false;
		if (this._day1PrevPack != obj._day1PrevPack) return false;
		if (this._day1NewPack != obj._day1NewPack) return false;
		
		// The store map and templates JSON are compared through their string forms; either side
		// being null gives false.
		if (this._mapStoreIds == null || obj._mapStoreIds == null || !this._mapStoreIds.toString().equals(obj._mapStoreIds.toString())) return false;
		if (this._templates == null || obj._templates == null || !this._templates.toString().equals(obj._templates.toString())) return false;
		
		return true;
	}
	
	public String getAppId(){
		return this._facebook;
	}
	
	public String getCdn(){
		return this._cdnWebRoot;
	}
	
	public String getCdnRoot(){
		return this._cdnRoot;
	}
	

	public CrosspromoVO getCrosspromo(){
		return this._crosspromo;
	}
	
	public int getDay2VipPack(){
		return this._day2VipPack;
	}
	
	public int getDay2PrevPack(){
		return this._day2PrevPack;
	}
	
	public int getDay1PrevPack(){
		return this._day1PrevPack;
	}
	
	public int getDay1NewPack(){
		return this._day1NewPack;
	}
	
	public JSONObject getDisabledCardPacksVersions(){
		return this._disabledCardPacksVersions;
	}
	
	public JSONObject getDisabledPremiumVersions(){
		return this._disabledPremiumCardsVersions;
	}
	
	public JSONObject getDisabledVipVersions(){
		return this._disableVipVersions;
	}
	
	public boolean getFacebookSdkCompatibility(){
		return this._enableCompatibility;
	}
	
	public String getGiftingLandingPage(){
		return this._giftingLandingPage;
	}
	
	public int getNativeAdSettings(){
		return this._nativeAdSettings;
	}
	
	public String getStoreItem(String type){
		return this._mapStoreIds.get(type);
	}
	
	public ShareTemplateVO getTemplate(String lang){
		return this._templatesForShare.get(lang);
	}
	
	public JSONObject getTemplatesJson(){
		return this._templates;
	}
	
	public String getUserCardUrl(){
		return this._userCardsUrl;
	}
	
	/**
	 * Only the exact value 1 counts as enabled: 0 and 2 both give false.
	 */
	public boolean isCardPacksPurchaseEnabled(){
		return (this._isCardPacksPurchaseEnabled == 1);
	}
	
	public boolean isCelebritiesEnabled(){
		return this._isCelebritiesEnabled;
	}
	
	public boolean isForcedRegistrationUsed(){
		return this._forcedRegistrationUsed;
	}
	
	public boolean isFyberEnabled(){
		return this._isFyberEnabled;
	}
	
	public boolean isGiftingEnabled(){
		// Returns false whatever setGiftingEnabled stored.
		return false;
	}
	
	public boolean isInitialised(){
		// Ready only when the app id, both CDN roots and the templates JSON are set and at least
		// one share template has been added; store items, packs and flags are not required.
		return (this._facebook != null && this._cdnWebRoot != null && this._cdnRoot != null && this._templates != null && this._templatesForShare.size()>0);
	}
	
	public boolean isLikeEnabled(){
		// Returns false whatever setLikeEnabled stored.
		return false;
	}
	
	public boolean isNativeDialogPossible(){
		return this._isNativeDialogPossible;
	}
	
	public boolean isPremiumCardInAppPurchasesEnabled(){
		return this._isPremiumCardInAppPurchasesEnabled;
	}
	
	/**
	 * Returns the raw int rather than a boolean, so callers decide how to read values other than 0
	 * and 1.
	 */
	public int isVipInAppPurchaseEnabled(){
		return this._isVipInAppPurchaseEnabled;
	}
	
	public boolean needToGrab(){
		return this._needToGrab;
	}
	
	public void setAppId(String value){
		this._facebook = value;
	}
	
	public void setCdnRoot(String value){
		this._cdnRoot = value;
	}
	
	public void setCdnWebRoot(String value){
		this._cdnWebRoot = value;
	}
	
	public void setCelebritiesEnabled(boolean value){
		this._isCelebritiesEnabled = value;
	}
	
	public void setCrosspromo(CrosspromoVO value){
		this._crosspromo = value;
	}
	
	
	public void setDay1NewPack(int value){
		this._day1NewPack = value;
	}
	
	public void setDay1PrevPack(int value){
		this._day1PrevPack = value;
	}
	
	public void setDay2PrevPack(int value){
		this._day2PrevPack = value;
	}
	
	public void setDay2VipPack(int value){
		this._day2VipPack = value;
	}

	public void setDisableVipVersions(JSONObject disableVipVersions) {
		this._disableVipVersions = disableVipVersions;
	}


	public void setDisabledCardPacksVersions(JSONObject disableCardPacksVersions) {
		this._disabledCardPacksVersions = disableCardPacksVersions;
	}
	
	public void setDisabledPremiumCardsVersions(JSONObject disablePremiumVersions) {
		this._disabledPremiumCardsVersions = disablePremiumVersions;
	}
	
	public void setFacebookSdkCompatibility(boolean value){
		this._enableCompatibility = value;
	}
	
	public void setFyberEnabled(boolean value){
		this._isFyberEnabled = value;
	}
	
	public void setGiftingEnabled(boolean value){
		this._isGiftingEnabled = value;
	}
	
	public void setGiftingLandingPage(String value){
		this._giftingLandingPage = value;
	}
	
	/**
	 * Stored as given; isCardPacksPurchaseEnabled later treats only 1 as on.
	 */
	public void setIsCardPacksPurchaseEnabled(int value) {
		this._isCardPacksPurchaseEnabled = value;
	}
	
	public void setIsNativeDialogPossible(boolean value){
		this._isNativeDialogPossible = value;
	}
	
	public void setIsVipInAppPurchaseEnabled(int value){
		this._isVipInAppPurchaseEnabled = value;
	}
	
	public void setLikeEnabled(boolean value){
		this._likeEnabled = value;
	}
	
	public void setNativeAdSettings(int value) {
		this._nativeAdSettings = value;
	}
	
	public void setNeedToGrab(boolean value){
		this._needToGrab = value;
	}
	
	public void setPremiumCardInAppPurchasesEnabled(boolean value){
		this._isPremiumCardInAppPurchasesEnabled = value;
	}
	
	public void setTemplatesJson(JSONObject templates){
		this._templates = templates;
	}
	
	public void setUseForcedRegistration(boolean value){
		this._forcedRegistrationUsed = value;
	}
	
	public void setUserCardUrl(String value){
		this._userCardsUrl = value;
	}
}
