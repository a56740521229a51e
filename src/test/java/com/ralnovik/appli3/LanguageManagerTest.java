/*
 * Checks LanguageManager. A saved code is read back, applied to the default locale and cleared,
 * and an unknown saved code reads as Undefined. With nothing saved the device language is used,
 * falling back to English when the device language has no constant.
 */
package com.ralnovik.appli3;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest
{
	@Test
	public void savedLanguageIsKeptAppliedAndCleared()
	{
		LanguageManager.saveLanguage("ja");
		assertEquals(LanguageInfo.Japanese, LanguageManager.getLanguage());
		LanguageManager.updateLocale();
		assertEquals("ja", Locale.getDefault().getLanguage());

		LanguageManager.clearLanguage();
		assertEquals(LanguageInfo.Undefined, LanguageManager.getLanguage());
		// xx has no LanguageInfo constant, so the lookup gives Undefined.
		LanguageManager.saveLanguage("xx");
		assertEquals(LanguageInfo.Undefined, LanguageManager.getLanguage());
	}

	@Test
	@Config(qualifiers = "ja")
	public void noSavedLanguageUsesDeviceLanguage()
	{
		// The ja qualifier sets the device language, and nothing is saved in this test.
		assertEquals(LanguageInfo.Japanese, LanguageManager.getDefaultLanguage());
		LanguageManager.updateLocale();
		assertEquals("ja", Locale.getDefault().getLanguage());
	}

	@Test
	@Config(qualifiers = "fr")
	public void unknownDeviceLanguageFallsBackToEnglish()
	{
		// French has no constant, so English is chosen and applied.
		assertEquals(LanguageInfo.English, LanguageManager.getDefaultLanguage());
		LanguageManager.updateLocale();
		assertEquals("en", Locale.getDefault().getLanguage());
	}
}
