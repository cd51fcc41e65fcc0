/*
 * Checks the two bitmap caches against real drawables read through Robolectric's resources. A lazy
 * entry in BitmapCache holds only a resource and a size until its first get, which draws the
 * bitmap at that size and keeps it, along with its canvas, for later gets; remove and clear
 * recycle what was drawn and forget the key. BitmapMetadataCache instead draws a new bitmap at the
 * stored size on each get.
 */
package com.melnemex.common.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melnemex.jointhedots.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
	private final BitmapCache cache = new BitmapCache();

	@Test
	public void lazyEntryIsDrawnFromItsResourceOnFirstGetAndKeepsItsCanvas() {
		// Resources must be set before the first get, since that is when a lazy entry is drawn.
		cache.setResources(RuntimeEnvironment.getApplication().getResources());
		cache.putLazyLoad("bg", R.drawable.bg_1, 40, 30);
		// No bitmap exists before the first get, so there is no canvas either.
		assertNull(cache.getCanvas("bg"));

		Bitmap bitmap = cache.get("bg");
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		// The centre pixel of the 40 by 30 bitmap holds the drawable's colour, so the drawable was
		// drawn in at that size rather than left blank.
		assertEquals(Color.rgb(225, 240, 255), bitmap.getPixel(20, 15));
		assertNotNull(cache.getCanvas("bg"));
		// Identity, not equality: the second get returns the kept bitmap instead of drawing it
		// again.
		assertTrue(bitmap == cache.get("bg"));

		cache.remove("bg");
		// Remove recycles the bitmap, so a caller still holding it can no longer draw it.
		assertTrue(bitmap.isRecycled());
		assertNull(cache.get("bg"));
		assertNull(cache.getCanvas("bg"));
	}

	@Test
	public void clearRecyclesEverythingAndLeavesNothingToGet() {
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		cache.put("plain", bitmap);
		cache.clear();
		assertTrue(bitmap.isRecycled());
		assertNull(cache.get("plain"));
		assertNull(cache.getCanvas("plain"));
	}

	@Test
	public void metadataCacheDrawsAFreshBitmapAtTheStoredSizeOnEachGet() {
		BitmapMetadataCache metadata = new BitmapMetadataCache();
		metadata.setResources(RuntimeEnvironment.getApplication().getResources());
		metadata.put("dot", R.drawable.dot_sel_1, 10, 12);
		Bitmap first = metadata.get("dot");
		assertEquals(10, first.getWidth());
		assertEquals(12, first.getHeight());
		assertEquals(Color.rgb(220, 30, 30), first.getPixel(5, 6));
		// Two gets give two distinct bitmaps, so nothing drawn here is shared between callers.
		assertTrue(first != metadata.get("dot"));
		metadata.clear();
		assertNull(metadata.get("dot"));
	}
}
