/*
 * Supplies a spinner with one row per entry of Constants.tunings, showing the entry's name and
 * then a short tuning name in parentheses in a second color. Both view methods reuse a passed-in
 * row or inflate a new one, then rebuild the text as HTML font spans from the stored colors.
 * Whether textColor2 differs from textColor picks the layout, text size and padding, so the
 * three-argument constructor always gets the settings style. Count, items and ids all read the
 * same array.
 */
package com.norvelia.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.logic.Constants;
import com.norvelia.logic.Utils;

public class FavoriteTuningAdapter implements SpinnerAdapter {
	private final Activity activity;
	private final int textColor;
	private final int textColor2;
	private final int tuningColor;

	/**
	 * Uses one color for both the closed view and the drop-down rows, which also selects the
	 * settings layouts below.
	 */
	public FavoriteTuningAdapter(Activity activity, int textColor, int tuningColor) {
		super();
		this.activity = activity;
		this.textColor = textColor;
		this.textColor2 = textColor;
		this.tuningColor = tuningColor;
	}

	public FavoriteTuningAdapter(Activity activity, int textColor, int textColor2, int tuningColor) {
		super();
		this.activity = activity;
		this.textColor = textColor;
		this.textColor2 = textColor2;
		this.tuningColor = tuningColor;
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		TextView textView;
		final LinearLayout ll;
		if(convertView != null) {
			ll = (LinearLayout) convertView;
			textView = (TextView) ll.findViewById(R.id.text);
			layout = ll;
		} else {
			// Text size is set only on freshly inflated rows; a recycled row keeps whatever it was
			// given when first made.
			if(textColor != textColor2) {
				ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_itemdropdown, null);
				textView = (TextView) ll.findViewById(R.id.text);
				textView.setTextSize(18);
			} else {
				ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_itemdropdown_settings, null);
				textView = (TextView) ll.findViewById(R.id.text);
				textView.setTextSize(14);
			}
			layout = ll;
		}
		// Entry 0 uses its tuning string as is; other entries use the frequencies' string form
		// with a leading "[" and a trailing "]" removed, so "[82.4, 110.0]" becomes "82.4, 110.0".
		String tuning = (position == 0) ? Constants.tunings[position].tuning : Constants.tunings[position].frequencies.toString().replaceAll("(^\\[|\\]$)", "");
		// Masking with 0xFFFFFF drops the alpha byte so %06X yields a six-digit HTML color, e.g.
		// 0xFF336699 gives "#336699".
		textView.setText(Html.fromHtml("<font color=" + String.format("#%06X", (0xFFFFFF & textColor2)) + ">" + Constants.tunings[position].toString() + "</font>"
				+ "<font color=" + String.format("#%06X", (0xFFFFFF & tuningColor)) + "> (" +  Utils.getSimpleTuningName(tuning) + ")</font>"));
		return layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		TextView textView;
		final LinearLayout ll;
		if(convertView != null) {
			ll = (LinearLayout) convertView;
			textView = (TextView) ll.findViewById(R.id.text);
			layout = ll;
		} else {
			ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_item, null);
			textView = (TextView) ll.findViewById(R.id.text);
			// Padding is 4 on every side when the two colors differ, otherwise 8, 14, 4, 14 (left,
			// top, right, bottom).
			if(textColor != textColor2) {
				ll.setPadding(4, 4, 4, 4);
			} else {
				ll.setPadding(8, 14, 4, 14);
			}
			textView.setTextSize(14);
			layout = ll;
		}
		String tuning = (position == 0) ? Constants.tunings[position].tuning : Constants.tunings[position].frequencies.toString().replaceAll("(^\\[|\\]$)", "");
		textView.setText(Html.fromHtml("<font color=" + String.format("#%06X", (0xFFFFFF & textColor)) + ">" + Constants.tunings[position].toString() + "</font>"
				+ "<font color=" + String.format("#%06X", (0xFFFFFF & tuningColor)) + "> (" +  Utils.getSimpleTuningName(tuning) + ")</font>"));
		return layout;
	}

	@Override
	public int getCount() {
		return Constants.tunings.length;
	}

	@Override
	public Object getItem(int position) {
		return Constants.tunings[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids taken from hashCode carry no order or stability, which matches hasStableIds
		// returning false.
		return Constants.tunings[position].hashCode();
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
