package com.mb.unofficialopenuniversity;

/**
 * A module shortcut: its tab's code, its title, its page and the id that its
 * pages' URLs hold.
 */
public class OuModule {

	private final String code;
	private final String title;
	private String link;
	private String id;

	/** position: the entry's key in the map that holds it */
	public OuModule(String code, String title, String link, String id,
			int position) {
		this.code = code;
		this.title = title;
		this.link = link;
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
