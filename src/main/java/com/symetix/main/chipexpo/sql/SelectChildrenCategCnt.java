/*
 * Lists the destination_id of every destination linked to category num in
 * categories_to_destination, with num appended as a bare integer.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectChildrenCategCnt implements ISqlSelectMode {
    public int num;
    public SelectChildrenCategCnt(int num) {
        this.num = num;
    }

    @Override
    public String getSelectRequest() {

        return "SELECT  destination_id FROM categories_to_destination WHERE category_id = " + num;
    }
}
