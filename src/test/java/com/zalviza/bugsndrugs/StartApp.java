package com.zalviza.bugsndrugs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the launcher activity in Robolectric, as Android would, and prints what a person would
 * see. Not part of the test run: README names the command (-Durl=PAGE opens that page).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String url = System.getProperty("url");
		if (url != null && !url.isEmpty())
			intent.putExtra("url", url);
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		ShadowWebView webView = shadowOf(activity.wb);
		System.out.println("Licence: " + ShadowToast.getTextOfLatestToast()
				+ (activity.isFinishing() ? " (activity finishing)" : ""));
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Started on top: " + (next == null ? "nothing" : next.getComponent().getClassName()));
		System.out.println("Page: " + activity.wvc.currentPage().getTitle());
		System.out.println(activity.wvc.currentPage().isExternal() ? "URL: " + webView.getLastLoadedUrl()
				: "HTML: " + webView.getLastLoadDataWithBaseURL().data);
	}
}
