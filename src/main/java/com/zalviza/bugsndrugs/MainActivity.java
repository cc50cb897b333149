package com.zalviza.bugsndrugs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows the disclaimer. Accepting it stops WebViewActivity from showing it on launch.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	public void onAcceptClicked(View view) {
		getSharedPreferences(WebViewActivity.PREFERENCES_FILE_NAME, MODE_PRIVATE).edit()
				.putBoolean(WebViewActivity.SHOW_DISCLAIMER, false).commit();
		finish();
	}
}
