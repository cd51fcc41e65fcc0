package com.melnemex.common.bitmap;

/**
 * The drawable resource id and the size a cached bitmap is to be drawn at.
 */
public class Payload {
	private final int id;
	private final int w;
	private final int h;

	public Payload(int id, int w, int h) {
		this.id = id;
		this.w = w;
		this.h = h;
	}

	public int getId() {
		return id;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}
}
