/*
 * Stand-in for the app-store licensing client. No registry serves that client here and its
 * licensing service cannot be reached, so this stand-in answers every check "not licensed".
 * Nothing (key, setting, date or hook) changes that answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public interface Callback {
		void dontAllow();
	}

	public LicenseChecker(Context context) {
	}

	/**
	 * Answers at once, on the caller's thread, so the result is settled when this returns.
	 */
	public void checkAccess(Callback callback) {
		callback.dontAllow();
	}
}
