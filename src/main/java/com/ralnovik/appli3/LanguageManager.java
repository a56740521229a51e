/*
 * Stores the chosen UI language in preferences and applies it to a remembered context's resources.
 * initialize must run first, since every other method dereferences the static weak reference it
 * sets. updateLocale applies the saved language, else the device language, else English.
 */
package com.ralnovik.appli3;

import android.content.Context;
import android.content.res.Configuration;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class LanguageManager
{
	private static WeakReference<Context> sWeakRefContext;
	private static Locale sDefaultLocale;

	public static void initialize(final Context context)
	{
		LanguageManager.sWeakRefContext = new WeakReference<Context>(context);
		// Snapshotted once, so calling initialize before updateLocale keeps the device's own
		// locale rather than an applied override.
		LanguageManager.sDefaultLocale = context.getResources()
		    .getConfiguration().locale;

	}

	public static LanguageInfo getDefaultLanguage()
	{
		final LanguageInfo info = LanguageInfo
		    .find(LanguageManager.sDefaultLocale.getLanguage());
		// Device languages that find cannot map fall back to English.
		if (info == LanguageInfo.Undefined)
		{
			return LanguageInfo.English;
		} else
		{
			return info;
		}
	}

	public static LanguageInfo getLanguage()
	{
		return LanguageInfo
		    .find(Preferences.getLanguage(LanguageManager.sWeakRefContext.get()));
	}

	public static void saveLanguage(final String value)
	{
		LanguageManager.saveLanguage(LanguageInfo.find(value));
	}

	public static void saveLanguage(final LanguageInfo language)
	{
		Preferences.setLanguage(LanguageManager.sWeakRefContext.get(),
		    language.getValue());
	}

	public static void clearLanguage()
	{
		LanguageManager.saveLanguage(LanguageInfo.Undefined);
	}

	public static void updateLocale()
	{
		LanguageInfo langInfo = LanguageManager.getLanguage();
		if (langInfo == LanguageInfo.Undefined)
		{
			langInfo = LanguageManager.getDefaultLanguage();
		}

		final Context context = LanguageManager.sWeakRefContext.get();
		// The context is held weakly; if it has been collected, nothing is applied, not even the
		// JVM default locale.
		if (context != null)
		{
			// setting default locale
			Locale.setDefault(langInfo.getLocale());

			// setting config configuration: only the locale changes
			Configuration configuration = new Configuration(context.getResources().getConfiguration());
			configuration.locale = langInfo.getLocale();
			context.getResources()
			    .updateConfiguration(configuration, null);

		}
	}
}
