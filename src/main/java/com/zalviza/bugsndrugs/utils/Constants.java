/*
 * Shared string keys, provider authority, URI path segments, table names and a fixed calendar
 * value.
 */
package com.zalviza.bugsndrugs.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Constants {

	public static final String LOCATION_NAME = "LocationName";
	public static final String SEARCH_TERM_ID = "SearchTermID";
	public static final String LOCATION_ID = "LocationID";
	public static final String SEARCH_TERM_NAME = "SearchTermName"; 

	public static final String AUTHORITY = "com.zalviza.bugsndrugs.provider.Search";
	public static final String SEARCH_TERM_URI = "search_term";
	public static final String LOCATION_URI = "location";

	public static final String SEARCH_TERMS = "/search_terms";
	public static final String LOCATIONS = "/locations";
	public static final String SEARCH_TERM_TABLE_NAME = "search_entries";
	public static final String LOCATION_TABLE_NAME = "search_associations";

	/**
	 * ActivityMan.isExpired compares the current day against this.
	 */
	public static final Calendar BETA_EXPIRY = new GregorianCalendar(2013, 11, 1, 0, 0, 0);



}
