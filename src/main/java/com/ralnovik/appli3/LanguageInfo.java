/*
 * Maps the language codes that can be saved to constants, with Undefined covering both the empty
 * code and any unknown code.
 */
package com.ralnovik.appli3;

import java.util.Locale;

/**
 * 言語設定の値
 */
public enum LanguageInfo
{
	Undefined(""), English("en"), Japanese("ja");

	public static LanguageInfo find(final String value)
	{
		for (LanguageInfo info : LanguageInfo.values())
		{
			// value is never null, so a null argument matches nothing and gives Undefined.
			if (info.value.equals(value))
			{
				return info;
			}
		}
		return LanguageInfo.Undefined;
	}

	private final String value;

	private LanguageInfo(final String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return this.value;
	}

	public Locale getLocale()
	{
		return new Locale(this.value);
	}
}
