/*
 * Returns the destination_id values linked to event num in events_to_destination, with num placed
 * in the query as a quoted string literal.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectDestIdByEventId implements ISqlSelectMode {
    public int num;
    public SelectDestIdByEventId(int num) {
        this.num = num;
    }

    @Override
    public String getSelectRequest() {

        return "SELECT destination_id FROM events_to_destination where event_id = '" + num +"'";

    }
}
