/*
 * Supplies a bitmap by name; GetterImgLocal reads it from a folder.
 */
package com.symetix.main.androidlib.megacontrols.lists;

import android.graphics.Bitmap;

public interface IImageGetter {
	Bitmap getImage(String name);
}
