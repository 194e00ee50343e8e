/*
 * Builds one SQLite query that lists the subcategories of category num and the member companies
 * linked to it, as a single eight-column result. A parenthesised inner union gives the subcategory
 * rows with type code 6 and a label row with code 7. The outer union adds two header rows, popular
 * with code 5 and all with code 3, each carrying a member count. It then adds the member rows,
 * whose type code comes from branded.
 */
package com.symetix.main.chipexpo.sql;

import com.symetix.main.androidlib.database.ISqlSelectMode;

public class SelectCategoriesAndMembers implements ISqlSelectMode {
    /**
     * Category id: the parent filter for the subcategory rows and the category whose members are
     * listed and counted.
     */
    public int num;
    /**
     * This field and the next two are the labels placed in the first column of the three synthetic
     * header rows.
     */
    public String selectcategoryS;
    public String popularCompanyS;
    public String allCompanyS;

    public SelectCategoriesAndMembers(int num, String selectcategoryS, String popularCompanyS, String allCompanyS) {
        this.num = num;
        this.selectcategoryS = selectcategoryS;
        this.popularCompanyS = popularCompanyS;
        this.allCompanyS = allCompanyS;
    }

    @Override
    public String getSelectRequest() {
        //это условие для ini
        String inisorting = "";

        // The space before selectcategoryS makes its label sort ahead of lowercased names that
        // start with letters or digits under sort1. Branded '1' maps to code 4, '0' to 2, 'false'
        // to 0, and any other value to NULL.
        return "SELECT * FROM ( SELECT lower(name) as sort1," +
                "'1'," +
                "category_id," +
                "(SELECT COUNT(*) as dest_cnt FROM categories_to_destination WHERE categories_to_destination.category_id = categories.category_id)," +
                " '6'," +
                "name," +
                "'','' FROM categories WHERE parent = " + num + " COLLATE NOCASE " +
                "UNION SELECT ' " + selectcategoryS + "','0','-1','0','7','-1','','' order by sort1 ) UNION " +
                "SELECT '" + popularCompanyS + "',  (SELECT COUNT(destination_id) FROM destinations  INNER JOIN (SELECT categories_to_destination.destination_id as myt" +
                " FROM categories_to_destination WHERE categories_to_destination.category_id = " + num + ")  ON destinations.destination_id = myt WHERE branded='1')," +
                " '-1','0','5' as sort, '-1', '-1', ''" +

                " UNION SELECT '" + allCompanyS + "', (SELECT COUNT(destination_id) FROM destinations  INNER JOIN (SELECT categories_to_destination.destination_id as myt2" +
                " FROM categories_to_destination WHERE categories_to_destination.category_id = " + num + ")  ON destinations.destination_id = myt2 WHERE branded='0')," +
                " '-1','0','3','-1', '-1','' UNION " + inisorting +
                "SELECT '-1','1', destinations.destination_id, '0'," +
                "case when branded='1' then '4' when branded='0' then '2' when branded='false' then '0' end as" +
                " newclm, destinations.name," +
                " destinations.pavilion, destinations.icon FROM destinations INNER JOIN (SELECT categories_to_destination.destination_id as result" +
                " FROM categories_to_destination WHERE categories_to_destination.category_id = " + num + ")" +
                " ON destinations.destination_id = result ORDER BY sort DESC, destinations.name COLLATE NOCASE ";
    }
}
