package com.zalviza.bugsndrugs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalviza.bugsndrugs.utils.ActivityMan;
import com.zalviza.bugsndrugs.utils.Bookmark;

import java.util.HashMap;
import java.util.List;

/**
 * This class houses the Web View that presents the html content of the app.
 */
public class WebViewActivity extends LicenseCheckActivity {
    // Shared Preferences file names and keys
    private static final String BOOKMARKS_FILE_NAME = "bookmarks";
    private static final String NOTES_FILE_NAME = "notes";
    private static final String NOTE_DISPLAYED = "notes displayed";
    private static final String NOTE_TEXT = "note text";
    private static final String BOOKMARKS_DISPLAYED = "bookmarks displayed";
    static final String PREFERENCES_FILE_NAME = "Bugs & Drugs Preferences";
    static final String SHOW_DISCLAIMER = "Show Disclaimer";

    private View bookmarkFlag;
    private View bookmarksPage;
    private View notePage;
    private View noteFlag;
    private EditText noteInput;
    private ListView bookmarkList;
    private List<HashMap<String,String>> bookmarksList;
    private View breadcrumbsPanel;
    private ListView breadcrumbs;
    private MenuItem bookmarkItem;
    private MenuItem breadcrumbsItem;
    private Menu menu;
    private SharedPreferences bookmarks;
    private SharedPreferences notes;

    /**
     * This is the request code for secondary activities whose result comes back in
     * onActivityResult.
     */
    protected final int SECONDARY_ACTIVITY_REQUEST_CODE = 0;
    public MyWebViewClient wvc;
    public Context me = this;
    public WebView wb;
    private TextView debugInfoText = null;
    private Button coloredDivider = null;
    private Button bottomColoredDivider = null;
    private SQLiteDatabase myDatabase;
    protected BookmarkDatabaseHelper  bookmarkDbHelper;
    public ActionBar actionBar = null;
    public ArrayAdapter<HtmlNode> pages;

    private StringBuilder debugText = new StringBuilder();
    /**
     * While false, the debug view is hidden and setDebugText does nothing.
     */
    private Boolean debugOn = false;
	private Boolean inCreate = false;
    
	private boolean noteDisplayed = false;
	private boolean bookmarksDisplayed = false;


	/**
	 * onCreate method of activity. Calls checkLicense() (which triggers the license verification).
	 * If that fails, presents a dummy/empty screen. Normal case is that it loads the home page
	 * or the requested page.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The license check runs before super.onCreate, so its result must already be settled by
    	// the time ActivityMan.isExpired() is read on the next line.
    	checkLicense();
    	
    	// When expired, only a blank layout with no action bar is shown and wvc is never created.
    	// Every later use of wvc must either be guarded the same way or be unreachable on this
    	// path.
    	if(ActivityMan.isExpired()) {
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.activity_web_view);

			actionBar = getSupportActionBar();
			actionBar.hide();
    		
    		return;
    	}
    	// The disclaimer activity is started on top of this one, and creation continues below it.
    	// The preference defaults to true, so it shows until it is set to false.
    	if(shouldShowDisclaimer()) {
    		Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
    	}

		// Breadcrumb clicks are ignored while this is true. It stays true until onResume clears
		// it, so taps delivered during creation do not navigate.
		inCreate = true;
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        
        actionBar = getSupportActionBar();
        
        breadcrumbs  = (ListView)findViewById(R.id.bread_crumbs_list);

        actionBar.setDisplayShowTitleEnabled(false);        
        FrameLayout standardView  = (FrameLayout)findViewById(R.id.standard_screen);
        standardView.setVisibility(View.VISIBLE);

        debugInfoText = (TextView)findViewById(R.id.debugText);
        
        wb = (WebView)findViewById(R.id.web_view);

        if(!debugOn) {
            debugInfoText.setVisibility(View.GONE);
        }

        // Open the database for bookmarking
        bookmarkDbHelper = new BookmarkDatabaseHelper(getApplicationContext());
        
        debugText.append("Start db exists= ");
        debugText.append(bookmarkDbHelper.doesDBExist());

        debugText.append("Finish db exists= ");
        debugText.append(bookmarkDbHelper.doesDBExist());

        debugInfoText.setText(debugText.toString());
        
        // Indicates bookmark is on current page; if not turned on then it not bookmark page
        bookmarkFlag = findViewById(R.id.bookmark_flag);

        // The Bookmarks page that overlays the main content.
        bookmarksPage = findViewById(R.id.bookmarks_page);
        
        // Displays list of bookmarks
        bookmarkList = (ListView)findViewById(R.id.bookmarks_list);
        
        // Indicates note is on current page; if not turned on then the page has no note
        noteFlag = findViewById(R.id.note_flag);

        // The Note page that overlays the main content;
        notePage = findViewById(R.id.note_page);
        
        // Where the note is entered.
        noteInput = (EditText)findViewById(R.id.note_input);

        breadcrumbsPanel = findViewById(R.id.bread_crumbs_panel);
        coloredDivider = (Button)findViewById(R.id.topDivider);
        bottomColoredDivider = (Button)findViewById(R.id.bottomDivider);

        wvc = new MyWebViewClient(this,wb,this);

        wb.setWebViewClient(wvc);  // Launch the web viewer
        wb.getSettings().setBlockNetworkLoads(false);

        // handle SDK backward compatibility 
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
        	// setDisplayZoomControls exists only from API 11. On newer devices pinch zoom stays
        	// available while the on-screen buttons are hidden.
        	wb.getSettings().setBuiltInZoomControls(true);
        	wb.getSettings().setDisplayZoomControls(false);
        }
        else
        	wb.getSettings().setBuiltInZoomControls(true);
        
    	
    	// Called when initially created, not as result of configuration change
    	if(savedInstanceState==null) {
	        // Try to restore the prior page if any and save to location list for PLAYBACK
	        Bundle extras = getIntent().getExtras();
	        
	        // Without a "url" extra the app falls back to the home page.
	        if(extras !=null ) {
	        	// There is bundle data passed in. Look for a URL for page to load
	        	String url = extras.getString("url");
	        	if(url==null) {	
	        		wvc.loadPageToList("home");
	        	}
	        	else {
	        		// New page indicated either from link or menu selection
	        		displayHtmlPage(url);
	        	}
	        	
	        }
	        else {
	        	// This is a first time default starting point for app.
	        	wvc.loadPageToList("home");
	        }
    	}
    	else {
    		// We are re-creating previous state
        	wvc.buildPageList(savedInstanceState);	// This is required to create pageList

        	// buildPageList has to run before these restores, because displayCurrentNote reads
        	// wvc.currentPage() to look up the stored note.
        	bookmarksDisplayed = savedInstanceState.getBoolean(BOOKMARKS_DISPLAYED, false);
        	noteDisplayed = savedInstanceState.getBoolean(NOTE_DISPLAYED, false);
        	String noteText = savedInstanceState.getString(NOTE_TEXT);
        	// The text is missing whenever the note was hidden at save time. Defaulting to "" lets
        	// populateNoteText trim it and fall back to the stored note.
        	if(noteText == null) noteText = "";
        	
        	if(bookmarksDisplayed)
        		displayBookmarks();
        	if(noteDisplayed)
        		displayCurrentNote(noteText);
    	}
        
        // This runs after the page list is established by either branch, so the current page is
        // always displayed.
        wvc.htmlDisplay();
        
        breadcrumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		if(!inCreate)
                {
	    			wvc.navigateTo(position);
	    			closeBreadcrumbs();
                }
    		}
        } );
        
    }

	@Override
	protected void onDestroy() {
		// On the expired path the helper was never created.
		if(bookmarkDbHelper !=null)
			bookmarkDbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bundle extras;
        String key;
		if(intent != null) {
            extras = intent.getExtras();
            if(extras != null)
            	key = extras.getString("outKey");
            else
            	key="";	// launched just to display text page
            // An empty key means the secondary activity only displayed text, so no page is loaded.
            if(!key.contentEquals("")) {
                displayHtmlPage(key);
            }
		}
	}

    private void displayBookmarks() { 
	
    	// Open the bookmarks db
		bookmarkDbHelper.fetchBookmarks().close();
    
    	// This is used to retrieve info from the bookmarks persisted storage into the HashMap
    	// used by the SimpleAdapter
    	String []bookmarkFields = new String[] {
    			        Bookmark.NAME, Bookmark.CONTEXT_STRING
    	};
    	
    	// This is the data store for the bookmarks displayed in the bookmarks screen
    	this.bookmarksList = bookmarkDbHelper.fetchBookmarksArray();

    	// The adapter gets its own fetch, separate from bookmarksList.
    	List<HashMap<String,String>> fillMaps = bookmarkDbHelper.fetchBookmarksArray();
    	
    	SimpleAdapter bookmarksAdapter = new SimpleAdapter(
    			this, // Context of the adapter
    			fillMaps, // Where the adapter's data is located
    			R.layout.bookmark_entry,
    			bookmarkFields,
    			new int[] {R.id.bookmark_title_entry,R.id.bookmark_context_entry});
    	
    	bookmarkList.setAdapter(bookmarksAdapter);
    	
    	bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		  @Override
    		  public void onItemClick(AdapterView<?> parent, View view,
    		                          int position, long id) {
    			  // The position indexes bookmarksList, which is read by its "url" key even though
    			  // the rows show only name and contextString. dismissBookmarks clears that list,
    			  // so it must be refetched here on every display.
    			  String uuid = bookmarksList.get(position).get(Bookmark.URL);
    			  wvc.loadPageToList(uuid);
    			  wvc.htmlDisplay();

    			  // Dismiss bookmarks
    			  dismissBookmarks(view);
    		  }
    		} );
    	
    	// Display bookmarks overlay
		bookmarksPage.setVisibility(View.VISIBLE);
    }
	
	private void displayCurrentNote(String noteText) {
		populateNoteText(noteText);
		notePage.setVisibility(View.VISIBLE);
		
	}
	


	public void onBookmarkFlagClicked(View view) {
		view.setVisibility(View.INVISIBLE);
	}
	
	public void displayHtmlPage(String fileName) {
			wvc.loadPageToList(fileName);
    		wvc.htmlDisplay();           
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
    @Override
    public void onResume() {
        super.onResume();
        // From here on, breadcrumb clicks navigate.
        inCreate = false;
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        
    	// On the expired path wvc is null, so nothing about pages, notes or bookmarks is saved.
    	if(!ActivityMan.isExpired()) {
	    	wvc.savePageList(savedInstanceState);

	    	// Are notes displayed?
	    	savedInstanceState.putBoolean(NOTE_DISPLAYED, noteDisplayed);
	    	// Note text is saved only while the note page is open. An unsaved edit therefore
	    	// survives rotation only in that state.
	    	if(noteDisplayed)
	    		savedInstanceState.putString(NOTE_TEXT, noteInput.getText().toString());
	    						
	    	savedInstanceState.putBoolean(BOOKMARKS_DISPLAYED, bookmarksDisplayed);
    	}
    	
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    public boolean shouldShowDisclaimer() {
    	SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
    	return settings.getBoolean(SHOW_DISCLAIMER, true);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
            	wvc.startSearch();
                return true;
            case R.id.action_breadcrumbs:
            	toggleBreadcrumbs();
            	return true;
            case R.id.action_bookmark:
            	onBookmarkClicked();
            	return true;
            case R.id.action_bookmarks:
            	onBookmarksClicked();  
            	return true;
            case R.id.action_note:
            	onNoteClicked();
            	return true;
            case R.id.action_calculator:
               	wvc.startCalculator();  
            	return true;
            case R.id.action_info:
            	wvc.displayInfo();
            	return true;
            case R.id.action_show_disclaimer:
            	wvc.showDisclaimer();
            	return true;
            case R.id.action_version:
            	wvc.displayVersion();
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    private void toggleBreadcrumbs() {
    	if(breadcrumbsPanel.getVisibility() == View.VISIBLE )
    		closeBreadcrumbs();
    	else
        	openBreadcrumbs();
    }
    
    protected void closeBreadcrumbs() {
    	breadcrumbs.setVisibility(View.GONE);
    	breadcrumbsPanel.setVisibility(View.GONE);
    	if(breadcrumbsItem == null)
    		Toast.makeText(getApplicationContext(), "NULL BREADCRUMB ITEM", Toast.LENGTH_LONG).show();
    	else
    		breadcrumbsItem.setIcon(R.drawable.ic_action_breadcrumbs);
    }
    
    private void openBreadcrumbs() {
    	// The adapter is rebuilt on each open so the list reflects the page list as it stands now.
    	pages = new ArrayAdapter<HtmlNode>(this,android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item,wvc.pageList());
    	breadcrumbs.setAdapter(pages);
    	breadcrumbs.setVisibility(View.VISIBLE);
    	breadcrumbsPanel.setVisibility(View.VISIBLE);
    	// breadcrumbsItem is null until onCreateOptionsMenu has run.
    	if(breadcrumbsItem == null)
    		Toast.makeText(getApplicationContext(), "NULL BREADCRUMB ITEM", Toast.LENGTH_LONG).show();
    	else
    		breadcrumbsItem.setIcon(R.drawable.ic_action_breadcrumbs_close);
    }
    private void onScrollPosClicked() {
    	// This toggles between the top and the middle of the content. For example, a content
    	// height of 2000 scrolls to 1000.
    	if(wb.getScrollY() == 0)
    		wb.scrollTo(0, wb.getContentHeight()/2);
    	else
    		wb.scrollTo(0, 0);
    }
    
    private void onNotesClicked() {
    }
    
    private void onNoteClicked() {
		viewNote();
    }
    
    private void viewNote() {
    	// Passing "" always reloads the stored note, so reopening shows the database text rather
    	// than earlier unsaved typing.
    	populateNoteText("");
    	if(notePage.getVisibility() == View.VISIBLE) {
    		notePage.setVisibility(View.INVISIBLE);
    		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		mgr.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
    		setNoteFlag(wvc.currentPage().getUrl());
    	
    		noteDisplayed = false;
    	}
    	else  {
    		notePage.setVisibility(View.VISIBLE);
    		// The flag is shown as soon as the page opens, even before anything is saved.
    		// Closing the page, by this toggle, onDoneNote or onDeleteNote, resets it from the
    		// database through setNoteFlag.
    		noteFlag.setVisibility(View.VISIBLE);
    		noteDisplayed = true;
    	}
    }
    
    private void populateNoteText(String inNoteText) {
		String noteText = inNoteText.trim();
		// The stored note is used only when the supplied text is blank after trimming. Restored
		// in-progress text wins over the database copy.
		if(noteText.contentEquals("") && bookmarkDbHelper.noteExists(wvc.currentPage().getUrl())) {
			noteText = bookmarkDbHelper.fetchNoteText(wvc.currentPage().getUrl());
		}
		noteInput.setText(noteText);
    }
    
    /**
     * Whitespace-only text counts as empty. The outcomes are: existing note and empty text deletes
     * it, existing note with text updates it, no note with text adds one, and no note with empty
     * text does nothing.
     */
    public void onDoneNote(View view) {
    	// We need to see if note has text. If no text
    	// and note exists in db then delete it. If text
    	// and exists then update. If text and not exists
    	// then insert
    	String url = wvc.currentPage().getUrl();
    	String title = wvc.currentPage().getTitle();
    	boolean emptyNote = false;
    	String noteText = noteInput.getText().toString().trim();
    	if(noteText.equals(""))
    		emptyNote = true;
    	
    	if(bookmarkDbHelper.noteExists(url)) {
    		if(emptyNote) {
    			// Delete
    			bookmarkDbHelper.deleteNote(url);
    		}
    		else
    			bookmarkDbHelper.updateNoteText(url, noteText);
    	}
    	else if(!emptyNote) { // New note to be added
    			bookmarkDbHelper.addNote(url, title, noteText);
    	}
    		
    	setNoteFlag(url);
    	// This hides the keyboard and clears noteDisplayed so a later save does not restore the
    	// note page.
    	dismissNote();
    }
    
    public void onDeleteNote(View view) {
    	String url = wvc.currentPage().getUrl();
    	if(bookmarkDbHelper.noteExists(url))
    		bookmarkDbHelper.deleteNote(url);
    	setNoteFlag(url);

    	dismissNote();
    }

    public void dismissNote() {
    	notePage.setVisibility(View.INVISIBLE);
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
		noteDisplayed = false;
    }
    
    public void dismissBookmarks(View view) {
    	bookmarksPage.setVisibility(View.INVISIBLE);
    	bookmarksDisplayed = false;
    	// Empties the backing list, so a later click needs displayBookmarks to have refetched it.
    	bookmarksList.clear();
    }
    
    private void onBookmarksClicked() {
    	if(bookmarksPage.getVisibility() == View.VISIBLE) {
    		dismissBookmarks(bookmarksPage);
    		bookmarksDisplayed = false;
    	}
    	else {
    		displayBookmarks();
    		bookmarksDisplayed = true;
    	}
    }
    
    private void toggleBookmark() {
    	// The flag's visibility is treated as whether the current page is bookmarked.
    	// setBookmarkFlag keeps it in step with the database.
    	if(bookmarkFlag.getVisibility() == View.VISIBLE) {
			HtmlNode page = wvc.currentPage();
			bookmarkDbHelper.deleteBookmark(page.getUrl());
			hideBookmarkFlag();
    	} else {
			HtmlNode page = wvc.currentPage();
			// The Home page is recognised by its title, and is refused a bookmark.
			if(!page.getTitle().contentEquals("Home")) {
	        	bookmarkDbHelper.addBookmark(page.getUrl(), wvc.getFullPath());
	    		showBookmarkFlag();
			}
			else {
				String toastString = "Sorry, you cannot bookmark the Home page";
	    		Toast toast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT);
	    		toast.setGravity(Gravity.CENTER, 0, 0);
	    		toast.show();
			}
    	}
    }
    
    public void showBookmarkFlag() {
		bookmarkFlag.setVisibility(View.VISIBLE);
		// bookmarkItem stays null until onCreateOptionsMenu has run, so the flag view can change
		// before the action bar icon exists.
		if(bookmarkItem == null)
    		Toast.makeText(getApplicationContext(), "NULL BOOKMARK ITEM", Toast.LENGTH_LONG);
    	else
    		bookmarkItem.setIcon(R.drawable.ic_action_bookmark_selected);
    }
    
    public void hideBookmarkFlag() {
		bookmarkFlag.setVisibility(View.INVISIBLE);
		if(bookmarkItem == null)
    		Toast.makeText(getApplicationContext(), "NULL BOOKMARK ITEM", Toast.LENGTH_LONG);
    	else
    		bookmarkItem.setIcon(R.drawable.ic_action_bookmark);
    }
    
    private void onBookmarkClicked() {
    	toggleBookmark();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web_view, menu);
		this.menu = menu;
		
		// This is the hook to the bookmark icon on the action bar
		this.bookmarkItem = this.menu.findItem(R.id.action_bookmark);
		this.breadcrumbsItem = this.menu.findItem(R.id.action_breadcrumbs);
		
		return true;
	}
    
    public void setDebugText(String inText) {
    	if(debugOn)
    		debugInfoText.setText(inText);
    }
    
    // This will set the color of the horizontal line that is
    // across the top and bottom of the screen
    public void setBarColor(int color) {
    	coloredDivider.setBackgroundColor(color);
    	bottomColoredDivider.setBackgroundColor(color);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed only when wvc has history to return to. The breadcrumbs panel is closed
    	// first so it does not stay over the previous page. Otherwise the default handling
    	// applies.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (wvc != null) && wvc.canGoBack()) {
    	    closeBreadcrumbs();
    	    wvc.htmlBack();
    	    return true;
    	}
    	return super.onKeyDown(keyCode, event);
	}

	/**
	 * This syncs the flag and action bar icon with the database for the given URL.
	 */
	public void setBookmarkFlag(String url) {
		if(bookmarkDbHelper.bookmarkExists(url))
			showBookmarkFlag();
		else hideBookmarkFlag();
	}
	
	/**
	 * This shows the note flag only when a note for the URL is stored.
	 */
	public void setNoteFlag(String url) {
		if(bookmarkDbHelper.noteExists(url))
			showNoteFlag();
		else hideNoteFlag();
	}

	private void showNoteFlag() {
		noteFlag.setVisibility(View.VISIBLE);
	}
	
	private void hideNoteFlag() {
		noteFlag.setVisibility(View.INVISIBLE);
	}
}
