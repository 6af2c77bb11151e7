/*
 * Drives LoginActivity and MainActivity under Robolectric with the recording WebView shadow. Each
 * test sets or clears the user in AppPreferences and starts an activity. It then calls the
 * WebViewClient directly with site URLs and checks preferences, posted form bodies, toasts and
 * which activity was started next.
 */
package com.mb.unofficialopenuniversity;

import static com.mb.unofficialopenuniversity.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.util.SortedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, the site's sign-on, module shortcuts and switching, sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SignInTest {

	@Test
	public void newUserSignsInThroughLoginActivity() {
		// With no saved user, starting MainActivity leads to a LoginActivity intent.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		LoginActivity activity = start(LoginActivity.class, login);
		((EditText) activity.findViewById(R.id.login_username)).setText("jdoe");
		activity.findViewById(R.id.login_sign_in).performClick();
		// A missing password gives a toast, saves nothing and starts no activity.
		assertEquals("Please enter your user name and password", toast());
		assertEquals("", prefs().getUsername());
		assertNull(next());

		((EditText) activity.findViewById(R.id.login_password)).setText("secret");
		// Choosing tutor makes the saved login type "Tutor".
		activity.findViewById(R.id.login_tutor).performClick();
		activity.findViewById(R.id.login_sign_in).performClick();
		assertEquals("jdoe", prefs().getUsername());
		assertEquals("Tutor", prefs().getLoginType());

		MainActivity main = start(MainActivity.class, next());
		assertEquals("https://msds.open.ac.uk/tutorhome/", main.webview.getUrl());
		assertEquals(3, main.getSupportActionBar().getNavigationItemCount());
		// the site lands a tutor on the student page first
		main.webview.loadUrl(HOME);
		// Robolectric does not call the client itself, so the test calls onPageFinished to trigger
		// the redirect.
		client(main).onPageFinished(main.webview, HOME);
		assertEquals("https://msds.open.ac.uk/tutorhome/", main.webview.getUrl());
	}

	@Test
	public void siteSignOnPostsTheSavedUserAndSignsOutOnErrors() {
		prefs().setUsername("jdoe");
		// The '@' and the space check form-encoding: '@' becomes %40 and the space becomes +.
		prefs().setPassword("p@ss w0rd");
		MainActivity main = start(MainActivity.class, null);
		String signOn = "https://msds.open.ac.uk/signon/SAMS001_Default.aspx?URL=" + HOME;
		client(main).shouldOverrideUrlLoading(main.webview, signOn);
		// The expected text is the post target, then a space, then the body, matching
		// RecordingWebView's format; the intercepted sign-on URL is passed on as the URL
		// parameter.
		assertEquals("https://msds.open.ac.uk/signon/SAMS001A.aspx?URL=" + signOn
				+ " Username=jdoe&Password=p%40ss+w0rd", web(main).posted.get(0));

		String retry = "https://msds.open.ac.uk/signon/SAMSError.aspx?ERR=SAMS003";
		// This error page gets the same credentials posted again instead of a sign-out.
		client(main).shouldOverrideUrlLoading(main.webview, retry);
		assertEquals(retry + " Username=jdoe&Password=p%40ss+w0rd", web(main).posted.get(1));

		String incorrect = "Your username or password are incorrect. Please try again or reset your password online";
		// Each row is a URL and the toast it should raise, with null meaning no toast.
		String[][] signOuts = {
				{ "https://msds.open.ac.uk/signon/SAMSError.aspx?ERR=SAMS002", incorrect },
				{ "https://msds.open.ac.uk/signon/samsoff.aspx", null },
				{ "https://msds.open.ac.uk/students/?CODE=E02&URL=x",
						"Access Denied - Try logging in as a Student" } };
		for (String[] signOut : signOuts) {
			// Each loop starts a fresh activity with a saved user, since the previous loop signed
			// out; next() drops any intent left over so the later check sees only the sign-out's.
			main = start("Student");
			next();
			// Clearing toasts keeps an earlier toast from passing the null case.
			ShadowToast.reset();
			client(main).shouldOverrideUrlLoading(main.webview, signOut[0]);
			assertEquals(signOut[1], toast());
			assertEquals("", prefs().getUsername());
			assertEquals(LoginActivity.class.getName(), next().getComponent()
					.getClassName());
		}
	}

	@Test
	public void studentHomeModulesBecomeShortcuts() {
		MainActivity main = start("Student");
		client(main).onPageFinished(main.webview, HOME);
		String html = "<head></head><body><h2><a href=\\\"/module.aspx?c=M250\\\">"
				+ "M250 Object-oriented Java</a></h2><h2><a href=\\\"/module.aspx?c=TM470\\\">"
				+ "TM470 Project</a></h2><a href=\\\"https://learn2.open.ac.uk/course/view.php?id=1001\\\">"
				+ "M250 forum</a></body>";
		// The index picks the callback that belongs to the page-source script.
		int index = web(main).scripts.indexOf(
				"javascript: (function(){return (document.getElementsByTagName('html')[0].innerHTML)})();");
		web(main).callbacks.get(index).onReceiveValue(
				"\"" + html.replace("<", "\\u003C") + "\"");

		assertEquals("Updating module shortcuts...", toast());
		SortedMap<Integer, OuModule> saved = prefs().getCourseDetails();
		// Four entries: M250 takes its link and id from the later anchor whose text starts with
		// its code; TM470, with no such anchor, keeps its module page made absolute against the
		// site; "Previous" is third.
		assertEquals(4, saved.size());
		assertEquals("M250", saved.get(1).getCode());
		assertEquals("Object-oriented Java", saved.get(1).getTitle());
		assertEquals("1001", saved.get(1).getId());
		assertEquals("https://learn2.open.ac.uk/course/view.php?id=1001", saved.get(1).getLink());
		assertEquals("https://msds.open.ac.uk/module.aspx?c=TM470", saved.get(2).getLink());
		assertEquals("Previous", saved.get(3).getCode());

		// Updating the shortcuts starts MainActivity again, and the new one shows all four
		// entries.
		MainActivity reloaded = start(MainActivity.class, next());
		assertEquals(4, reloaded.getSupportActionBar().getNavigationItemCount());
	}

	@Test
	public void pickingAnEntryLoadsItAndAModulePageSelectsIt() {
		MainActivity main = start("Student", m250(), tm470());
		// Navigation index 2 lines up with saved key 2, tm470.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle(0);
		assertEquals(tm470().getLink(), main.webview.getUrl());

		// The id 1001 in this URL matches m250's id, so index 1 is selected.
		client(main).shouldOverrideUrlLoading(main.webview,
				"https://learn2.open.ac.uk/mod/forumng/view.php?id=1001");
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void signOutClearsUserCookiesAndSettings() {
		MainActivity main = start("Tutor", m250());
		// A cookie is set so that its removal by sign-out can be checked.
		CookieManager.getInstance().setCookie(HOME, "session=1");
		shadowOf(main).clickMenuItem(R.id.logout);
		assertEquals("", prefs().getUsername());
		assertEquals("Student", prefs().getLoginType());
		// Sign-out resets the login type to "Student" and leaves two saved entries in place of the
		// one module.
		assertEquals(2, prefs().getCourseDetails().size());
		assertNull(CookieManager.getInstance().getCookie(HOME));
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
