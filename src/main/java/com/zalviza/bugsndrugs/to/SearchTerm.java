package com.zalviza.bugsndrugs.to;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zalviza.bugsndrugs.utils.Constants;

/**
 * The SearchTerm TO is to contain descriptive information about ways to search for medical information in the 
 * tables that make up this DB.
 */
public class SearchTerm {


	// This class cannot be instantiated
	private SearchTerm() {}

	/**
	 * SearchTerms table contract
	 */
	public static final class SearchTermColumns implements BaseColumns {

		/**
		 * Private so the contract stays a holder of constants and is never instantiated.
		 */
		private SearchTermColumns() {}

		public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY +  Constants.SEARCH_TERMS);

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of search_terms.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/search_terms";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single search_term.
		 * 
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/search_terms";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "canonical_index, name";

		/**
		 * The table column name for the (unique to the search term table) term ID column
		 * <P>Type: Integer</P>
		 */
		public static final String SEARCH_TERM_ID = "SearchID"; 

		/**
		 * The table column name for the search term name column
		 * <P>
		 * Type:
		 * TEXT
		 * </P>
		 * _ID default primary key
		 */
		public static final String TERM_NAME = "name";
		
		/**
		 * The table column name for the canonical index column
		 * <P>
		 * Type:
		 * int
		 * </P>
		 * Indicative of the importance of this search term to displays. Draft: zero indicates a canonical search term, positive integer indicates either 
		 * less commonly used or someone simply finding it now, decreasing as they finish an exam, say. 
		 * Negative integers indicate historical counting, such as a body system as opposed to finding an item for display.
		 */
		public static final String CANONICAL_INDEX = "canonical_index";
	}
}
