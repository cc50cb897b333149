/*
 * Keeps the user's bookmarks and notes in a local SQLite file, with each row keyed by a string id
 * and stamped with its creation time. SQLiteOpenHelper creates both tables on first open through
 * onCreate, and each accessor then gets the cached database from getReadableDatabase or
 * getWritableDatabase. Writers and some readers call close() on the helper when they finish, so
 * the next call reopens the file. fetchBookmarks and fetchNotes instead return a live Cursor,
 * which the caller must close and which needs the database to stay open while it is read.
 */
package com.zalviza.bugsndrugs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalviza.bugsndrugs.utils.Bookmark;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkDatabaseHelper extends SQLiteOpenHelper {

	// database version
	private static final int DATABASE_VERSION = 1;

	// database file name
	public static final String DATABASE_NAME = "user_data.db";
	
	/**
	 * Table and column names.
	 */
	public static final String TABLE_BOOKMARKS = "bookmarks";
	/**
	 * _id is a VARCHAR primary key in both tables, so an id appears at most once per table, though
	 * the same id can have both a bookmark and a note.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_CREATED_DATE = "created_date";

	public static final String TABLE_NOTES = "notes";
	// COLUMN_TITLE and COLUMN_CREATED DATE are used as well
	public static final String COLUMN_NOTES_TEXT = "text";
	
	/**
	 * Used only by checkDataBase, which opens this path plus DATABASE_NAME directly rather than
	 * through the helper.
	 */
	private static String DB_PATH = "/data/data/com.zalviza.bugsndrugs/databases/";

	/**
	 * Returns the table creation statements, separated by a newline.
	 */
	protected String getDbCreateString() {
		// Joins the two CREATE statements with a newline, as BOOKMARKS_CREATE + "\n" +
		// NOTES_CREATE; onCreate does not use this and runs each statement on its own.
		String splitChar = "\n";
		String dbCreateString = "";

		dbCreateString += BOOKMARKS_CREATE + splitChar;
		dbCreateString += NOTES_CREATE;
		return dbCreateString;
	}

	/**
	 * Table creation statements.
	 */
	private static final String BOOKMARKS_CREATE = "create table "
			+ TABLE_BOOKMARKS + "(" + COLUMN_ID + " VARCHAR primary key , "
			+ COLUMN_TITLE + " VARCHAR not null , " + COLUMN_CREATED_DATE
			+ " datetime default current_timestamp)";

	/**
	 * Unlike bookmarks, the notes title may be NULL.
	 */
	private static final String NOTES_CREATE = "create table "
			+ TABLE_NOTES + "(" + COLUMN_ID + " VARCHAR primary key , "
			+ COLUMN_TITLE + " VARCHAR , " + COLUMN_NOTES_TEXT + " VARCHAR , " + COLUMN_CREATED_DATE
			+ " datetime default current_timestamp)";

	public BookmarkDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the bookmarks and notes tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file has no tables yet; created_date fills itself from
		// current_timestamp, so inserts never set it.
		db.execSQL(BOOKMARKS_CREATE);
		db.execSQL(NOTES_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With DATABASE_VERSION at 1 there is no older schema to migrate, and a version bump would
		// reach here and leave both tables as they are.
		return;
	}
	
	public boolean doesDBExist() {
		return checkDataBase();
	}
	
	/**
	 * Returns true only if the file opens read-only; a failed open throws SQLiteException, leaving
	 * db null and the result false, and a successful handle is closed at once so the check holds
	 * no connection.
	 */
	private boolean checkDataBase(){
		SQLiteDatabase db = null;
		try{
			db = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME,
					null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// no database exists
		} if (db != null){
			db.close();
		}
		return db != null;
	}
	
	public Cursor fetchBookmarks() {
		SQLiteDatabase myDb = this.getReadableDatabase();
		String[] columns = new String[] { COLUMN_ID, COLUMN_TITLE, COLUMN_CREATED_DATE };

		// Rows come oldest first by created_date; neither the cursor nor the database is closed
		// here.
		Cursor result = myDb.query(TABLE_BOOKMARKS, columns, null, null,
				null, null, COLUMN_CREATED_DATE);
		return result;
	}
	
	public ArrayList<HashMap<String, String>> fetchBookmarksArray() {
		ArrayList<HashMap<String, String>> bkMarks = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase myDb = this.getReadableDatabase();
		String[] columns = new String[] { COLUMN_ID, COLUMN_TITLE, COLUMN_CREATED_DATE };

		Cursor result = myDb.query(TABLE_BOOKMARKS, columns, null, null,
				null, null, COLUMN_CREATED_DATE);
		// Bookmark.loadFromCursor must read every row it needs before it returns, because the
		// cursor and the database are closed right after.
		bkMarks = Bookmark.loadFromCursor(result);
		result.close();
		myDb.close();
		return bkMarks;
	}
	
	public void addBookmark(String uuid, String title) {
		// An empty id is skipped and a null id throws NullPointerException; a duplicate id makes
		// insert return -1 and keeps the existing row, because _id is the primary key.
		if(!uuid.equals("")){
			SQLiteDatabase myDb = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_ID, uuid);
			values.put(COLUMN_TITLE, title);
			myDb.insert(TABLE_BOOKMARKS, null, values);
			// Closes the helper's cached database, and the next get*Database call reopens it.
			this.close();
		}
	}
	
	public void deleteBookmark(String uuid) {
	    SQLiteDatabase myDb = this.getWritableDatabase();
        // Deletes by an exact id match through a bound argument; an id with no row deletes
        // nothing.
        myDb.delete(TABLE_BOOKMARKS, COLUMN_ID + "=?", new String[] { uuid });
        this.close();
	}
	
	public boolean bookmarkExists(String uuid) {
		SQLiteDatabase myDb = this.getReadableDatabase();
        String[] columns = new String[] {COLUMN_ID };
        
        // Only the id column is fetched because just the row count matters, and with a unique _id
        // that count is 0 or 1.
        Cursor result = myDb.query(TABLE_BOOKMARKS, columns, COLUMN_ID + "=?", new String[] { uuid }, null, null, null);
        int count = result.getCount();
        result.close();
        if (count > 0) {
            return true;
        }
		return false;
	}

	public Cursor fetchNotes() {
		SQLiteDatabase myDb = this.getReadableDatabase();
		String[] columns = new String[] { COLUMN_ID, COLUMN_TITLE, COLUMN_NOTES_TEXT, COLUMN_CREATED_DATE };

		Cursor result = myDb.query(TABLE_NOTES, columns, null, null, null, null, COLUMN_CREATED_DATE);
		return result;
	}
	
	public void addNote(String uuid, String title, String noteText) {
		// Same empty-id guard and duplicate behaviour as addBookmark; title and text may be null
		// because the notes columns allow it.
		if(!uuid.equals("")){
			SQLiteDatabase myDb = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_ID, uuid);
			values.put(COLUMN_TITLE, title);
			values.put(COLUMN_NOTES_TEXT, noteText);
			myDb.insert(TABLE_NOTES, null, values);
			this.close();
		}
	}
	
	public void deleteNote(String uuid) {
	    SQLiteDatabase myDb = this.getWritableDatabase();
        myDb.delete(TABLE_NOTES, COLUMN_ID + "=?", new String[] { uuid });
        this.close();
	}
	
	public String fetchNoteText(String uuid) {
		StringBuilder noteText = new StringBuilder();
		SQLiteDatabase myDb = this.getReadableDatabase();
        String[] columns = new String[] {COLUMN_NOTES_TEXT };
        Cursor result = myDb.query(TABLE_NOTES, columns, COLUMN_ID + "=?", new String[] { uuid }, null, null, COLUMN_CREATED_DATE);
		// With _id unique at most one row matches. No match, or a NULL text, leaves the builder
		// empty, so the method returns "" and never null.
		if (result.getCount() > 0 && result.getColumnCount() > 0) {
			result.moveToFirst();
			// A NULL text column is returned as null, which is left out rather than appended as
			// the text "null".
			if (!result.isNull(result.getColumnIndex(COLUMN_NOTES_TEXT)))
				noteText.append(result.getString(result.getColumnIndex(COLUMN_NOTES_TEXT)));
		}
		result.close();
		this.close();
		return noteText.toString();

	}
	
	public boolean noteExists(String uuid) {
		SQLiteDatabase myDb = this.getReadableDatabase();
        String[] columns = new String[] {COLUMN_ID };
        
        Cursor result = myDb.query(TABLE_NOTES, columns, COLUMN_ID + "=?", new String[] { uuid }, null, null, null);
        int count = result.getCount();
        result.close();
        if (count > 0) {
            return true;
        }
		return false;
	}
	
    /**
     * url is matched against _id, the key addNote stores. Only the text column changes, so title
     * and created_date stay, and an id with no row updates nothing.
     */
    public void updateNoteText(String url, String noteText) {
    	if(!url.equals("")){
    		SQLiteDatabase myDb = this.getWritableDatabase();
    		ContentValues values = new ContentValues();
    		values.put(COLUMN_NOTES_TEXT, noteText);
    		String whereClause = COLUMN_ID + "=?";
    		myDb.update(TABLE_NOTES, values, whereClause, new String[] { url });
    		this.close();
    	}    	
    }
}
