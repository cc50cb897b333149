/*
 * Robolectric tests of the main browsing screen, each on a fresh activity built in start(). Links
 * are followed by calling the WebView client's shouldOverrideUrlLoading directly, as a tapped link
 * would. Local pages are then read back from the last loadDataWithBaseURL call, and external ones
 * from the last loadUrl. Menu items, the back key and list clicks drive bookmarks, notes,
 * breadcrumbs and overlays. The tests check the page title, the page path kept by wvc, divider
 * colours, flag visibility and the bookmark database. The licence is refused here, so the activity
 * from start() is already finishing, yet its screen stays usable.
 */
package com.zalviza.bugsndrugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private ActivityController<WebViewActivity> controller;
	private WebViewActivity activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(WebViewActivity.class).setup();
		activity = controller.get();
	}

	private void follow(String href) {
		shadowOf(activity.wb).getWebViewClient().shouldOverrideUrlLoading(activity.wb, href);
	}

	private void followLocal(String page) {
		// Local pages are addressed under the asset www folder, the same base the screen loads its
		// HTML with.
		follow("file:///android_asset/www/" + page);
	}

	private String shownHtml() {
		// Local pages are rendered as HTML strings, so the shown page is the data of the last
		// loadDataWithBaseURL call.
		return shadowOf(activity.wb).getLastLoadDataWithBaseURL().data;
	}

	private String title() {
		return activity.wvc.currentPage().getTitle();
	}

	private void menu(int id) {
		assertTrue(shadowOf(activity).clickMenuItem(id));
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void back() {
		// Only the key-down is sent, and that alone goes back a page.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private int barColor(int id) {
		// Each divider's background is a ColorDrawable in the section colour.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void licenceIsRefusedButTheScreenIsBuiltBehindIt() {
		assertEquals("This copy is not licensed.", ShadowToast.getTextOfLatestToast());
		// finish() has been called after the refusal, yet the Home page was already loaded, as the
		// next line shows.
		assertTrue(activity.isFinishing());
		assertEquals("Home", title());
	}

	@Test
	public void startShowsHome() {
		assertTrue(shownHtml().contains("<h1>Contents</h1>"));
		// The asset folder as base URL lets relative links and style sheets in the HTML resolve
		// there.
		assertEquals("file:///android_asset/www/", shadowOf(activity.wb).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(activity.getResources().getColor(R.color.mainMenu), barColor(R.id.topDivider));
		assertFalse(visible(R.id.bookmark_flag));
		assertFalse(visible(R.id.note_flag));
		assertFalse(visible(R.id.bread_crumbs_panel));
	}

	@Test
	public void localLinkShowsThePageInItsSectionColour() {
		followLocal("treatment");
		assertEquals("Treatment", title());
		assertTrue(shownHtml().contains("<h1>Treatment</h1>"));
		int treatment = activity.getResources().getColor(R.color.treatment);
		// Both dividers take the colour of the page's section.
		assertEquals(treatment, barColor(R.id.topDivider));
		assertEquals(treatment, barColor(R.id.bottomDivider));
		followLocal("organisms");
		assertEquals(activity.getResources().getColor(R.color.organisms), barColor(R.id.topDivider));
	}

	@Test
	public void referencesIdOpensTheReferencesPage() {
		followLocal(MyWebViewClient.IOS_REFERENCES_LINK);
		assertEquals("References", title());
		// The references link is mapped to the local references page rather than loaded as given.
		assertEquals(MyWebViewClient.LOCAL_REFERENCES_PAGE, activity.wvc.currentPage().getUrl());
	}

	@Test
	public void externalLinkIsLoadedByTheWebView() {
		follow("http://guidelines.example.org/infections");
		assertTrue(activity.wvc.currentPage().isExternal());
		// External pages are loaded by URL, not as HTML data.
		assertEquals("http://guidelines.example.org/infections", shadowOf(activity.wb).getLastLoadedUrl());
	}

	@Test
	public void mailtoLinkStartsAnEmail() {
		followLocal("treatment");
		follow("mailto:feedback@example.org");
		// The email intent is read from the application's record of started activities.
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"feedback@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A mailto link starts ACTION_SEND with the address in EXTRA_EMAIL and leaves the current
		// page unchanged.
		assertEquals("Treatment", title());
	}

	@Test
	public void backReturnsToThePreviousPage() {
		followLocal("treatment");
		followLocal("antibiotics");
		back();
		assertEquals("Treatment", title());
		assertTrue(shownHtml().contains("<h1>Treatment</h1>"));
		assertEquals(activity.getResources().getColor(R.color.treatment), barColor(R.id.topDivider));
		back();
		assertEquals("Home", title());
		// Home is the bottom of the page path, so there is nothing left to go back to.
		assertFalse(activity.wvc.canGoBack());
	}

	@Test
	public void breadcrumbsListThePathAndJumpBack() {
		followLocal("treatment");
		followLocal("antibiotics");
		followLocal("organisms");
		menu(R.id.action_breadcrumbs);
		assertTrue(visible(R.id.bread_crumbs_panel));
		ListView crumbs = (ListView) activity.findViewById(R.id.bread_crumbs_list);
		// There are four crumbs for the path Home, Treatment, Antibiotics, Organisms. Clicking
		// index 1 cuts the path back to Home and Treatment and closes the panel.
		assertEquals(4, crumbs.getAdapter().getCount());
		assertEquals("Treatment", crumbs.getAdapter().getItem(1).toString());
		crumbs.performItemClick(null, 1, 1);
		assertEquals("Treatment", title());
		assertEquals(2, activity.wvc.pageList().size());
		assertFalse(visible(R.id.bread_crumbs_panel));
	}

	@Test
	public void bookmarkIsFlaggedListedAndReopens() {
		followLocal("treatment");
		followLocal("antibiotics");
		followLocal("organisms");
		menu(R.id.action_bookmark);
		assertTrue(visible(R.id.bookmark_flag));
		assertTrue(activity.bookmarkDbHelper.bookmarkExists("organisms"));
		back();
		// The flag follows the current page only, and Antibiotics is not bookmarked.
		assertFalse(visible(R.id.bookmark_flag));

		menu(R.id.action_bookmarks);
		assertTrue(visible(R.id.bookmarks_page));
		ListView list = (ListView) activity.findViewById(R.id.bookmarks_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// With the path Home, Treatment, Antibiotics, Organisms, the row shows
		// Antibiotics:Organisms as its title and Treatment as its context.
		assertEquals("Antibiotics:Organisms", ((TextView) row.findViewById(R.id.bookmark_title_entry)).getText().toString());
		assertEquals("Treatment", ((TextView) row.findViewById(R.id.bookmark_context_entry)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals("Organisms", title());
		assertFalse(visible(R.id.bookmarks_page));
		assertTrue(visible(R.id.bookmark_flag));

		// The bookmark item toggles, so on a bookmarked page it removes the bookmark.
		menu(R.id.action_bookmark);
		assertFalse(visible(R.id.bookmark_flag));
		assertFalse(activity.bookmarkDbHelper.bookmarkExists("organisms"));
	}

	@Test
	public void homeCannotBeBookmarked() {
		menu(R.id.action_bookmark);
		// Home is refused with a toast and nothing is stored.
		assertEquals("Sorry, you cannot bookmark the Home page", ShadowToast.getTextOfLatestToast());
		assertFalse(visible(R.id.bookmark_flag));
		assertTrue(activity.bookmarkDbHelper.fetchBookmarksArray().isEmpty());
	}

	@Test
	public void noteIsAddedEditedAndDeleted() {
		followLocal("treatment");
		EditText input = (EditText) activity.findViewById(R.id.note_input);
		menu(R.id.action_note);
		assertTrue(visible(R.id.note_page));
		input.setText("Check allergies");
		activity.findViewById(R.id.note_done).performClick();
		assertFalse(visible(R.id.note_page));
		assertTrue(visible(R.id.note_flag));
		// Done saves the note under the page id treatment.
		assertEquals("Check allergies", activity.bookmarkDbHelper.fetchNoteText("treatment"));

		menu(R.id.action_note);
		// Reopening the editor loads the stored text for editing.
		assertEquals("Check allergies", input.getText().toString());
		input.setText("Check renal function");
		activity.findViewById(R.id.note_done).performClick();
		assertEquals("Check renal function", activity.bookmarkDbHelper.fetchNoteText("treatment"));

		menu(R.id.action_note);
		// Text of only spaces counts as empty, so Done removes the note and its flag.
		input.setText("   ");
		activity.findViewById(R.id.note_done).performClick();
		assertFalse(activity.bookmarkDbHelper.noteExists("treatment"));
		assertFalse(visible(R.id.note_flag));

		// A note added straight through the helper is removed by the delete control.
		activity.bookmarkDbHelper.addNote("treatment", "Treatment", "Old note");
		menu(R.id.action_note);
		activity.findViewById(R.id.note_delete).performClick();
		assertFalse(activity.bookmarkDbHelper.noteExists("treatment"));
		assertFalse(visible(R.id.note_flag));
	}

	@Test
	public void menuOpensInfoVersionAndTheCalculator() {
		menu(R.id.action_calculator);
		// The calculator is a separate activity, while info and version open as pages in this
		// screen.
		assertEquals(CalculatorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.action_info);
		assertEquals("Information", title());
		menu(R.id.action_version);
		assertEquals("Version", title());
		assertTrue(shownHtml().contains("<h1>Version</h1>"));
	}

	@Test
	public void recreatedActivityKeepsPagesAndOpenOverlays() {
		followLocal("treatment");
		followLocal("antibiotics");
		menu(R.id.action_bookmarks);
		menu(R.id.action_note);
		((EditText) activity.findViewById(R.id.note_input)).setText("Unsaved draft");
		// Recreation restores the page path, the shown page, both open overlays and the unsaved
		// note text.
		activity = controller.recreate().get();
		assertEquals("[Home, Treatment, Antibiotics]", activity.wvc.pageList().toString());
		assertTrue(shownHtml().contains("<h1>Antibiotics</h1>"));
		assertTrue(visible(R.id.note_page));
		assertEquals("Unsaved draft", ((EditText) activity.findViewById(R.id.note_input)).getText().toString());
		assertTrue(visible(R.id.bookmarks_page));
	}

	@Test
	public void styleSwitchChangesTheLinkedSheet() {
		assertTrue(shownHtml().contains("href=\"ra_bd.base.css\""));
		// Switching style re-renders the current page with the other style sheet, and the old
		// sheet is no longer referenced.
		activity.wvc.setAndroidStyle();
		assertTrue(shownHtml().contains("href=\"droid_bd.base.css\""));
		assertFalse(shownHtml().contains("ra_bd.base.css"));
		activity.wvc.setIosStyle();
		assertTrue(shownHtml().contains("href=\"ra_bd.base.css\""));
	}
}
