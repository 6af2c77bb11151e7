/*
 * Wraps the university's mobile student site in a WebView activity that signs in with stored
 * credentials, hides site chrome with injected scripts, and maps each loaded URL back to a module
 * tab or list item. The WebViewClient routes each link click: it acts on sign-on error codes and
 * logout, hands other hosts to external apps, and sends document links to AsyncDownload, which
 * saves them under external storage and then calls openFile. Forum edit pages get a native
 * full-screen editor fed through the HtmlViewer JavaScript bridge, whose callbacks fill shared
 * dialog fields that clearDialogReferences later nulls. Bookmarks are serialized to a private file
 * and listed in a sliding side menu. initUI runs before initSlidingMenu, and onPostCreate relies
 * on restoreFavourites having filled the bookmark list.
 */
package com.mb.unofficialopenuniversity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.util.EncodingUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends SherlockActivity implements ActionBar.TabListener {

	/**
	 * Alias of this activity for anonymous inner classes, where this would name the listener;
	 * callbacks use it for toasts and action-bar access.
	 */
	final SherlockActivity activity = this;

	/**
	 * Created once in initUI and kept across configuration changes; only the placeholder that
	 * holds it is replaced when the layout is inflated again.
	 */
	protected WebView webview;
	protected FrameLayout webviewPlaceholder;

	protected ActionBar actionBar;

	/**
	 * Mirrors whether the current URL is bookmarked; setFavouritesButtonStatus writes it and
	 * favouriteMenuOptionClicked reads it to choose between adding and deleting.
	 */
	boolean pageIsFavourite = false;

	protected String html;
	/**
	 * Navigation entries read from AppPreferences; the code looks them up with each tab or list
	 * index as the key, from 0 to size-1.
	 */
	protected SortedMap<Integer, OuModule> courseDetails;
	protected Document studentHome;
	protected CookieManager cookieManager;

	protected AppPreferences appPrefs;

	/**
	 * Loaded from AppPreferences in initUI; empty strings mean no stored login and lead to
	 * LoginActivity instead of a credential post.
	 */
	private String username;
	private String password;

	private DownloadManager dm;
	private long enqueue;

	/**
	 * True from onPageStarted until onPageFinished; onBackPressed uses it to stop the load instead
	 * of going back in history.
	 */
	boolean webviewLoading;

	protected BroadcastReceiver downloadReceiver;

	/**
	 * fullScreenDialog and the forumReply views belong to the open editor dialog; bridge callbacks
	 * write into them on the UI thread, and clearDialogReferences nulls them 500 ms after the
	 * dialog closes, so late callbacks land in their catch blocks.
	 */
	Dialog fullScreenDialog;
	private EditText forumReplyInputText;
	private TextView forumReplyAuthor;
	private TextView forumReplyTitle;
	private TextView forumReplyText;
	private EditText forumReplyScrollToBottom;
	private EditText forumReplyNewThreadSubjectText;
	private TextView forumReplyNewThreadSubjectLabel;
	private TextView forumReplyMessageLabel;
	private ScrollView forumReplyScrollView;

	/**
	 * Loading dialog shown while an editpost page loads; onProgressChanged moves its bar while the
	 * bar reference is non-null.
	 */
	private Dialog fullScreenPostLoadingDialog;
	private ProgressBar fullScreenPostLoadingProgressBar;

	/**
	 * True while onConfigurationChanged rebuilds the UI, so tab and list callbacks fired by adding
	 * navigation items again do not reload the page.
	 */
	protected boolean orientationChanged;
	protected boolean pageLoaded;

	protected Document page;

	/**
	 * Bookmarks, re-sorted after each add or delete and written whole to serializePath by
	 * saveFavourites.
	 */
	private ArrayList<FavouritesItem> favourites;
	private String serializePath;
	private ListView favouritesMenu;
	private SlideMenuItemAdapter favouritesMenuAdapter;
	private SlidingMenu menu;
	private MenuItem refresh;
	private MenuItem desktopView;
	private MenuItem stop;

	/**
	 * Index of the navigation item last loaded; onTabSelected skips the load when the position
	 * equals it, and the list callback sets it to -1, which no position can equal.
	 */
	protected int lastSelectedOption;
	/**
	 * Once true, onPageFinished stops scanning the student home page for module links; tutor
	 * logins set it at the first finished page.
	 */
	protected boolean checkedLinks;
	protected boolean loadingFromData;

	/**
	 * In list navigation mode it is raised after onTabSelected loads a URL, so the following
	 * onTabReselected does not load it again; onTabReselected lowers it.
	 */
	boolean stopLoading;

	/**
	 * Full open width of the sliding menu, four fifths of the screen width as computed in
	 * initSlidingMenu.
	 */
	private int behindWidth;

	private MenuItem favouriteMenuItem;
	private String urlThatActivatedFullScreenEditor;

	/**
	 * Order matters here: appPrefs, serializePath and the download receiver must exist before
	 * initUI and initSlidingMenu, which read credentials and modules from appPrefs and restore
	 * bookmarks from that path.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get instance of AppPreferences object
		appPrefs = new AppPreferences(getApplicationContext());

		courseDetails = appPrefs.getCourseDetails();
		stopLoading = false;

		webviewLoading = false;

		savedDraftPost = false;

		// Tutor logins first land on the student home; onPageFinished sees tutorSignIn there and
		// redirects once to the tutor base URL.
		if (appPrefs.getLoginType().equals("Tutor")) {
			tutorSignIn = true;
		}

		serializePath = getFilesDir().getPath() + File.separator
				+ "favourites.dat";

		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Handles DownloadManager completions: looks up the finished id and, only when its status
		// is successful, opens the local URI, treating a mobi extension as the kindleFormat case.
		downloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					long downloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
						int columnIndex = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndex)) {
							String uriString = c
									.getString(c
											.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							boolean kindleFormat = getFileExtension(uriString)
									.contains("mobi");
							openFile(uriString, kindleFormat);
						}
					}
					c.close();
				}
			}

		};

		// Also registered in onResume and unregistered in onPause; the try blocks there absorb the
		// exception when the receiver is already in the other state.
		registerReceiver(downloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		cookieManager = CookieManager.getInstance();
		lastSelectedOption = 0;

		pageLoaded = false;

		initUI();
		initSlidingMenu();
	}

	/**
	 * With no bookmarks it opens a 100-pixel strip after 1 s showing the vertical label and closes
	 * it 2 s later at full width, so the user sees the menu exists; otherwise it only sets the
	 * full width.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (favourites.size() == 0) {
			menu.setBehindWidth(100);
			peekSlideMenu(1000, 2000, 100, "B\nO\nO\nK\nM\nA\nR\nK\nS");
		} else
			menu.setBehindWidth(behindWidth);
	}

	/**
	 * Keeps the item references so page callbacks can swap the refresh spinner, show stop and
	 * update the bookmark icon. desktopView starts checked when the page cookie selects the
	 * full-size layout or lacks the mobile flag; any exception during the cookie checks leaves it
	 * unchecked.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		refresh = menu.findItem(R.id.refresh_option_item);
		stop = menu.findItem(R.id.stop);
		desktopView = menu.findItem(R.id.desktop_view);
		favouriteMenuItem = menu.findItem(R.id.favourite_option_item);
		desktopView.setChecked(false);
		try {
			if (cookieManager.getCookie(webview.getUrl()) != null) {
				if (cookieManager.hasCookies()) {
					if (cookieManager.getCookie(webview.getUrl()).contains(
							"OUFULLSIZE=M")
							|| !cookieManager.getCookie(webview.getUrl())
									.contains("OUMOBILE=1")) {
						desktopView.setChecked(true);
					}
				}
			}
		} catch (Exception e) {

		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true only for the ids handled below, so other items report false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionSelected = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			optionSelected = true;
			break;

		case R.id.share:
			shareTextUrl();
			optionSelected = true;
			break;

		case R.id.favourite_option_item:
			favouriteMenuOptionClicked();
			optionSelected = true;
			break;

		case R.id.downloads:
			Intent i = new Intent(getApplicationContext(), FileBrowser.class);
			startActivity(i);
			optionSelected = true;
			break;

		case R.id.search:
			search();
			optionSelected = true;
			break;

		case R.id.profile:
			webview.loadUrl("https://msds.open.ac.uk/students/profile.aspx");
			optionSelected = true;
			break;
		case R.id.study:
			webview.loadUrl("https://msds.open.ac.uk/students/study.aspx");
			optionSelected = true;
			break;

		case R.id.community:
			webview.loadUrl("https://msds.open.ac.uk/students/oulife.aspx");
			optionSelected = true;
			break;

		case R.id.helpcentre:
			webview.loadUrl("https://msds.open.ac.uk/students/help.aspx");
			optionSelected = true;
			break;

		// With no current page it falls back to the first navigation entry, key 0.
		case R.id.refresh_option_item:
			if (webview.getUrl() != null)
				webview.reload();
			else
				webview.loadUrl(courseDetails.get(0).getLink());
			optionSelected = true;
			break;

		case R.id.logout:

			logout(false);
			optionSelected = true;
			break;

		case R.id.stop:
			stopWebviewLoading();
			optionSelected = true;
			break;

		// Finishes, then starts the home screen as a new task so the app leaves the foreground.
		case R.id.exit:
			finish();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			optionSelected = true;
			break;

		// Flips the checkmark and calls the page functions ou_mobile or ou_desktop; nothing
		// changes unless the loaded page defines them.
		case R.id.desktop_view:
			if (desktopView.isChecked()) {
				desktopView.setChecked(false);
				loadJavascriptIntoWebview("javascript:ou_mobile()");
			} else {
				desktopView.setChecked(true);
				loadJavascriptIntoWebview("javascript:ou_desktop()");
			}

			optionSelected = true;
			break;

		default:
			break;

		}

		return optionSelected;

	}

	/**
	 * Shares the page title as subject and the URL as plain-text body through the system chooser.
	 */
	private void shareTextUrl() {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, webview.getTitle());
		share.putExtra(Intent.EXTRA_TEXT, webview.getUrl());

		startActivity(Intent.createChooser(share, "Share link!"));
	}

	/**
	 * Three outcomes: stop an active load; step back in history after selecting the tab that
	 * matches the previous entry's URL, so the navigation follows the page; or leave the activity.
	 */
	@Override
	public void onBackPressed() {
		if (webviewLoading) {
			stopWebviewLoading();
		} else if (webview.canGoBack()) {
			if (webview.copyBackForwardList().getItemAtIndex(
					webview.copyBackForwardList().getCurrentIndex() - 1) != null) {
				getTabToSelect(webview.copyBackForwardList()
						.getItemAtIndex(
								webview.copyBackForwardList().getCurrentIndex() - 1)
						.getUrl());
			}
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Unregisters the download receiver, ignoring the error if it is not registered, then starts
	 * LoginActivity in a new, cleared task with no history and finishes this activity.
	 */
	private void LoginDialog(final String url) {

		try {
			unregisterReceiver(downloadReceiver);
		} catch (Exception e) {
		}

		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Posts the stored credentials as a form body to the given sign-on URL. Both values are
	 * URL-encoded so characters such as & or = cannot split the fields; for example a password a&b
	 * is sent as a%26b.
	 */
	public void login(String url) {
		String username = this.username, password = this.password;
		try {
			username = URLEncoder.encode(username, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(
					this,
					"An error occurred,  please contact support@app.example for assistance",
					Toast.LENGTH_LONG).show();
			logout(false);
		}
		String postData = "Username=" + username + "&Password=" + password;

		webview.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));

	}

	/**
	 * Wipes the in-memory credentials, every WebView cookie and all stored preferences before
	 * opening the login screen, so the next start has no session.
	 */
	public void logout(Boolean fromWebLink) {
		username = "";
		password = "";
		clearCookies();
		appPrefs.clearAllPrefs();
		LoginDialog("home");
		finish();
	}

	public void clearCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * Tapping the current tab reloads its module unless a UI rebuild or the list-mode guard is
	 * active; either way the guard is cleared.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		if (!orientationChanged && !stopLoading)
			webview.loadUrl(courseDetails.get(tab.getPosition()).getLink());

		stopLoading = false;
	}

	/**
	 * Loads a module only when the position differs from lastSelectedOption and neither a rebuild
	 * nor the list-mode guard is active; in list mode the guard is raised so the follow-up
	 * reselect event does not load the page twice.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		if (tab.getPosition() != lastSelectedOption && !orientationChanged
				&& !stopLoading) {
			String url = courseDetails.get(tab.getPosition()).getLink();
			webview.loadUrl(url);
			setFavouritesButtonStatus(url);
			lastSelectedOption = tab.getPosition();

			if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
				stopLoading = true;
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	/**
	 * Restarts the activity with its own intent and no transition animation; getCourseLinks uses
	 * it so navigation is rebuilt from newly stored modules.
	 */
	public void reload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * Inflates the layout on every call but builds and configures the WebView only the first time;
	 * calls from onConfigurationChanged just pick the navigation mode and zoom settings and re-add
	 * the existing WebView to the new placeholder.
	 */
	protected void initUI() {
		setContentView(R.layout.webviewlayout);
		webviewPlaceholder = (FrameLayout) findViewById(R.id.myWebView);

		if (webview == null) {

			webview = new WebView(this);
			webview.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webview.setScrollbarFadingEnabled(true);
			webview.getSettings().setLoadsImagesAutomatically(true);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);
			// below API 17 page scripts could reach any method of the bridge
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webview.addJavascriptInterface(new MyJavaScriptInterface(this),
						"HtmlViewer");
			}

			// Credentials are read here, before the check at the end of this block decides between
			// loading the base URL and showing the login screen.
			username = appPrefs.getUsername();
			password = appPrefs.getPassword();
			checkedLinks = false;

			// Returning false leaves the touch to the WebView's own handling.
			webview.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent ev) {
					((WebView) view).getHitTestResult();
					return false;
				}
			});

			// Files with the listed extensions are skipped here because shouldOverrideUrlLoading
			// downloads URLs ending in those same extensions; anything else, such as an epub, goes
			// to AsyncDownload through downloadfileto.
			webview.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					String extensionOfFile = getFileExtension(url);
					String[] ignoredExtensions = new String[] { "zip", "pdf",
							"doc", "docx", "xls", "xlsx" };
					boolean extensionFound = false;

					for (int i = 0; !extensionFound
							&& i < ignoredExtensions.length; i++) {
						if (ignoredExtensions[i].equals(extensionOfFile)) {
							extensionFound = true;
						}
					}

					if (!extensionFound)
						downloadfileto(url);
				}
			});

			webview.setHorizontalScrollBarEnabled(false);

			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			actionBar.setTitle("");

			courseDetails = appPrefs.getCourseDetails();

			String[] listItems = new String[courseDetails.size()];
			String[] listItemsSubTitles = new String[courseDetails.size()];

			// One tab per course in key order; the same entries back the list-navigation adapter
			// built below, so tab and list indexes match.
			for (int i = 0; i < courseDetails.size(); i++) {
				actionBar
						.addTab(actionBar
								.newTab()
								.setText(courseDetails.get(Integer.valueOf(i))
										.getCode()).setTabListener(this));

				listItems[i] = courseDetails.get(i).getCode();
				listItemsSubTitles[i] = courseDetails.get(i).getTitle();
			}

			OuListItem[] menuItems = new OuListItem[courseDetails.size()];
			for (int i = 0; i < courseDetails.size(); i++) {
				OuModule course = courseDetails.get(i);
				menuItems[i] = new OuListItem(course.getCode(),
						course.getTitle(), course.getLink());
			}

			// Loads the chosen entry unless it is already current or a rebuild is running, then
			// sets lastSelectedOption to -1 so a later onTabSelected for any position goes ahead.
			actionBar.setListNavigationCallbacks(new MyAdapter(this, menuItems),
					new ActionBar.OnNavigationListener() {

						@Override
						public boolean onNavigationItemSelected(int itemPosition,
								long itemId) {
							String url;
							if (lastSelectedOption != itemPosition
									&& !orientationChanged) {
								url = courseDetails.get(itemPosition).getLink();
								webview.loadUrl(url);
								setFavouritesButtonStatus(url);
								lastSelectedOption = -1;
							}

							return true;
						}
					});
			// Console messages are consumed by returning true. Progress events reapply the
			// chrome-hiding scripts so elements are hidden as the page fills in, and progress
			// above 10 moves the forum loading bar when that dialog exists.
			webview.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					return true;
				}

				@Override
				public void onProgressChanged(WebView view, int progress) {
					applyHtmlFormatting();
					if (progress > 10) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (fullScreenPostLoadingProgressBar != null)
									fullScreenPostLoadingProgressBar
											.setProgress(progress);
							}
						});
					}
				}

			});

			webview.setWebViewClient(new WebViewClient() {

				// While an editpost page loads resources the layout is forced to normal,
				// overriding the single-column layout used on small portrait screens.
				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
					if (url.contains("editpost.php")) {
						webview.getSettings().setLayoutAlgorithm(
								WebSettings.LayoutAlgorithm.NORMAL);
					}
				}

				// Router for link clicks. Forum discussion URLs are rewritten to the expanded view
				// (collapse=1 becomes expand=1, otherwise &expand=1 is appended) and loaded. Then,
				// in order: sign-off links log out, ERR= codes are acted on, sign-on pages trigger
				// a credential post or the login screen, and other URLs select their tab and
				// either open externally or load here. Document extensions are finally passed to
				// downloadfileto and reported as handled.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean consumeEvent = false;

					if (url.contains("forumng/discuss.php")) {
						if (url.contains("collapse=1"))
							url = url.replace("collapse=", "expand=");
						else
							url += "&expand=1";

						webview.loadUrl(url);
					}

					if (!url.equals(webview.getUrl())) {
						webview.stopLoading();
					}

					setFavouritesButtonStatus(url);

					if (url.contains("samsoff")) {
						logout(true);
					} else
						if (url.contains("ERR=")) {
						// Reads the single character 10 places after the start of the ERR= match
						// as a digit; a '6' there gives case 6. Codes 3 and 8 post the credentials
						// again, 1 and 4 do nothing, and every other value, including a non-digit,
						// logs out after a message.
						int start = url.indexOf("ERR=") + 10;
						switch (url.charAt(start) - '0') {
						case 1:
							break;

						case 2:
							Toast.makeText(
									activity,
									"Your username or password are incorrect. Please try again or reset your password online",
									Toast.LENGTH_LONG).show();

							logout(true);
							break;

						case 3:
							login(url);
							break;

						case 4:
							break;

						case 5:
							Toast.makeText(
									activity,
									"Your username or password are incorrect. Please try again or reset your password online",
									Toast.LENGTH_LONG).show();
							logout(true);
							break;

						case 6:
							Toast.makeText(activity,
									"Your password has expired.",
									Toast.LENGTH_LONG).show();
							logout(true);
							break;

						case 7:
							Toast.makeText(
									activity,
									"The maximum number of attempts at a correct signon has been exceeded",
									Toast.LENGTH_LONG).show();
							logout(true);
							break;

						case 8:
							login(url);
							break;

						default:
							Toast.makeText(
									activity,
									"An unknown error has occured - check that you can log in online at www.open.ac.uk",
									Toast.LENGTH_LONG).show();
							logout(true);
						}
					} else if (url.contains("SAMS001_Default")) {
						// With no stored credentials the login screen is shown; otherwise the
						// credentials go to the sign-on form with the requested URL passed as its
						// URL parameter.
						if (username.equals("") || password.equals("")) {
							LoginDialog(url);
						} else {
							login("https://msds.open.ac.uk/signon/SAMS001A.aspx?URL="
									+ url);
						}
					} else {

						getTabToSelect(url);

						// Hosts outside the two university domains open in an external app and the
						// click is reported as handled. A URL without a host makes getHost return
						// null, and the resulting exception is swallowed, leaving the URL to the
						// checks below.
						try {
							if (!Uri.parse(url).getHost().contains("open.ac.uk")
									&& !Uri.parse(url).getHost()
											.contains("open.edu")) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								startActivity(intent);
								return true;
							} else {
								view.loadUrl(url);
							}
						} catch (Exception e) {

						}

					}

					// These checks run after the routing above, so a matching document link is
					// both sent to downloadfileto and consumed here.
					if (url.endsWith(".pdf") || url.endsWith(".doc")
							|| url.endsWith(".docx") || url.endsWith("xls")
							|| url.endsWith("xlsx") || url.endsWith(".zip")) {
						downloadfileto(url);
						consumeEvent = true;
					} else if (url.contains("?CODE=E02&URL=")) {
						Toast.makeText(getApplicationContext(),
								"Access Denied - Try logging in as a Student",
								Toast.LENGTH_LONG).show();
						logout(false);
					}

					return consumeEvent;
				}

				// Replaces the failed page with inline HTML showing the error description and a
				// Reload button whose script steps back one history entry.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					view.loadData(
							"Error: "
									+ description
									+ " <br> "
									+ "<br>Please check your connection and try again"
									+ " <br> "
									+ "<br><div style=\"text-align:center;\">"
									+ "<input id=\"btntest\" type=\"button\" value=\"Reload\""
									+ "onclick=\"return btntest_onclick()\" /></div>"
									+ "<script language=\"javascript\" type=\"text/javascript\">"
									+ " function btntest_onclick(){"
									+ "history.go(-1);}</script>", "text/html",
							null);
				}

				// For editpost pages that are not drafts, shows the full-screen loading dialog,
				// reusing one Dialog instance but inflating fresh content each time; cancelling it
				// goes back. With forceStop it dismisses the dialog and drops the progress bar
				// reference, the try covering the case where no dialog was ever created.
				private void toggleForumPostLoadingDialog(boolean forceStop,
						String url) {
					if (!forceStop && url != null
							&& url.contains("forumng/editpost.php?")
							&& !url.contains("draft=")) {
						if (fullScreenPostLoadingDialog == null) {
							fullScreenPostLoadingDialog = new Dialog(
									MainActivity.this, R.style.ForumDialog);
						}
						View dialogContent = View
								.inflate(
										MainActivity.this,
										R.layout.dialog_full_screen_forum_post_loading,
										null);

						fullScreenPostLoadingDialog.setContentView(dialogContent);

						fullScreenPostLoadingProgressBar = (ProgressBar) fullScreenPostLoadingDialog
								.findViewById(R.id.forumPostLoadingProgress);

						fullScreenPostLoadingDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										if (webview.canGoBack())
											webview.goBack();

									}
								});

						fullScreenPostLoadingDialog.show();
					} else if (forceStop) {
						try {
							fullScreenPostLoadingDialog.dismiss();
							fullScreenPostLoadingProgressBar = null;
						} catch (Exception e) {

						}

					}
				}

				// Marks loading, shows the spinner and stop item once the options menu exists, and
				// redirects any testsession URL to the selected navigation entry.
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {

					toggleForumPostLoadingDialog(false, url);

					webviewLoading = true;

					if (url.contains("testsession")) {
						webview.loadUrl(courseDetails.get(
								getSupportActionBar()
										.getSelectedNavigationIndex())
								.getLink());
					}
					if (refresh != null) {
						refresh.setActionView(R.layout.actionbar_indeterminate_progress);
						stop.setVisible(true);
					}

					applyHtmlFormatting();

				}

				// Hides the forum loading dialog 100 ms later on the UI thread, refreshes the
				// bookmark state, spinner and up button, then handles sign-in follow-ups and the
				// forum editor hook below.
				@Override
				public void onPageFinished(WebView view, String url) {

					webviewLoading = false;

					Thread t = new Thread() {
						public void run() {
							try {
								sleep(100);
							} catch (InterruptedException e) {
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									toggleForumPostLoadingDialog(true, url);
								}
							});
						}
					};
					t.start();

					setFavouritesButtonStatus(url);

					try {
						refresh.setActionView(null);
					} catch (Exception e) {
						Log.d("Runtime Error", e.toString());
					}

					try {
						stop.setVisible(false);
						applyHtmlFormatting();
					} catch (Exception e) {

					}

					if (webview.canGoBack()) {
						activity.getSupportActionBar().setDisplayHomeAsUpEnabled(
								true);
						activity.getSupportActionBar()
								.setHomeButtonEnabled(true);
					} else {

						try {
							activity.getSupportActionBar()
									.setDisplayHomeAsUpEnabled(false);
							activity.getSupportActionBar().setHomeButtonEnabled(
									false);
						} catch (Exception e) {

						}
					}

					if (appPrefs.getLoginType().equals("Tutor")) {
						checkedLinks = true;
					}

					// On the student home page the first visit triggers the module link scan, and
					// a pending tutor sign-in redirects once to the tutor base URL.
					if (webview.getUrl() != null) {

						if (!checkedLinks) {
							if (webview.getUrl().contains("tutorhome")) {

							} else if (webview.getUrl().equals(
									"https://msds.open.ac.uk/students/")) {
								injectJavascriptForGetCourseLinks();
							}
						}

						if (tutorSignIn) {
							if (webview.getUrl().equals(
									"https://msds.open.ac.uk/students/")) {
								tutorSignIn = false;
								String baseUrl = getBaseUrl();
								webview.loadUrl(baseUrl);
							}

						}

					}
					// savedDraftPost lasts only while the WebView stays on an editpost page; while
					// it is true the editor hook below is skipped, so saving a draft does not
					// reopen the editor on the reloaded page.
					if (webview.getUrl() != null
							&& !webview.getUrl().contains("forumng/editpost.php?")) {
						savedDraftPost = false;
					}

					// Discussion pages run with JavaScript off, which applyHtmlFormatting works
					// around by enabling it briefly. Other pages get an onclick on the id_message
					// field that opens the native editor, and 50 ms later an editpost page opens
					// the editor at once with the field's text and subject.
					if (!savedDraftPost) {
						if (url.contains("forumng/discuss.php"))
							webview.getSettings().setJavaScriptEnabled(false);
						else {

							webview.getSettings().setJavaScriptEnabled(true);
							loadJavascriptIntoWebview("javascript: (function() { var script=document.createElement('script');script.type='text/javascript';var element = document.getElementById('id_message');if (element != null){element.onclick = function(){window.HtmlViewer.showForumReplyDialog(element.value);};}})()");
							Thread t2 = new Thread() {
								public void run() {
									try {
										sleep(50);
									} catch (InterruptedException e) {
									}

									applyHtmlFormatting();

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (webview.getUrl() != null)
												if (webview
														.getUrl()
														.contains(
																"forumng/editpost.php?"))
													loadJavascriptIntoWebview("javascript: (function() { var script=document.createElement('script');script.type='text/javascript';var element = document.getElementById('id_message');if (element != null){window.HtmlViewer.showForumReplyDialog(element.value);window.HtmlViewer.getForumSubjectText(document.getElementById('id_subject').value);}})()");

										}
									});

								}
							};
							t2.start();
						}
					}
				}
			});

			// With stored credentials: load the base URL, or after a state restore keep the
			// restored page and only sync the tab. Without them the receiver is unregistered and
			// the login screen replaces this activity.
			if (!username.equals("") && !password.equals("")) {
				if (!restoring) {
					webview.loadUrl(getBaseUrl());
				} else {
					getTabToSelect(webview.getUrl());
				}
				restoring = false;
			} else {
				unregisterReceiver(downloadReceiver);
				LoginDialog("");
			}
		}

		// sets actionbar to list navigation if in portrait on small screens,
		// otherwise tabbed navigation
		if (actionBar == null) {
			actionBar = getSupportActionBar();
		}
		// For example a normal-size screen held at 720 by 1280 gets the list, and the same screen
		// at 1280 by 720 gets tabs because width then exceeds height.
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
				|| (screenWidth > screenHeight)) {
			// large screens, use tabbed navigation
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowTitleEnabled(true);
			webview.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);

		} else {
			// small screens, use list navigation
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setDisplayShowTitleEnabled(true);
			webview.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		}
		// Pinch zoom stays on while the on-screen zoom buttons are hidden: through
		// setDisplayZoomControls on API 11 and later, and on older versions through
		// getZoomButtonsController found by reflection, whose failure is ignored.
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Use the API 11+ calls to disable the controls
			Runnable disableBuiltInZoomControls = new Runnable() {
				@Override
				public void run() {
					webview.getSettings().setDisplayZoomControls(false);
				}
			};
			disableBuiltInZoomControls.run();
		} else {
			try {
				Class<?> webviewClass = webview.getClass();
				Method method = webviewClass.getMethod("getZoomButtonsController");
				ZoomButtonsController zoom_controll = (ZoomButtonsController) method
						.invoke(webview, null);
				zoom_controll.getContainer().setVisibility(View.GONE);

			} catch (Exception ex) {
			}
		}

		// The WebView is added again on each call; onConfigurationChanged first removes it from
		// the old placeholder, since a view can have only one parent.
		webviewPlaceholder.addView(webview);

	}

	/**
	 * Builds the native forum editor over the current page, prefilling the message with
	 * existingText. The URL picks the mode: editpost with p= edits an existing post, a URL
	 * containing replyto quotes the post being answered, and any other shows the new-discussion
	 * layout with a subject field. Header fields arrive asynchronously through bridge calls; in
	 * the reply and edit modes getForumPostAuthor shows the dialog, while new discussions show it
	 * directly.
	 */
	protected void showFullScreenEditDialog(final String existingText) {
		final Dialog dialog = new Dialog(this, R.style.ForumDialog);
		fullScreenDialog = dialog;

		// The dialog resizes for the keyboard and the activity window keeps the keyboard visible;
		// every close path below sets it back to hidden.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		View dialogContent = View.inflate(this,
				R.layout.dialog_full_screen_editor, null);

		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		dialog.setContentView(dialogContent);
		final EditText inputText = (EditText) dialogContent
				.findViewById(R.id.full_screen_text_field);
		forumReplyInputText = inputText;
		final Button submitButton = (Button) dialogContent
				.findViewById(R.id.button_full_screen_edit_submit);
		final Button cancelButton = (Button) dialogContent
				.findViewById(R.id.button_full_screen_edit_cancel);
		final Button saveButton = (Button) dialogContent
				.findViewById(R.id.button_full_screen_edit_save_draft);
		forumReplyScrollView = (ScrollView) dialogContent
				.findViewById(R.id.forum_reply_scrollview);
		forumReplyAuthor = (TextView) dialogContent
				.findViewById(R.id.forum_reply_author);
		forumReplyTitle = (TextView) dialogContent
				.findViewById(R.id.forum_reply_title);
		forumReplyText = (TextView) dialogContent
				.findViewById(R.id.forum_reply_text);
		forumReplyScrollToBottom = (EditText) dialogContent
				.findViewById(R.id.forum_reply_scroll_to_bottom);
		forumReplyNewThreadSubjectLabel = (TextView) dialogContent
				.findViewById(R.id.full_screen_edit_new_thread_subject_label);
		forumReplyNewThreadSubjectText = (EditText) dialogContent
				.findViewById(R.id.full_screen_edit_new_thread_subject_field);
		forumReplyMessageLabel = (TextView) dialogContent
				.findViewById(R.id.full_screen_edit_dialog_title);
		forumReplyText.setText("");
		forumReplyAuthor.setText("");
		forumReplyTitle.setText("");

		// After layout, scrolls to the bottom, then 550 ms later focuses the subject for a new
		// topic or the message otherwise.
		forumReplyScrollView.post(new Runnable() {
			public void run() {

				forumReplyScrollView.fullScroll(View.FOCUS_DOWN);

				Thread t = new Thread() {
					public void run() {
						try {
							sleep(550);
						} catch (InterruptedException e) {
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isNewTopic()) {
									forumReplyNewThreadSubjectText
											.requestFocus();
								} else {
									forumReplyInputText.requestFocus();
								}

								forumReplyScrollToBottom.setEnabled(false);
							}
						});
					}
				};
				t.start();
			}
		});

		// Submit and save are enabled only when the trimmed message is non-empty and, for a new
		// topic, the trimmed subject too; a new topic with message hi and a blank subject keeps
		// both disabled. When editing an existing post the save button is hidden instead of
		// enabled.
		final TextWatcher inputTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				boolean isMessageEntered;

				if (inputText.getText().toString().trim().length() > 0) {
					isMessageEntered = true;
				} else {
					isMessageEntered = false;
				}

				boolean isNewTopicAndSubjectEntered;
				if (isNewTopic()) {

					if (forumReplyNewThreadSubjectText.getText().toString()
							.trim().length() > 0) {
						isNewTopicAndSubjectEntered = true;
					} else {
						isNewTopicAndSubjectEntered = false;
					}
				} else {
					isNewTopicAndSubjectEntered = false;
				}

				if ((isMessageEntered)
						&& (!isNewTopic() || isNewTopicAndSubjectEntered)) {

					if (!webview.getUrl().contains("forumng/editpost.php?p="))
						saveButton.setEnabled(true);
					else
						saveButton.setVisibility(View.GONE);

					submitButton.setEnabled(true);
				} else {
					saveButton.setEnabled(false);
					submitButton.setEnabled(false);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		inputText.addTextChangedListener(inputTextWatcher);
		forumReplyNewThreadSubjectText.addTextChangedListener(inputTextWatcher);

		dialogContent.findViewById(R.id.forum_response_fields)
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						inputText.requestFocus();
						Toast.makeText(MainActivity.this, "TOAST", Toast.LENGTH_LONG)
								.show();
					}
				});

		// Encodes text and subject, closes the dialog and keyboard, turns JavaScript back on since
		// discussion pages disable it, and injects a script that fills the page form and clicks
		// id_submitbutton.
		submitButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = inputText.getText().toString().trim();
				String subject = "";

				text = getSanitizedTextForForumReply(text);

				if (isNewTopic()) {

					subject = forumReplyNewThreadSubjectText.getText()
							.toString().trim();
					subject = getSanitizedTextForForumReply(subject);
				}

				dialog.dismiss();
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				webview.getSettings().setJavaScriptEnabled(true);

				String javascriptText = getJavascriptStringToMakeForumPost(text,
						subject, "id_submitbutton");
				loadJavascriptIntoWebview(javascriptText);

				clearDialogReferences();

			}

		});

		// Same flow as submit but clicks id_savedraft, first setting savedDraftPost so
		// onPageFinished does not reopen the editor on the reloaded page, and also closes the
		// loading dialog if one exists.
		saveButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savedDraftPost = true;

				String text = inputText.getText().toString().trim();
				String subject = "";

				text = getSanitizedTextForForumReply(text);

				if (isNewTopic()) {

					subject = forumReplyNewThreadSubjectText.getText()
							.toString().trim();
					subject = getSanitizedTextForForumReply(subject);
				}

				dialog.dismiss();
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				webview.getSettings().setJavaScriptEnabled(true);

				String javascriptText = getJavascriptStringToMakeForumPost(text,
						subject, "id_savedraft");
				loadJavascriptIntoWebview(javascriptText);

				if(fullScreenPostLoadingDialog != null)
				fullScreenPostLoadingDialog.dismiss();

				clearDialogReferences();

			}

		});

		// Cancelling, by button or back key, leaves the editor page by going back one history
		// entry and restores JavaScript.
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				webview.getSettings().setJavaScriptEnabled(true);
				webview.goBack();

				clearDialogReferences();

			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				webview.getSettings().setJavaScriptEnabled(true);
				webview.goBack();

				clearDialogReferences();

			}
		});
		// Button state is set explicitly after prefilling, using the same rule as the watcher;
		// setupDialogForNewThread(false) resets to the reply layout, which the new-discussion
		// branch below switches over.
		inputText.setText(existingText);
		inputText.setSelection(inputText.getText().length());
		if (inputText.getText().length() > 0) {
			if (!webview.getUrl().contains("forumng/editpost.php?p="))
				saveButton.setEnabled(true);
			else
				saveButton.setEnabled(false);

			submitButton.setEnabled(true);
		} else {
			saveButton.setEnabled(false);
			submitButton.setEnabled(false);
		}

		setupDialogForNewThread(false);

		if (!webview.getUrl().contains("forumng/editpost.php?p=")) {
			if (!webview.getUrl().contains("replyto")) {
				loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumPostAuthor('##edittingPost##');");
				loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumPostTitle('Start a new discussion');");
				loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumSubjectText(document.getElementById('id_subject').value);");
				setupDialogForNewThread(true);
				dialog.show();
			} else {

				// Reply page: the first forumng author, message and subject on the page fill the
				// quoted post above the editor.
				loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumPostAuthor(document.getElementsByClassName('forumng-author')[0].innerHTML);");
				loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumPostText(document.getElementsByClassName('forumng-message')[0].innerHTML);");
				loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumPostTitle(document.getElementsByClassName('forumng-subject')[0].innerHTML);");
			}
		} else {
			// Edit page: no author line; the subject field is filled from the first
			// forumng-message element and the quoted text from the id_editlimit element.
			loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumPostAuthor('##edittingPost##');");
			loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumPostTitle('Editing Post');");
			loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumSubjectText(document.getElementsByClassName('forumng-message')[0].innerHTML);");
			loadJavascriptIntoWebview("javascript: window.HtmlViewer.getForumPostText(document.getElementById('id_editlimit').innerHTML);");
		}
	}

	/**
	 * Builds one script that writes the encoded text into the page's id_message field, decodes the
	 * ##n##, ##slash## and ##single_quote## markers back to newline, backslash and quote, does the
	 * same for id_subject on a new topic, and clicks the given button after 250 ms. The markers
	 * keep the text inside the single-quoted literal; it's is written as it##single_quote##s and
	 * arrives in the field as it's.
	 */
	private String getJavascriptStringToMakeForumPost(String text,
			String subject, String submitButtonId) {
		String javascriptText = "javascript: (function() { var script=document.createElement('script');script.type='text/javascript';";
		javascriptText += "var text = '" + text + "';";
		javascriptText += "text = text.replace(/\\##n##/g,'\\n');";
		javascriptText += "text = text.replace(/\\##slash##/g,'\\\\');";
		javascriptText += "text = text.replace(/\\##single_quote##/g,\"'\");";
		javascriptText += "document.getElementById('id_message').value = text;";

		if (isNewTopic()) {
			javascriptText += "var subject = '" + subject + "';";
			javascriptText += "subject = subject.replace(/\\##n##/g,'\\n');";
			javascriptText += "subject = subject.replace(/\\##slash##/g,'\\\\');";
			javascriptText += "subject = subject.replace(/\\##single_quote##/g,\"'\");";
			javascriptText += "document.getElementById('id_subject').value = subject;";

		}

		javascriptText += "setTimeout(function(){document.getElementById('"
				+ submitButtonId + "').click()}, 250);";
		javascriptText += "})()";
		return javascriptText;
	}

	private void setupDialogForNewThread(boolean isNewThread) {
		if (isNewThread) {
			forumReplyAuthor.setVisibility(View.GONE);
			forumReplyText.setVisibility(View.GONE);
			forumReplyNewThreadSubjectLabel.setVisibility(View.VISIBLE);
			forumReplyNewThreadSubjectText.setVisibility(View.VISIBLE);
			forumReplyMessageLabel.setText("Your Message:");

		} else {
			forumReplyAuthor.setVisibility(View.VISIBLE);
			forumReplyText.setVisibility(View.VISIBLE);
			forumReplyNewThreadSubjectLabel.setVisibility(View.GONE);
			forumReplyNewThreadSubjectText.setVisibility(View.GONE);
			forumReplyMessageLabel.setText("Your Response:");
		}
	}

	/**
	 * Replaces newline, backslash and single quote with the markers the posting script decodes;
	 * the second pattern is the regex for one backslash. For example it's followed by a newline
	 * becomes it##single_quote##s##n##.
	 */
	private String getSanitizedTextForForumReply(String text) {
		text = text.replaceAll("\n", "##n##");
		text = text.replaceAll("\\\\", "##slash##");
		text = text.replaceAll("'", "##single_quote##");
		return text;
	}

	/**
	 * Nulls the editor views 500 ms later on the UI thread, so bridge callbacks already queued can
	 * finish first; isNewTopic returns false afterwards.
	 */
	private void clearDialogReferences() {
		Thread clearReferencesThread = new Thread() {
			public void run() {
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						forumReplyNewThreadSubjectLabel = null;
						forumReplyNewThreadSubjectText = null;
						forumReplyMessageLabel = null;
						forumReplyText = null;
						forumReplyAuthor = null;
						forumReplyTitle = null;
						fullScreenDialog = null;
						forumReplyScrollView = null;
						forumReplyInputText = null;
						forumReplyScrollToBottom = null;
					}
				});

			}
		};

		clearReferencesThread.start();
	}

	/**
	 * Rebuilds the layout in place instead of recreating the activity: detaches the WebView,
	 * inflates again, lets initUI re-add it, rebuilds the sliding menu at full width and reselects
	 * the tab for the current URL. orientationChanged stays true throughout so navigation
	 * callbacks fired during the rebuild do not reload the page.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (webview != null)
			webviewPlaceholder.removeView(webview);
		orientationChanged = true;

		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.webviewlayout);
		initUI();
		favouritesMenuAdapter.setNewAddition(-1);

		initSlidingMenu();
		menu.setBehindWidth(behindWidth);

		if (webview.getUrl() != null)
			getTabToSelect(webview.getUrl());

		orientationChanged = false;
	}

	/**
	 * The WebView history goes into the bundle here and is read back in onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webview.saveState(outState);
	}

	/**
	 * restoring is set by onRestoreInstanceState and cleared in initUI after it decides whether to
	 * load the base URL.
	 */
	boolean restoring;
	boolean tutorSignIn;
	private boolean savedDraftPost;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		restoring = true;
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null)
		webview.restoreState(savedInstanceState);
	}

	/**
	 * Use the correct method to load javascript, based on OS version
	 * 
	 * @param javascript
	 */
	private void loadJavascriptIntoWebview(String javascript) {
		// Script results are ignored on both paths; the older path runs the javascript: URL
		// through loadUrl.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			webview.evaluateJavascript(javascript, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
				}
			});
		} else {
			webview.loadUrl(javascript);
		}
	}

	/**
	 * Safe to call from any thread because the work is posted to the UI thread. JavaScript is
	 * enabled just for these scripts and then restored to its earlier setting, so pages where
	 * onPageFinished turned it off stay that way. Each script hides one header, footer or menu
	 * element if the page has it.
	 */
	protected void applyHtmlFormatting() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean wasJavascriptEnabled = webview.getSettings()
						.getJavaScriptEnabled();
				webview.getSettings().setJavaScriptEnabled(true);

				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('ou-org-header');if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementsByClassName('sh-header')[0];if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('ou-org-footer');if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('ioemenu');if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('ou-topbars');if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementsByClassName('titleBar')[0];if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('mbvlemenu2');if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('mbvlemenu');if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('footer');if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('fsvlemenu');if(pageElement != null){pageElement.style.display='none';}");
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementById('ouheader');if(pageElement != null){pageElement.style.display='none';}");

				// When a page has more than five forumng-replies elements, each gets the class
				// forumng-postmain instead; six reply blocks all change, five stay as they are.
				loadJavascriptIntoWebview("javascript:var pageElement = document.getElementsByClassName('forumng-replies');if (pageElement.length > 5){for (i=0;i<pageElement.length;i++){pageElement[i].setAttribute(\"class\", \"forumng-postmain\");}}");

				webview.getSettings().setJavaScriptEnabled(
						wasJavascriptEnabled);
			}
		});

	}

	/**
	 * Selects the navigation item for a URL in priority order: the first entry whose code appears
	 * in it, then the first whose id appears, then item 0 for any URL containing students. With
	 * codes ABC1 and XYZ2, a URL containing XYZ2 selects index 1. lastSelectedOption is set before
	 * selecting, so the resulting onTabSelected sees no change and does not reload.
	 */
	protected void getTabToSelect(String url) {
		boolean selected = false;
		int i = 0;
		while (i < courseDetails.size() && !selected) {
			String course = courseDetails.get(i).getCode();
			if (url.contains(course)) {
				selected = true;
				lastSelectedOption = i;
				activity.getSupportActionBar().setSelectedNavigationItem(i);
			}

			i++;
		}

		i = 0;
		while (i < courseDetails.size() && !selected) {
			String id = courseDetails.get(i).getId();
			if (url.contains(id)) {
				selected = true;
				lastSelectedOption = i;
				activity.getSupportActionBar().setSelectedNavigationItem(i);
			}
			i++;
		}

		if (!selected && url.contains("students")) {
			lastSelectedOption = 0;
			activity.getSupportActionBar().setSelectedNavigationItem(0);
		}

		if (!selected && url.contains("/study.aspx?previous=yes")) {
			lastSelectedOption = 0;
			activity.getSupportActionBar().setSelectedNavigationItem(
					courseDetails.size() - 1);
		}
	}

	/**
	 * Same matching as getTabToSelect, also moving the selection, but returns the index instead of
	 * storing it, with 999 when no rule matches.
	 */
	protected int getPreviousTabOnStop(String url) {
		boolean selected = false;
		int i = 0;
		int tabSelected = 999;
		while (i < courseDetails.size() && !selected) {
			String course = courseDetails.get(i).getCode();
			if (url.contains(course)) {
				selected = true;
				tabSelected = i;
				activity.getSupportActionBar().setSelectedNavigationItem(i);
			}

			i++;
		}

		i = 0;
		while (i < courseDetails.size() && !selected) {
			String id = courseDetails.get(i).getId();
			if (url.contains(id)) {
				selected = true;
				tabSelected = i;
				activity.getSupportActionBar().setSelectedNavigationItem(i);
			}
			i++;
		}

		if (!selected && url.contains("students")) {
			tabSelected = 0;
			activity.getSupportActionBar().setSelectedNavigationItem(0);
		}

		if (!selected && url.contains("/study.aspx?previous=yes")) {
			tabSelected = 0;
			activity.getSupportActionBar().setSelectedNavigationItem(
					courseDetails.size() - 1);
		}
		return tabSelected;
	}

	/**
	 * Registered as HtmlViewer. The annotated methods are called by page scripts on a background
	 * thread, so each hands its view work to runOnUiThread, some after a short sleep; the 10 ms
	 * and 20 ms delays let the title and text callbacks run before the author callback, which
	 * shows the dialog.
	 */
	class MyJavaScriptInterface {

		private Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		public void showHTML(String html) {
			new AlertDialog.Builder(ctx).setTitle("HTML").setMessage(html)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).create().show();
		}

		@JavascriptInterface
		public void showForumReplyDialog(final String text) {
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showFullScreenEditDialog(text);
				}
			});

		}

		/**
		 * Appends to the title already shown, prefixed with Reply to post: unless html is one of
		 * the two fixed labels the editor passes; a subject Week 3 on a cleared title gives Reply
		 * to post: Week 3.
		 */
		@JavascriptInterface
		public void getForumPostTitle(final String html) {
			String titlePrefix = "";
			if (html.equals("Editing Post") || html.equals("Start a new discussion")) {
				titlePrefix = "";
			} else {
				titlePrefix = "Reply to post: ";
			}

			final String prefix = titlePrefix;

			Thread t = new Thread() {
				public void run() {
					try {
						sleep(10);
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								forumReplyTitle
										.setText(prefix
												+ forumReplyTitle.getText()
												+ html);
							} catch (Exception e) {
							}
						}
					});
				}

			};
			t.start();

		}

		/**
		 * Takes the text between the first > and the first </a> and adds wrote:; for example <a
		 * href="x">A Name</a> gives A Name wrote:, and without </a> the text runs to the end. The
		 * ##edittingPost## marker yields an empty author. Then shows fullScreenDialog and scrolls
		 * to the bottom.
		 */
		@JavascriptInterface
		public void getForumPostAuthor(final String html) {

			String text = html;

			if (text.equals("##edittingPost##")) {
				text = "";
			} else {

				int startIndex = text.indexOf(">") + 1;
				int endIndex = text.indexOf("</a>");
				if (endIndex == -1) {
					endIndex = text.length();
				}

				text = text.substring(startIndex, endIndex)
						+ " wrote:";
			}

			final String formattedText = text;

			Thread t = new Thread() {
				public void run() {
					try {
						sleep(20);
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								forumReplyAuthor.setText(formattedText);
								fullScreenDialog.show();
								forumReplyScrollView.scrollTo(0,
										forumReplyScrollView.getBottom());
							} catch (Exception e) {
								Log.d("StudentHome",
										"Error setting text for forum reply author: "
												+ e.getMessage());
							}
						}
					});
				}

			};

			t.start();
		}

		/**
		 * Turns post HTML into plain text with paragraph breaks: br and p tags in any case and
		 * with any attributes become the token br2n, Jsoup strips the remaining tags, and each
		 * token becomes two newlines. Hi<br>there becomes Hi, a blank line, then there.
		 */
		@JavascriptInterface
		public void getForumPostText(final String html) {

			String text = html;

			text = text.replaceAll("(?i)<br[^>]*>", "br2n");
			text = text.replaceAll("(?i)<p[^>]*>", "br2n");
			text = Jsoup.parse(text).text();
			// In a replacement string a backslash escapes the next character, so each token
			// becomes two plain newlines.
			text = text.replaceAll("br2n", "\\\n\\\n");

			while (true) {
				if (text.endsWith("br2n")) {
					text = text.substring(0, text.length() - 4);
				} else {
					break;
				}
			}

			final String formattedText = text;

			Thread t = new Thread() {
				public void run() {
					try {
						sleep(10);
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								forumReplyText.setText(formattedText.trim());
							} catch (Exception e) {

							}
						}
					});
				}

			};
			t.start();

		}

		/**
		 * Same conversion as getForumPostText, written into the new-thread subject field.
		 */
		@JavascriptInterface
		public void getForumSubjectText(final String html) {

			String text = html;

			text = text.replaceAll("(?i)<br[^>]*>", "br2n");
			text = text.replaceAll("(?i)<p[^>]*>", "br2n");
			text = Jsoup.parse(text).text();
			text = text.replaceAll("br2n", "\\\n\\\n");

			final String formattedText = text;

			Thread t = new Thread() {
				public void run() {
					try {
						sleep(10);
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								forumReplyNewThreadSubjectText.setText(formattedText.trim());
							} catch (Exception e) {

							}
						}
					});
				}

			};
			t.start();

		}

		public void getElementsOnPage(Element element) {
		}

		/**
		 * Rebuilds module entries from the student home HTML. Links inside h2 headings whose
		 * absolute URL contains /module.aspx?c= and no # become modules numbered from 1, split at
		 * the first space into code and title; link text ABC123 Intro gives code ABC123 and title
		 * Intro.
		 */
		public void getCourseLinks(final String html) {

			boolean updatedLinks = false;
			final SortedMap<Integer, OuModule> courseDetails = new TreeMap<Integer, OuModule>();

			// extract H2 elements to prevent JSoup from pulling out irrelevant
			// links

			int position = 1;

			String pageUrl = getBaseUrl();
			Document studentHome = Jsoup.parse(html, pageUrl);

			Elements h2Elements = studentHome.select("h2");

			for (Element e : h2Elements) {
				Elements links = e.select("a[href]");

				// GET DATA FOR TITLE AND MENU URLS

				for (Element link : links) {
					String linkUrl = link.attr("abs:href");

					if (linkUrl.contains("/module.aspx?c=")
							&& !linkUrl.contains("#")) {

						int space = link.text().length();
						if (link.text().contains(" ")) {
							space = link.text().indexOf(" ");
						}

						String code = link.text().substring(0, space);
						String label = link.text().substring(space + 1);
						String moduleLink = link.attr("abs:href");
						String id = code;
						courseDetails.put(
								position,
								new OuModule(code, label, moduleLink, id, position));

						position++;
					}
				}
			}

			// GET ID FROM FORUM LINKS
			Elements links = studentHome.select("a[href]");

			// Second pass over every link: any /course/view.php link whose text contains a module
			// code replaces that module's link, and its id becomes everything after the first =,
			// so a link ending view.php?id=42 gives id 42.
			for (Element mLink : links) {
				for (OuModule module : courseDetails.values()) {
					if (mLink.text().contains(module.getCode())
							&& mLink.attr("abs:href").contains(
									"/course/view.php")) {
						module.setLink(mLink.attr("abs:href"));
						String id = mLink.attr("abs:href").substring(
								mLink.attr("abs:href").indexOf("=") + 1,
								mLink.attr("abs:href").length());
						module.setId(id);
					}
				}
			}

			// Stored entries include fixed extras, 2 for students and 3 otherwise, so a change is
			// found when the parsed count differs from stored minus extras or any parsed link is
			// missing from storage. Six stored student entries and four parsed modules match in
			// count, yet one new link URL still triggers an update.
			SortedMap<Integer, OuModule> appPrefsValues = appPrefs
					.getCourseDetails();

			// Set up what to compare the list of stored links to
			int total = appPrefsValues.size();
			int totalPredifinedLinks;
			if (appPrefs.getLoginType().equals("Student")) {
				totalPredifinedLinks = 2;
			} else {
				totalPredifinedLinks = 3;
			}

			if (total - totalPredifinedLinks != courseDetails.size()) {
				updatedLinks = true;
			}

			boolean match;

			for (OuModule module : courseDetails.values()) {
				match = false;
				for (OuModule prefsModule : appPrefsValues.values()) {
					if (module.getLink().equals(prefsModule.getLink())) {
						match = true;
					}
				}
				if (!match) {
					updatedLinks = true;
				}
			}

			if (updatedLinks) {

				appPrefs.setCourseDetails(courseDetails);

			}

			// On a change the new map is saved and the activity restarted so navigation is rebuilt
			// from it.
			if (updatedLinks) {
				Toast.makeText(activity.getApplicationContext(),
						"Updating module shortcuts...", Toast.LENGTH_SHORT)
						.show();

				reload();
			}

			checkedLinks = true;
		}
	}

	public void downloadfileto(String fileurl) {
		startAsyncDownload(fileurl);
	}

	/**
	 * Downloads one URL off the UI thread with the WebView's cookies for that URL, so the
	 * signed-in session applies, and saves it under external storage; onPostExecute opens the file
	 * when doInBackground returns true. filePath and kindleFormat are set in the background and
	 * read in onPostExecute.
	 */
	public class AsyncDownload extends AsyncTask<String, Void, Boolean> {
		MainActivity mainAct;
		String filePath;
		boolean kindleFormat = false;

		public AsyncDownload(MainActivity mainAct) {
			this.mainAct = mainAct;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String url = params[0];
			long fileSize = 0;
			boolean result = false;

			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url)
						.openConnection();

				String cookie = mainAct.cookieManager.getCookie(url);
				conn.setRequestProperty("Cookie", cookie);
				conn.setDoInput(true);
				conn.setInstanceFollowRedirects(true);
				conn.connect();

				String contentDisposition = conn
						.getHeaderField("Content-Disposition");
				// An HTML content type counts as a page, not a file, unless a Content-Disposition
				// header is present; any other content type downloads.
				boolean startDownload = false;

				try {
					if (conn.getContentType() != null) {
						if (conn.getContentType().contains("text/html"))
							startDownload = false;
						else
							startDownload = true;

					}

					if (!startDownload)
						if (contentDisposition != null)
							startDownload = true;
						else
							startDownload = false;
				} catch (Exception e) {

				}
				if (startDownload) {
					String filename;
					// Without a filename in the header the last URL segment is used; otherwise the
					// regex keeps the quoted or unquoted value after filename=. attachment;
					// filename="Unit 1.pdf" gives Unit 1.pdf, and filename=a.pdf; size=3 gives
					// a.pdf.
					if (contentDisposition == null || !contentDisposition
							.toLowerCase().contains("filename=")) {
						String[] urlParts = url.split("/");
						filename = urlParts[urlParts.length - 1];
					} else {
						// extract file name from header field, quoted or not
						filename = contentDisposition.replaceFirst(
								"(?i)^.*filename=(?:\"([^\"]*)\"|([^;]*)).*$",
								"$1$2").trim();
					}
					long size = conn.getContentLength();
					fileSize = 0;

					int slash;
					String title = filename;

					// Keeps only the part after the last slash, turns %20 into spaces and renames
					// .aspx to .pdf; docs/My%20Notes.aspx becomes My Notes.pdf.
					while (title.contains("/")) {
						slash = title.indexOf("/") + 1;
						title = title.substring(slash, title.length());
					}

					title = title.replaceAll("%20", " ");
					title = title.replace(".aspx", ".pdf");

					// sets up path for downloading files
					String degreeCode = "";
					File dir = null;

					int menuPosition = getSupportActionBar()
							.getSelectedNavigationIndex();

					// mobi files go to their own folder at the external storage root and set
					// kindleFormat. Others go to a fixed folder under Downloads, plus a code -
					// title subfolder unless the first or last navigation item is selected.
					if (getFileExtension(title).contains("mobi")) {
						dir = new File(Environment.getExternalStorageDirectory()
								+ File.separator + "Kindle");
						kindleFormat = true;

					} else {
						if (menuPosition == 0
								|| menuPosition == courseDetails.size() - 1) {
							dir = new File(Environment
									.getExternalStorageDirectory()
									+ "/"
									+ Environment.DIRECTORY_DOWNLOADS,
									"/Open University");
						} else {

							degreeCode = courseDetails
									.get(menuPosition).getCode()
									+ " - "
									+ courseDetails.get(menuPosition)
											.getTitle();

							dir = new File(Environment
									.getExternalStorageDirectory()
									+ "/"
									+ Environment.DIRECTORY_DOWNLOADS,
									"/Open University/" + degreeCode);
						}
					}
					// A file already present with the same name is reused without downloading, and
					// result is set so it still opens.
					if (dir.exists() || dir.mkdirs()) {
						boolean fileFound = false;
						File[] containedFiles = dir.listFiles();
						for (File file : containedFiles) {
							if (title.equals(file.getName())) {
								fileFound = true;
								filePath = file.getAbsolutePath();
								result = true;
							}
						}
						if (!fileFound) {
							// Files with an exe extension are refused with a toast and nothing is
							// written.
							if (getFileExtension(title).equals("exe")) {
								toastOnUiThread("Error: This file has an 'exe' extension."
										+ "Download from a Windows PC to open");
							} else {
								toastOnUiThread("Downloading file...");

								// For non-mobi files the path is rebuilt from the same pieces as
								// dir, so it names the same folder.
								String fileRoot;
								if (kindleFormat) {
									fileRoot = dir.getPath();
								} else {
									fileRoot = Environment
											.getExternalStorageDirectory()
											+ "/"
											+ Environment.DIRECTORY_DOWNLOADS
											+ "/Open University/"
											+ degreeCode;
								}

								File file = new File(fileRoot, title);
								FileOutputStream fileOutput = new FileOutputStream(
										file);

								InputStream inputStream = conn
										.getInputStream();

								byte[] buffer = new byte[1024];
								int bufferLength = 0;

								// Reads 1 KB chunks until the declared length is reached or the
								// stream ends; with full reads a length of 2500 takes chunks of
								// 1024, 1024 and 452 bytes.
								try {
									// size is -1 when no length is sent
									while (size < 0 || fileSize < size) {
										bufferLength = inputStream.read(buffer);
										// stream ended
										if (bufferLength == -1) {
											break;
										}
										fileOutput.write(buffer, 0, bufferLength);
										fileSize += bufferLength;
									}

									fileOutput.flush();
									filePath = file.getAbsolutePath();
								} finally {
									fileOutput.close();
									inputStream.close();
								}
							}
						}
					} else {
						toastOnUiThread("Download failed: Unable to create folder '"
								+ dir.getAbsolutePath() + "'");
					}
					// Because && binds tighter than ||, success means the byte count matched the
					// declared length, or no length was sent and a file path was recorded.
					if (fileSize == size || size < 0 && filePath != null) {
						result = true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				openFile(filePath, kindleFormat);
			}
		}

		/**
		 * doInBackground runs off the UI thread, so toasts are posted to it.
		 */
		private void toastOnUiThread(final String toast) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	protected void openFile(String filePath, final boolean kindleFormat) {
		final String fileName = filePath;
		// extracts filename from file path
		boolean slashFound = true;
		// removes path to file
		while (slashFound) {
			int slash;
			if (filePath.contains("/")) {
				slash = filePath.indexOf("/") + 1;
				filePath = filePath.substring(slash, filePath.length());
			} else {
				slashFound = false;
			}
		}
		String dialogMessage;
		String dialogTitle;
		String dialogPositiveButton;
		if (kindleFormat) {
			dialogMessage = "Kindle file " + filePath + " downloaded.";
			dialogTitle = "Kindle file downloaded";
			dialogPositiveButton = "Open Kindle";
		} else if (getFileExtension(filePath).contains("zip")) {
			dialogMessage = filePath;
			dialogTitle = "Zip File Downloaded";
			dialogPositiveButton = "Extract";
		} else {
			dialogMessage = filePath;
			dialogTitle = "File Downloaded";
			dialogPositiveButton = "Open";
		}

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(dialogTitle)
				.setMessage(dialogMessage)
				.setPositiveButton(dialogPositiveButton,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									if (kindleFormat) {
										// An installed reader app is started from its launcher
										// intent; a null intent is turned into
										// NameNotFoundException and ignored. When it is not
										// installed a toast is shown and the store listing opens.
										if (isKindleInstalled()) {
											PackageManager manager = getPackageManager();
											Intent i;
											try {
												i = manager
														.getLaunchIntentForPackage("com.amazon.kindle");
												if (i == null) {
													throw new PackageManager.NameNotFoundException();
												}
												i.addCategory(Intent.CATEGORY_LAUNCHER);
												startActivity(i);

											} catch (PackageManager.NameNotFoundException e) {
											}
										} else {
											Toast.makeText(
													MainActivity.this,
													"Kindle not installed",
													Toast.LENGTH_LONG).show();

											final String appPackageName = "com.amazon.kindle";
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri
													.parse("market://details?id="
															+ appPackageName));
											startActivity(intent);
										}
									} else {
										String filepath = fileName;
										filepath = filepath.replace("file://",
												"");
										filepath = filepath.replace("%20", " ");
										File file = new File(filepath);
										// Extraction hands the open stream and the archive File to
										// ZipUtils.unzip, then offers to open FileBrowser; a
										// missing file is only logged.
										if (dialogPositiveButton.equals("Extract")) {
											FileInputStream fileInput = null;
											try {
												fileInput = new FileInputStream(
														file);
												ZipUtils.unzip(fileInput, file);
												askToGoToDownloads();
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											} finally {
												try {
													if (fileInput != null) {
														fileInput.close();
													}
												} catch (IOException e) {
												}
											}

										} else {
											// The viewer is launched only if at least one activity
											// handles this MIME type and the path is a regular
											// file; otherwise, or if the launch throws, a toast
											// says no app is available.
											PackageManager pm = getPackageManager();
											Intent testIntent = new Intent(
													Intent.ACTION_VIEW);

											Uri uri = Uri.fromFile(file);
											String ext = MimeTypeMap
													.getFileExtensionFromUrl(uri
															.toString());

											String mimeType = MimeTypeMap
													.getSingleton()
													.getMimeTypeFromExtension(
															ext);

											// handle edge case files (epub)
											// by setting instead to
											// "application/epub+zip"
											if (ext.contains("epub"))
												mimeType = "application/epub+zip";

											testIntent.setType(mimeType);
											List<ResolveInfo> list = pm
													.queryIntentActivities(
															testIntent,
															PackageManager.MATCH_DEFAULT_ONLY);

											if (list.size() > 0
													&& file.isFile()) {

												try {
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													intent.setDataAndType(uri,
															mimeType);
													startActivity(intent);
												} catch (Exception e) {
													Toast.makeText(
															getApplicationContext(),
															"No application available to handle '"
																	+ ext
																	+ "' file type.\nA suitable application may be available from Google Play.",
															Toast.LENGTH_LONG)
															.show();
												}
											} else {
												Toast.makeText(
														getApplicationContext(),
														"No application available to handle '"
																+ ext
																+ "' file type.\nA suitable application may be available from Google Play.",
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}

								} finally {

								}
							}

							private void askToGoToDownloads() {
								new AlertDialog.Builder(MainActivity.this)
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setTitle("Zip File Extracted")
										.setMessage(
												"Go to downloads to view files?")
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent i = new Intent(
																getApplicationContext(),
																FileBrowser.class);
														startActivity(i);
													}

												}).setNegativeButton("Cancel",
												null).show();
							}
						})
				.setNegativeButton("Cancel", null).show();
	}

	/**
	 * Returns everything after the last dot: notes.v2.pdf gives pdf, and a name with no dot comes
	 * back whole because lastIndexOf gives -1 and substring(0) is the full string.
	 */
	private String getFileExtension(String fileName) {
		int pos = fileName.lastIndexOf('.');
		return fileName.substring(pos + 1);
	}

	/**
	 * Together with onResume this keeps the download receiver registered only while the activity
	 * is in the foreground.
	 */
	@Override
	protected void onPause() {
		try {
			unregisterReceiver(downloadReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Register here for download
			registerReceiver(downloadReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} catch (Exception e) {

		}
	}

	public void search() {
		webview.showFindDialog("", true);

	}

	/**
	 * After stopping, the tab is resynced with the URL still shown.
	 */
	private void stopWebviewLoading() {
		webview.stopLoading();
		if (webview.getUrl() != null) {
			getTabToSelect(webview.getUrl());
		}
	}

	/**
	 * Student logins use the student home, every other login type the tutor home.
	 */
	private String getBaseUrl() {
		String baseUrl;
		if (appPrefs.getLoginType().equals("Student")) {
			baseUrl = "https://msds.open.ac.uk/students/";
		} else {
			baseUrl = "https://msds.open.ac.uk/tutorhome/";
		}

		return baseUrl;

	}

	private void startAsyncDownload(String url) {
		new AsyncDownload(this).execute(url);
	}

	/**
	 * Checks by package name; getApplicationInfo throws NameNotFoundException when the package is
	 * absent.
	 */
	public boolean isKindleInstalled() {
		try {
			getPackageManager().getApplicationInfo("com.amazon.kindle", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// Sliding Menu

	private void initSlidingMenu() {
		// Builds a left sliding menu over the content, opened by a margin swipe, then loads
		// bookmarks and wires its list: a tap loads the URL and closes the menu, a long press asks
		// to delete. Integer division sets the width, so a 1080-pixel screen gives 1080 / 5 * 4 =
		// 864.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		behindWidth = displaymetrics.widthPixels / 5 * 4;

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth(10);
		menu.setBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
		menu.setFadeDegree(0.6f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.slide_menu_favorites);

		favouritesMenu = (ListView) findViewById(R.id.favouritesListView);
		restoreFavourites();

		if (favourites != null) {
			favouritesMenuAdapter = new SlideMenuItemAdapter(this, favourites);
			favouritesMenuAdapter.setNewAddition(-1);
			favouritesMenu.setAdapter(favouritesMenuAdapter);
			favouritesMenu.invalidate();

		}

		favouritesMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String url = favourites.get(position).getUrl();
				webview.loadUrl(url);
				setFavouritesButtonStatus(url);
				getTabToSelect(url);
				menu.toggle();
			}
		});

		favouritesMenu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int position, long id) {
				deleteFavourite(favourites.get(position).getUrl());
				return false;
			}
		});

		final TextView openDownloadsButton = (TextView) menu.getMenu()
				.findViewById(R.id.menu_open_downloads);
		openDownloadsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), FileBrowser.class);
				startActivity(i);
			}
		});

		openDownloadsButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					openDownloadsButton.setBackgroundColor(getResources()
							.getColor(R.color.DarkGray));
				if (event.getAction() == MotionEvent.ACTION_UP)
					openDownloadsButton.setBackgroundColor(getResources()
							.getColor(R.color.LightGrey));
				return false;
			}
		});
	}

	/**
	 * Runs two delayed toggles on API levels above 10: open at slideWidth after delay, then close
	 * after delay plus timeOpen at full behindWidth. The call (1000, 2000, 100, label) shows a
	 * 100-pixel strip with the label from 1 s to 3 s.
	 */
	private void peekSlideMenu(int delay, int timeOpen, int slideWidth,
			String overrideLabelText) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			delayedMenuToggle(delay, slideWidth, true, overrideLabelText);
			delayedMenuToggle(delay + timeOpen, behindWidth, false, "");
		}
	}

	/**
	 * Each call posts one toggle. An opening call with non-null label text hides the bookmark list
	 * and downloads button behind that label and blocks touches behind; null text keeps the list
	 * visible. The closing call restores those views, clears the new-bookmark highlight and margin
	 * touch mode 200 ms after toggling.
	 */
	private void delayedMenuToggle(int delay, final int cachedBehindWidth,
			final boolean peek, final String overrideLabelText) {
		final Handler handler = new Handler();

		final Runnable finishPeek = new Runnable() {

			@Override
			public void run() {

				final TextView peekView = (TextView) menu.getMenu()
						.findViewById(R.id.menu_peek_label);
				final TextView favouritesLabel = (TextView) menu.getMenu()
						.findViewById(R.id.favourites_label);
				final ListView favouritesListView = (ListView) menu.getMenu()
						.findViewById(R.id.favouritesListView);
				final TextView openDownloadsButton = (TextView) menu.getMenu()
						.findViewById(R.id.menu_open_downloads);

				if (peek) {
					if (overrideLabelText != null) {
						favouritesLabel.setVisibility(View.GONE);
						favouritesListView.setVisibility(View.GONE);
						openDownloadsButton.setVisibility(View.GONE);
						peekView.setText(overrideLabelText);
						peekView.setVisibility(View.VISIBLE);
					}
					menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
				}

				menu.setBehindWidth(cachedBehindWidth);
				menu.toggle();

				favouritesListView.setSelection(1);
				favouritesMenuAdapter.notifyDataSetChanged();

				if (!peek)
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							favouritesLabel.setVisibility(View.VISIBLE);
							favouritesListView.setVisibility(View.VISIBLE);
							openDownloadsButton.setVisibility(View.VISIBLE);
							peekView.setVisibility(View.GONE);
							favouritesMenuAdapter.setNewAddition(-1);
							menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
						}
					}, 200);
			}
		};

		handler.postDelayed(finishPeek, delay);
	}

	/**
	 * Reads the serialized list from serializePath; a missing file or any read error gives an
	 * empty list, while a stored object that is not an ArrayList leaves the field as it was.
	 */
	@SuppressWarnings("unchecked")
	private void restoreFavourites() {

		File file = new File(serializePath);
		if (file.exists()) {
			ObjectInputStream objectIn = null;
			try {
				objectIn = new ObjectInputStream(new FileInputStream(file));
				Object object = objectIn.readObject();

				if (object instanceof ArrayList<?>) {
					try {
						favourites = (ArrayList<FavouritesItem>) object;
					} catch (ClassCastException cce) {

					}
				}
			} catch (Exception ex) {
				favourites = new ArrayList<FavouritesItem>();
			} finally { // Close the ObjectInputStream
				try {
					if (objectIn != null) {
						objectIn.close();
					}
				} catch (IOException ioe) { // do nothing
				}
			}
		} else {
			favourites = new ArrayList<FavouritesItem>();
		}

	}

	/**
	 * Overwrites the file with the whole list; returns false on an I/O error or when the list is
	 * null.
	 */
	protected boolean saveFavourites() {
		boolean saved = false;
		if (favourites != null) {
			File file = new File(serializePath);

			ObjectOutputStream objectOut = null;
			try {
				objectOut = new ObjectOutputStream(new BufferedOutputStream(
						new FileOutputStream(file)));
				objectOut.writeObject(favourites);
				objectOut.flush();
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (objectOut != null) {
						objectOut.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return saved;
	}

	/**
	 * Exact string match on the URL; a trailing slash or extra query parameter counts as a
	 * different page.
	 */
	private boolean urlIsFavourite(String url) {
		boolean found = false;
		for (int i = 0; !found && i < favourites.size(); i++) {
			if (favourites.get(i).getUrl().equals(url)) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the item, so page loads before that leave
	 * the icon as it is until the next call.
	 */
	protected void setFavouritesButtonStatus(String url) {
		if (favouriteMenuItem != null) {
			if (urlIsFavourite(url)) {
				pageIsFavourite = true;
				favouriteMenuItem
						.setIcon(R.drawable.favourite_selected);
				favouriteMenuItem.setTitle("Remove Bookmark");
			} else {
				pageIsFavourite = false;
				favouriteMenuItem
						.setIcon( R.drawable.favourite_not_selected);
				favouriteMenuItem.setTitle("Add Bookmark");
			}
		}
	}

	/**
	 * Finds the first bookmark with this exact URL and, after confirmation, removes it, re-sorts,
	 * saves and refreshes both the list and the bookmark icon; an unknown URL shows nothing.
	 */
	private void deleteFavourite(String url) {
		boolean found = false;
		int position = 0;
		while (!found && position < favourites.size()) {
			if (favourites.get(position).getUrl().equals(url)) {
				found = true;
			} else {
				position++;
			}
		}

		if (found) {
			final int favPosition = position;

			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Delete Bookmark")
					.setMessage("Remove "+favourites.get(position).getName()+" from Bookmarks?")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									favourites.remove(favPosition);
									Collections.sort(favourites);
									saveFavourites();
									favouritesMenuAdapter
											.refreshData(favourites);
									favouritesMenuAdapter
											.notifyDataSetChanged();
									setFavouritesButtonStatus(webview.getUrl());

								}
							}).setNegativeButton("Cancel", null).show();
		}
	}

	/**
	 * Refuses a URL already bookmarked; otherwise opens a naming dialog prefilled from the page
	 * title.
	 */
	private void addCurrentPageToFavourites() {
		final String url = webview.getUrl();
		final String name = webview.getTitle();
		int selectedNavigationIndex;
		boolean found = false;
		int i = 0;
		while (!found && i < favourites.size()) {
			if (favourites.get(i).getUrl().equals(url)) {
				found = true;
				Toast.makeText(this, "This page is already in Favourites",
						Toast.LENGTH_LONG).show();
				break;
			} else {
				i++;
			}
		}

		if (!found) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View dialogContentView = inflater.inflate(
					R.layout.dialog_new_favourite, null);
			builder.setTitle("Add Bookmark").setView(dialogContentView);

			final AlertDialog addFavDialog = builder.create();
			final EditText bookmarkName = (EditText) dialogContentView
					.findViewById(R.id.dialog_favourite_name_edittext);
			final Button okButton = (Button) dialogContentView
					.findViewById(R.id.dialog_favourite_ok_button);
			final Button cancelButton = (Button) dialogContentView
					.findViewById(R.id.dialog_favourite_cancel_button);

			selectedNavigationIndex = activity.getSupportActionBar()
					.getSelectedNavigationIndex();
			// When a module item is selected, its code is moved to the front of the default name:
			// with code ABC123 and title Week 2 ABC123 forum the code is removed and prefixed,
			// giving ABC123-Week 2  forum. Titles already starting with the code and the first and
			// last items keep the title as it is.
			if (!(selectedNavigationIndex == 0 || selectedNavigationIndex == courseDetails
					.size() - 1)) {
				String course = courseDetails.get(selectedNavigationIndex)
						.getCode();

				if (!name.startsWith(course)) {
					String processedTitle = name.replace(course, "");
					processedTitle = course + "-" + processedTitle;
					bookmarkName.setText(processedTitle);
				} else {
					bookmarkName.setText(name);
				}

			} else {
				bookmarkName.setText(name);
			}

			class FavButtonListener implements android.view.View.OnClickListener {
				@Override
				public void onClick(android.view.View button) {
					// On OK the bookmark is added, sorted and saved, and its sorted position is
					// looked up so the adapter can highlight it before the list refreshes.
					if (button == okButton) {
						favourites.add(new FavouritesItem(bookmarkName.getText()
								.toString(), url));
						Collections.sort(favourites);
						saveFavourites();
						int additionPosition = favouritesMenuAdapter
								.getUrlPosition(url);

						favouritesMenuAdapter.setNewAddition(additionPosition);
						favouritesMenuAdapter.refreshData(favourites);
						favouritesMenuAdapter.notifyDataSetChanged();
						setFavouritesButtonStatus(url);
						addFavDialog.dismiss();

						// If the new item is off-screen the list scrolls so it sits near the
						// middle: with items 0 to 6 visible and the new one at 10, distance is 3
						// and the selection becomes 10 - 2 = 8. The menu then opens at full width
						// for 1.5 s.
						if (favouritesMenu.getFirstVisiblePosition() > additionPosition
								|| favouritesMenu.getLastVisiblePosition() < additionPosition) {
							int distance = (favouritesMenu
									.getLastVisiblePosition() - favouritesMenu
									.getFirstVisiblePosition())
									/ 2;

							int selectedItem = additionPosition - (distance - 1);
							favouritesMenu.setSelection(selectedItem);
						}

						peekSlideMenu(0, 1500, behindWidth, null);
						Toast.makeText(MainActivity.this, "Bookmark saved",
								Toast.LENGTH_LONG).show();
					}

					if (button == cancelButton) {
						addFavDialog.dismiss();
					}
				}
			}

			FavButtonListener buttonListener = new FavButtonListener();

			okButton.setOnClickListener(buttonListener);
			cancelButton.setOnClickListener(buttonListener);
			addFavDialog.show();
			bookmarkName.requestFocus();
			bookmarkName.setSelection(bookmarkName.getText().length());
			addFavDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		}

	}

	/**
	 * The bookmark action toggles: delete when the current page is bookmarked, add otherwise.
	 */
	private void favouriteMenuOptionClicked() {
		if (pageIsFavourite) {
			deleteFavourite(webview.getUrl());
		} else {
			addCurrentPageToFavourites();
		}
	}

	/**
	 * True only while the editor shows the subject field; once clearDialogReferences runs, the
	 * null check makes it false.
	 */
	private boolean isNewTopic() {
		return forumReplyNewThreadSubjectText != null &&
				forumReplyNewThreadSubjectText.getVisibility() == View.VISIBLE;
	}

	/**
	 * use the correct method of capturing HTML from website for pre and post
	 * Kitkat devices
	 */
	private void injectJavascriptForGetCourseLinks() {
		// On KitKat and later the page HTML comes back as a JSON-quoted string, so escaped angle
		// brackets are turned back into < and >, escaped newlines and escaped quotes are dropped,
		// and the result goes straight to getCourseLinks. Older versions ask the page to pass its
		// HTML to the bridge instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webview.evaluateJavascript(
					"javascript: (function(){return (document.getElementsByTagName('html')[0].innerHTML)})();",
					new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String html) {
							html = html.replace("\\u003C", "<");
							html = html.replace("\\u003E", ">");
							html = html.replace("\\\\n", "");
							html = html.replace("\\\"", "");
							new MyJavaScriptInterface(MainActivity.this)
									.getCourseLinks(html);
						}
					}
			);
		} else {
			webview.loadUrl("javascript:window.HtmlViewer.getCourseLinks('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		}
	}
}
