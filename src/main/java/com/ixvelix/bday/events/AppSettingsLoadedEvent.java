/*
 * Pairs an activity with an application settings value object. Both fields are public and can be
 * replaced directly, and the activity stays strongly reachable for as long as the event is.
 */
package com.ixvelix.bday.events;

import android.app.Activity;

import com.ixvelix.bday.vos.ApplicationSettingsVO;

public class AppSettingsLoadedEvent {
	
	public Activity mActivity;
	public ApplicationSettingsVO mAppSettingVO;
	
	public AppSettingsLoadedEvent(Activity activity, ApplicationSettingsVO AppSettingVO) {
		mActivity = activity;
		mAppSettingVO = AppSettingVO;
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	public ApplicationSettingsVO getAppSettingVO() {
		return mAppSettingVO;
	}
}
