/*
 * Lists every destination with a non-empty name, ordered case-insensitively through lower(name),
 * with a constant '-1' as the first column.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectMembers implements ISqlSelectMode {
    @Override
    public String getSelectRequest() {

        return "SELECT '-1', destination_id, name," +
                "search,pavilion,icon FROM destinations WHERE name<>'' ORDER BY lower(name)";
    }
}
