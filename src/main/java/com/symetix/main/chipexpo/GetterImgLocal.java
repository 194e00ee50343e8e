package com.symetix.main.chipexpo;

import java.io.File;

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
		if (name == null || name.length() == 0 || !new File(dir + name).exists()) return null;
		return BitmapFactory.decodeFile(dir + name);
	}
}
