package com.symetix.main.chipexpo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.symetix.main.androidlib.megacontrols.lists.IImageGetter;

/**
 * картинки из папки на карте памяти
 */
public class GetterImgLocal implements IImageGetter {
	private String dir;

	public GetterImgLocal(String dir) {
		this.dir = dir;
	}

	public Bitmap getImage(String name) {
		// null for a missing file, and for an empty name (the folder itself)
		return BitmapFactory.decodeFile(dir + name);
	}
}
