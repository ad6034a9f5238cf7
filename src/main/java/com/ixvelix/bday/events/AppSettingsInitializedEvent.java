/*
 * Wraps an application settings value object; the field is public, so it can be read or replaced
 * directly as well as through the getter.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.ApplicationSettingsVO;

public class AppSettingsInitializedEvent {
	
	public ApplicationSettingsVO mAppSettingVO;
	
	public AppSettingsInitializedEvent(ApplicationSettingsVO AppSettingVO) {
		mAppSettingVO = AppSettingVO;
	}

	public ApplicationSettingsVO getAppSettingVO() {
		return mAppSettingVO;
	}
}
