/*
 * Fetches the description of the event whose event_id equals num, which is placed in the query as
 * a quoted string literal.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectScheduleInfo implements ISqlSelectMode {
    public int num;
    public SelectScheduleInfo(int num) {
        this.num = num;
    }

    @Override
    public String getSelectRequest() {

        return "SELECT description FROM events where event_id = '" + num +"'";

    }
}
