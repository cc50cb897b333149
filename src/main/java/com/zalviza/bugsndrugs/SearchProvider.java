/*
 * Serves two read-only tables, each behind its own content URI. A static UriMatcher maps each URI
 * to a table and its default sort order, and query passes the caller's projection, selection and
 * arguments straight to SQLite. The database is opened lazily on the first query. When the file
 * does not exist yet, the helper creates both tables and fills them line by line from the bundled
 * text asset. Insert, delete and update throw, and any URI other than the two registered ones is
 * rejected with IllegalArgumentException.
 */
package com.zalviza.bugsndrugs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zalviza.bugsndrugs.to.Location.LocationColumns;
import com.zalviza.bugsndrugs.to.SearchTerm.SearchTermColumns;
import com.zalviza.bugsndrugs.utils.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Read-only provider of the search terms and their locations (the SearchTerm and Location
 * contracts). The rows ship in assets/search.txt and are loaded when the database is created.
 */
public class SearchProvider extends ContentProvider {

	private static final int SEARCH_TERMS = 1;
	private static final int LOCATIONS = 2;
	/**
	 * NO_MATCH is the code returned for any URI not added below, and such URIs fall to the default
	 * branches that throw.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(Constants.AUTHORITY, Constants.SEARCH_TERMS, SEARCH_TERMS);
		uriMatcher.addURI(Constants.AUTHORITY, Constants.LOCATIONS, LOCATIONS);
	}

	private SearchDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper: no database file is opened or created until a query asks for
		// one, so provider start-up does not read the asset.
		dbHelper = new SearchDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		String defaultSortOrder;
		switch (uriMatcher.match(uri)) {
		case SEARCH_TERMS:
			table = Constants.SEARCH_TERM_TABLE_NAME;
			defaultSortOrder = SearchTermColumns.DEFAULT_SORT_ORDER;
			break;
		case LOCATIONS:
			table = Constants.LOCATION_TABLE_NAME;
			defaultSortOrder = LocationColumns.DEFAULT_SORT_ORDER;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// An empty string counts as no order, so a caller passing null or "" gets the table's
		// default order.
		if (sortOrder == null || sortOrder.isEmpty())
			sortOrder = defaultSortOrder;
		// The first call to getReadableDatabase creates the database, running the helper's
		// onCreate and the whole asset load on the calling thread.
		return dbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case SEARCH_TERMS:
			return SearchTermColumns.CONTENT_TYPE;
		case LOCATIONS:
			return LocationColumns.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Search data is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Search data is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Search data is read-only");
	}

	/**
	 * Each line of the data file is a table name followed by that table's values, in the order of
	 * TERM_COLUMNS or LOCATION_COLUMNS, all separated by "|".
	 */
	private static class SearchDatabaseHelper extends SQLiteOpenHelper {

		private static final String DATA_FILE = "search.txt";
		private static final String[] TERM_COLUMNS = { SearchTermColumns.SEARCH_TERM_ID,
				SearchTermColumns.TERM_NAME, SearchTermColumns.CANONICAL_INDEX };
		private static final String[] LOCATION_COLUMNS = { LocationColumns.SEARCH_TERM_ID,
				LocationColumns.DISPLAY_ORDER, LocationColumns.DISPLAY_CONTEXT, LocationColumns.HTML_PAGE_ID };

		private final Context context;

		SearchDatabaseHelper(Context context) {
			// onCreate runs only when search.db does not exist, so the asset is read once per
			// database file.
			super(context, "search.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _ID is not among TERM_COLUMNS, so SQLite assigns it as the row id of each inserted
			// term.
			db.execSQL("create table " + Constants.SEARCH_TERM_TABLE_NAME + "(" + SearchTermColumns._ID
					+ " INTEGER primary key, " + SearchTermColumns.SEARCH_TERM_ID + " INTEGER, "
					+ SearchTermColumns.TERM_NAME + " TEXT not null, " + SearchTermColumns.CANONICAL_INDEX + " INTEGER)");
			// LOCATION_ID is likewise never supplied by the loader, so SQLite assigns it as the
			// row id.
			db.execSQL("create table " + Constants.LOCATION_TABLE_NAME + "(" + LocationColumns.LOCATION_ID
					+ " INTEGER primary key, " + LocationColumns.SEARCH_TERM_ID + " INTEGER, "
					+ LocationColumns.DISPLAY_ORDER + " INTEGER, " + LocationColumns.DISPLAY_CONTEXT + " TEXT, "
					+ LocationColumns.HTML_PAGE_ID + " TEXT)");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DATA_FILE), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// split drops trailing empty fields, so a line ending in empty values fills
					// fewer columns and the rest stay null.
					String[] fields = line.split("\\|");
					// Any first field other than the term table name is read as a location row,
					// and that same first field names the table the row is inserted into.
					String[] columns = fields[0].equals(Constants.SEARCH_TERM_TABLE_NAME) ? TERM_COLUMNS : LOCATION_COLUMNS;
					ContentValues values = new ContentValues();
					for (int i = 1; i < fields.length; i++) {
						// Field i goes to column i-1. For a term line "<term table>|7|Tooth
						// abscess|3", 7 goes to SEARCH_TERM_ID, Tooth abscess to TERM_NAME and 3
						// to CANONICAL_INDEX. Digit strings put into INTEGER columns are stored as
						// integers because of SQLite's column affinity.
						values.put(columns[i - 1], fields[i]);
					}
					db.insert(fields[0], null, values);
				}
				reader.close();
			} catch (IOException e) {
				// onCreate runs inside the helper's transaction, so a failed read commits nothing
				// and the next open tries again.
				throw new RuntimeException("Cannot load " + DATA_FILE, e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
