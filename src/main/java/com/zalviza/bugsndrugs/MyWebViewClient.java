/*
 * Intercepts every link in the WebView and runs the app's own navigation over a history stack of
 * HtmlNode pages. A clicked link, displayInfo or displayVersion appends a node built from the
 * asset named after the link's last path segment, and a target with no such asset becomes an
 * external node. displayHtmlPage renders the last node, then passes the activity the bar color and
 * the page url for its bookmark and note flags. Back, breadcrumb navigation and restore all act on
 * this one list, which is saved to a Bundle as urls and rebuilt from the assets.
 */
package com.zalviza.bugsndrugs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class MyWebViewClient extends WebViewClient {

	private Context context = null;
	private WebView myView = null;
	private WebViewActivity theActivity = null;
	/**
	 * The first entry is the oldest page and the last is the one shown; currentPage and each
	 * display call need the list to be non-empty.
	 */
	private LinkedList<HtmlNode> pageList = new LinkedList<HtmlNode>();
	
	private static final String SAVED_PAGE_LIST = "saved_page_list";
	
	public static final String BUGSANDDRUGS_REFERENCES_URL = "http://reference-site.example/references/References_March_2015.html";

	private static final String INFO_PAGE = "info";
	
	private static final String VERSION_PAGE = "version";
	
	public static final String LOCAL_REFERENCES_PAGE = "references";
	
    /**
     * A link target equal to this id is loaded from the local references asset instead.
     */
    public static final String IOS_REFERENCES_LINK ="231A2805-0600-461B-8961-74371B7AC3C1";

	PackageManager packageManager;

	public MyWebViewClient(Context context, WebView parent, WebViewActivity targetActivity) {
		this.context = context;
		this.myView = parent;
		theActivity = targetActivity;
		packageManager = context.getPackageManager();
		// JavaScript is enabled on the WebView passed in, which this client renders into.
		parent.getSettings().setJavaScriptEnabled(true);
	}

	// return a string of the navigation path for the breadcrumb export
	// actions
	public String getFullPath() {
		// Joins each page's toString with colons and skips pages titled Home, so a history of
		// Home, Antibiotics, Penicillin gives "Antibiotics:Penicillin".
		int size = pageList.size();
		StringBuilder fullPath = new StringBuilder("");
		for (int i = 0; i < size; i++) {
			if (!pageList.get(i).getTitle().contentEquals("Home")) {
				if (fullPath.length() > 0) {
					fullPath.append(":");
				}
				fullPath.append(pageList.get(i));
			}
		}
		return fullPath.toString();
	}

	// exposes the page history for the breadcrumb display
	public LinkedList<HtmlNode> pageList() {
		return pageList;
	}

	public boolean canGoBack() {
        // Needs two or more pages, since going back removes the page shown and displays the one
        // beneath it.
        if (pageList.isEmpty() || pageList.size() == 1)
            return false;
        return true;
    }
	
	public void clearPageList(){
		pageList.clear();
	}
	
	private void previousPage() {
		pageList.removeLast();
	}

	private void addToPageList(HtmlNode pg) {
		pageList.addLast(pg);
	}
	
	public void htmlBack() {
		// Requires canGoBack(): with a single page, the removal empties the list and currentPage
		// then throws NoSuchElementException.
		this.previousPage();
		this.displayHtmlPage();
		
	}
	
	public void loadPageToList(String url) {		
		String[] parts = url.split("/");
		String target = parts[parts.length - 1];
		addToPageList(loadHtmlNode(myView, target, url));
	}
	
	public void htmlDisplay() {
		this.displayHtmlPage();
		
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Splitting on ':' separates the scheme, so for "mailto:x" parts[1] is "x"; the
		// breadcrumbs are closed before either branch runs.
		String[] parts = url.split(":");
		theActivity.closeBreadcrumbs();
		if (parts.length > 1 && parts[0].contentEquals("mailto")) {
		    String emailAddress = parts[1];
		    String[] emailAddresses = {emailAddress};
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bugs & Drugs Android.");
			emailIntent.putExtra(Intent.EXTRA_EMAIL,emailAddresses);
			this.theActivity.getApplicationContext().startActivity(emailIntent);
			
		}
		else {
			this.loadPageToList(url);
			this.htmlDisplay();
		}
		

		// Returning true stops the WebView from loading the link itself, since this method handles
		// every link here.
		return true;
	}


	private HtmlNode loadHtmlNode(WebView view, String url, String fullUrl) {
		HtmlNode returnNode;
		AssetManager myAssetManager = context.getAssets();
		InputStream inHtml;
		String inHtmlString = "";

		if (url.contentEquals(IOS_REFERENCES_LINK)) {
			// assign url from ios reference id to android ref page
		    url = LOCAL_REFERENCES_PAGE;
		} 
		// Asset pages sit under www/ as .txt records in HtmlNode's pipe format.
		String fullName = "www/" + url + ".txt";
		
	    boolean isExternal = false;
		try {
			inHtml = myAssetManager.open(fullName);
			int fileLen = inHtml.available();
			byte[] htmlBuffer = new byte[fileLen];
			inHtml.read(htmlBuffer);
			inHtml.close();
			inHtmlString = new String(htmlBuffer);
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException, including a missing asset, marks the target as external, so an
			// unknown link opens as a web page.
			isExternal = true;
		}
		// some urls have changed since the database was written
		// alias the changed urls to prevent out dated links
		if (isExternal) {
		    // External nodes use the full url rather than the last segment, and two old addresses
		    // are rewritten to their current ones.
		    url = fullUrl;
		    if (url.contentEquals("http://www.aidsinfo.nih.gov/")) {
		        url = "http://m.aidsinfo.nih.gov/";
		    } 
		    if (url.contentEquals("http://www.albertahealthservices.ca/3294.asp")) {
		        url = "http://www.albertahealthservices.ca/lab/page3294.aspx";
		    } 
		}
		// Internal nodes keep the short name, such as "info", as their url; savePageList saves
		// that name and displayHtmlPage passes it for the bookmark and note flags.
		returnNode = new HtmlNode(inHtmlString, url, isExternal);

		return returnNode;
	}

	private void displayHtmlPage() {
	    this.displayCurrent();

		// Runs after displayCurrent, which may already have popped an external page, so the color
		// and flags come from whichever page is now last.
		theActivity.setBarColor(this.currentPage().layoutColor(context));
		theActivity.setBookmarkFlag(this.currentPage().getUrl());
		theActivity.setNoteFlag(this.currentPage().getUrl());
	}

	public void navigateTo(int position) {
		// position is a list index, and pages after it are popped until it is last: with five
		// pages and position 1, three are removed. Choosing the current page does nothing.
		if (position != pageList.size() - 1) {
			while (pageList.size() > position + 1) {
				previousPage();
			}
			displayHtmlPage();
		}
	}

	public HtmlNode currentPage() {
		return pageList.getLast();
	}

	public void displayInfo() {
		this.theActivity.closeBreadcrumbs();
		this.loadPageToList(INFO_PAGE);
		this.htmlDisplay();
	}
	
	public void displayVersion() {
		this.theActivity.closeBreadcrumbs();
		this.loadPageToList(VERSION_PAGE);
		this.htmlDisplay();
	}

	public void setAndroidStyle() {
		if (HtmlNode.getStyle() != HtmlNode.ANDROID_STYLE) {
			HtmlNode.setStyle(HtmlNode.ANDROID_STYLE);
			// Only re-renders, because the color and flags do not depend on the style.
			this.displayCurrent();
		}
	}
	
	private void displayCurrent() {
	    if (this.currentPage().isExternal()) {
	        // If some app resolves ACTION_VIEW for the url, the page opens there and the node
	        // leaves the history, so back returns to the page beneath; with no handler, the
	        // WebView loads the url itself and the node stays.
	        Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse(this.currentPage().getUrl()));
	        List<ResolveInfo> browserApps = packageManager.queryIntentActivities(launchBrowser, PackageManager.MATCH_DEFAULT_ONLY);
            if (browserApps.size() > 0) {
               this.context.startActivity(launchBrowser);
               this.pageList.removeLast();
            } else {
                myView.loadUrl(this.currentPage().getUrl());
            }
	    } else {
	        // The asset base url lets relative references such as the stylesheet resolve from the
	        // www assets.
	        myView.loadDataWithBaseURL("file:///android_asset/www/", this.currentPage().getHtml(),
                "text/html", "UTF-8", null);
	    }
	}

	public void setIosStyle() {
		if (HtmlNode.getStyle() != HtmlNode.IOS_STYLE) {
			HtmlNode.setStyle(HtmlNode.IOS_STYLE);
			this.displayCurrent();
		}
	}

	public void showDisclaimer() {
		// skips straight to the main view
		startMainView();
	}
	
	public void startMainView(){
		Intent intent = new Intent(theActivity, MainActivity.class);
		theActivity.startActivity(intent);		
	}
	
	public void startSearch() {
	    theActivity.closeBreadcrumbs();
		Intent intent = new Intent(theActivity, SearchActivity.class);
		intent.putExtra("inKey", "to the search");
		// The result returns to the activity under its SECONDARY_ACTIVITY_REQUEST_CODE.
		theActivity.startActivityForResult(intent, theActivity.SECONDARY_ACTIVITY_REQUEST_CODE);
	}
	
	public void buildPageList(Bundle savedInstanceState) {
		// Expects the array that savePageList writes; pages are rebuilt from the assets in their
		// saved order, and nothing is displayed here.
		String[] savedPageList = savedInstanceState.getStringArray(SAVED_PAGE_LIST);
		for(int i = 0; i < savedPageList.length; i++){
			loadPageToList(savedPageList[i]);
		}		
	}
	
	public void savePageList(Bundle savedInstanceState) {
		// Stores urls only and buildPageList rebuilds the nodes from them, so scroll positions are
		// not carried over.
		String[] saveList = new String [pageList.size()];
		for (int i = 0; i<pageList.size();i++){
			saveList[i] = pageList.get(i).getUrl();
		}
		savedInstanceState.putStringArray(SAVED_PAGE_LIST, saveList);
	}

	public void startCalculator() {
		Intent intent = new Intent(theActivity, CalculatorActivity.class);
		theActivity.startActivity(intent);				
	}

}
