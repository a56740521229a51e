/*
 * Shows the game in a WebView after applying the saved language, and covers the screen with a
 * LoadingView while each page loads. onCreate stores the WebView's user agent and a MAC address in
 * static fields for other code to read. The client adds the overlay when a page starts and removes
 * it when the page finishes.
 */
package com.ralnovik.appli3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnovik.appli3.util.Util;

/**
 * メイン画面: ゲームのWebView
 */
public class MainActivity extends Activity
{
	/** アプリ内課金終了・領収書待ち画面を終了させるフラグ */
	public static boolean ACTIVITY_HIDE_FLG = false;
	/** アプリ内課金が正常終了したフラグ */
	public static boolean kakin_ok_status = false;
	/**
	 * Written in onCreate from the WebView's settings.
	 */
	public static String userAGent;
	public static String macAddress;
	public static String uid2;

	private WebView mWebView;
	private LoadingView mLoadingView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 保存された言語を反映する
		LanguageManager.updateLocale();
		// Runs after updateLocale, so the layout is inflated under the locale that call sets.
		setContentView(R.layout.main);

		mWebView = findViewById(R.id.mWebView);
		userAGent = mWebView.getSettings().getUserAgentString();
		macAddress = Util.getMacAddressNoThread(this);

		mLoadingView = new LoadingView(this);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// 読み込み中はローディングを重ねる
				if (mLoadingView.getParent() == null)
				{
					// onPageStarted can fire again before a page finishes, and adding a view that
					// already has a parent throws, so the overlay is added only when it is
					// detached.
					addContentView(mLoadingView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Removing through the view's actual parent works whatever container
				// addContentView used; a finish with no overlay showing does nothing.
				ViewGroup parent = (ViewGroup) mLoadingView.getParent();
				if (parent != null)
				{
					parent.removeView(mLoadingView);
				}
			}
		});
		// Loading starts after the client is set, so the first onPageStarted already shows the
		// overlay.
		mWebView.loadUrl(Util.getRootURL());
	}
}
