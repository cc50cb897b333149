/*
 * Turns one page record into an HTML document to display, or marks a link target as external. The
 * constructor splits an asset record into a metadata header and a body and picks a title. getHtml
 * wraps the body in a header whose stylesheet follows the static style, so setStyle changes the
 * next getHtml of every node. The layout number selects the bar color, and the scroll fields hold
 * a position for the page.
 */
package com.zalviza.bugsndrugs;

import android.content.Context;

public class HtmlNode {

	public final static int ANDROID_STYLE = 0;
	public final static int IOS_STYLE = 1;

	/**
	 * Static, so all nodes share it; getHtmlHeader reads it on every call.
	 */
	private static int style = IOS_STYLE; // default to iOS style

	private String layout;
	private String docText;
	private String pageType;
	private String schemaVersion;
	private String title;
	private String url;
	private boolean isExternal = false;
	private int xScroll = 0;
	private int yScroll = 0;

	private static final String htmlHeaderTopOld = 
			"<!DOCTYPE html>"
			+ "<html><head>"
			+ "<meta http-equiv=\"Content-type\" content=\"text/html;charset=UTF-8\\\"/>"
			+ "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=10.0;\"/>"
			+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"ra_bd.base.css\"/>"
			+ "<title>Bugs &amp; Drugs</title>";

	private static final String htmlHeaderTop = 
			"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">"
			+ "<head>"
			+ "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>"
			+ "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=10.0;\" />"
			+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"ra_bd.base.css\" />"
			+ "<title>Bugs &amp; Drugs</title>";

	private static final String htmlHeaderBottom = "";
	
	private static final String htmlFooter = " </body></html>";

	/**
	 * Indexed by ANDROID_STYLE (0) and IOS_STYLE (1).
	 */
	private static final String styleSheets[] = { "droid_bd.base.css",
			"ra_bd.base.css" };

	public static void setStyle(int inStyle) {
		style = inStyle;
	}

	public static int getStyle() {
		return style;
	}

	public boolean isExternal() {
		return isExternal;
	}
	
	/**
	 * @param inHtmlString
	 *            is the string to parse for the HTML node
	 * 
	 *            Create a page / script node from the string. External
	 *            nodes use the url as their title.
	 */
	public HtmlNode(String inHtmlString, String url, boolean isExternal) {
		this.isExternal = isExternal;
		this.url = url;
		this.title = "Untitled";
		this.layout = "0";

		if (!isExternal) {
			// Header fields are split by single pipes and the body follows three pipes:
			// "page|200|3|Dosing|||<p>..</p>" gives pageType "page", layout "200", schemaVersion
			// "3", title "Dosing" and docText "<p>..</p>". With fewer than three header fields the
			// indexing throws ArrayIndexOutOfBoundsException.
			String[] inStrings = inHtmlString.split("\\|{3}");
			// get html body
			this.docText = inStrings[inStrings.length - 1];
			// get page data
			String[] data = inStrings[0].split("\\|");
			this.pageType = data[0];
			this.layout = data[1];
			this.schemaVersion = data[2];
			// page title, if any, must exist, else set default title
			if (data.length == 4 && data[3].length() > 1) {
				this.title = data[3];
			} else {
				if (this.layout.contentEquals("-1")) {
					this.title = "Home";
				}
				if ("info".equals(url)) {
					this.title = "Information";
				}
			}
		} else {
			// External nodes keep layout "0", leave pageType, schemaVersion and docText null, and
			// show their url as the title.
			this.title = url;
		}

	}

	private static String getHtmlHeader() {
		// The stored header names ra_bd.base.css, so IOS_STYLE leaves it as it is, while
		// ANDROID_STYLE swaps in droid_bd.base.css.
		return htmlHeaderTop.replace(styleSheets[IOS_STYLE], styleSheets[style]) + htmlHeaderBottom;
	}

	public int getxScroll() {
		return xScroll;
	}

	public void setxScroll(int scrollPos) {
		this.xScroll = scrollPos;
	}

	public int getyScroll() {
		return yScroll;
	}

	public void setyScroll(int yScroll) {
		this.yScroll = yScroll;
	}

	/*
	 * the breadcrumbs use the page name, and if it's the first breadcrumb of
	 * the page, it uses an empty string. If it's empty, it doesn't print at
	 * all, so return something printable (but useless)
	 */
	@Override
	public String toString() {
		String outTitle = getTitle();
		if (outTitle.contentEquals("")) {
			outTitle = "BLANK";
		} else if (outTitle.contentEquals(" ")) {
			outTitle = "OneSpace";
		}
		return outTitle;
	}

	public String getPageType() {
		return pageType;
	}

	public String getHtml() {
		return getHtmlHeader() + this.docText + htmlFooter;
	}

	public String getSchemaVersion() {
		return schemaVersion;
	}

	public String getTitle() {
		return title;
	}

	public int getLayout() {
		int value = -1;
		try {
			// Non-numeric layout text gives -1, which is the same value the Home page stores.
			value = Integer.parseInt(this.layout);
		} catch (NumberFormatException e) {
		}
		return value;
	}

	public String getUrl() {
		return url;
	}
	
	public int layoutColor(Context context) {
		int color;
		// Only the six exact hundreds get their own color; any other value, including 0 for
		// external pages and -1 for Home, falls to mainMenu.
		switch (getLayout()) {
		case (100):
			color = R.color.treatment;
			break;
		case (200):
			color = R.color.antibiotics;
			break;
		case (300):
			color = R.color.prophylaxis;
			break;
		case (400):
			color = R.color.dental;
			break;
		case (500):
			color = R.color.pregnancy;
			break;
		case (600):
			color = R.color.organisms;
			break;
		default:
			color = R.color.mainMenu;
			break;
		}
		return context.getResources().getColor(color);
	}

}
