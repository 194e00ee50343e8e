package com.symetix.main.androidlib.database;

/**
 * как колонка курсора показывается в строке списка (см. ListMegaAdapter)
 */
public enum DataSetType {
	FAKE,
	STRING_TO_TEXTVIEW_SIMPLE,
	STRING_TO_TEXTVIEW_MEDIUM,
	STRING_TO_TEXTVIEW_CNT,
	STRING_TO_CUTE_DATE,
	STRING_TO_IMAGEVIEW_POPULAR
}
