/*
 * Checks PushAlertActivity's dialog. The message set through setMessageBox is shown, the positive
 * button finishes the activity, and the negative button opens MainActivity with CLEAR_TOP and then
 * finishes.
 */
package com.ralnovik.appli3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushAlertActivityTest
{
	private PushAlertActivity activity;

	private AlertDialog show()
	{
		// The message is set statically before the activity is built, and the dialog is expected
		// to show it.
		PushAlertActivity.setMessageBox("title", "新着のお知らせ");
		activity = Robolectric.buildActivity(PushAlertActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("新着のお知らせ", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void closeFinishesAndStartOpensMainActivity()
	{
		show().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted work so the click's effects can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		show().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// CLEAR_TOP brings an existing MainActivity forward and removes the activities above it,
		// instead of stacking a new one.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}
}
