/*
 * Draws a dimmed full-screen overlay with a 12-frame loading animation centered on the display.
 * Frames are decoded from drawables named from the prefix, a code and a two-digit index. While the
 * view is attached, a Handler re-posts itself every 60 ms, advancing the frame and invalidating.
 * Touches are consumed, so nothing underneath reacts.
 */
package com.ralnovik.appli3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class LoadingView extends View {
	private boolean isAttached;
	private Context myContext;
	private int x, y;
	private int dx, dy;
	private int displayWidth, displayHeight;
	private int imageWidth, imageHeight;
	private final Paint myPaint = new Paint();
	private final Bitmap[] myBitmap = new Bitmap[12];
	/**
	 * 1-based frame number. The handler wraps it to 0 after 12 and onDraw shows 0 as frame 1, so
	 * frame 1 lasts two ticks per cycle.
	 */
	private int animationIndex = 0;
	private static final String LOADINGIMG_PREFIX = "loading_screen";
	public final static String DEFAULT_LOADINGIMG_CODE = "1";
	private final static long DELAY_MILLIS = 60;

	public LoadingView(Context parent) {
		super(parent);

		myContext = parent;
		setLoadingImg(DEFAULT_LOADINGIMG_CODE);
		// Must follow setLoadingImg, because it reads the size of the first decoded frame.
		resetWindowPosition();
	}

	public void resetWindowPosition() {
		Display myDisplay = ((WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = myDisplay.getWidth();
		displayHeight = myDisplay.getHeight();

		imageWidth = myBitmap[0].getWidth();
		imageHeight = myBitmap[0].getHeight();
		setMeasuredDimension(50, 50);
	}

	public void setLoadingImg(String code) {
		Resources r = this.getContext().getResources();
		// Probes only frame _01, e.g. code "3" checks "loading_screen3_01". getIdentifier returns
		// 0 when it is absent, which switches to the default set.
		String buffFomat = LOADINGIMG_PREFIX + code + "_01";
		int buff = r.getIdentifier(buffFomat, "drawable", this.getContext().getPackageName());
		if (buff == 0) {
			code = DEFAULT_LOADINGIMG_CODE;
		}
		for (int i = 1; i <= 12; i++) {
			// %02d zero-pads, so i = 7 yields "_07".
			String subfix = "_" + String.format("%02d", i);
			String resName = LOADINGIMG_PREFIX + code + subfix;
			int drw = r.getIdentifier(resName, "drawable", this.getContext().getPackageName());
			myBitmap[i - 1] = BitmapFactory.decodeResource(r, drw);
		}
		imageWidth = myBitmap[0].getWidth();
		imageHeight = myBitmap[0].getHeight();
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.argb(150, 0, 0, 0));
		if (animationIndex == 0) {
			animationIndex = 1;
		}
		if (animationIndex >= 12) {
			animationIndex = 12;
		}
		try {
			// Centered on the display, e.g. a 720-pixel-wide display and a 200-pixel-wide image
			// give x = 260.
			canvas.drawBitmap(myBitmap[animationIndex - 1], (displayWidth - imageWidth) / 2, (displayHeight - imageHeight) / 2, myPaint);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
		}
	}

	private final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A message arriving after detachment is dropped and not re-posted, which ends the
			// loop.
			if (isAttached) {
				animationIndex++;
				if (animationIndex > 12) {
					animationIndex = 0;
				}
				invalidate();
				sendEmptyMessageDelayed(0, DELAY_MILLIS);
			}
		}
	};

	protected void onAttachedToWindow() {
		isAttached = true;
		myHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
		super.onAttachedToWindow();

	}

	protected void onDetachedFromWindow() {
		isAttached = false;
		super.onDetachedFromWindow();
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		// swallow all touches while loading
		return true;
	}
}
