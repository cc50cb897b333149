/*
 * Two list modes share one ListView and one adapter. Typing runs a name query through the search
 * provider and lists terms. A term click swaps in a query for that term's locations, and a
 * location click ends the activity with RESULT_OK. Each swap goes through showList, which replaces
 * both the cursor and the click listener, so the list acts in one mode at a time. Leaving without
 * a choice sets no result.
 */
package com.zalviza.bugsndrugs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zalviza.bugsndrugs.to.Location.LocationColumns;
import com.zalviza.bugsndrugs.to.SearchTerm.SearchTermColumns;

/**
 * Lists the search terms whose name contains the typed text; choosing one lists its locations,
 * and choosing a location returns its page id under "outKey".
 */
public class SearchActivity extends AppCompatActivity {

	private ListView resultsList;
	private SimpleCursorAdapter resultsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		resultsList = (ListView) findViewById(R.id.search_results);
		// Starts with no cursor and no mapped columns; showList supplies both before anything is
		// listed.
		resultsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[0], new int[0], 0);
		resultsList.setAdapter(resultsAdapter);
		EditText searchInput = (EditText) findViewById(R.id.search_input);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit runs a fresh query on the field's whole text, so typing after a term
				// was chosen puts the list back into term mode.
				showTerms(s.toString());
			}
		});
		// Empty text makes the pattern "%%", which matches any name, so every term is listed when
		// the activity opens.
		showTerms("");
	}

	private void showTerms(String text) {
		// The typed text goes in as a bound argument wrapped in %, so "tooth" matches "Tooth
		// abscess" because SQLite's LIKE ignores ASCII case. A typed % or _ still acts as a
		// wildcard. The null projection returns all columns, including the SEARCH_TERM_ID that the
		// click handler reads.
		Cursor terms = getContentResolver().query(SearchTermColumns.CONTENT_URI, null,
				SearchTermColumns.TERM_NAME + " LIKE ?", new String[] { "%" + text + "%" }, null);
		showList(terms, SearchTermColumns.TERM_NAME, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item is its cursor, already moved to the clicked row.
				Cursor term = (Cursor) parent.getItemAtPosition(position);
				showLocations(term.getString(term.getColumnIndex(SearchTermColumns.SEARCH_TERM_ID)));
			}
		});
	}

	private void showLocations(String searchTermId) {
		Cursor locations = getContentResolver().query(LocationColumns.CONTENT_URI, null,
				LocationColumns.SEARCH_TERM_ID + " = ?", new String[] { searchTermId }, null);
		showList(locations, LocationColumns.DISPLAY_CONTEXT, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor location = (Cursor) parent.getItemAtPosition(position);
				Intent result = new Intent();
				// The calling screen reads the chosen page id under this key.
				result.putExtra("outKey", location.getString(location.getColumnIndex(LocationColumns.HTML_PAGE_ID)));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * Swaps the list's cursor and the column it shows; the previous cursor is closed.
	 */
	private void showList(Cursor cursor, String column, AdapterView.OnItemClickListener listener) {
		resultsAdapter.changeCursorAndColumns(cursor, new String[] { column }, new int[] { android.R.id.text1 });
		resultsList.setOnItemClickListener(listener);
	}
}
