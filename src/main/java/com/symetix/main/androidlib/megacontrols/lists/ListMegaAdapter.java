/*
 * Adapts a cursor to a ListView of section headers and data rows. reset scans every cursor row and
 * keeps the headers plus the rows that match the search text. For each kept position it records
 * the cursor row, whether it is a header, and its index and count within the run of data rows
 * between headers. getView moves the cursor to that row, toggles header or item container, fills
 * the typed column views and marks the row's place in its group.
 */
package com.symetix.main.androidlib.megacontrols.lists;

import java.util.ArrayList;
import java.util.Calendar;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.androidlib.R;
import com.symetix.main.androidlib.database.DataSetType;

/**
 * список по строкам курсора; строка, у которой колонка headerColumn равна "-1", - заголовок
 */
public class ListMegaAdapter extends BaseAdapter {
	/**
	 * Indexed by Calendar.MONTH, which is 0 for January.
	 */
	private static final int[] MONTHS = {
		R.string.month_jan, R.string.month_feb, R.string.month_march, R.string.month_apr,
		R.string.month_may, R.string.month_june, R.string.month_july, R.string.month_aug,
		R.string.month_sept, R.string.month_okt, R.string.month_nov, R.string.month_dec
	};
	// week_nop на месте 0: индекс - Calendar.DAY_OF_WEEK
	private static final int[] WEEK = {
		R.string.week_nop, R.string.week_sunday, R.string.week_monday, R.string.week_tuesday,
		R.string.week_wednesday, R.string.week_thursday, R.string.week_friday, R.string.week_saturday
	};

	/**
	 * getView and myposition move its position, so callers must reposition before reading.
	 */
	public SQLiteCursor cursor;
	private int headerColumn;
	private Context context;
	private int rowLayout;
	/**
	 * types, childIds and cursor columns line up by index: column i is shown in view childIds[i],
	 * and 0 or FAKE skips it.
	 */
	private DataSetType[] types;
	private int[] childIds;
	/**
	 * [0] is shown for headers, [1] for data rows.
	 */
	private int[] containerIds;
	private int[] specIds;
	private IImageGetter getter;
	/** номера строк курсора, оставшихся после фильтра */
	private int[] rows = new int[0];
	private boolean[] headers = new boolean[0];
	/**
	 * Per kept position: index within its group and the group's size; headers keep 0 in both.
	 */
	private int[] groupIndex = new int[0];
	private int[] groupSize = new int[0];

	public ListMegaAdapter(int headerColumn, String filter, Context context, int rowLayout, SQLiteCursor cursor,
			DataSetType[] types, int[] childIds, int[] containerIds,
			int spec1, int spec2, int spec3, int spec4, IImageGetter getter) {
		this.headerColumn = headerColumn;
		this.context = context;
		this.rowLayout = rowLayout;
		this.cursor = cursor;
		this.types = types;
		this.childIds = childIds;
		this.containerIds = containerIds;
		this.specIds = new int[] {spec1, spec2, spec3, spec4};
		this.getter = getter;
		reset(filter);
	}

	/**
	 * оставляет заголовки и строки, где какая-то колонка содержит text (без учета регистра)
	 */
	public void reset(String text) {
		// A null filter acts as empty, which keeps every row.
		String low = text == null ? "" : text.toLowerCase();
		ArrayList<Integer> kept = new ArrayList<Integer>();
		ArrayList<Boolean> heads = new ArrayList<Boolean>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			// Headers are kept even when nothing under them matches, so empty sections can remain.
			boolean header = "-1".equals(cursor.getString(headerColumn));
			if (header || contains(low)) {
				kept.add(i);
				heads.add(header);
			}
		}
		int n = kept.size();
		rows = new int[n];
		headers = new boolean[n];
		groupIndex = new int[n];
		groupSize = new int[n];
		int start = 0;
		// Runs one step past the end so the last group gets closed: kept H,a,b,H,c gives
		// groupIndex 0,0,1,0,0 and groupSize 0,2,2,0,1.
		for (int i = 0; i <= n; i++) {
			if (i == n || heads.get(i)) {
				for (int k = start; k < i; k++) {
					groupIndex[k] = k - start;
					groupSize[k] = i - start;
				}
				start = i + 1;
			}
			if (i < n) {
				rows[i] = kept.get(i);
				headers[i] = heads.get(i);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Checks every column of the current cursor row, case-insensitively in the default locale,
	 * skipping null cells.
	 */
	private boolean contains(String low) {
		if (low.length() == 0) return true;
		for (int c = 0; c < cursor.getColumnCount(); c++) {
			String s = cursor.getString(c);
			if (s != null && s.toLowerCase().contains(low)) return true;
		}
		return false;
	}

	public void myposition(int position) {
		cursor.moveToPosition(rows[position]);
	}

	/**
	 * место строки в группе: spec1 первая, spec2 последняя, spec3 средняя, spec4 единственная;
	 * groupSize 0 (заголовок) скрывает все четыре
	 */
	public static void setSpec(View row, int[] specIds, int indexInGroup, int groupSize) {
		int shown = -1;
		if (groupSize == 1) shown = 3;
		else if (groupSize > 1) shown = indexInGroup == 0 ? 0 : (indexInGroup == groupSize - 1 ? 1 : 2);
		for (int i = 0; i < specIds.length; i++) {
			row.findViewById(specIds[i]).setVisibility(i == shown ? View.VISIBLE : View.GONE);
		}
	}

	public int getCount() {
		return rows.length;
	}

	public Object getItem(int position) {
		// Returns the cursor row number as an Integer, not the row data.
		return rows[position];
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// false makes the ListView consult isEnabled, which blocks clicks on headers.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !headers[position];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Every visibility below is assigned on each call, so a recycled header or item view is
		// switched correctly.
		if (v == null) v = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		myposition(position);
		boolean header = headers[position];
		v.findViewById(containerIds[0]).setVisibility(header ? View.VISIBLE : View.GONE);
		v.findViewById(containerIds[1]).setVisibility(header ? View.GONE : View.VISIBLE);
		for (int i = 0; i < types.length; i++) {
			if (childIds[i] != 0 && types[i] != DataSetType.FAKE) {
				show(v.findViewById(childIds[i]), types[i], cursor.getString(i));
			}
		}
		setSpec(v, specIds, groupIndex[position], header ? 0 : groupSize[position]);
		return v;
	}

	/**
	 * Each type decides visibility: MEDIUM hides on null or empty, CNT hides on exactly "0",
	 * images hide when the getter returns null, and SIMPLE and date stay shown.
	 */
	private void show(View view, DataSetType type, String value) {
		boolean visible = true;
		switch (type) {
		case STRING_TO_TEXTVIEW_SIMPLE:
			((TextView) view).setText(value);
			break;
		case STRING_TO_TEXTVIEW_MEDIUM:
			((TextView) view).setText(value);
			visible = value != null && value.length() > 0;
			break;
		case STRING_TO_TEXTVIEW_CNT:
			((TextView) view).setText(value);
			visible = !"0".equals(value);
			break;
		case STRING_TO_CUTE_DATE:
			((TextView) view).setText(cuteDate(value));
			break;
		case STRING_TO_IMAGEVIEW_POPULAR:
			Bitmap bmp = getter.getImage(value);
			((ImageView) view).setImageBitmap(bmp);
			visible = bmp != null;
			break;
		default:
			break;
		}
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * "2011-10-15" -> "15 октября, суббота"
	 */
	private String cuteDate(String date) {
		String[] p = date.split("-");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
		Resources r = context.getResources();
		return c.get(Calendar.DAY_OF_MONTH) + " " + r.getString(MONTHS[c.get(Calendar.MONTH)])
				+ ", " + r.getString(WEEK[c.get(Calendar.DAY_OF_WEEK)]);
	}
}
