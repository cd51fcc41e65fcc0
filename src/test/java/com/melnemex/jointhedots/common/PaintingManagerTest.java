/*
 * Checks PaintingManager's ordering and stored position against test asset categories and the
 * app's shared preferences. Paintings in a category are ordered by the leading index in their
 * folder names, and a stored position past the end reads as the last painting.
 */
package com.melnemex.jointhedots.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaintingManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences(PaintingManager.SHARED_PREF_PICASO, 0);

	private PaintingManager manager() {
		PaintingManager manager = new PaintingManager(prefs, context);
		manager.init();
		return manager;
	}

	/**
	 * The test category "order" holds 10_ten_10 and 9_nine_9, which sort the other way as text.
	 */
	@Test
	public void paintingsAreOrderedByTheirIndex() {
		// A text sort would put ten first; here nine comes first, next moves to ten, and previous
		// returns to nine, whose definition path shows the folder 09_nine_9.
		PaintingManager manager = manager();
		assertEquals("nine", manager.getPainting("order").getName());
		assertEquals("ten", manager.getNextPainting("order").getName());
		assertEquals("category/order/09_nine_9/definition.xml", manager.getPreviousPainting("order").getDefinition());
	}

	@Test
	public void aStoredPositionPastTheEndReadsAsTheLastPainting() {
		// With position 9 stored, getPainting, getNextPainting and getPreviousPainting all give
		// fish, and 8, the last index, is what ends up stored.
		prefs.edit().putInt(PaintingManager.SHARED_PREF_CATEGORY + "number", 9).commit();
		PaintingManager manager = manager();
		assertEquals("fish", manager.getPainting("number").getName());
		assertEquals("fish", manager.getNextPainting("number").getName());
		assertEquals("fish", manager.getPreviousPainting("number").getName());
		assertEquals(8, prefs.getInt(PaintingManager.SHARED_PREF_CATEGORY + "number", 0));
	}
}
