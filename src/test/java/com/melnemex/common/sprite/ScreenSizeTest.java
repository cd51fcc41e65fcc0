/*
 * Checks ScreenSize's conversion between world units and screen pixels, with world y measured
 * upward from the screen's bottom edge.
 */
package com.melnemex.common.sprite;

import static org.junit.Assert.assertEquals;

import com.melnemex.common.Coord;

import org.junit.Test;

public class ScreenSizeTest {
	@Test
	public void worldAndScreenConvertBothWaysWithYFlipped() {
		ScreenSize size = new ScreenSize(1280, 720);
		assertEquals(20, size.getScreenMultiplier(), 0);

		// The two coords are added: x = (1 + 9) × 20 = 200 and y = 720 − (2 + 3) × 20 = 620;
		// toWorld turns these back into (10, 5).
		Coord screen = size.toScreen(new Coord(1, 2), new Coord(9, 3));
		assertEquals(200, screen.getX(), 0);
		assertEquals(620, screen.getY(), 0);
		Coord world = size.toWorld(screen.getX(), screen.getY());
		assertEquals(10, world.getX(), 0);
		assertEquals(5, world.getY(), 0);

		size.setPhysicsWorldWidth(128);
		assertEquals(10, size.getScreenMultiplier(), 0);
		assertEquals(720 - 50, size.toScreen(new Coord(0, 5)).getY(), 0);
	}
}
