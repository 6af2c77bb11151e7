/*
 * Feeds an array of OuListItem to the action bar's list navigation. The closed spinner shows only
 * the code through simple_spinner_item; the opened list uses simple_list_item_2 for the code with
 * the title beneath it. Each row's id is its position.
 */
package com.mb.unofficialopenuniversity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The action bar's list navigation: each entry shows its module code, and in
 * the drop-down the code with the module's title under it.
 */
public class MyAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final OuListItem[] items;

	public MyAdapter(Context context, OuListItem[] items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public OuListItem getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids match entries only while the array is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is only relabelled, not inflated again.
		View view = convertView != null ? convertView : inflater.inflate(
				android.R.layout.simple_spinner_item, parent, false);
		((TextView) view.findViewById(android.R.id.text1))
				.setText(items[position].code);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(
				android.R.layout.simple_list_item_2, parent, false);
		((TextView) view.findViewById(android.R.id.text1))
				.setText(items[position].code);
		((TextView) view.findViewById(android.R.id.text2))
				.setText(items[position].title);
		return view;
	}
}
