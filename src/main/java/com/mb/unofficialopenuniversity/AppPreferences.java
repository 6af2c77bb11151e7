package com.mb.unofficialopenuniversity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The app's settings: the user, the role and the module shortcuts.
 */
public class AppPreferences {

	private static final String PREFS_NAME = "AppPreferences";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_LOGIN_TYPE = "loginType";
	private static final String KEY_MODULE_COUNT = "moduleCount";

	private final SharedPreferences prefs;

	public AppPreferences(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getUsername() {
		return prefs.getString(KEY_USERNAME, "");
	}

	public void setUsername(String username) {
		prefs.edit().putString(KEY_USERNAME, username).commit();
	}

	public String getPassword() {
		return prefs.getString(KEY_PASSWORD, "");
	}

	public void setPassword(String password) {
		prefs.edit().putString(KEY_PASSWORD, password).commit();
	}

	/** "Student" or "Tutor" */
	public String getLoginType() {
		return prefs.getString(KEY_LOGIN_TYPE, "Student");
	}

	public void setLoginType(String loginType) {
		prefs.edit().putString(KEY_LOGIN_TYPE, loginType).commit();
	}

	/**
	 * The entries of the tabs and list, keyed 0 to n-1: the role's home
	 * pages, the saved modules, then the previous study page.
	 */
	public SortedMap<Integer, OuModule> getCourseDetails() {
		SortedMap<Integer, OuModule> details = new TreeMap<Integer, OuModule>();
		// the fixed entries' ids hold a space, so that no site URL holds them
		if (getLoginType().equals("Tutor")) {
			add(details, "Tutor", "Tutor Home",
					"https://msds.open.ac.uk/tutorhome/", "fixed tutor");
		}
		add(details, "Home", "Student Home", "https://msds.open.ac.uk/students/",
				"fixed home");
		int count = prefs.getInt(KEY_MODULE_COUNT, 0);
		for (int i = 0; i < count; i++) {
			add(details, prefs.getString("code" + i, ""),
					prefs.getString("title" + i, ""),
					prefs.getString("link" + i, ""), prefs.getString("id" + i, ""));
		}
		add(details, "Previous", "Previous Study",
				"https://msds.open.ac.uk/students/study.aspx?previous=yes",
				"fixed previous");
		return details;
	}

	private static void add(SortedMap<Integer, OuModule> details, String code,
			String title, String link, String id) {
		int position = details.size();
		details.put(position, new OuModule(code, title, link, id, position));
	}

	/** Saves the modules, in their key order. */
	public void setCourseDetails(SortedMap<Integer, OuModule> modules) {
		SharedPreferences.Editor editor = prefs.edit();
		int i = 0;
		for (OuModule module : modules.values()) {
			editor.putString("code" + i, module.getCode());
			editor.putString("title" + i, module.getTitle());
			editor.putString("link" + i, module.getLink());
			editor.putString("id" + i, module.getId());
			i++;
		}
		editor.putInt(KEY_MODULE_COUNT, i).commit();
	}

	/** Sign-out: the user, the role and the modules all go. */
	public void clearAllPrefs() {
		prefs.edit().clear().commit();
	}
}
