/*
 * Backs a spinner with a list of id and title pairs, where a spinner position maps back to an
 * item's id. findElementPosition turns a title into a position and findElementId turns a position
 * into an id, so callers can select by title and read the chosen id. The list starts empty, and
 * rows are drawn from it on each view request.
 */
package com.norvelia.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.norvelia.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter implements SpinnerAdapter {
	private final Activity activity;
	/**
	 * An item's index in this list is the spinner position used by every lookup below.
	 */
	final private List<NotificationItem> mitems = new ArrayList<NotificationItem>(); 
	
	public NotificationAdapter(Activity activity) {
		super();
		this.activity = activity;
		mitems.clear();
	}
	
	/**
	 * Linear scan by exact title match; returns the first match when titles repeat, or -1 when
	 * none matches or the list is empty.
	 */
	public int findElementPosition(String tuningName){
		for (int i = 0; i < mitems.size(); ++i) {
			if (mitems.get(i).getTitle().equals(tuningName)) return i;
		}
		return -1;
	}
	
	/**
	 * There is no range check: a position outside the list, including -1 from findElementPosition,
	 * makes ArrayList.get throw.
	 */
	public int findElementId(int position){
		return mitems.get(position).getId();
	}
	
	/**
	 * Inner, non-static class, so each item must be created through an adapter instance.
	 */
	public class NotificationItem {
		int id;
		String title;
			
		public NotificationItem(int id, String title) {
			super();
			this.id = id;
			this.title = title;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		TextView textView;
		if(convertView != null) {
			layout = (LinearLayout) convertView;
			textView = layout.findViewById(R.id.text);
		} else {
			layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_itemdropdown_settings, null);
			textView = layout.findViewById(R.id.text);
			textView.setTextSize(14);
		}
		textView.setText(mitems.get(position).getTitle());
		return layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		TextView textView;
		if(convertView != null) {
			layout = (LinearLayout) convertView;
			textView = layout.findViewById(R.id.text);
		} else {
			layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_item_settings, null);
			textView = layout.findViewById(R.id.text);
			layout.setPadding(8, 14, 4, 14);
			textView.setTextSize(14);
		}
		textView.setText(mitems.get(position).getTitle());
		return layout;
	}

	@Override
	public int getCount() {
		return mitems.size();
	}

	@Override
	public Object getItem(int position) {
		return mitems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// NotificationItem does not override hashCode, so ids are identity hashes that differ even
		// between two items with equal id and title.
		return mitems.get(position).hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) { }

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) { }
}
