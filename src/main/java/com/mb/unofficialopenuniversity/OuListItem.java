package com.mb.unofficialopenuniversity;

/**
 * An entry of the action bar's list navigation.
 */
public class OuListItem {

	final String code;
	final String title;
	final String link;

	public OuListItem(String code, String title, String link) {
		this.code = code;
		this.title = title;
		this.link = link;
	}
}
