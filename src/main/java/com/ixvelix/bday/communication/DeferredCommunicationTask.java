/*
 * Packages one of two calls with its arguments so it can be run later as a Runnable. Each
 * constructor sets kind and fills three untyped slots; run casts the slots back according to kind.
 */
package com.ixvelix.bday.communication;

import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public final class DeferredCommunicationTask implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	// runs ServerCommunicator.authUser
	public DeferredCommunicationTask(String email, String password, ILoadListener listener) {
		this.kind = 0;
		this.first = email;
		this.second = password;
		this.third = listener;
	}

	// runs FacebookProvider.showHolidayDialog
	public DeferredCommunicationTask(FacebookProvider facebookProvider, ShareDialog dialog, ShareLinkContent content) {
		this.kind = 1;
		this.first = facebookProvider;
		this.second = dialog;
		this.third = content;
	}

	@Override
	public final void run() {
		// Kind 0 is authentication; any other value is taken as the share dialog, so the slot
		// types must match the constructor that set kind.
		switch (this.kind) {
			case 0:
				ServerCommunicator.authUser((String) first, (String) second, (ILoadListener) third);
				return;
			default:
				((FacebookProvider) first).showHolidayDialog((ShareDialog) second, (ShareLinkContent) third);
				return;
		}
	}
}
