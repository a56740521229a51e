/*
 * Maps the device's screen size class to three constants, each with a string name.
 */
package com.ralnovik.appli3;

import android.content.Context;
import android.content.res.Configuration;

/**
 * スクリーンサイズ定数
 */
public enum ScreenSize
{
	NORMAL("normal"), LARGE("large"), XLARGE("xlarge");

	public static ScreenSize get(final Context context)
	{
		// The mask keeps only the size bits; SMALL and UNDEFINED both fall through to NORMAL.
		int size = context.getResources()
		    .getConfiguration().screenLayout
		    & Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (size)
		{
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return ScreenSize.XLARGE;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return ScreenSize.LARGE;
			default:
				return ScreenSize.NORMAL;
		}
	}

	private String value;

	private ScreenSize(final String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return this.value;
	}
}
