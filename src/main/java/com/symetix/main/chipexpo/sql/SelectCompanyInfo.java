/*
 * Fetches the description of the destination whose destination_id equals num, which is placed in
 * the query as a quoted string literal.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectCompanyInfo implements ISqlSelectMode {
    public int num;
    public SelectCompanyInfo(int num) {
        this.num = num;
    }

    @Override
    public String getSelectRequest() {

        return "SELECT description FROM destinations where destination_id = '" + num +"'";

    }
}
