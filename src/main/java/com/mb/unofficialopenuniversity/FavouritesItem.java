package com.mb.unofficialopenuniversity;

import java.io.Serializable;

/**
 * A bookmark: its name and page. Bookmarks sort by name, ignoring case.
 */
public class FavouritesItem implements Serializable, Comparable<FavouritesItem> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String url;

	public FavouritesItem(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int compareTo(FavouritesItem other) {
		return name.compareToIgnoreCase(other.name);
	}
}
