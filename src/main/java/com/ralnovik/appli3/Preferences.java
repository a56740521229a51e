/*
 * Reads and writes the saved language code in a private SharedPreferences file; a language never
 * saved reads as an empty string.
 */
package com.ralnovik.appli3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの設定値(SharedPreferences)
 */
public final class Preferences
{
	private static final String NAME = "appli3";
	private static final String KEY_LANGUAGE = "language";

	private static SharedPreferences get(final Context context)
	{
		return context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
	}

	public static String getLanguage(final Context context)
	{
		return Preferences.get(context).getString(Preferences.KEY_LANGUAGE, "");
	}

	public static void setLanguage(final Context context, final String value)
	{
		// commit writes synchronously, so the value is stored by the time this returns.
		Preferences.get(context).edit().putString(Preferences.KEY_LANGUAGE, value).commit();
	}
}
