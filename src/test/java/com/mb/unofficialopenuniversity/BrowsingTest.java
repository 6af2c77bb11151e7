/*
 * Drives MainActivity's browsing features under Robolectric: options menu pages and controls, the
 * desktop and mobile toggle, sharing, find, routing of links and load errors, the forum editor
 * dialog fed through the page's JavaScript interface, the loading dialog for post pages, forum
 * thread expansion and orientation changes. RecordingWebView records what the WebView is asked to
 * load, evaluate, reload or go back to, and each test starts a signed-in Student.
 */
package com.mb.unofficialopenuniversity;

import static com.mb.unofficialopenuniversity.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Browsing the site and the forum editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BrowsingTest {

	/**
	 * Forum pages: editpost.php pages under it bring up the editor, and discuss.php links are
	 * rewritten to open expanded.
	 */
	static final String FORUM = "https://learn2.open.ac.uk/mod/forumng/";

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * The object registered on the WebView under the name HtmlViewer; calling its methods stands
	 * for what the page's scripts call.
	 */
	private static MainActivity.MyJavaScriptInterface page(MainActivity main) {
		return (MainActivity.MyJavaScriptInterface) web(main).getJavascriptInterface(
				"HtmlViewer");
	}

	@Test
	public void menuPagesAndControls() {
		MainActivity main = start("Student");
		// Parallel arrays: clicking items[i] must load HOME plus pages[i].
		int[] items = { R.id.profile, R.id.study, R.id.community, R.id.helpcentre };
		String[] pages = { "profile.aspx", "study.aspx", "oulife.aspx", "help.aspx" };
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(HOME + pages[i], main.webview.getUrl());
		}
		shadowOf(main).clickMenuItem(R.id.refresh_option_item);
		assertEquals(1, web(main).getReloadInvocations());

		// Two history entries give goBack somewhere to go.
		web(main).pushEntryToHistory(HOME);
		web(main).pushEntryToHistory(HOME + "help.aspx");
		// While a page is loading the Stop item shows and Home does not go back; once
		// onPageFinished hides Stop, Home goes back once.
		client(main).onPageStarted(main.webview, HOME + "help.aspx", null);
		MenuItem stop = (MenuItem) field(main, "stop");
		assertTrue(stop.isVisible());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(0, web(main).getGoBackInvocations());
		client(main).onPageFinished(main.webview, HOME + "help.aspx");
		assertFalse(stop.isVisible());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(1, web(main).getGoBackInvocations());

		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
		// Exit both finishes the activity and starts an intent for the home screen.
		assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void desktopViewSwitchesOnAndOff() {
		MainActivity main = start("Student");
		shadowOf(main).clickMenuItem(R.id.desktop_view);
		// The same item toggles: the first click evaluates ou_desktop(), the second ou_mobile().
		assertEquals("javascript:ou_desktop()", web(main).getLastEvaluatedJavascript());
		shadowOf(main).clickMenuItem(R.id.desktop_view);
		assertEquals("javascript:ou_mobile()", web(main).getLastEvaluatedJavascript());
	}

	@Test
	public void shareSendsThePageLink() {
		MainActivity main = start("Student");
		shadowOf(main).clickMenuItem(R.id.share);
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Nothing else has loaded, so the shared link is HOME, the start page.
		assertEquals(HOME, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void findInPageOpensTheWebViewsFinder() {
		MainActivity main = start("Student");
		shadowOf(main).clickMenuItem(R.id.search);
		assertEquals("", web(main).found);
	}

	@Test
	public void otherSitesOpenOutsideSitePagesAreTidiedErrorsShown() {
		MainActivity main = start("Student");
		// A host outside the site returns true and goes to an outside ACTION_VIEW intent, while
		// the WebView stays on HOME.
		assertTrue(client(main).shouldOverrideUrlLoading(main.webview,
				"https://www.example.org/news"));
		assertEquals(Uri.parse("https://www.example.org/news"), next().getData());
		assertEquals(HOME, main.webview.getUrl());

		// The script hiding the element with id ou-org-header runs both when a page starts and
		// again when it finishes; clearing the recorded scripts between the two proves the second
		// run.
		String hideHeader = "javascript:var pageElement = document.getElementById('ou-org-header');"
				+ "if(pageElement != null){pageElement.style.display='none';}";
		client(main).onPageStarted(main.webview, HOME, null);
		assertTrue(web(main).scripts.contains(hideHeader));
		web(main).scripts.clear();
		client(main).onPageFinished(main.webview, HOME);
		assertTrue(web(main).scripts.contains(hideHeader));

		// A failed load replaces the page with loadData text that starts with "Error: " and the
		// description, plus a Reload button.
		client(main).onReceivedError(main.webview, -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
		String error = web(main).getLastLoadData().data;
		assertTrue(error.startsWith("Error: net::ERR_NAME_NOT_RESOLVED"));
		assertTrue(error.contains("value=\"Reload\""));
	}

	@Test
	public void replyEditorShowsThePostAndSubmitsTheTypedText() {
		MainActivity main = start("Student");
		main.webview.loadUrl(FORUM + "editpost.php?replyto=77");
		// Order of the reply flow: the page asks for the dialog, then supplies the author HTML,
		// title and post text, and idle steps let posted and delayed work run. The author link is
		// reduced to "Ann Lee" and each <br> becomes a blank line.
		page(main).showForumReplyDialog("");
		idle(0);
		page(main).getForumPostAuthor("<a href=\"/user/view.php?id=3\">Ann Lee</a>");
		page(main).getForumPostTitle("Week 3");
		page(main).getForumPostText("First line<br>Second line");
		idle(100);
		idle(600);
		Dialog editor = ShadowDialog.getLatestDialog();
		assertTrue(editor.isShowing());
		assertEquals("Ann Lee wrote:", text(editor, R.id.forum_reply_author));
		assertEquals("Reply to post: Week 3", text(editor, R.id.forum_reply_title));
		assertEquals("First line\n\nSecond line", text(editor, R.id.forum_reply_text));

		View submit = editor.findViewById(R.id.button_full_screen_edit_submit);
		// Submit stays disabled until the text field holds text.
		assertFalse(submit.isEnabled());
		((EditText) editor.findViewById(R.id.full_screen_text_field)).setText("a\nb\\c'd");
		assertTrue(submit.isEnabled());
		submit.performClick();
		String script = web(main).getLastEvaluatedJavascript();
		// The typed text is escaped before going into a single-quoted script: newline, backslash
		// and quote become ##n##, ##slash## and ##single_quote##, so "a\nb\\c'd" reads
		// 'a##n##b##slash##c##single_quote##d'.
		assertTrue(script.contains("var text = 'a##n##b##slash##c##single_quote##d';"));
		assertTrue(script.contains("document.getElementById('id_submitbutton').click()"));
		assertFalse(editor.isShowing());
		idle(600);
	}

	@Test
	public void newDiscussionNeedsSubjectAndCancelGoesBack() {
		// A new discussion page, editpost.php?forum=9, has a subject field: Save Draft stays
		// disabled with body text alone and turns on once a subject is typed.
		MainActivity main = start("Student");
		web(main).pushEntryToHistory(FORUM + "view.php?id=9");
		web(main).pushEntryToHistory(FORUM + "editpost.php?forum=9");
		main.webview.loadUrl(FORUM + "editpost.php?forum=9");
		page(main).showForumReplyDialog("");
		idle(0);
		idle(600);
		Dialog editor = ShadowDialog.getLatestDialog();
		View save = editor.findViewById(R.id.button_full_screen_edit_save_draft);
		((EditText) editor.findViewById(R.id.full_screen_text_field)).setText("Hello");
		assertFalse(save.isEnabled());
		((EditText) editor.findViewById(R.id.full_screen_edit_new_thread_subject_field))
				.setText("Topic");
		assertTrue(save.isEnabled());
		save.performClick();
		String script = web(main).getLastEvaluatedJavascript();
		assertTrue(script.contains("document.getElementById('id_subject').value = subject;"));
		assertTrue(script.contains("var subject = 'Topic';"));
		assertTrue(script.contains("document.getElementById('id_savedraft').click()"));

		idle(600);
		// Cancel in a second editor goes back once, towards the forum's view.php page pushed
		// first.
		page(main).showForumReplyDialog("");
		idle(0);
		idle(600);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_full_screen_edit_cancel)
				.performClick();
		assertEquals(1, web(main).getGoBackInvocations());
		idle(600);
	}

	@Test
	public void loadingDialogShowsProgressUntilThePostPageLoads() {
		MainActivity main = start("Student");
		String post = FORUM + "editpost.php?reply=77";
		// Starting to load an editpost.php page opens a loading dialog whose bar follows
		// onProgressChanged, here 60; 300 ms after onPageFinished it is closed.
		client(main).onPageStarted(main.webview, post, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		web(main).getWebChromeClient().onProgressChanged(main.webview, 60);
		idle(0);
		assertEquals(60, ((ProgressBar) loading.findViewById(R.id.forumPostLoadingProgress))
				.getProgress());
		client(main).onPageFinished(main.webview, post);
		idle(300);
		assertFalse(loading.isShowing());
	}

	@Test
	public void forumThreadsOpenExpanded() {
		MainActivity main = start("Student");
		client(main).shouldOverrideUrlLoading(main.webview, FORUM + "discuss.php?d=5");
		// discuss.php links get &expand=1, and an existing &collapse=1 is replaced rather than
		// kept, as the d=6 case shows.
		assertEquals(FORUM + "discuss.php?d=5&expand=1", main.webview.getUrl());
		client(main).shouldOverrideUrlLoading(main.webview, FORUM + "discuss.php?d=6&collapse=1");
		assertEquals(FORUM + "discuss.php?d=6&expand=1", main.webview.getUrl());
	}

	@Test
	public void turningKeepsThePageAndLaysOutTabsOrList() {
		MainActivity main = start("Student", m250());
		WebView webview = main.webview;
		// Turning to landscape keeps the same WebView object and URL, attached to the new layout,
		// and switches to tabs: Home, M250 and Previous make three. Back in portrait the
		// navigation is a list again and the favourites list is in the layout.
		RuntimeEnvironment.setQualifiers("+land");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		assertSame(webview, main.webview);
		assertEquals(HOME, main.webview.getUrl());
		assertNotNull(main.webview.getParent());
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, main.getSupportActionBar().getNavigationMode());
		assertEquals(3, main.getSupportActionBar().getTabCount());

		RuntimeEnvironment.setQualifiers("+port");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, main.getSupportActionBar().getNavigationMode());
		assertNotNull(main.findViewById(R.id.favouritesListView));
	}
}
