/*
 * Checks that the wait dialog from showDialogTimer closes on its own once its time has passed.
 */
package com.galnovel.tx.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.galnovel.tx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void waitDialogClosesWhenItsTimeRunsOut() throws InterruptedException {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		Dialog dialog = activity.showDialogTimer(activity, 0, R.string.confirm, 50);
		dialog.show();
		assertTrue(dialog.isShowing());
		// Polls up to 200 times at 10 ms, about two seconds, idling the main looper each round so
		// the dialog's timed dismissal can run.
		for (int i = 0; i < 200 && dialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(dialog.isShowing());
	}
}
