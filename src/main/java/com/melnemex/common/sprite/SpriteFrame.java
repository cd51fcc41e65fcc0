package com.melnemex.common.sprite;

import android.graphics.Rect;

/**
 * 
 * Represents a single frame of a sprite.  These are usually grouped under a sequence, which is a collection of SpriteFrame objects with a property to determine whether it
 * should loop.
 *
 */
public class SpriteFrame {
	/**
	 * A sheet frame sets rect. A separate-image frame sets imageName, width and height, and leaves
	 * rect null.
	 */
	private Rect rect;
	/**
	 * The number of draw calls the frame stays on screen, since SpriteTile decrements it once per
	 * draw.
	 */
	private int time;
	private int offsetX;
	private int offsetY;
	private String imageName;
	private float width;
	private float height;
	private boolean isSeparateImage;
	private String imageLaookupKey;

	/**
	 * Use this constructor if you're working with a single big spritesheet; the frame is the given region of it.
	 */
	public SpriteFrame(int left, int top, int right, int bottom, int time) {
		this.rect = new Rect(left, top, right, bottom);
		this.time = time;
	}

	/**
	 * Use this constructor if you want to use separate images instead of a spritesheet.
	 */
	public SpriteFrame(String resource, float height, float width, int time, boolean isSeparateImage) {
		this.imageName = resource;
		this.height = height;
		this.width = width; 

		this.isSeparateImage = isSeparateImage;

		this.time = time;
		
		// For example, "hero" at width 40.0 and height 60.0 gives "hero40.0w60.0h". Sheet frames
		// leave the key null.
		this.imageLaookupKey = imageName + width + "w" + height + "h";
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public String getImageName() {
		return imageName;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public boolean isSeparateImage() {
		return isSeparateImage;
	}

	/**
	 * The unique key representing which image in the BitmapCache to pull out, based on the imageName, and height and width properties
	 */
	public String getImageLaookupKey(){
		return imageLaookupKey;
	}
}
