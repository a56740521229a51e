/*
 * Checks LoadingView by drawing it to a bitmap and reading Robolectric's canvas description, which
 * names the drawn images. A code with art steps through numbered frames as time passes, an unknown
 * code falls back to set 1, and the view consumes touches.
 */
package com.ralnovik.appli3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest
{
	private static String drawn(LoadingView view)
	{
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// The description records the drawing calls, so contains() shows which frame was drawn.
		return shadowOf(canvas).getDescription();
	}

	@Test
	public void animatesTwelveFramesOfCode()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoadingView view = new LoadingView(activity);
		view.setLoadingImg("12");
		activity.setContentView(view);
		assertTrue(drawn(view), drawn(view).contains("loading_screen12_01"));
		// Advances 420 ms of looper time; the test expects frame 07 afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60 * 7));
		assertTrue(drawn(view), drawn(view).contains("loading_screen12_07"));
	}

	@Test
	public void codeWithoutArtFallsBackToOneAndTouchesAreSwallowed()
	{
		LoadingView view = new LoadingView(Robolectric.buildActivity(Activity.class).get());
		view.setLoadingImg("99");
		assertTrue(drawn(view), drawn(view).contains("loading_screen1_01"));
		// A true return means the view handled the touch, so it does not reach the views below.
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
	}
}
