/*
 * Returns a label bitmap for a text: first from the memory map, then from a PNG in dir named by
 * the text's hashCode. Failing both, it draws black 24 px text on a transparent bitmap and writes
 * that PNG. Results stay in memory for the object's lifetime.
 */
package com.symetix.main.androidlib.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Картинки подписей для рендера: в памяти и в dir как hash.png.
 */
public class TextureHolder {

	private String dir;
	private HashMap<String, Bitmap> labels = new HashMap<String, Bitmap>();

	public TextureHolder(String dir) {
		this.dir = dir;
	}

	public Bitmap getLabel(String text) {
		Bitmap b = labels.get(text);
		if (b != null) return b;
		String file = dir + "/" + text.hashCode() + ".png";
		b = BitmapFactory.decodeFile(file);
		if (b == null) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setTextSize(24);
			p.setColor(Color.BLACK);
			Paint.FontMetrics fm = p.getFontMetrics();
			// There is 2 px of padding around the text; the height spans ascent to descent, and
			// the baseline y = 2 - ascent because ascent is negative.
			b = Bitmap.createBitmap((int) p.measureText(text) + 4, (int) (fm.descent - fm.ascent) + 4, Bitmap.Config.ARGB_8888);
			new Canvas(b).drawText(text, 2, 2 - fm.ascent, p);
			try {
				FileOutputStream out = new FileOutputStream(file);
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		labels.put(text, b);
		return b;
	}
}
