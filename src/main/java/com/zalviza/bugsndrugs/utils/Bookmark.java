/*
 * Turns bookmark database rows into maps, one per row, keyed by the constants below: the full
 * title, the value used as the URL, and a context string and display name split from the title on
 * colons.
 */
package com.zalviza.bugsndrugs.utils;

import android.database.Cursor;

import com.zalviza.bugsndrugs.BookmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class Bookmark extends HashMap<String,String> {


	public static final String FULL_NAME = "fullName";
	public static final String NAME = "name";
	public static final String CONTEXT_STRING = "contextString";
	public static final String URL = "url";


	public static ArrayList<HashMap<String,String>> loadFromCursor(Cursor curs){
		boolean moreRecords;
		ArrayList<HashMap<String,String>> bkMarks = new ArrayList<HashMap<String, String>>();

		if(curs != null){
			// An empty cursor or a null one yields an empty list.
			moreRecords = curs.moveToFirst();
			while(moreRecords){
				String fullName = curs.getString(curs.getColumnIndex(BookmarkDatabaseHelper.COLUMN_TITLE));
				String url = curs.getString(curs.getColumnIndex(BookmarkDatabaseHelper.COLUMN_ID));
				// Rows with a null or empty title or id are dropped.
				if((fullName != null && !fullName.contentEquals("")) && (url != null && !url.contentEquals(""))){
					bkMarks.add(new Bookmark(fullName, url));
				}
				moreRecords = curs.moveToNext();
			}
		}

		 return bkMarks;
	}

	public Bookmark(String fullName,String url){
		super();
		// FULL_NAME goes in first because initNameFields reads it back.
		put(FULL_NAME, fullName);
		initNameFields();
		put(URL,url);
	}

	private void initNameFields(){
		String[] parts = get(FULL_NAME).split(":");
		StringBuilder name = new StringBuilder("");
		StringBuilder contextString = new StringBuilder("");
		// Above two parts, all but the last two join into the context and the last two into the
		// name: "A:B:drug:mark" gives "A:B" and "drug:mark". Otherwise the whole title is the name
		// and the context stays empty.
		if(parts.length > 2){
			for(int count = 0;count < parts.length;count++){
				if(count < parts.length - 2){//Increment over drug and bk markName
					if(count > 0){//Don't add colon for the first
						contextString.append(":");
					}
					contextString.append(parts[count]);
				} else {
					name.append(parts[count]);
					if(count < parts.length - 1){ //Do not add to the last bits, but others..
						name.append(":");
					}
				}
			}
		} else{
			name.append(get(FULL_NAME));
		}
		put(CONTEXT_STRING,contextString.toString());
		put(NAME,name.toString());
	}
}
