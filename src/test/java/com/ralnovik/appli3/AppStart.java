/*
 * Starts MainActivity in Robolectric and plays one page load by calling the WebView client's start
 * and finish callbacks by hand. It then prints the loaded URL, whether a LoadingView is in the
 * content view, and the user agent and MAC address that MainActivity stored. It asserts nothing;
 * the output is meant to be read.
 */
package com.ralnovik.appli3;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the app's main screen in Robolectric and prints what it holds. */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start()
	{
		// setup runs create, start and resume, so onCreate has already set the client and loaded
		// the root URL.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.mWebView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String url = shadowOf(webView).getLastLoadedUrl();
		// Robolectric's WebView loads no page, so the callbacks are invoked directly.
		client.onPageStarted(webView, url, null);
		print(activity, "page started");
		client.onPageFinished(webView, url);
		print(activity, "page finished");
	}

	private static void print(MainActivity activity, String when)
	{
		WebView webView = activity.findViewById(R.id.mWebView);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		boolean loading = false;
		// addContentView puts the overlay among android.R.id.content's children, so scanning them
		// shows whether it is up.
		for (int i = 0; i < content.getChildCount(); i++)
		{
			View child = content.getChildAt(i);
			loading |= child instanceof LoadingView;
		}
		System.out.println("== " + when + " ==");
		System.out.println("WebView URL:     " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("loading overlay: " + (loading ? "shown" : "hidden"));
		System.out.println("userAGent:       " + MainActivity.userAGent);
		System.out.println("macAddress:      " + MainActivity.macAddress);
	}
}
