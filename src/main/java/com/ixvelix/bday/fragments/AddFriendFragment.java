/*
 * Runs an Android screen that adds a birthday manually or edits an existing one, with first and
 * last name, optional email, a date and an optional avatar. onCreateView binds the views, sets
 * defaults and listeners, then calls initialize, which fills the form from an optional "friend"
 * argument. Saving runs confirmAdd, which validates the form and builds or updates a BirthdayVO.
 * It then runs a replaceable callback; the default one queues the birthday with
 * FriendsListManager. The avatar flow chains a chooser result into a square crop, and both results
 * come back through onActivityResult, which keeps the photo URIs as shared state between calls.
 */
package com.ixvelix.bday.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.BaseActivity;
import com.ixvelix.bday.activities.DeleteBirthdayAvatarActivity;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.interfaces.ICallback;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.ui.dialogs.DatePickerDialog;
import com.ixvelix.bday.utils.CircleAvatarDrawable;
import com.ixvelix.bday.utils.CircleTransformation;
import com.ixvelix.bday.utils.FBAvatarLoader;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.BlocklistItemVO;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import analytics.HitBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

public class AddFriendFragment extends DispatcherFragment {
	/**
	 * Request code for the gallery, camera or remove-avatar chooser; onActivityResult matches it
	 * to start the crop step.
	 */
	public static final int REQUEST_CODE_SELECT_AVATAR = 4001;
	public static final int REQUEST_CODE_CROP_AVATAR = 4002;

	// -- Private Variables -----------------------------------------------------------------------
	private long _addFriendIndex = 10000;
	/**
	 * Set to true when the supplied friend brings its own origin id; confirmAdd then leaves the
	 * stored manual counter unchanged.
	 */
	private boolean _forcedFriendIndex = false;
	/**
	 * Holds the not-yet-added friend passed in as an argument, and after a successful confirmAdd
	 * in add mode the newly built birthday that the save callback queues.
	 */
	private BirthdayVO _createdFriend = null;
	/**
	 * Non-null only in edit mode; initialize sets either this field or _createdFriend from the
	 * argument, never both.
	 */
	private BirthdayVO _friendToEdit = null;
	private String _addBirthdaySource = "manual";
	private int _fromWhereCalled = -1;
	/**
	 * Absolute path of the temp file handed to the camera; onActivityResult reads it after the
	 * camera returns and deletes it once the crop succeeds.
	 */
	private volatile String mCurrentPhotoPath;

	/**
	 * Source image for the crop step: the camera file or the picked gallery URI.
	 */
	private Uri mCurrentPhotoUri;
	private Uri mCurrentCroppedPhoto;
	/**
	 * Output file of a crop that is still running; it becomes mCurrentCroppedPhoto only when the
	 * crop returns RESULT_OK.
	 */
	private Uri mPendingCroppedPhoto;
	/**
	 * Set when the user picks the remove-avatar entry, so confirmAdd clears the stored avatar
	 * instead of keeping the supplied one.
	 */
	private boolean mAvatarRemoved = false;

	// -- Ui Components ---------------------------------------------------------------------------
	private TextView _btnCalendar;
	private TextView _btnSave;
	private AutoCompleteTextView _editFirstName;
	private AutoCompleteTextView _editLastName;
	private AutoCompleteTextView _editEmail;
	private ImageView _imgIcon;

	/**
	 * Runs after onCreateView, so _imgIcon exists when the friend's own icon replaces the layout
	 * default; the analytics hit is sent even when neither friend is set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (_friendToEdit != null)
		{
			initializeCommonFriendIcon(_friendToEdit);
			_gaTracker.set("&cd", "Edit Friend Birthday");
		}
		else if (_createdFriend != null)
		{
			initializeCommonFriendIcon(_createdFriend);
			_gaTracker.set("&cd", "Add Friend Manually");
		}

		_gaTracker.send(new HitBuilder().build());
	}

	/**
	 * Creates an empty, uniquely named PNG in the app's external pictures folder; createTempFile
	 * adds a random part to the name, so two calls in the same second still get different files.
	 */
	private File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "PNG_" + timeStamp + "_";
		File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
				".png", /* suffix */
				storageDir /* directory */
		);
		return image;
	}

	private CircleAvatarDrawable getDefaultAvatar()
	{
		Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.bg_avatar_blank);
		CircleAvatarDrawable drawable = new CircleAvatarDrawable(bmp);
		return drawable;
	}

	/**
	 * Any view in this window gives a valid token; the first-name field is used because it always
	 * exists after onCreateView.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_editFirstName.getWindowToken(), 0);
	}

	/**
	 * Fills the form from the "friend" argument when present, or clears it and shows today's month
	 * and day otherwise; it runs last in onCreateView, so the views and defaults already exist.
	 */
	private void initialize()
	{
		try
		{
			if (getArguments() != null && getArguments().getParcelable("friend") != null)
			{
				BirthdayVO friend = getArguments().getParcelable("friend");
				// A not-added friend keeps its source and origin id, so the saved copy reuses them
				// instead of the manual counter.
				if (friend.isNotAdded())
				{
					_createdFriend = friend;
					_addBirthdaySource = friend.getSource();
					_forcedFriendIndex = true;
					_addFriendIndex = friend.getOriginId();
				}
				else
					_friendToEdit = friend;
				// The name is split at the first space only, so "Anna Maria Smith" gives first
				// name "Anna" and last name "Maria Smith".
				String name = friend.getName();
				int index = name.indexOf(" ");
				if (index != -1)
				{
					_editFirstName.setText(name.substring(0, index));
					_editLastName.setText(name.substring(index + 1));
				}
				else
				{
					_editFirstName.setText(name);
				}
				if (!friend.getEmail().equals(""))
					_editEmail.setText(friend.getEmail());
				// BirthdayVO months are 1-based while setupTextDate takes a 0-based month, hence
				// the minus one; a month of -1 leaves the date text empty.
				if (friend.getMonth() != -1)
					setupTextDate(friend.getYear(), friend.getMonth() - 1, friend.getDay());
				else _btnCalendar.setText("");
				if (friend.getOriginSource() == 0) _btnCalendar.setEnabled(false);
				// With last name disabled, isAllFieldsValid skips the last-name length check for
				// these origin sources.
				if (friend.getOriginSource() == 0 || friend.getOriginSource() == 3)
				{
					_editFirstName.setEnabled(false);
					_editLastName.setEnabled(false);
				}
			}
			else
			{
				_editLastName.setText("");
				_editFirstName.setText("");
				_editEmail.setText("");
				Calendar cal = Calendar.getInstance();
				_imgIcon.setImageDrawable(getDefaultAvatar());
				setupTextDate(-1, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
			// The watcher is attached only after the fields are filled, so prefilling does not
			// trigger a blocklist check; both name fields share one watcher.
			_editFirstName.addTextChangedListener(_firstNameWatcher);
			_editLastName.addTextChangedListener(_firstNameWatcher);
		}
		catch (Exception e)
		{

		}
	}

	private void initializeCommonFriendIcon(BirthdayVO friend)
	{
		friend.putIconInto(getActivity(), _imgIcon);
	}

	/**
	 * True when an avatar is shown, either a newly cropped one or one supplied with the friend; it
	 * decides whether the chooser offers the remove entry.
	 */
	private boolean isRemoveIntentNeeded()
	{
		if (mCurrentCroppedPhoto != null)
		{
			return true;
		}
		else if (_createdFriend != null && _createdFriend.getAvatar() != null)
		{
			return true;
		}
		else if (_friendToEdit != null && _friendToEdit.getAvatar() != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * The friend is optional; without it the fragment opens an empty add form, and
	 * "from_what_place" is read back into _fromWhereCalled in onCreateView.
	 */
	public static AddFriendFragment newInstance(BirthdayVO friend, int title, int fromWhere)
	{
		AddFriendFragment f = new AddFriendFragment();
		Bundle b = new Bundle();
		if (friend != null)
			b.putParcelable("friend", friend);
		b.putInt("from_what_place", fromWhere);
		b.putInt("title", title);
		f.setArguments(b);
		return f;
	}

	/**
	 * Formats the date as "MM / DD" or "MM / DD / YYYY" with a 0-based month; year 1990, month 2,
	 * day 5 gives "03 / 05 / 1990", while a year of 4 or less, including -1, leaves the year out.
	 */
	private void setupTextDate(int year, int month, int day)
	{
		String monthStr = month + 1 < 10 ? "0" + (month + 1) : Integer.toString(month + 1);

		String dayStr = day < 10 ? "0" + day : Integer.toString(day);

		String resultDate = monthStr + " / " + dayStr + (year > 4 ?  " / " + year : "");
		_btnCalendar.setText(resultDate);
	}

	/**
	 * The dialog starts from the current date text and writes its chosen value straight back;
	 * confirmAdd splits that text on " / ", so the returned string must use the same format.
	 */
	private void showDatePickerDialog()
	{
		FragmentManager fm = getChildFragmentManager();
		DatePickerDialog dialog = DatePickerDialog.newInstance(_btnCalendar.getText().toString());

		dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
		dialog.show(fm, "date_dialog");

		dialog.addEventListener(new ISelectListener()
		{
			@Override
			public void handleItemSelectEvent(EventObject event)
			{
				_btnCalendar.setText(event.getSource().toString());
			}
		});
	}

	// Public methods
	public boolean confirmAdd()
	{
		// Validates, then converts the form into a BirthdayVO: it builds a new one in add mode and
		// updates _friendToEdit in place in edit mode.
		boolean result = false;
		if (isAllFieldsValid())
		{
			// Plain concatenation, so an empty last name leaves a trailing space in the name.
			String name = _editFirstName.getText() + " " + _editLastName.getText();
			String date = _btnCalendar.getText().toString().replace(" / ", "-");

			String[] dateParts = date.split("-");

			String email = _editEmail.getText().toString();
			String formattedDate;

			// A date without a year is at most five characters, as in "03-05", and gets a
			// placeholder year: "02 / 29" becomes "0004-02-29" and "03 / 05" becomes "0000-03-05";
			// "03 / 05 / 1990" becomes "1990-03-05".
			if (date.length() < 6)
			{
				if (dateParts[0].equals("02") && dateParts[1].equals("29"))
				{
					formattedDate = "0004-" + dateParts[0] + "-" + dateParts[1];
				}
				else
				{
					formattedDate = "0000-" + dateParts[0] + "-" + dateParts[1];
				}
			}
			else
			{
				formattedDate = dateParts[2] + "-" + dateParts[0] + "-" + dateParts[1];
			}

			if (_friendToEdit == null)
			{
				BirthdayVO friendToSave = new BirthdayVO();
				friendToSave.setName(name);
				friendToSave.setEmail(email);
				friendToSave.setOriginId(_addFriendIndex);
				// The counter moves past the id just used: index 10000 stores 10001 for the next
				// manual add, unless the id came with the friend.
				if (!_forcedFriendIndex)
					PreferencesHelper.saveManualIndex(getActivity(), _addFriendIndex + 1);
				friendToSave.setBirthDate(formattedDate);
				friendToSave.setSource(_addBirthdaySource);
				// Saving without a cropped photo keeps the supplied avatar unless it was removed.
				if (mCurrentCroppedPhoto == null)
				{
					friendToSave.setAvatar(mAvatarRemoved || _createdFriend == null ? null : _createdFriend.getAvatar());
				}
				else
				{
					friendToSave.setAvatar(mCurrentCroppedPhoto.toString());
				}
				_createdFriend = friendToSave;
			}
			else
			{
				_friendToEdit.setName(name);
				_friendToEdit.setEmail(email);
				_friendToEdit.setBirthDate(formattedDate);
				// Without a new crop or a removal, the edited friend keeps its current avatar.
				if (mCurrentCroppedPhoto == null)
				{
					if (mAvatarRemoved)
						_friendToEdit.setAvatar(null);
				}
				else
				{
					_friendToEdit.setAvatar(mCurrentCroppedPhoto.toString());
				}
				// Compares the stored day-of-year with Utils.DAY_OF_YEAR; a gap of 0 to 31 sets
				// the flag to true. Otherwise, with a 365-day year and DAY_OF_YEAR 10, actualDays
				// is 365 - 31 + 10 = 344, so dayOfTheYear 200 gives false and 350 gives true.
				int originalDay = Utils.DAY_OF_YEAR - _friendToEdit.dayOfTheYear;
				int maxPossibleValue = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR);
				if (originalDay > 31 || originalDay < 0)
				{
					int actualDays = maxPossibleValue - 31 + Utils.DAY_OF_YEAR;
					if (actualDays > _friendToEdit.dayOfTheYear)
					_friendToEdit.setWasSentInSixMonthes(false);
					else
					_friendToEdit.setWasSentInSixMonthes(true);
				}
				else
				{
					_friendToEdit.setWasSentInSixMonthes(true);
				}
			}
			hideKeyboard();
			result = true;
		}
		else
		{
			Logger.debug("Birthday is not valid");
		}
		return result;
	}

	public BirthdayVO getCreatedFriend()
	{
		return _createdFriend;
	}

	public BirthdayVO getFriendForEdit()
	{
		return _friendToEdit;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.layout_fragment_add_friend;
	}

	/**
	 * After each name edit, checks whether the name and current date text match a blocklist entry
	 * and relabels the save button "bring back" or "save"; it uses the same month and day padding
	 * and the same year > 4 rule as setupTextDate.
	 */
	private TextWatcher _firstNameWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			String lastName = _editLastName.getText().toString();
			String firstName = _editFirstName.getText().toString();
			String date = _btnCalendar.getText().toString();

			List<BlocklistItemVO> list = FriendsListManager.getInstance().getBlocklist();
			// Scans the list backwards and stops at the first match; the button is reset to "save"
			// only when nothing matches.
			for (int i = list.size(); --i >= 0;)
			{
				BlocklistItemVO currentItem = list.get(i);

				String currentStr = (currentItem.getMonth() < 10 ? "0" + currentItem.getMonth() : Integer.toString(currentItem.getMonth())) + " / " + (currentItem.getDay() < 10 ? "0" + currentItem.getDay() : Integer.toString(currentItem.getDay())) + (currentItem.getYear() > 4 ? " / " + currentItem.getYear() : "");
				if (currentItem.getFirstName().equals(firstName) && currentItem.getLastName().equals(lastName) && currentStr.equals(date))
				{
					_btnSave.setText(R.string.bring_back);
					return;
				}
			}
			_btnSave.setText(R.string.save);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	/**
	 * Default save action, replaceable through setSaveBehaviour; it runs only after confirmAdd
	 * succeeds, so exactly one of the created or edited friend is set.
	 */
	private ICallback _saveBehaviour = new ICallback()
	{
		@Override
		public void call()
		{
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			BirthdayVO friendCreated = getCreatedFriend();
			if (friendCreated != null)
			{
				// Duplicates are not queued; isFriendAlreadyExist shows its own toast, and the
				// screen still closes.
				if (!isFriendAlreadyExist(friendCreated))
					FriendsListManager.getInstance().addFriendToQueue(friendCreated, getActivity().getApplicationContext());
			}
			BirthdayVO friendToModify = getFriendForEdit();
			if (friendToModify != null)
			{
				FriendsListManager.getInstance().modifyFriendToQueue(friendToModify, getActivity().getApplicationContext());
				if (_fromWhereCalled == 1013)
				{
					sendAnalyticsAction("Featured Banner", "Fill FB friend bday", "bday set");
				}
			}
			getActivity().onBackPressed();
		}
	};

	/**
	 * Checks the fields in order and stops at the first failure, showing one toast: first name 2
	 * to 50 characters after trimming, last name the same when enabled, a non-empty date, and a
	 * valid email when one is given.
	 */
	public boolean isAllFieldsValid()
	{

		int nameLen = _editFirstName.getText().toString().trim().length();
		if (!(nameLen >= 2 && nameLen <= 50))
		{
			Context context = getActivity().getApplicationContext();
			Toast.makeText(context, R.string.first_name_should_be_more_than_1_symbols_and_less_than_50_symbols, Toast.LENGTH_LONG).show();
			return false;
		}

		int lastNameLen = _editLastName.getText().toString().trim().length();
		if (_editLastName.isEnabled() && !(lastNameLen >= 2 && lastNameLen <= 50))
		{
			Context context = getActivity().getApplicationContext();
			Toast.makeText(context, R.string.last_name_should_be_more_than_1_symbols_and_less_than_50_symbols, Toast.LENGTH_LONG).show();
			return false;
		}

		int birthdayLen = _btnCalendar.getText().toString().trim().length();
		if (birthdayLen == 0)
		{
			Context context = getActivity().getApplicationContext();
			Toast.makeText(context, R.string.you_need_to_specify_your_friend_s_birth_date, Toast.LENGTH_LONG).show();
			return false;
		}

		if (_editEmail.getText().toString().length() > 0)
		{
			if (!Patterns.EMAIL_ADDRESS.matcher(_editEmail.getText().toString()).matches())
			{
				Context context = getActivity().getApplicationContext();
				Toast.makeText(context, R.string.enter_email_error, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up a friend with the same name, then lets FriendsListManager decide whether it is the
	 * same person; it shows a toast only when it is.
	 */
	public boolean isFriendAlreadyExist(BirthdayVO friend)
	{
		BirthdayVO friendWithSameName = FriendsListManager.getInstance().findFriendByName(friend.getName());
		if (friendWithSameName != null && FriendsListManager.getInstance().isItSameFriend(friend, friendWithSameName))
		{
			Context context = getActivity().getApplicationContext();
			Toast.makeText(context, R.string.friend_already_exists, Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	/**
	 * Handles the two avatar steps: a chooser result either removes the avatar or starts the crop,
	 * and a crop result shows and keeps the cropped file; results that are not OK only reach
	 * super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_SELECT_AVATAR && resultCode == Activity.RESULT_OK)
		{
			if (data != null && data.getExtras() != null)
			{
				// The remove-avatar activity returns this extra; clearing every photo field keeps
				// a later confirmAdd from saving an old crop.
				boolean deleteAvatar = data.getExtras().getBoolean("remove_avatar");
				if (deleteAvatar)
				{
					mCurrentPhotoPath = null;
					mCurrentPhotoUri = null;
					mCurrentCroppedPhoto = null;
					mAvatarRemoved = true;
					_imgIcon.setImageDrawable(getDefaultAvatar());
					return;
				}
			}
			// Use the camera photo if it was written into the prepared file
			if (mCurrentPhotoPath != null)
			{
				File imgFile = new File(mCurrentPhotoPath);
				// The temp file exists for every chooser launch, so a non-zero length is what
				// shows the camera actually wrote a photo into it.
				if (imgFile.length() > 0)
				{
					try
					{
						mCurrentPhotoUri = Uri.fromFile(imgFile);
					}
					catch (Exception e)
					{
						Logger.log("Get photo bitmap problem", e);
						mCurrentPhotoUri = null;
					}
				}
			}
			// A gallery pick returns its URI in the intent, and that URI replaces any camera file
			// URI.
			if (data != null && data.getData() != null)
			{
				mCurrentPhotoUri = data.getData();
			}

			// Returns early so the chooser result does not reach super; the crop result comes back
			// with code 6709.
			startCropAvatarIntent();
			return;
		}
		else if (requestCode == 6709 && resultCode == Activity.RESULT_OK)
		{
			// Only an OK crop turns the pending output into the current avatar, so a cancelled
			// crop leaves the previous avatar in place.
			mCurrentCroppedPhoto = mPendingCroppedPhoto;
			// show cropped avatar into avatar view
			Picasso.get()
					.load(mCurrentCroppedPhoto)
					.placeholder(FBAvatarLoader.getBlankAvatarFor(_imgIcon))
					.transform(new CircleTransformation())
					.into(_imgIcon);
			// delete original photo
			if (mCurrentPhotoPath != null)
				new File(mCurrentPhotoPath).delete();
			// The camera original is deleted and its path cleared once the crop exists; the
			// cropped file is what gets saved.
			mCurrentPhotoPath = null;
			mCurrentPhotoUri = null;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		_btnCalendar = (TextView) view.findViewById(R.id.txt_bday);
		_btnSave = (TextView) view.findViewById(R.id.btn_save);
		_editFirstName = (AutoCompleteTextView) view.findViewById(R.id.edit_first_name);
		_editLastName = (AutoCompleteTextView) view.findViewById(R.id.edit_last_name);
		_editEmail = (AutoCompleteTextView) view.findViewById(R.id.edit_email);
		_imgIcon = (ImageView) view.findViewById(R.id.img_icon);

		// Defaults for a plain manual add; initialize may later replace the index, flag and source
		// from the friend argument.
		_addFriendIndex = PreferencesHelper.getManualIndex(view.getContext());
		_forcedFriendIndex = false;
		_addBirthdaySource = "manual";
		if (getArguments() != null)
			_fromWhereCalled = getArguments().getInt("from_what_place");

		// Blocklist suggestions: the first-name field lists "First (Last)" and the last-name field
		// lists "(First) Last", and each click handler rebuilds the same string to find the entry.
		List<String> poosArray = new ArrayList<String>();
		List<String> lastNames = new ArrayList<>();
		List<BlocklistItemVO> tempArray = FriendsListManager.getInstance().getBlocklist();
		for (int i = tempArray.size(); --i >= 0;)
		{
			BlocklistItemVO currentItem = tempArray.get(i);
			String firstName = currentItem.getFirstName();
			String lastName = currentItem.getLastName();
			poosArray.add(firstName + " (" + lastName + ")");
			lastNames.add("(" + firstName + ") " + lastName);
		}

		_editFirstName.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.layout_drop_down_item, poosArray));
		_editLastName.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.layout_drop_down_item, lastNames));
		_editFirstName.setThreshold(1);
		_editLastName.setThreshold(1);

		// The date is set before the names, so the name watcher sees the new date when setText
		// fires it and can relabel the save button.
		_editLastName.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int selectedItemPosition, long arg3)
			{
				String selected = arg0.getItemAtPosition(selectedItemPosition).toString();
				List<BlocklistItemVO> listObjects = new ArrayList<>();
				for (int i = tempArray.size(); --i >= 0;)
				{
					if (("(" + tempArray.get(i).getFirstName() + ") " + tempArray.get(i).getLastName()).equals(selected))
						listObjects.add(tempArray.get(i));
				}

				// Takes the first entry whose rebuilt label equals the chosen text; the month is
				// converted to 0-based for setupTextDate.
				BlocklistItemVO currentItem = listObjects.get(0);
				int month = currentItem.getMonth() - 1;
				setupTextDate(currentItem.getYear(), month, currentItem.getDay());

				_editFirstName.setText(currentItem.getFirstName());
				_editLastName.setText(currentItem.getLastName());
			}
		});

		_editFirstName.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int selectedItemPosition, long arg3)
			{
				String selected = arg0.getItemAtPosition(selectedItemPosition).toString();
				List<BlocklistItemVO> listObjects = new ArrayList<>();
				for (int i = tempArray.size(); --i >= 0;)
				{
					if ((tempArray.get(i).getFirstName() + " (" + tempArray.get(i).getLastName() + ")").equals(selected))
						listObjects.add(tempArray.get(i));
				}

				// Same lookup as the last-name handler, using the "First (Last)" label form.
				BlocklistItemVO currentItem = listObjects.get(0);
				int month = currentItem.getMonth() - 1;
				setupTextDate(currentItem.getYear(), month, currentItem.getDay());

				_editFirstName.setText(currentItem.getFirstName());
				_editLastName.setText(currentItem.getLastName());
			}
		});

		_btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveBirthday();
			}
		});
		_imgIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSelectAvatarIntent();
			}
		});
		View.OnClickListener dateSelectStarter = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideKeyboard();
				showDatePickerDialog();
			}
		};
		// The date label, its static caption and the calendar icon all open the same picker after
		// hiding the keyboard.
		_btnCalendar.setOnClickListener(dateSelectStarter);
		view.findViewById(R.id.txt_static).setOnClickListener(dateSelectStarter);
		view.findViewById(R.id.img_calendar_icon).setOnClickListener(dateSelectStarter);
		// Runs after all views, adapters and listeners are set, so prefilling can enable or
		// disable fields and fill the date.
		initialize();
		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		_btnCalendar.setOnClickListener(null);
	}



	/**
	 * Nothing is saved and the callback does not run when validation fails; confirmAdd has already
	 * shown the reason.
	 */
	public void saveBirthday()
	{
		if (confirmAdd())
		{
			_saveBehaviour.call();
		}
	}

	/**
	 * Replaces the default queue-and-close action; the new callback still runs only after
	 * confirmAdd succeeds.
	 */
	public void setSaveBehaviour(ICallback behaviour)
	{
		_saveBehaviour = behaviour;
	}

	public void startCropAvatarIntent()
	{

		// Needs a source image from the chooser result; without one, or if the output file cannot
		// be created, no crop starts.
		if (mCurrentPhotoUri == null)
			return;

		File cropPhotoFile = null;
		try
		{
			cropPhotoFile = createImageFile();
			mPendingCroppedPhoto = Uri.fromFile(cropPhotoFile);
		}
		catch (IOException e)
		{
			mPendingCroppedPhoto = null;
		}
		if (cropPhotoFile == null)
		{
			return;
		}

		// The crop output is written to a new file that mPendingCroppedPhoto points to. The result
		// is delivered back to this fragment.
		startActivityForResult(Crop.of(mCurrentPhotoUri, mPendingCroppedPhoto).asSquare().getIntent(getActivity()), 6709);

	}

	/**
	 * On Android M and later without storage permission, it asks for permission and returns
	 * without opening the chooser, using request code 1212.
	 */
	public void startSelectAvatarIntent()
	{
		if ((Utils.isCurrentVersionM()) && !Utils.doWeHavePermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				((BaseActivity) getActivity()).showPlatformPermissionsExplanation(
						getString(R.string.this_app_need_your_permission_to_access_storage_to_save_events_onto_yout_device),
						Manifest.permission.WRITE_EXTERNAL_STORAGE, 1212);
			}
			else
			{
				ActivityCompat.requestPermissions(
						getActivity(),
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						1212);
			}
			return;
		}

		// The gallery pick is the chooser's main intent; the remove entry and the camera are added
		// as extra initial intents.
		List<Intent> intents = new ArrayList<>();
		if (isRemoveIntentNeeded())
			intents.add(new Intent(getActivity(), DeleteBirthdayAvatarActivity.class));
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_PICK);

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Create the File where the photo should go
		File photoFile = null;
		// A camera target file is prepared on every launch, and its path is kept so
		// onActivityResult can check whether the camera wrote to it.
		try
		{
			photoFile = createImageFile();
			mCurrentPhotoPath = photoFile.getAbsolutePath();
		}
		catch (IOException e)
		{
			mCurrentPhotoPath = null;
			mCurrentPhotoUri = null;
		}
		if (photoFile != null)
		{
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			intents.add(takePictureIntent);
		}

		Intent chooser = Intent.createChooser(galleryIntent, "Add from gallery or take a pic");

		if (intents.size() > 0)
		{
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Intent[intents.size()]));
		}

		// The chooser starts only when some activity can handle it; otherwise the tap does
		// nothing.
		if (chooser.resolveActivity(getActivity().getPackageManager()) != null)
		{
			startActivityForResult(chooser, REQUEST_CODE_SELECT_AVATAR);
		}
	}


}
