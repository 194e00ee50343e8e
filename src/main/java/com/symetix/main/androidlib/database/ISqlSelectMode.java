/*
 * Supplies the SQL text that DataBaseSupporter.select runs without arguments.
 */
package com.symetix.main.androidlib.database;

public interface ISqlSelectMode {
	String getSelectRequest();
}
