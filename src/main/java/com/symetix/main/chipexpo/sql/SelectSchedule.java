/*
 * Builds a schedule query: events filtered by a caller-supplied clause, plus one header row for
 * each distinct event date.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectSchedule implements ISqlSelectMode {
    /**
     * Inserted verbatim between FROM events and UNION with no separator added, so a non-empty
     * value must end in whitespace.
     */
    public String whereCondition = "";
    public SelectSchedule (String whereCondition) {
        this.whereCondition = whereCondition;
    }
    @Override
    public String getSelectRequest() {

        // Event rows show HH:MM, or HH:MM - HH:MM when date_to is not '-1', in local time. Header
        // rows hold '-1' and an empty sort2, so each header sorts before that date's events.
        return "SELECT date(date_from" +
                ",'unixepoch') as sort," +
                " event_id, case when" +
                " date_to='-1' then strftime('%H:%M',date_from, 'unixepoch','localtime') else" +
                " strftime('%H:%M',date_from, 'unixepoch','localtime')||' - '" +
                "|| strftime('%H:%M',date_to, 'unixepoch','localtime') end as" +
                " time, title, description, date_from||''as sort2 FROM events " + whereCondition +
                "UNION SELECT distinct(date(date_from,'unixepoch'))," +
                " '-1', '-1', '-1', '-1','' FROM events ORDER BY sort, sort2";

    }
}
