/*
 * Screen modes plus panel numbers, which the class comment ties to DisplayControl; the numbers are
 * separate from the enum ordinals, e.g. M_MENU has ordinal 2 while SC_MENU is 1.
 */
package com.symetix.main.chipexpo;

/**
 * Режимы экранов; SC_* - номера панелей в DisplayControl (порядок main.xml).
 */
public enum MyCModes {
	M_NULL, M_SPLASH, M_MENU, M_MAP, M_SCHEDULE, M_CATEGORY_LIST, M_USEFUL_INFO,
	M_O_VISTAVKE, M_POISK, M_COMPANY_INFO, M_SCHEDULE_INFO, M_FILTER;

	public static final int SC_SPLASH = 0;
	public static final int SC_MENU = 1;
	public static final int SC_MAP = 2;
	public static final int SC_SPISOK = 3;
	public static final int SC_INFO = 4;
	public static final int SC_FILTER = 5;
}
