/*
 * Follows the disclaimer across two launches. The first WebViewActivity starts MainActivity, and
 * accepting there clears the shared preference. A second WebViewActivity then starts nothing,
 * while the menu can still open the disclaimer.
 */
package com.zalviza.bugsndrugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void disclaimerShowsUntilAcceptedAndFromTheMenu() {
		WebViewActivity first = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		Intent disclaimer = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), disclaimer.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, disclaimer).setup().get();
		main.findViewById(R.id.accept_button).performClick();
		assertTrue(main.isFinishing());
		// shouldShowDisclaimer reads the preference when called, so the earlier activity sees the
		// accepted value.
		assertFalse(first.shouldShowDisclaimer());
		assertEquals("Home", first.wvc.currentPage().getTitle());

		WebViewActivity next = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		// Robolectric keeps shared preferences for the whole test, so the second launch sees the
		// acceptance.
		assertNull(shadowOf(next).getNextStartedActivity());
		assertEquals("Home", next.wvc.currentPage().getTitle());

		assertTrue(shadowOf(next).clickMenuItem(R.id.action_show_disclaimer));
		assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}
}
