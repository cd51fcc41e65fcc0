/*
 * Runs SpriteTile over sprite definitions from test assets, drawing into a 40 by 40 bitmap and
 * recording listener calls in heard. Frame numbers are read between draws, so each check shows
 * where one draw left the sequence. A looping sequence wraps back to frame 0 and reports a loop
 * without ending, while a non-looping one reports done once and then draws nothing. Separate
 * images are scaled by the screen multiplier and drawn once into the shared cache.
 */
package com.melnemex.common.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.melnemex.common.bitmap.BitmapCache;
import com.melnemex.jointhedots.DrawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpriteTileTest {
	private final BitmapCache bitmapCache = new BitmapCache();
	/**
	 * Holds the callbacks in order, with the frame number at each loop, so tests check both their
	 * order and their count.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final Bitmap screen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);

	/**
	 * A 640 pixel wide screen over the 64 unit world gives 10 pixels a unit.
	 */
	private SpriteTile sprite(String path, String sequence) throws Exception {
		SpriteTile sprite = new SpriteTile(path, RuntimeEnvironment.getApplication(), bitmapCache,
				new ScreenSize(640, 480), new DrawView.ResourceIdExtractorImpl());
		sprite.setListener(new SpriteListener() {
			@Override
			public void onSpriteLoopComplete(SpriteTile sprite) {
				// The frame is read inside the callback, so "loop 0" shows the wrap to 0 happened
				// before the listener was told.
				heard.add("loop " + sprite.getCurrentFrame());
			}

			@Override
			public void onSpriteSequenceDone(SpriteTile sprite) {
				heard.add("done");
			}
		});
		// Both are set before any draw, since the tests count frames from the very first one.
		sprite.setCurrentSequence(sequence);
		sprite.setAnimate(true);
		return sprite;
	}

	@Test
	public void sheetFramesAdvanceByTheirTimeAndALoopWraps() throws Exception {
		SpriteTile sprite = sprite("sprite/sheet.xml", "walk");
		sprite.draw(new Canvas(screen));
		// The first draw paints frame 0, red at the sprite's origin, and leaves the sequence on
		// frame 0.
		assertEquals(Color.RED, screen.getPixel(4, 4));
		assertEquals(0, sprite.getCurrentFrame());
		sprite.draw(new Canvas(screen));
		assertEquals(1, sprite.getCurrentFrame());

		// Erased so the next checks see only what this one draw paints.
		screen.eraseColor(Color.TRANSPARENT);
		sprite.draw(new Canvas(screen));
		// The third draw paints frame 1, blue and further right, and nothing at frame 0's spot; it
		// then wraps to 0, with exactly one loop heard and the sprite not done.
		assertEquals(Color.TRANSPARENT, screen.getPixel(4, 4));
		assertEquals(Color.BLUE, screen.getPixel(12, 4));
		assertEquals(0, sprite.getCurrentFrame());
		assertEquals(List.of("loop 0"), heard);
		assertFalse(sprite.isDone());
	}

	@Test
	public void aSequenceThatDoesNotLoopEndsAndDrawsNoMore() throws Exception {
		SpriteTile sprite = sprite("sprite/sheet.xml", "wave");
		sprite.draw(new Canvas(screen));
		// The wave sequence ends on its first draw, is heard as done once, and still keeps its
		// last frame's bitmap.
		assertTrue(sprite.isDone());
		assertEquals(List.of("done"), heard);
		assertEquals(Color.BLUE, sprite.getCurrentFrameBitmap().getPixel(4, 4));

		screen.eraseColor(Color.TRANSPARENT);
		sprite.draw(new Canvas(screen));
		// Once done, a draw paints nothing and does not report done again.
		assertEquals(Color.TRANSPARENT, screen.getPixel(12, 4));
		assertEquals(List.of("done"), heard);
	}

	@Test
	public void separateImagesAreScaledByTheScreenAndDrawnOnceIntoTheCache() throws Exception {
		SpriteTile sprite = sprite("sprite/images.xml", "fly");
		// The cache key joins the image name with the scaled width and height as floats; the frame
		// is there straight after construction, before any draw.
		Bitmap image = bitmapCache.get("dot_sel_120.0w30.0h");
		assertEquals(20, image.getWidth());
		assertEquals(30, image.getHeight());
		// The sprite hands out the cached bitmap itself, so draws reuse it rather than scaling it
		// again.
		assertSame(image, sprite.getCurrentFrameBitmap());

		sprite.draw(new Canvas(screen));
		assertSame(image, sprite.getCurrentFrameBitmap());
		sprite.draw(new Canvas(screen));
		assertEquals(Color.TRANSPARENT, screen.getPixel(30, 15));
		// After the second draw the image covers (20, 15) but not (30, 15).
		assertEquals(Color.rgb(220, 30, 30), screen.getPixel(20, 15));
	}
}
