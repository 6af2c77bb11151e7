/*
 * Runs the app headless under Robolectric from a plain main method and prints what the screen
 * reached shows. main passes its arguments into the sandbox through a system property and runs
 * launch() as a JUnit test; launch() starts the package's launch activity, follows any activity it
 * starts, optionally fills in and submits the login form, then prints either MainActivity's tabs
 * or list entries with its WebView URL, or the visible texts of any other screen. The process
 * exits with 0 when the test passed and 1 otherwise.
 */
package com.mb.unofficialopenuniversity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, the way the phone's launcher
 * does, and prints what shows. Given a user name, password and role it signs
 * in through LoginActivity first.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		// Robolectric loads this class again in its sandbox: the arguments
		// cross over as a system property
		System.setProperty("launcher.args", String.join("\n", args));
		// JUnitCore returns a Result rather than throwing, so failures are printed from it and
		// turned into the exit status.
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() {
		// With no arguments the property is "" and split gives a one-element array, so the sign-in
		// steps below are skipped.
		String[] args = System.getProperty("launcher.args", "").split("\n");
		Context context = RuntimeEnvironment.getApplication();
		Activity shown = start(context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName()));
		// If the launch activity started another one while being set up, that one becomes the
		// screen shown.
		Intent next = shadowOf(shown).getNextStartedActivity();
		if (next != null) {
			shown = start(next);
			// Exactly three arguments, user name, password and role, are needed; any role other
			// than "Tutor" clicks the student button.
			if (args.length == 3) {
				((EditText) shown.findViewById(R.id.login_username)).setText(args[0]);
				((EditText) shown.findViewById(R.id.login_password)).setText(args[1]);
				shown.findViewById(args[2].equals("Tutor") ? R.id.login_tutor
						: R.id.login_student).performClick();
				shown.findViewById(R.id.login_sign_in).performClick();
				next = shadowOf(shown).getNextStartedActivity();
				if (next != null) {
					shown = start(next);
				}
			}
		}
		System.out.println("Shown: " + shown.getClass().getSimpleName() + " \""
				+ shown.getTitle() + "\"");
		if (shown instanceof MainActivity) {
			MainActivity main = (MainActivity) shown;
			ActionBar bar = main.getSupportActionBar();
			StringBuilder entries = new StringBuilder();
			// Tabs print by their labels; in list mode the Spinner is found by walking the decor
			// view, and each entry is rendered with getDropDownView so code and title both appear.
			if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
				for (int i = 0; i < bar.getTabCount(); i++) {
					entries.append(" [").append(bar.getTabAt(i).getText()).append("]");
				}
				System.out.println("Tabs:" + entries);
			} else {
				Spinner list = find(main.getWindow().getDecorView(), Spinner.class);
				for (int i = 0; i < list.getCount(); i++) {
					entries.append(" [").append(
							texts(list.getAdapter().getDropDownView(i, null, list)))
							.append("]");
				}
				System.out.println("List:" + entries);
			}
			System.out.println("WebView loaded: " + main.webview.getUrl());
		} else {
			System.out.println("Fields:" + texts(shown.getWindow().getDecorView()));
		}
	}

	/**
	 * The intent's component names the class; setup() takes the activity through create, start and
	 * resume and makes it visible.
	 */
	private static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(
					intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Depth-first search that returns the first view of the type, or null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts, or hints where empty, of the visible TextViews under view. */
	private static String texts(View view) {
		// A hidden view drops its whole subtree. Each non-empty text gets a leading space, so two
		// fields give " name password" style output.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText()
					: text.getHint();
			return shown == null || shown.length() == 0 ? "" : " " + shown;
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
