/*
 * A LinearLayout that inflates the header layout into itself and shows a title plus any of seven
 * buttons. SetStyle takes the visibility flags in BUTTONS order, and missing trailing flags mean
 * hidden, so SetStyle(t, false, false, true) shows only button 3. getName returns the last title
 * set, or an empty string before any call.
 */
package com.symetix.main.androidlib.megacontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.androidlib.R;

/**
 * верхняя панель: заголовок и кнопки 1 меню, 2 отмена маршрута, 3 поиск, 4 маршрут,
 * 5 почта, 6 фильтр, 7 назад
 */
public class HeaderPanel extends LinearLayout {
	private static final int[] BUTTONS = {
		R.id.alib_header_panel_btn_1, R.id.alib_header_panel_btn_2, R.id.alib_header_panel_btn_3,
		R.id.alib_header_panel_btn_4, R.id.alib_header_panel_btn_5, R.id.alib_header_panel_btn_6,
		R.id.alib_header_panel_btn_7
	};
	private String name = "";

	public HeaderPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.alib_header_panel, this, true);
	}

	public void SetStyle(String title, boolean... shown) {
		name = title;
		((TextView) findViewById(R.id.alib_header_panel_tv_1)).setText(title);
		for (int i = 0; i < BUTTONS.length; i++) {
			boolean show = i < shown.length && shown[i];
			findViewById(BUTTONS[i]).setVisibility(show ? VISIBLE : GONE);
		}
	}

	public String getName() {
		return name;
	}
}
