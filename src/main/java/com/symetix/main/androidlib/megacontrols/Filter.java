/*
 * Builds checkbox groups from query results and turns the unchecked ones into an SQL WHERE clause.
 * The constructor reads column 0 of each cursor into a value list and skips nulls. generate
 * inflates a label and one checked box per value into the parent, in the same order, so box k of
 * group g stands for value k. Before generate, both queries report everything as checked.
 */
package com.symetix.main.androidlib.megacontrols;

import java.util.ArrayList;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.androidlib.R;
import com.symetix.main.androidlib.megacontrols.lists.ListMegaAdapter;

/**
 * фильтр из групп флажков; группа - колонка columns[i], ее значения - колонка 0 курсора values[i]
 */
public class Filter {
	private String[] labels;
	private String[] columns;
	private ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<CheckBox>> boxes = new ArrayList<ArrayList<CheckBox>>();

	public Filter(SQLiteCursor[] cursors, String[] labels, String[] columns) {
		this.labels = labels;
		this.columns = columns;
		// Matched by index: group g uses cursors[g], labels[g] and columns[g].
		for (SQLiteCursor c : cursors) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				if (!c.isNull(0)) list.add(c.getString(0));
			}
			values.add(list);
		}
	}

	public void generate(LinearLayout parent, Context context, int labelLayout, int checkboxLayout,
			int spec1, int spec2, int spec3, int spec4) {
		LayoutInflater inflater = LayoutInflater.from(context);
		int[] specIds = {spec1, spec2, spec3, spec4};
		// Calling generate again replaces the box lists, but rows already added to parent stay.
		boxes.clear();
		for (int g = 0; g < values.size(); g++) {
			View label = inflater.inflate(labelLayout, parent, false);
			((TextView) label.findViewById(R.id.filter_label)).setText(labels[g]);
			parent.addView(label);
			ArrayList<String> list = values.get(g);
			ArrayList<CheckBox> group = new ArrayList<CheckBox>();
			for (int k = 0; k < list.size(); k++) {
				View row = inflater.inflate(checkboxLayout, parent, false);
				CheckBox cb = (CheckBox) row.findViewById(R.id.filter_checkbox);
				cb.setText(list.get(k));
				cb.setChecked(true);
				// Rows get the same first/middle/last/only marker as list rows.
				ListMegaAdapter.setSpec(row, specIds, k, list.size());
				parent.addView(row);
				group.add(cb);
			}
			boxes.add(group);
		}
	}

	private boolean allChecked() {
		for (ArrayList<CheckBox> group : boxes) {
			for (CheckBox cb : group) {
				if (!cb.isChecked()) return false;
			}
		}
		return true;
	}

	/**
	 * "" когда отмечено все, иначе "WHERE col IN ('a','b') AND ... " (с пробелом в конце)
	 */
	public String getWhereCondition() {
		if (allChecked()) return "";
		// Groups type {a, b checked} and hall {x checked, y not} give WHERE type IN ('a','b') AND
		// hall IN ('x') .
		StringBuilder sb = new StringBuilder("WHERE ");
		for (int g = 0; g < boxes.size(); g++) {
			if (g > 0) sb.append(" AND ");
			sb.append(columns[g]).append(" IN (");
			boolean first = true;
			ArrayList<CheckBox> group = boxes.get(g);
			for (int k = 0; k < group.size(); k++) {
				// A group with no box checked yields an empty list, col IN ().
				if (!group.get(k).isChecked()) continue;
				if (!first) sb.append(",");
				// Single quotes are doubled, so it's becomes 'it''s' inside the literal.
				sb.append("'").append(values.get(g).get(k).replace("'", "''")).append("'");
				first = false;
			}
			sb.append(")");
		}
		return sb.append(" ").toString();
	}

	public String getWarning() {
		return allChecked() ? null : "Фильтр включён: показаны не все события";
	}
}
