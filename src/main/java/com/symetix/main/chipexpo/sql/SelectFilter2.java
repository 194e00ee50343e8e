/*
 * Lists each distinct category_filter value from events once, in ascending order, under the column
 * name sort.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectFilter2 implements ISqlSelectMode {
    @Override
    public String getSelectRequest() {

        return "SELECT  distinct(category_filter) as sort FROM events ORDER BY sort";

    }
}
