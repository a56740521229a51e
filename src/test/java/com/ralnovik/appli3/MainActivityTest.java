/*
 * Starts MainActivity with Japanese saved and checks the loaded URL, the applied locale and the
 * stored user agent and MAC address. It also checks that a LoadingView sits on top of the content
 * during a page load and is gone once the load finishes.
 */
package com.ralnovik.appli3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsGamePageWithOverlayUntilLoaded()
	{
		LanguageManager.saveLanguage(LanguageInfo.Japanese);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.mWebView);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

		assertEquals("https://api.example", shadowOf(webView).getLastLoadedUrl());
		assertEquals("ja", Locale.getDefault().getLanguage());
		assertNotNull(MainActivity.userAGent);
		assertEquals("02:00:00:00:00:00", MainActivity.macAddress);

		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, "https://api.example", null);
		// addContentView appends, so the overlay is the content view's last child.
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof LoadingView);
		client.onPageFinished(webView, "https://api.example");
		// Only the layout's own root remains once the overlay is removed.
		assertEquals(1, content.getChildCount());
	}
}
