/*
 * Holds one person's birthday record: name, gender, contact details, birth date, where the record
 * came from and an avatar reference. Dates arrive either as a "year-month-day" or "year/month/day"
 * string through setBirthDate, or as free text stored by setUnparseableDate and converted later by
 * parseDate. Setting a date also fills the derived day-of-year and sort index and clears three
 * cached name-based keys. The record travels between components as a single Bundle inside a
 * Parcel, and putIconInto draws its avatar from the stored URI, the Facebook id or the device
 * contacts, depending on the origin code.
 */
package com.ixvelix.bday.vos;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.IDate;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.CircleAvatarDrawable;
import com.ixvelix.bday.utils.CircleTransformation;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.FBAvatarLoader;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Locale;

public class BirthdayVO implements Parcelable, IDate {

	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";
	public static final String GENDER_UNKNOWN = "unknown";

	/**
	 * Filled only by setBirthDate through Utils.calculateSortIndex; it stays 0 until a date is
	 * set, and writeToParcel does not store it, so an unparcelled copy starts at 0 again.
	 */
	public  int sortIndex = 0;

	/**
	 * Origin codes kept in _originSource; setSource maps the SOURCE_ strings onto them, and
	 * putIconInto picks its avatar path by them.
	 */
	public static final int FROM_FB_AUTO = 0;
	public static final int FROM_CONTACTS = 1;
	public static final int FROM_SELF = 2;
	public static final int FROM_FB_MANUAL = 3;

	/**
	 * Bundle keys used by both writeToParcel and readFromParcel; if a key is renamed on one side
	 * only, the other side reads the Bundle default of null, 0 or false.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_ORIGIN_ID = "origin_id";
	private static final String KEY_SOURCE = "source";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_DAY = "day";
	private static final String KEY_MONTH = "month";
	private static final String KEY_YEAR = "year";
	private static final String KEY_USER_PIC_URL = "user_pic_url";
	private static final String KEY_ORIGIN_SOURCE = "origin_source";
	private static final String KEY_WAS_SENT_IN = "was_sent_in";
	private static final String KEY_DAY_OF_THE_YEAR = "day_of_the_year";
	private static final String KEY_AVATAR = "avatar";
	private static final String KEY_AVATAR_CHANGED = "avatar_changed";

	public static final String SOURCE_FB_AUTO = "fb-auto";
	public static final String SOURCE_FB_MANUAL = "fb-manual";
	public static final String SOURCE_IOS_CONTACT = "ios-contact";
	public static final String SOURCE_MANUAL = "manual";
	public static final String SOURCE_ANDROID_CONTACT = "android-contact";

	private String _name;
	private String _id = "";
	private String _source;
	private String _gender = GENDER_UNKNOWN;
	private String _userPicURL;
	private String _unparseableDate;
	private boolean _wasSentInSixMonthes = false;
	/**
	 * -1 means the date part has not been set yet; setBirthDate fills year, month and day
	 * together.
	 */
	private int _year = -1;
	public int _month = -1;
	public int _day = -1;
	private long _originId = -1;
	private String _phone;
	private String _email;
	private int _originSource = FROM_SELF;
	private boolean _isSelected = false;
	public int dayOfTheYear = 0;

	/**
	 * Lazily built keys; setBirthDate resets all three to null so they are rebuilt on next access,
	 * while setName and setOriginId leave them as they were.
	 */
	private String hash = null;
	private String nameOriginIdHash = null;

	private String mdHash = null;
	private boolean _avatarChanged = false;

	/**
	 * Image URI string; when it is non-null, putIconInto loads it before trying any other source.
	 */
	private String _avatar = null;


	public BirthdayVO( Parcel p_source )
	{
		readFromParcel( p_source );
	}

	public BirthdayVO()
	{
		_email = "";
		_phone = "";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}


	/**
	 * The Constant CREATOR.
	 */
	public static final Parcelable.Creator<BirthdayVO> CREATOR = new Parcelable.Creator<BirthdayVO>() {

		@Override
		public BirthdayVO createFromParcel( Parcel p_source )
		{
			return new BirthdayVO( p_source );

		}

		@Override
		public BirthdayVO[] newArray( int p_size )
		{
			return new BirthdayVO[p_size];
		}
	};

	/**
	 * Builds a fresh instance and copies the identity, contact, date, origin and selection fields
	 * into it; sortIndex, the avatar fields and the cached keys start at their defaults in the
	 * copy.
	 */
	@Override
	public BirthdayVO clone()
	{
		BirthdayVO birthday = new BirthdayVO();
		birthday._day = _day;
		birthday._email = _email;
		birthday._gender = _gender;
		birthday._id = _id;
		birthday._isSelected = _isSelected;
		birthday._month = _month;
		birthday._name = _name;
		birthday._originId = _originId;
		birthday._originSource = _originSource;
		birthday._phone = _phone;
		birthday._source = _source;
		birthday._unparseableDate = _unparseableDate;
		birthday._userPicURL = _userPicURL;
		birthday._wasSentInSixMonthes = _wasSentInSixMonthes;
		birthday._year = _year;
		birthday.dayOfTheYear = dayOfTheYear;
		return birthday;
	}

	public String getAppId()
	{
		return _id;
	}

	public String getAvatar() {
		return _avatar;
	}

	/**
	 * Zero-pads each part, so year 1990, month 3 and day 7 give "1990-03-07".
	 */
	public String getBirthDate()
	{
		return String.format("%04d-%02d-%02d", _year, _month, _day);
	}

	@Override
	public int getDay()
	{
		return _day;
	}

	public String getEmail()
	{
		return _email;
	}

	/**
	 * Returns the first word only when the name has at least two words: "Ann Lee" gives "Ann",
	 * while "Ann" gives null.
	 */
	public String getFirstName()
	{
		String[] split = _name.split(" ");
		if (split.length > 1) {
			return split[0];
		} else {
			return null;
		}
	}

	public String getGender()
	{
		return _gender;
	}

	/**
	 * Takes the name up to its first space and appends the origin id, so "Ann Lee" with origin id
	 * 42 gives "Ann42"; the value is computed once and then reused.
	 */
	public String getHash() {
		if (hash == null) {
			hash = getName().substring(0, getName().contains(" ") ? getName().indexOf(" ") : getName().length()) + getOriginId();
		}
		return hash;
	}

	/**
	 * Needs at least two words: "Ann Lee" gives "Lee", while "Ann Marie Lee" gives "Marie Lee".
	 */
	public String getLastName()
	{
		String[] split = _name.split(" ");
		if (split.length > 1) {
			return TextUtils.join(" ", Arrays.copyOfRange(split, 1, split.length));
		} else {
			return null;
		}
	}

	/**
	 * Name, day and month joined with dashes, so "Ann Lee" born on 7 March gives "Ann Lee-7-3".
	 */
	public String getMdHash() {
		if (mdHash == null) {
			mdHash = getName() + "-" + getDay() + "-" + getMonth();
		}
		return mdHash;
	}

	@Override
	public int getMonth()
	{
		return _month;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Builds the same first-word-plus-origin-id string as getHash, but keeps it in its own cache
	 * field.
	 */
	public String getNameOriginIdHash() {
		if (nameOriginIdHash == null) {
			String name = getName();
			StringBuilder textBuilder = new StringBuilder(name.contains(" ") ? name.substring(0, name.indexOf(" ")) : name);
			textBuilder.append(getOriginId());
			nameOriginIdHash = textBuilder.toString();
		}
		return nameOriginIdHash;
	}

	public long getOriginId()
	{
		return _originId;
	}

	public int getOriginSource()
	{
		return _originSource;
	}

	public String getPhone()
	{
		return _phone;
	}

	public String getSource()
	{
		return _source;
	}

	public String getUnparseableDate() {
		return _unparseableDate;
	}

	public String getUserPicURL()
	{
		return _userPicURL;
	}

	@Override
	public int getYear()
	{
		return _year;
	}

	public boolean isAvatarChanged() {
		return _avatarChanged;
	}

	/**
	 * Both report true while the app id is the empty string it holds before setAppId is called.
	 */
	public boolean isJustAdded()
	{
		return getAppId().equals("");
	}

	public boolean isNotAdded() {
		return getAppId().equals("");
	}

	public boolean isSelected() {
		return _isSelected;
	}

	/**
	 * Converts the free-text date into the server format through DateFormatterUtil and passes it
	 * to setBirthDate. Any exception, including one thrown by setBirthDate on a malformed result,
	 * deselects the record and is logged. The raw text is cleared in both cases, so a second call
	 * works on null.
	 */
	public void parseDate() {
		String dateStr = _unparseableDate;
		try{
			String parsedDate = DateFormatterUtil.parseDate(_unparseableDate,Locale.getDefault());
			setBirthDate(parsedDate);
		}catch (Exception ex) {
			setSelected(false);
			Logger.log("Error parse string date " + dateStr + " to server date format",ex);
		}
		_unparseableDate = null;
	}

	/**
	 * Reads the single Bundle that writeToParcel wrote; because values are looked up by key, the
	 * order of these reads does not matter.
	 */
	private void readFromParcel( Parcel p_parcel )
	{
		Bundle bundle = p_parcel.readBundle();
		_name = bundle.getString(KEY_NAME);
		_gender = bundle.getString(KEY_GENDER);

		_id = bundle.getString(KEY_ID);
		_originId = bundle.getLong(KEY_ORIGIN_ID);
		_source = bundle.getString(KEY_SOURCE);
		_email = bundle.getString(KEY_EMAIL);
		_phone = bundle.getString(KEY_PHONE);
		_userPicURL = bundle.getString(KEY_USER_PIC_URL);

		_day = bundle.getInt(KEY_DAY);
		_month = bundle.getInt(KEY_MONTH);
		_originSource = bundle.getInt(KEY_ORIGIN_SOURCE);
		_year = bundle.getInt(KEY_YEAR);
		_wasSentInSixMonthes = bundle.getBoolean(KEY_WAS_SENT_IN);
		dayOfTheYear = bundle.getInt(KEY_DAY_OF_THE_YEAR);
		_avatar = bundle.getString(KEY_AVATAR);
		_avatarChanged = bundle.getBoolean(KEY_AVATAR_CHANGED);
	}

	/**
	 * Shows the avatar in imageView: a gender-based blank circle is the placeholder or fallback,
	 * and the real picture comes from the first source that applies. The view's layout params must
	 * be RelativeLayout.LayoutParams, because the cast supplies the circle's width and height.
	 */
	public void putIconInto(Context context, ImageView imageView) {
		Resources resources = context.getResources();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		CircleAvatarDrawable circleDrawable = new CircleAvatarDrawable(BitmapFactory.decodeResource(resources, getGender().equals(BirthdayVO.GENDER_FEMALE) ? R.drawable.bg_avatar_female_blank : R.drawable.bg_avatar_blank), layoutParams.width, layoutParams.height);
		// A stored avatar URI takes priority over every origin-specific source, and the early
		// return skips them all.
		if (getAvatar() != null) {
			Picasso.get().load(Uri.parse(getAvatar())).placeholder(circleDrawable).transform(new CircleTransformation()).into(imageView);
			return;
		}
		if (getOriginSource() == FROM_FB_AUTO || getOriginSource() == FROM_FB_MANUAL) {
			// Facebook records load by their origin id with the current Facebook access token.
			FBAvatarLoader.loadFBAvatar(imageView, getOriginId(), AccessToken.getCurrentAccessToken().getToken());
		} else if (getOriginSource() == FROM_CONTACTS) {
			// The contact photo is used only if the contact now stored under this origin id has
			// the same first-word-plus-id key. If it is missing or its name starts differently,
			// the placeholder is shown instead.
			LongSparseArray<BirthdayVO> contacts = FriendsListManager.getInstance().getContacts();
			boolean b;
			String ownHash = getHash();
			BirthdayVO birthday = contacts.get(getOriginId());
			if (birthday == null) {
				b = false;
			} else {
				b = birthday.getHash().equals(ownHash);
			}
			if (b) {
				// Builds the photo URI for that contact, the contact URI with its id and then
				// "photo" appended.
				Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, getOriginId());
				Uri photoCursorUri = Uri.withAppendedPath(photoUri, "photo");
				Picasso.get().load(photoCursorUri).placeholder(circleDrawable).transform(new CircleTransformation()).into(imageView);
			} else {
				imageView.setImageDrawable(circleDrawable);
			}
		}
		// A separate check rather than another else branch; it shows the blank circle for records
		// the user entered manually.
		if (getOriginSource() == FROM_SELF) {
			imageView.setImageDrawable(circleDrawable);
		}
	}

	public void setAppId(String p_appId)
	{
		_id = p_appId;
	}

	/**
	 * Sets the changed flag when a non-null avatar replaces a different non-null one, or when a
	 * non-null avatar replaces null. For example, "a" to "b" and null to "a" give true, while "a"
	 * to "a" and "a" to null give false.
	 */
	public void setAvatar(String p_avatar) {
		_avatarChanged = !((p_avatar == null) || (_avatar == null) || p_avatar.equals(_avatar)) || (_avatar == null && p_avatar != null);
		_avatar = p_avatar;
	}

	/**
	 * Uses "/" as the separator if it appears anywhere, otherwise "-", and reads the parts in
	 * year, month, day order: "1990/03/07" gives 1990, 3, 7. Fewer than three parts or non-numeric
	 * parts throw, and parseDate catches that.
	 */
	public void setBirthDate( String p_date )
	{
		String separator = p_date.indexOf("/") == -1 ? "-" :"/";
		String[] dateParts = p_date.split(separator);
		_year = Integer.valueOf(dateParts[0]);
		_month = Integer.valueOf(dateParts[1]);
		_day = Integer.valueOf(dateParts[2]);

		// Both derived values depend only on month and day, so they are recomputed from the new
		// values.
		dayOfTheYear = Utils.calculateDayOfTheYear(_month, _day);
		sortIndex = Utils.calculateSortIndex(_month, _day);
		// Clears the cached keys so the next getHash, getMdHash or getNameOriginIdHash call builds
		// them again.
		this.hash = null;
		this.mdHash = null;
		this.nameOriginIdHash = null;

	}

	public void setEmail( String p_email )
	{
		_email = p_email;
	}

	public void setGender( String p_gender )
	{
		_gender = p_gender;
	}

	public void setName(String p_name) {
		_name = p_name;
	}

	public void setOriginId(long p_id){
		_originId = p_id;
	}

	public void setPhone(String p_phone){
		_phone = p_phone;
	}

	public void setSelected(boolean isSelected) {
		_isSelected = isSelected;
	}

	/**
	 * Stores the source string and maps it onto an origin code; an unrecognised string keeps the
	 * previous code, and a null string throws at the first comparison.
	 */
	public void setSource( String p_source )
	{
		_source = p_source;
		if (_source.equals(SOURCE_FB_AUTO)) {
			_originSource = FROM_FB_AUTO;
		}
		if (_source.equals(SOURCE_FB_MANUAL)) {
			_originSource = FROM_FB_MANUAL;
		}
		if (_source.equals(SOURCE_MANUAL)) {
			_originSource = FROM_SELF;
		}
		if (_source.equals(SOURCE_ANDROID_CONTACT) || _source.equals(SOURCE_IOS_CONTACT)) {
			_originSource = FROM_CONTACTS;
		}
	}

	/**
	 * A non-null date marks the record as selected; parseDate later deselects it if the text
	 * cannot be converted.
	 */
	public void setUnparseableDate(String dateStr) {
		if (dateStr != null) {
			setSelected(true);
		}
		_unparseableDate = dateStr;
	}

	public void setUserPicURL(String p_userPicURL) {
		_userPicURL = p_userPicURL;
	}

	public void setWasSentInSixMonthes(boolean p_was) {
		_wasSentInSixMonthes = p_was;
	}

	public void setYear(int p_year) {
		_year = p_year;
	}

	public boolean wasSentInSixMonthes() {
		return _wasSentInSixMonthes;
	}

	/**
	 * Packs every persisted field into one Bundle under the KEY_ constants; sortIndex, selection
	 * and the raw date text are not included.
	 */
	@Override
	public void writeToParcel( Parcel p_dest, int p_flags )
	{
		Bundle bundle = new Bundle();
		bundle.putString(KEY_NAME, _name);
		bundle.putString(KEY_GENDER, _gender);

		bundle.putString(KEY_ID, _id);
		bundle.putLong(KEY_ORIGIN_ID, _originId);
		bundle.putString(KEY_SOURCE, _source);
		bundle.putString(KEY_USER_PIC_URL, _userPicURL);
		bundle.putString(KEY_EMAIL, _email);
		bundle.putString(KEY_PHONE, _phone);

		bundle.putInt(KEY_DAY, _day);
		bundle.putInt(KEY_MONTH, _month);
		bundle.putInt(KEY_ORIGIN_SOURCE, _originSource);
		bundle.putBoolean(KEY_WAS_SENT_IN, _wasSentInSixMonthes);
		bundle.putInt(KEY_YEAR, _year);
		bundle.putInt(KEY_DAY_OF_THE_YEAR, dayOfTheYear);
		bundle.putString(KEY_AVATAR, _avatar);
		bundle.putBoolean(KEY_AVATAR_CHANGED, _avatarChanged);
		p_dest.writeBundle(bundle);
	}
}
