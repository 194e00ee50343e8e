package com.symetix.main.androidlib.controls;

/**
 * Ресурсы приложения, которыми рисует карта. Первые 13 id по порядку полей, остальные не используются.
 */
public class MyCustomR {

	public int texture, bubble_anchor, bubble_background, bubble_left, bubble_right, bubble_info_s, bubble_info_ns,
			pin_red, pin_blue, calcway, noway, fromhere, tohere;

	public MyCustomR(int... ids) {
		texture = ids[0];
		bubble_anchor = ids[1];
		bubble_background = ids[2];
		bubble_left = ids[3];
		bubble_right = ids[4];
		bubble_info_s = ids[5];
		bubble_info_ns = ids[6];
		pin_red = ids[7];
		pin_blue = ids[8];
		calcway = ids[9];
		noway = ids[10];
		fromhere = ids[11];
		tohere = ids[12];
	}
}
