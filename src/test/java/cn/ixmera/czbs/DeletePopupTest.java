/*
 * Drives the DeletePopup activity under Robolectric. One test clicks each of its two buttons in a
 * fresh popup and checks that the static callback gets that button's view and that the popup
 * finishes. The other sends touch-downs inside and above the popup layout and checks that only the
 * touch above it closes the popup.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The delete popup hands its buttons to the caller's callback and closes. */
@RunWith(RobolectricTestRunner.class)
public class DeletePopupTest {

	@Test
	public void buttonsReachTheCallbackAndClose() {
		// The list is final so the anonymous callback can append to it; each click adds the
		// clicked view's id, so the loop checks the newest entry.
		final List<Integer> clicked = new ArrayList<Integer>();
		// The callback goes through a static setter before any popup is built, so both popups made
		// by the loop report to it.
		DeletePopup.setDeleteCallBack(new DeletePopup.OnDeleteCallBack() {
			@Override
			public void onDeleteListener(View v) {
				clicked.add(v.getId());
			}
		});
		for (int id : new int[] { R.id.alert_dialog_btn_delete, R.id.alert_dialog_btn_cancel }) {
			// A new popup is built for each id because the first click already finishes its
			// activity.
			Activity popup = Robolectric.buildActivity(DeletePopup.class).setup().get();
			popup.findViewById(id).performClick();
			assertTrue(popup.isFinishing());
			assertEquals(id, (int) clicked.get(clicked.size() - 1));
		}
		// Exactly two entries prove that each click reached the callback once and only once.
		assertEquals(2, clicked.size());
	}

	@Test
	public void touchOutsideCloses() {
		Activity popup = Robolectric.buildActivity(DeletePopup.class).setup().get();
		View layout = popup.findViewById(R.id.alert_dialog_pop_layout);
		int[] at = new int[2];
		layout.getLocationInWindow(at);
		// The layout must start below the window top, or there would be no y above it to touch.
		assertTrue(at[1] > 0);
		// One pixel below the layout's top lies inside it, so the popup must stay open.
		popup.dispatchTouchEvent(down(at[1] + 1));
		assertFalse(popup.isFinishing());
		// Half the top offset lies above the layout; a layout at y 100 gets a touch at 50, which
		// must close the popup.
		popup.dispatchTouchEvent(down(at[1] / 2));
		assertTrue(popup.isFinishing());
	}

	/**
	 * Builds a single ACTION_DOWN at x 10 and the given y, with down time and event time both now
	 * and no meta state.
	 */
	private static MotionEvent down(float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0);
	}
}
