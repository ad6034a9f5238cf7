/*
 * Holds a blocked person's id, first and last name, and birthday string, and exposes year, month
 * and day parsed lazily from that string. setBirthday flags the string as changed, and the next
 * date getter reparses it, filling all three parts at once. Only the id, names and raw birthday
 * string go through the Parcel, so the date parts are parsed again after unparcelling.
 */
package com.ixvelix.bday.vos;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.interfaces.IDate;

public class BlocklistItemVO implements Parcelable, IDate {
	private static final String ID = "id";
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	private static final String BIRTHDAY = "birthday";

	private int _id;
	private String _firstName;
	private String _lastName;
	private String _birthday;

	/**
	 * Boxed so null can mean "not parsed yet"; a getter that returns int throws if its field is
	 * still null after parsing.
	 */
	private Integer _year;
	private Integer _month;
	private Integer _day;

	private boolean _birthdayChanged = false;

	public BlocklistItemVO(Parcel p_source) {
		readFromParcel(p_source);
	}

	public BlocklistItemVO() {

	}

	/**
	 * The Constant CREATOR.
	 */
	public static final Parcelable.Creator<BlocklistItemVO> CREATOR = new Parcelable.Creator<BlocklistItemVO>() {

		@Override
		public BlocklistItemVO createFromParcel(Parcel p_source) {
			return new BlocklistItemVO(p_source);

		}

		@Override
		public BlocklistItemVO[] newArray(int p_size) {
			return new BlocklistItemVO[p_size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getBirthday() {
		return _birthday;
	}

	/**
	 * Parses on first use or after setBirthday. Clearing the flag first means the later getters
	 * reuse the values from this one parse instead of parsing again.
	 */
	@Override
	public int getDay() {
		if (_day == null || _birthdayChanged) {
			_birthdayChanged = false;
			parseDate();
		}
		return _day;
	}

	public String getFirstName() {
		return _firstName;
	}

	public int getId() {
		return _id;
	}

	public String getLastName() {
		return _lastName;
	}

	/**
	 * Produces the same "name-day-month" shape as BirthdayVO.getMdHash, so "Ann" "Lee" born on 7
	 * March gives "Ann Lee-7-3".
	 */
	public String getMdHash() {
		return getFirstName() + " " + getLastName() + "-" + getDay() + "-" + getMonth();
	}

	@Override
	public int getMonth() {
		if (_month == null || _birthdayChanged) {
			_birthdayChanged = false;
			parseDate();
		}
		return _month;
	}

	@Override
	public int getYear() {
		if (_year == null || _birthdayChanged) {
			_birthdayChanged = false;
			parseDate();
		}
		return _year;
	}

	/**
	 * Splits on "/" if present, else "-", in year, month, day order. A string with fewer than
	 * three parts returns early and keeps the previously parsed values.
	 */
	private void parseDate() {
		String separator = _birthday.contains("/") ? "/" : "-";
		String[] dateParts = _birthday.split(separator);
		if (dateParts.length < 3) {
			return;
		}
		_year = Integer.valueOf(dateParts[0]);
		_month = Integer.valueOf(dateParts[1]);
		_day = Integer.valueOf(dateParts[2]);
	}

	/**
	 * Only these four keys are stored, so the boxed date fields start null and are filled by the
	 * first getter call.
	 */
	private void readFromParcel(Parcel p_parcel) {
		Bundle bundle = p_parcel.readBundle();
		_id = bundle.getInt(ID);
		_firstName = bundle.getString(FIRST_NAME);
		_lastName = bundle.getString(LAST_NAME);
		_birthday = bundle.getString(BIRTHDAY);
	}

	public void setBirthday(String birthday) {
		_birthdayChanged = true;
		_birthday = birthday;
	}

	public void setFirstName(String firstName) {
		_firstName = firstName;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setLastName(String lastName) {
		_lastName = lastName;
	}

	@Override
	public void writeToParcel(Parcel p_dest, int p_flags) {
		Bundle bundle = new Bundle();
		bundle.putInt(ID, _id);
		bundle.putString(FIRST_NAME, _firstName);
		bundle.putString(LAST_NAME, _lastName);
		bundle.putString(BIRTHDAY, _birthday);
		p_dest.writeBundle(bundle);
	}
}
