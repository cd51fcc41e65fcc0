/*
 * Drives the real activities under Robolectric, from the menu's category buttons into
 * DrawActivity, and checks the game through drawn frames, touches and the sounds played. The menu
 * is started before each test, and open clicks a category and builds DrawActivity from the intent
 * the menu started. The view's drawing, sound pool and sound thread are private, so they are read
 * by reflection. Time moves only when the main looper is idled: frames draws the view into a
 * bitmap and lets half a second pass, framesUntil repeats that until the drawing reaches a status,
 * and assertPlayed waits until a sound shows up in the media log.
 */
package com.melnemex.jointhedots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.widget.Button;

import com.melnemex.common.Coord;
import com.melnemex.jointhedots.common.PaintingManager;
import com.melnemex.jointhedots.domain.Dot;
import com.melnemex.jointhedots.domain.Drawing;
import com.melnemex.jointhedots.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The app's jobs, run as a child uses them: from the menu through the drawing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * The provider can be called from the sound thread while assertPlayed reads the list, so a
	 * copy-on-write list lets it be iterated as it grows.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
	private SplashActivity menu;

	@Before
	public void startMenu() {
		// Each media source prepared is logged here; the 100 ms duration lets a sound complete
		// once the looper is idled, so the next queued one can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		// setup runs create, start and resume, so the menu's views are laid out and shown.
		menu = Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	@Test
	public void startShowsTheMenuWithOneButtonPerCategory() {
		assertTrue(menu.findViewById(R.id.splashlayout).isShown());
		assertEquals("ABC", ((Button) menu.findViewById(R.id.upper)).getText().toString());
		assertEquals("abc", ((Button) menu.findViewById(R.id.lower)).getText().toString());
		assertEquals("123", ((Button) menu.findViewById(R.id.number)).getText().toString());
	}

	@Test
	public void categoryOpensItsCurrentPaintingAndTheDotsAnimateIn() {
		DrawView view = open(R.id.lower).get().findViewById(R.id.script);
		assertEquals("turtle", view.getPainting().getName());
		Drawing drawing = drawing(view);
		// The drawing opens on its splash; four frames, two seconds of looper time, bring it to
		// the dot animation.
		assertEquals(Drawing.InitializatioStepType.SPLASH, drawing.getInitializationStep());
		frames(view, 4);
		assertEquals(Drawing.InitializatioStepType.DRAW_DOTS, drawing.getInitializationStep());
		framesUntil(view, Drawing.StatusType.DRAW);
		// By DRAW every dot has been shown, so the animation step sits on the last dot's index.
		assertEquals(drawing.getDots().size() - 1, drawing.getDotAnimationStep());
	}

	@Test
	public void joiningTheDotsLeadsThroughTheExtrasToPainting() {
		DrawView view = open(R.id.upper).get().findViewById(R.id.script);
		framesUntil(view, Drawing.StatusType.DRAW);
		// A tap at (1, 1) hits no dot and plays the "no" sound through the SoundPool rather than a
		// media player.
		touch(view, MotionEvent.ACTION_UP, 1, 1);
		assertTrue(shadowOf(soundPool(view)).wasResourcePlayed(R.raw.no));
		// The checked point is image point (30, 375) mapped to the screen; its pixel matches
		// rgb(50, 50, 60) only after the second dot is joined.
		Coord stepBar = layout(view).getScreenCoordForImage(new Coord(30, 375));
		tapDot(view, drawing(view).getNextDot());
		assertNotEquals(Color.rgb(50, 50, 60), frame(view).getPixel((int) stepBar.getX(), (int) stepBar.getY()));
		tapDot(view, drawing(view).getNextDot());
		assertEquals(Color.rgb(50, 50, 60), frame(view).getPixel((int) stepBar.getX(), (int) stepBar.getY()));
		joinDots(view);
		// These sounds are awaited one at a time, since the sound thread plays each only after the
		// one before it completes.
		assertPlayed(R.raw.start6);
		framesUntil(view, Drawing.StatusType.DRAW_EXTRAS);
		framesUntil(view, Drawing.StatusType.PAINT);
		assertPlayed(R.raw.enducb);
		assertPlayed(R.raw.startcoloring);
	}

	@Test
	public void touchingRevealsTheColoursAndFullColouringIsRewardedOnce() {
		DrawView view = open(R.id.upper).get().findViewById(R.id.script);
		framesUntil(view, Drawing.StatusType.DRAW);
		joinDots(view);
		framesUntil(view, Drawing.StatusType.PAINT);
		DrawView.ViewLayout layout = layout(view);
		int x = layout.getDrawingLeft() + layout.getDrawingWidth() / 2;
		int y = layout.getDrawingTop() + layout.getDrawingHeight() / 2;
		// The centre of the drawn area stays transparent in PAINT until touched; idling the looper
		// lets the touch take effect, after which it is opaque.
		assertEquals(Color.TRANSPARENT, frame(view).getPixel(x, y));
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		ShadowLooper.idleMainLooper();
		assertEquals(255, Color.alpha(frame(view).getPixel(x, y)));

		// Any one of the eight paint sounds counts as the reward; painting everything a second
		// time must not add another, so the total over all eight stays 1.
		int[] rewards = {R.raw.paint1, R.raw.paint2, R.raw.paint3, R.raw.paint4, R.raw.paint5, R.raw.paint6,
				R.raw.paint7, R.raw.paint8};
		paintEverything(view, layout);
		assertPlayed(rewards);
		paintEverything(view, layout);
		assertEquals(1, playedCount(rewards));
	}

	@Test
	public void nextAndPreviousMoveThroughTheCategoryAndTheChoiceIsKept() {
		ActivityController<DrawActivity> controller = open(R.id.number);
		DrawView view = controller.get().findViewById(R.id.script);
		// Captured before prev, since showing another painting cleans up the view and ends this
		// thread; joined waits up to two seconds before isAlive is checked.
		Thread firstSoundThread = (Thread) field(view, "soundThread");
		controller.get().findViewById(R.id.prev).performClick();
		assertEquals("zebra", view.getPainting().getName());
		assertFalse(joined(firstSoundThread).isAlive());
		for (int i = 0; i < 5; i++) {
			controller.get().findViewById(R.id.next).performClick();
		}
		// Five nexts from zebra end on fish, whose drawing is named "10"; the position is saved,
		// so reopening the category shows fish again.
		assertEquals("fish", view.getPainting().getName());
		assertEquals("10", drawing(view).getName());
		// Pause, stop and destroy run DrawActivity's cleanup before the category is opened again.
		controller.pause().stop().destroy();

		controller = open(R.id.number);
		view = controller.get().findViewById(R.id.script);
		assertEquals("fish", view.getPainting().getName());
		controller.get().findViewById(R.id.prev).performClick();
		assertEquals("parrot", view.getPainting().getName());
		assertEquals("9", drawing(view).getName());
	}

	@Test
	public void aDrawingWithoutAWhiteMaskIsStillPainted() {
		// Built directly because the menu has no button for this test category; its drawing must
		// still reach PAINT.
		Intent intent = new Intent(menu, DrawActivity.class).putExtra(DrawActivity.EXTRA_CATEGORY, "nowhitemask");
		DrawView view = Robolectric.buildActivity(DrawActivity.class, intent).setup().get().findViewById(R.id.script);
		framesUntil(view, Drawing.StatusType.DRAW);
		joinDots(view);
		framesUntil(view, Drawing.StatusType.PAINT);
	}

	@Test
	public void homeLeavesTheDrawingScreen() {
		DrawActivity drawing = open(R.id.upper).get();
		drawing.findViewById(R.id.home).performClick();
		assertTrue(drawing.isFinishing());
	}

	@Test
	public void storeButtonsOpenTheStorePages() {
		menu.findViewById(R.id.rateapp).performClick();
		Intent rate = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rating uses the app's own package, here the free one, while the other button uses the
		// full edition's.
		assertEquals("market://details?id=com.melnemex.jointhedots.free", rate.getDataString());
		menu.findViewById(R.id.buyfulledition).performClick();
		assertEquals("market://details?id=com.melnemex.jointhedots", shadowOf(menu).getNextStartedActivity().getDataString());
	}

	@Test
	public void queuedSoundsArePlayedOneAfterAnother() {
		DrawView view = open(R.id.upper).get().findViewById(R.id.script);
		// The opening sound is queued when the drawing opens, and the next one after the first dot
		// is joined.
		assertPlayed(R.raw.startb);
		framesUntil(view, Drawing.StatusType.DRAW);
		tapDot(view, drawing(view).getNextDot());
		assertPlayed(R.raw.start1);
	}

	@Test
	public void resetStartsTheCategoryAgainAtItsFirstPainting() {
		ActivityController<DrawActivity> controller = open(R.id.upper);
		controller.get().findViewById(R.id.next).performClick();
		// A separate PaintingManager on the same preferences resets the category, and the next
		// open starts at butterfly, the first upper painting.
		new PaintingManager(menu.getSharedPreferences(PaintingManager.SHARED_PREF_PICASO, 0), menu)
				.resetPaintingPreferences("upper");
		controller.pause().stop().destroy();
		DrawView view = open(R.id.upper).get().findViewById(R.id.script);
		assertEquals("butterfly", view.getPainting().getName());
	}

	private static void paintEverything(DrawView view, DrawView.ViewLayout layout) {
		// Moves in 20 pixel steps over the whole drawn area, edges included, then idles four
		// seconds so any reward sound can be queued and played.
		for (int x = layout.getDrawingLeft(); x <= layout.getDrawingLeft() + layout.getDrawingWidth(); x += 20) {
			for (int y = layout.getDrawingTop(); y <= layout.getDrawingTop() + layout.getDrawingHeight(); y += 20) {
				touch(view, MotionEvent.ACTION_MOVE, x, y);
			}
		}
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
	}

	private ActivityController<DrawActivity> open(int categoryButton) {
		menu.findViewById(categoryButton).performClick();
		// The started intent carries the category extra, so the activity receives it as it would
		// from the menu.
		return Robolectric.buildActivity(DrawActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
	}

	private void joinDots(DrawView view) {
		// A frame follows each tap so the drawing moves on before the next dot is asked for; the
		// loop ends when getNextDot returns null.
		while (drawing(view).getNextDot() != null) {
			tapDot(view, drawing(view).getNextDot());
			frames(view, 1);
		}
	}

	/**
	 * Draws the view and lets half a second pass, as the phone does between frames.
	 */
	private static void frames(DrawView view, int count) {
		for (int i = 0; i < count; i++) {
			frame(view);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
	}

	private static Bitmap frame(DrawView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void framesUntil(DrawView view, Drawing.StatusType status) {
		// Gives up after 40 frames, twenty seconds of looper time, and the assert then reports the
		// status actually reached.
		for (int i = 0; i < 40 && drawing(view).getStatus() != status; i++) {
			frames(view, 1);
		}
		assertEquals(status, drawing(view).getStatus());
	}

	private static Thread joined(Thread thread) {
		try {
			// A timed join returns whether or not the thread ended, so callers check isAlive
			// themselves.
			thread.join(2000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return thread;
	}

	private static Drawing drawing(DrawView view) {
		return (Drawing) field(view, "currDrawing");
	}

	private static SoundPool soundPool(DrawView view) {
		return (SoundPool) field(view.getSoundPoolManager(), "soundPool");
	}

	private static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so the field must be declared
			// there and not in a superclass.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static DrawView.ViewLayout layout(DrawView view) {
		Drawing drawing = drawing(view);
		// Rebuilds the layout from the view's size and the drawing's size, so test taps land where
		// the view maps image points.
		return new DrawView.ViewLayout(view.getWidth(), view.getHeight(), (int) drawing.getWidth(), (int) drawing.getHeight());
	}

	private static void tapDot(DrawView view, Dot dot) {
		Coord at = layout(view).getScreenCoordForImage(dot.getPosition());
		touch(view, MotionEvent.ACTION_DOWN, at.getX(), at.getY());
		touch(view, MotionEvent.ACTION_UP, at.getX(), at.getY());
	}

	private static void touch(DrawView view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; the event is recycled after dispatch
		// since obtain takes it from a pool.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private int playedCount(int... rawIds) {
		int count = 0;
		for (int rawId : rawIds) {
			// Each raw id is matched as the android.resource URI the player was given; the count
			// sums over all ids, so they share one total.
			DataSource source = DataSource.toDataSource("android.resource://" + menu.getPackageName() + "/" + rawId);
			for (DataSource each : played) {
				if (each.equals(source)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The sound thread plays each sound once the previous one has completed, so this lets the
	 * players finish until the sound reaches one.
	 */
	private void assertPlayed(int... rawIds) {
		// Up to 250 rounds, each idling 200 ms of looper time and sleeping 20 ms of real time for
		// the sound thread; it stops early once any of the ids has been played.
		for (int i = 0; i < 250 && playedCount(rawIds) == 0; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The failure message names only the first id.
		assertTrue("raw sound " + menu.getResources().getResourceEntryName(rawIds[0]), playedCount(rawIds) > 0);
	}
}
