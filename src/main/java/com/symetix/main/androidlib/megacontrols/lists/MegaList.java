/*
 * A compound view that inflates its layout into itself and exposes the inner ListView as lv;
 * setListAdapter stores the adapter it gives that list, so getListAdapter returns the same typed
 * ListMegaAdapter instance.
 */
package com.symetix.main.androidlib.megacontrols.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.symetix.main.androidlib.R;

public class MegaList extends LinearLayout {
	public ListView lv;
	private ListMegaAdapter adapter;

	public MegaList(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.alib_mega_list, this, true);
		lv = (ListView) findViewById(R.id.alib_mega_list_lv_1);
	}

	public void setListAdapter(ListMegaAdapter adapter) {
		this.adapter = adapter;
		lv.setAdapter(adapter);
	}

	public ListMegaAdapter getListAdapter() {
		return adapter;
	}
}
