/*
 * Opens an existing SQLite file read-write at dir+name and returns raw cursors. openDataBase must
 * run before select; close does nothing if it never ran.
 */
package com.symetix.main.androidlib.database;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

public class DataBaseSupporter {
	private String path;
	private SQLiteDatabase db;

	public DataBaseSupporter(Context context, String dir, String name) {
		path = dir + name;
	}

	public void openDataBase() {
		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public SQLiteCursor select(ISqlSelectMode mode) {
		return (SQLiteCursor) db.rawQuery(mode.getSelectRequest(), null);
	}

	public void close() {
		if (db != null) db.close();
	}
}
