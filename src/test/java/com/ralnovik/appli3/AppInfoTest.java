/*
 * Checks three app facts under Robolectric: the screen size class follows the configured
 * qualifiers, prices and consumable flags exist only for registered items, and the app version
 * equals the manifest's version name.
 */
package com.ralnovik.appli3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest
{
	@Test
	public void screenSizeFollowsConfiguration()
	{
		// With no qualifiers set, Robolectric's default configuration gives NORMAL.
		assertEquals(ScreenSize.NORMAL, ScreenSize.get(RuntimeEnvironment.getApplication()));
		// setQualifiers changes the configuration for the rest of the test, so each later get
		// reads the new size.
		RuntimeEnvironment.setQualifiers("large");
		assertEquals(ScreenSize.LARGE, ScreenSize.get(RuntimeEnvironment.getApplication()));
		RuntimeEnvironment.setQualifiers("xlarge");
		assertEquals(ScreenSize.XLARGE, ScreenSize.get(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void priceOfRegisteredItemsOnly()
	{
		assertEquals(1700.0f, PurchaseInfo.getPrice("a0001212"), 0);
		assertTrue(PurchaseInfo.isConsumableItem("a0001212"));
		// An unregistered id gets a price of 0 and is not consumable.
		assertEquals(0.0f, PurchaseInfo.getPrice("a9999999"), 0);
		assertFalse(PurchaseInfo.isConsumableItem("a9999999"));
	}

	@Test
	public void appVersionIsManifestVersionName()
	{
		assertEquals("1.0", RalnovikApplication.getAppVersionName());
	}
}
