package com.mb.unofficialopenuniversity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The bookmarks of the sliding menu: a row a bookmark, showing its name; the
 * bookmark just added stands out.
 */
public class SlideMenuItemAdapter extends BaseAdapter {

	private final Context context;
	private ArrayList<FavouritesItem> items;
	private int newAddition = -1;

	public SlideMenuItemAdapter(Context context, ArrayList<FavouritesItem> items) {
		this.context = context;
		this.items = items;
	}

	public void refreshData(ArrayList<FavouritesItem> items) {
		this.items = items;
	}

	/** The row of the bookmark with that URL, or -1. */
	public int getUrlPosition(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUrl().equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** Marks the row just added (-1: none). */
	public void setNewAddition(int position) {
		newAddition = position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FavouritesItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(
						android.R.layout.simple_list_item_1, parent, false));
		view.setText(items.get(position).getName());
		view.setBackgroundColor(position == newAddition ? context
				.getResources().getColor(R.color.DarkGray) : Color.TRANSPARENT);
		return view;
	}
}
