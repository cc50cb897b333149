/*
 * Robolectric tests of the search flow from end to end. Each test opens the main screen, moves it
 * to the treatment page, and starts SearchActivity from the recorded menu intent. Helpers read
 * list rows through the adapter, click rows, type into the search field and hand the search's
 * result back to the main screen as the framework would. The last test queries the provider
 * directly through the content resolver.
 */
package com.zalviza.bugsndrugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalviza.bugsndrugs.to.Location.LocationColumns;
import com.zalviza.bugsndrugs.to.SearchTerm.SearchTermColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private WebViewActivity main;
	private SearchActivity search;
	private ShadowActivity.IntentForResult request;

	@Before
	public void openSearchFromTheMenu() {
		main = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		// Moving to a page first lets the tests show that a search result is added after the
		// current path rather than replacing it.
		shadowOf(main.wb).getWebViewClient().shouldOverrideUrlLoading(main.wb, "file:///android_asset/www/treatment");
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());
		// Building the search from the recorded intent keeps the request available for returning
		// the result.
		search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
	}

	private List<String> listed() {
		ListView list = (ListView) search.findViewById(R.id.search_results);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no convertView builds a fresh row, whose text comes from the column
			// that showList mapped.
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	private void choose(int position) {
		ListView list = (ListView) search.findViewById(R.id.search_results);
		// performItemClick calls whichever listener is set, so this helper chooses a term or a
		// location depending on the list's mode.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	private void type(String text) {
		((EditText) search.findViewById(R.id.search_input)).setText(text);
	}

	private void returnResult() {
		// Delivers the search's result code and intent to the main screen under the original
		// request, as onActivityResult would receive them.
		shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	@Test
	public void chosenLocationOpensItsPageWithBreadcrumbs() {
		type("tooth");
		assertEquals("[Tooth abscess]", listed().toString());
		choose(0);
		// Choosing a term swaps the list to that term's locations.
		assertEquals("[Dental]", listed().toString());
		choose(0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		returnResult();
		assertEquals("Dental", main.wvc.currentPage().getTitle());
		// The chosen page is added after the path the main screen was on.
		assertEquals("[Home, Treatment, Dental]", main.wvc.pageList().toString());
		assertTrue(shadowOf(main.wb).getLastLoadDataWithBaseURL().data.contains("<h1>Dental</h1>"));
	}

	@Test
	public void termWithTwoLocationsListsBoth() {
		// Upper-case text matches because SQLite's LIKE ignores ASCII case.
		type("PNEU");
		choose(0);
		assertEquals("[Treatment, Organisms]", listed().toString());
		choose(1);
		assertEquals("organisms", shadowOf(search).getResultIntent().getStringExtra("outKey"));
	}

	@Test
	public void nothingTypedListsAllAndUnmatchedTextListsNothing() {
		// Empty text lists every term, in the provider's default order rather than by name.
		assertEquals("[Penicillin, Pneumonia, Tooth abscess, Pregnancy]", listed().toString());
		type("zzz");
		assertTrue(listed().isEmpty());
	}

	@Test
	public void backLeavesTheShownPage() {
		search.onBackPressed();
		assertTrue(search.isFinishing());
		// Leaving without a choice sets no result intent, and the main screen stays on Treatment.
		assertNull(shadowOf(search).getResultIntent());
		returnResult();
		assertEquals("Treatment", main.wvc.currentPage().getTitle());
	}

	@Test
	public void providerServesBothContractsReadOnly() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Cursor locations = resolver.query(LocationColumns.CONTENT_URI, null, LocationColumns.SEARCH_TERM_ID + " = ?",
				new String[] {"1"}, null);
		// Term id 1 has two locations, and the default location order puts organisms last.
		assertEquals(2, locations.getCount());
		locations.moveToLast();
		assertEquals("organisms", locations.getString(locations.getColumnIndex(LocationColumns.HTML_PAGE_ID)));
		locations.close();
		assertEquals(SearchTermColumns.CONTENT_TYPE, resolver.getType(SearchTermColumns.CONTENT_URI));
		assertEquals(LocationColumns.CONTENT_TYPE, resolver.getType(LocationColumns.CONTENT_URI));
		try {
			// Any path other than the two registered ones is rejected with
			// IllegalArgumentException.
			resolver.query(Uri.parse("content://com.zalviza.bugsndrugs.provider.Search/other"), null, null, null, null);
			throw new AssertionError("unknown URI answered");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// The write methods all throw; delete is checked as the example.
			resolver.delete(SearchTermColumns.CONTENT_URI, null, null);
			throw new AssertionError("search data deleted");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
