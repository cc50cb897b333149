package com.zalviza.bugsndrugs.to;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zalviza.bugsndrugs.utils.Constants;

/*
 * This is a Transfer Object class. In sync with SearchTerm.
 * This class contains constants for using the content provider for 
 * the many-many table for location values. 
 */
public class Location {


	   // This class cannot be instantiated
	    private Location() {}

	    /**
	     * Locations table contract
	     */
	    public static final class LocationColumns implements BaseColumns {

	        /**
	         * Private so the contract stays a holder of constants and is never instantiated.
	         */
	        private LocationColumns() {}

	        public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY + Constants.LOCATIONS);
	        
	        /**
	         * The MIME type of {@link #CONTENT_URI} providing a directory of locations.
	         */
	        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/locations";

	        /**
	         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single location.
	         * 
	         */
	        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/locations";

	        /**
	         * The default sort order for this table
	         */
	        public static final String DEFAULT_SORT_ORDER = "display_order, display_context";

	        /**
	         * The table column name for the (unique) location ID column
	         * <P>Type: TEXT</P>
	         */
	       public static final String LOCATION_ID = "_id"; //table does not need one, Android does.

	        /**
	         * The table column for the search term table foreign key 
	         * <P>
	         * Type:
	         * foreign key int
	         * </P>
	         * 
	         */
	       public static final String SEARCH_TERM_ID = "search_entry_id";
	        
	        /**
	         * The table column name for the corresponding display_order both within and across searches that use this location.
	         * <P>
	         * Type: INTEGER</P>
	         * 
	         */
	        public static final String DISPLAY_ORDER = "display_order";
	        
	        /**
	         * The table column name for the display_context, eg eye, skin that can be used to show it in the display.
	         * <P>Type: TEXT</P>
	         */
	        public static final String DISPLAY_CONTEXT = "display_context";

	       /**
	         * The table column name for the html_page_id, ie the path to the html page we should display for this location search
	         * <P>Type: int</P>
	         */
	        public static final String HTML_PAGE_ID = "html_page_id";
	    }
}
