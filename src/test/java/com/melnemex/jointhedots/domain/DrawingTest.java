/*
 * Loads Drawing definitions from test assets and walks one drawing through splash, dot animation,
 * joining the dots, extras and painting. The increment methods return a Boolean: true while more
 * steps follow, false on the last dot, and null in the cases checked below. getBitmapsToRender
 * changes with each state, so it is checked after each step.
 */
package com.melnemex.jointhedots.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnemex.jointhedots.domain.Drawing.InitializatioStepType;
import com.melnemex.jointhedots.domain.Drawing.StatusType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
	private static Drawing load(String path) throws IOException {
		return new Drawing(path, RuntimeEnvironment.getApplication());
	}

	@Test
	public void aDrawingGoesFromSplashThroughDotsAndExtrasToPainting() throws IOException {
		Drawing drawing = load("category/upper/01_butterfly_ucb/definition.xml");
		int[] callbacks = {0};
		// A one-element array lets the lambda count how many times it is called.
		drawing.registerPaintingDoneCallback(() -> callbacks[0]++);
		assertEquals(6, drawing.getDots().size());
		// During the splash nothing is rendered and the dot animation returns null.
		assertEquals(List.of(), drawing.getBitmapsToRender());
		assertNull(drawing.incrementDotAnimationStep());

		drawing.setInitializationStep(InitializatioStepType.DRAW_DOTS);
		assertEquals(List.of("butterfly_ucb_template"), drawing.getBitmapsToRender());
		// Six dots give six true steps; the seventh call returns false and completes
		// initialization.
		for (int i = 0; i < 6; i++) {
			assertTrue(drawing.incrementDotAnimationStep());
		}
		assertFalse(drawing.incrementDotAnimationStep());
		assertEquals(InitializatioStepType.COMPLETE, drawing.getInitializationStep());

		drawing.startDrawing();
		assertEquals(StatusType.DRAW, drawing.getStatus());
		// The first dot to join is the first dot in the definition.
		assertSame(drawing.getDots().get(0), drawing.getNextDot());
		assertEquals(List.of("butterfly_ucb_template"), drawing.getBitmapsToRender());
		assertTrue(drawing.incrementStep());
		assertTrue(drawing.incrementStep());
		// After two joined dots the template is shown with the step2 image, one step image at a
		// time.
		assertEquals(List.of("butterfly_ucb_template", "butterfly_ucb_step2"), drawing.getBitmapsToRender());
		while (drawing.incrementStep()) {
		}
		// Joining the sixth dot switches to DRAW_EXTRAS, showing the last step image and the first
		// extra.
		assertEquals(StatusType.DRAW_EXTRAS, drawing.getStatus());
		assertEquals(List.of("butterfly_ucb_template", "butterfly_ucb_step6", "butterfly_ucb_x1"), drawing.getBitmapsToRender());

		// Two extra steps return true; the third returns null, switches to PAINT and calls the
		// callback once.
		assertTrue(drawing.incrementExtraAnimationStep());
		assertTrue(drawing.incrementExtraAnimationStep());
		assertEquals(0, callbacks[0]);
		assertNull(drawing.incrementExtraAnimationStep());
		assertEquals(1, callbacks[0]);
		assertEquals(StatusType.PAINT, drawing.getStatus());
		// In PAINT the mask replaces the template beneath the last step image, and further extra
		// steps return null.
		assertEquals(List.of("butterfly_ucb_mask", "butterfly_ucb_step6"), drawing.getBitmapsToRender());
		assertNull(drawing.incrementExtraAnimationStep());
	}

	@Test
	public void splashNamesFollowTheCaseOrDigitsOfTheName() throws IOException {
		// The splash name follows the name's suffix: ucd gives splash_uc_d, lcg gives splash_lc_g,
		// and the digits 10 give splash_10.
		assertEquals("splash_uc_d", load("category/upper/02_airplane_ucd/definition.xml").getSplashResourceId());
		assertEquals("splash_lc_g", load("category/lower/02_seahorse_lcg/definition.xml").getSplashResourceId());
		assertEquals("splash_10", load("category/number/04_fish_10/definition.xml").getSplashResourceId());
	}

	@Test
	public void aDotWithoutPositionStopsTheParseThere() throws IOException {
		// Parsing stops at the dot after the first, which has no position: only the first dot, at
		// y 20, is kept and no template is read.
		Drawing drawing = load("baddot.xml");
		assertEquals(1, drawing.getDots().size());
		assertEquals(20, drawing.getDots().get(0).getPosition().getY(), 0);
		assertNull(drawing.getTemplateResourceId());
	}
}
