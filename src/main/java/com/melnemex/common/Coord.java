package com.melnemex.common;

/**
 * An immutable x, y pair, used for image, world and screen coordinates alike.
 */
public class Coord {
	private final float x;
	private final float y;

	public Coord(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
