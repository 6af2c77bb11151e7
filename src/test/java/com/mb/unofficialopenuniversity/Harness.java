/*
 * Builds Robolectric fixtures for the app's activity tests. It writes a user and modules into
 * AppPreferences, starts activities through their lifecycle, and drains the main looper so the
 * work they posted has run before any assertion. Accessors reach the RecordingWebView shadow
 * behind MainActivity's webview, the next started intent, the latest toast and private fields.
 * start(role, ...) writes preferences before the activity is built, so the activity finds them
 * when it starts.
 */
package com.mb.unofficialopenuniversity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.util.SortedMap;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** Starts the app's activities as Android does, with a saved user. */
final class Harness {

	static final String HOME = "https://msds.open.ac.uk/students/";

	static AppPreferences prefs() {
		return new AppPreferences(RuntimeEnvironment.getApplication());
	}

	static OuModule m250() {
		return new OuModule("M250", "Object-oriented Java",
				"https://learn2.open.ac.uk/course/view.php?id=1001", "1001", 1);
	}

	static OuModule tm470() {
		return new OuModule("TM470", "Project",
				"https://learn2.open.ac.uk/course/view.php?id=2002", "2002", 2);
	}

	static MainActivity start(String role, OuModule... modules) {
		AppPreferences prefs = prefs();
		prefs.setUsername("jdoe");
		prefs.setPassword("secret");
		prefs.setLoginType(role);
		SortedMap<Integer, OuModule> saved = new TreeMap<Integer, OuModule>();
		for (OuModule module : modules) {
			// Keys start at 1 and follow argument order, so start("Student", m250(), tm470())
			// saves m250 under 1 and tm470 under 2.
			saved.put(saved.size() + 1, module);
		}
		prefs.setCourseDetails(saved);
		return start(MainActivity.class, null);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs create, start, resume and visible; idle(0) then runs what those steps
		// posted.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(0);
		return activity;
	}

	static RecordingWebView web(MainActivity activity) {
		// The cast holds only where the test class registers RecordingWebView as WebView's shadow,
		// as SignInTest's @Config does.
		return Shadow.extract(activity.webview);
	}

	static WebViewClient client(MainActivity activity) {
		return web(activity).getWebViewClient();
	}

	/** Lets the app's own threads run, then what they posted. */
	static void idle(long millis) {
		try {
			// The sleep gives background threads time to post before the looper is drained; an
			// interrupt fails the test.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next() {
		// Each call consumes one started intent, so tests also call this just to discard one; null
		// when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField searches only the runtime class, not its superclasses; an unknown
			// name fails the test.
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
