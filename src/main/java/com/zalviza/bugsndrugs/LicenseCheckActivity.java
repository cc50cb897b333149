package com.zalviza.bugsndrugs;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;

/**
 * Asks the app-store licensing service whether this copy is licensed. On refusal the user is told
 * so and the activity finishes.
 */
public class LicenseCheckActivity extends AppCompatActivity implements LicenseChecker.Callback {

	/**
	 * The checker answers before it returns, so the outcome is settled when this returns.
	 */
	protected void checkLicense() {
		new LicenseChecker(this).checkAccess(this);
	}

	@Override
	public void dontAllow() {
		Toast.makeText(this, "This copy is not licensed.", Toast.LENGTH_LONG).show();
		finish();
	}
}
