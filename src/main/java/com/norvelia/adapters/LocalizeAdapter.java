/*
 * Feeds a spinner with the language names from the languages string-array resource, which is read
 * once in the constructor. Both view methods reuse the given row or inflate a settings-style one,
 * then show the name at that position. Items and ids come from the same array.
 */
package com.norvelia.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.TunerActivity;

public class LocalizeAdapter implements SpinnerAdapter {
	private final TunerActivity activity;
	private final String[] langs;
	
	public LocalizeAdapter(final TunerActivity activity) {
		super();
		this.activity = activity;
		// The array stays fixed for the adapter's lifetime, and positions index straight into it,
		// so a position past its length throws.
		this.langs = activity.getResources().getStringArray(R.array.languages);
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
			// Size and padding are applied only when inflating; recycled rows already carry them.
			textView.setTextSize(14);
		}
		textView.setText(langs[position]);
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
		textView.setText(langs[position]);
		return layout;
	}

	@Override
	public int getCount() {
		return langs.length;
	}

	@Override
	public Object getItem(int position) {
		return langs[position];
	}

	@Override
	public long getItemId(int position) {
		// Two equal names would share an id.
		return langs[position].hashCode();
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
