/*
 * Checks ListRemoveAnimator.remove on a 200-row ListView where row 150 lies below the visible
 * rows. The callback must still receive 150 exactly once, and the list must end up enabled. The
 * main looper is idled first, so the list is laid out and getLastVisiblePosition is meaningful. It
 * is idled again afterwards to run whatever remove posted.
 */
package com.pp.sdk.ui.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pp.sdk.task.Callback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The download list's row removal (DownloadManageFragment removes a deleted task's row through it). */
@RunWith(RobolectricTestRunner.class)
public class ListRemoveAnimatorTest {

	@Test
	public void aRowOffScreenIsStillRemovedAndTheListWorksAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 200; i++) {
			rows.add("task " + i);
		}
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();
		// This guards the precondition that row 150 has no view on screen; without it the test
		// would cover the ordinary animated case instead.
		assertTrue(list.getLastVisiblePosition() < 150);
		final List<Integer> removed = new ArrayList<Integer>();
		ListRemoveAnimator.remove(list, new Callback<Integer>() {
			@Override
			public void onResult(Integer position) {
				removed.add(position);
			}
		}, 150);
		ShadowLooper.idleMainLooper();
		assertEquals("[150]", removed.toString());
		assertTrue(list.isEnabled());
	}
}
