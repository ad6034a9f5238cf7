package com.ixvelix.bday.vos;

/**
 * Plain holder for one alert's fields. Nothing is validated, so every getter returns null until
 * its setter has been called.
 */
public class AlertVO {
	private String _id;
	private String _title;
	private String _body;
	/**
	 * Kept as a raw string and never parsed or checked here; callers must interpret it themselves.
	 */
	private String _alertType;
	private String _noText;
	private String _yesText;
	private String _yesLink;
	/**
	 * Stored as one string and not split into a list; any separator format is up to the callers.
	 */
	private String _versions;
	
	/**
	 * @return the _alertType
	 */
	public String getAlertType() {
		return _alertType;
	}
	/**
	 * @return the _body
	 */
	public String getBody() {
		return _body;
	}
	/**
	 * @return the _id
	 */
	public String getId() {
		return _id;
	}
	/**
	 * @return the _noText
	 */
	public String getNoText() {
		return _noText;
	}
	/**
	 * @return the _title
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * @return the _versions
	 */
	public String getVersions() {
		return _versions;
	}
	/**
	 * @return the _yesLink
	 */
	public String getYesLink() {
		return _yesLink;
	}
	/**
	 * @return the _yesText
	 */
	public String getYesText() {
		return _yesText;
	}
	/**
	 * @param alertType the _alertType to set
	 */
	public void setAlertType(String alertType) {
		this._alertType = alertType;
	}
	/**
	 * @param body the _body to set
	 */
	public void setBody(String body) {
		this._body = body;
	}
	/**
	 * @param id the _id to set
	 */
	public void setId(String id) {
		this._id = id;
	}
	/**
	 * @param noText the _noText to set
	 */
	public void setNoText(String noText) {
		this._noText = noText;
	}
	/**
	 * @param title the _title to set
	 */
	public void setTitle(String title) {
		this._title = title;
	}
	/**
	 * @param versions the _versions to set
	 */
	public void setVersions(String versions) {
		this._versions = versions;
	}
	/**
	 * @param yesLink the _yesLink to set
	 */
	public void setYesLink(String yesLink) {
		this._yesLink = yesLink;
	}
	/**
	 * @param yesText the _yesText to set
	 */
	public void setYesText(String yesText) {
		this._yesText = yesText;
	}

}
