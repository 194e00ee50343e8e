/*
 * Supplies a fixed query that reads the id, place, img and dest_id columns of every row in ads.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectBanners implements ISqlSelectMode {

    @Override
    public String getSelectRequest() {

        return "SELECT" +
                " id, place," +
                " img, dest_id" +
                " FROM ads";
    }

}
