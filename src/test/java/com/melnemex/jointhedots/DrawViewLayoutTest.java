/*
 * Checks how ViewLayout fits an image into the view: one multiplier scales both sides, and the
 * drawing is centred in the easel area.
 */
package com.melnemex.jointhedots;

import static org.junit.Assert.assertEquals;

import com.melnemex.common.Coord;

import org.junit.Test;

public class DrawViewLayoutTest {
	@Test
	public void aWideImageFitsTheEaselWidthAndIsCentredInItsHeight() {
		// Trace: a 500 by 400 image gets multiplier 1.4, so it is 700 by 560 at left 150, top 120;
		// its far corner (500, 400) maps to (150 + 700, 120 + 560) = (850, 680).
		DrawView.ViewLayout layout = new DrawView.ViewLayout(1000, 800, 500, 400);
		assertEquals(1.4f, layout.getScreenMultiplier(), 0.0001);
		assertEquals(700, layout.getDrawingWidth());
		assertEquals(560, layout.getDrawingHeight());
		assertEquals(150, layout.getDrawingLeft());
		assertEquals(120, layout.getDrawingTop());
		Coord corner = layout.getScreenCoordForImage(new Coord(500, 400));
		assertEquals(850, corner.getX(), 0.01);
		assertEquals(680, corner.getY(), 0.01);
	}

	@Test
	public void aTallImageFitsTheEaselHeightAndIsCentredInItsWidth() {
		// A 300 by 400 image is bound by height: 1.6 gives 480 by 640 at top 80, and it is centred
		// across the same 700 pixel width, so left is 150 + 110 = 260.
		DrawView.ViewLayout layout = new DrawView.ViewLayout(1000, 800, 300, 400);
		assertEquals(1.6f, layout.getScreenMultiplier(), 0.0001);
		assertEquals(480, layout.getDrawingWidth());
		assertEquals(640, layout.getDrawingHeight());
		assertEquals(150 + (700 - 480) / 2, layout.getDrawingLeft());
		assertEquals(80, layout.getDrawingTop());
	}
}
