/*
 * Checks MainActivity's bookmarks under Robolectric: adding one from the options menu with a
 * proposed name, their sorted rows in the sliding menu, keeping them for a new MainActivity,
 * opening and deleting them, and the label that peeks out at start. Pages are reached by passing
 * URLs to the WebViewClient's shouldOverrideUrlLoading, and private fields are read with field().
 */
package com.mb.unofficialopenuniversity;

import static com.mb.unofficialopenuniversity.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Bookmarks in the sliding menu and in favourites.dat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BookmarksTest {

	static final String MODULE_PAGE = "https://learn2.open.ac.uk/mod/page/view.php?id=1001";
	static final String PROFILE = HOME + "profile.aspx";

	/**
	 * Navigates to url as a link would, opens the add dialog, confirms the proposed name unchanged
	 * and returns that name.
	 */
	private static String bookmark(MainActivity main, String url) {
		client(main).shouldOverrideUrlLoading(main.webview, url);
		shadowOf(main).clickMenuItem(R.id.favourite_option_item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String offered = ((EditText) dialog
				.findViewById(R.id.dialog_favourite_name_edittext)).getText().toString();
		dialog.findViewById(R.id.dialog_favourite_ok_button).performClick();
		return offered;
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.favouritesListView);
	}

	/**
	 * Renders the row through the list's own adapter to read its label.
	 */
	private static String row(MainActivity main, int position) {
		return ((TextView) list(main).getAdapter().getView(position, null, list(main)))
				.getText().toString();
	}

	/**
	 * The favourite menu item's title reads Add Bookmark or Remove Bookmark, depending on whether
	 * the current page is bookmarked.
	 */
	private static String bookmarkTitle(MainActivity main) {
		return ((MenuItem) field(main, "favouriteMenuItem")).getTitle().toString();
	}

	@Test
	public void bookmarksAreAddedSortedKeptOpenedAndDeleted() {
		MainActivity main = start("Student", m250());
		// the Previous entry is no module: its page's name is offered as it is
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle(0);
		shadowOf(main).clickMenuItem(R.id.favourite_option_item);
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(HOME + "study.aspx?previous=yes", ((EditText) previous
				.findViewById(R.id.dialog_favourite_name_edittext)).getText().toString());
		previous.findViewById(R.id.dialog_favourite_cancel_button).performClick();

		// On a module's page the proposed name is the module code and a dash before the URL.
		assertEquals("M250-" + MODULE_PAGE, bookmark(main, MODULE_PAGE));
		assertEquals("Remove Bookmark", bookmarkTitle(main));
		assertEquals(PROFILE, bookmark(main, PROFILE));
		assertEquals(2, list(main).getAdapter().getCount());
		// FavouritesItem compares names ignoring case, and "h" of "https..." sorts before "m" of
		// "M250-...", so PROFILE is row 0.
		assertEquals(PROFILE, row(main, 0));
		assertEquals("M250-" + MODULE_PAGE, row(main, 1));

		// A new MainActivity shows the same two rows, so bookmarks outlive the activity that added
		// them.
		MainActivity restarted = start(MainActivity.class, null);
		assertEquals(2, list(restarted).getAdapter().getCount());
		assertEquals(PROFILE, row(restarted, 0));

		// Opening the M250 bookmark loads its URL and selects navigation index 1, the M250 entry.
		list(restarted).performItemClick(null, 1, 1);
		assertEquals(MODULE_PAGE, restarted.webview.getUrl());
		assertEquals(1, restarted.getSupportActionBar().getSelectedNavigationIndex());

		list(restarted).getOnItemLongClickListener().onItemLongClick(list(restarted),
				null, 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(1, list(restarted).getAdapter().getCount());
		// Deleting the bookmark of the page on screen turns the menu title back to Add Bookmark.
		assertEquals("Add Bookmark", bookmarkTitle(restarted));

		// a bookmarked page reached without a link: adding it only says so
		client(restarted).shouldOverrideUrlLoading(restarted.webview, HOME + "study.aspx");
		// The Profile menu item loads PROFILE, still bookmarked as row 0, without a link; adding
		// it again only shows a toast and the row count stays 1.
		shadowOf(restarted).clickMenuItem(R.id.profile);
		shadowOf(restarted).clickMenuItem(R.id.favourite_option_item);
		assertEquals("This page is already in Favourites", toast());
		assertEquals(1, list(restarted).getAdapter().getCount());
	}

	@Test
	public void withNoBookmarksTheMenuPeeksAtStart() {
		MainActivity main = start("Student");
		TextView peek = (TextView) main.findViewById(R.id.menu_peek_label);
		// After 1 s the label, BOOKMARKS spelt one letter a line, shows and the list is hidden;
		// 2.5 s later they have swapped back.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, peek.getVisibility());
		assertEquals("B\nO\nO\nK\nM\nA\nR\nK\nS", peek.getText().toString());
		assertEquals(View.GONE, list(main).getVisibility());
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, peek.getVisibility());
		assertEquals(View.VISIBLE, list(main).getVisibility());
	}
}
