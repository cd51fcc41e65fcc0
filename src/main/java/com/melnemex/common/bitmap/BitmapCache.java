package com.melnemex.common.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Cache a set of Bitmaps to retrieve images in a fast fashion.
 * 
 */
public class BitmapCache {
	/**
	 * Bitmaps that are already drawn. A lazy entry stays in payloadLookup and is added here on its
	 * first get().
	 */
	private Map<String, Bitmap> bitmapLookup = new HashMap<String, Bitmap>();
	private Map<String, Payload> payloadLookup = new HashMap<String, Payload>();
	private Map<String, Canvas> canvasLookup = new HashMap<String, Canvas>();
	private Resources resources;

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Add a bitmap to the cache, drawn from the given drawable at the given size
	 */
	public void put(String id, Drawable d, int w, int h) {
		// Put with a drawable keeps no Canvas, so getCanvas returns null for entries added this
		// way.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		d.setBounds(0, 0, w, h);
		d.draw(c);

		bitmapLookup.put(id, b);
	}

	/**
	 * Add a bitmap directly, so you don't need a drawable to compose into it
	 */
	public void put(String id, Bitmap bitmap) {
		bitmapLookup.put(id, bitmap);
	}

	/**
	 * Clear this cache, recycling the cached bitmaps. The cache can't be used afterwards.
	 */
	public void clear() {
		for (Bitmap b : bitmapLookup.values()) {
			b.recycle();
		}
		bitmapLookup.clear();
		payloadLookup.clear();
		canvasLookup.clear();
		// After clear, get and getCanvas return null. The put, remove and putLazyLoad methods need
		// the maps, so they must not be called again.
		bitmapLookup = null;
		payloadLookup = null;
		canvasLookup = null;
	}

	/**
	 * Remove a certain entry from the bitmap cache. Good if you only want to clear a certain one out of memory.
	 */
	public void remove(String id) {
		// The bitmap is recycled here, so callers still holding it must stop drawing it.
		Bitmap b = bitmapLookup.remove(id);
		if (b != null) {
			b.recycle();
		}

		canvasLookup.remove(id);
		payloadLookup.remove(id);
	}

	/**
	 * Get a bitmap from the cache given a unique id. A lazy-loaded entry is drawn into a bitmap on first access.
	 */
	public Bitmap get(String id) {
		if ((bitmapLookup == null) || (payloadLookup == null))
			return null;
		Bitmap b = null;
		// A drawn bitmap wins over its payload. Once drawn, the payload is kept but never drawn
		// again.
		if (bitmapLookup.containsKey(id)) {
			b = bitmapLookup.get(id);
		} else if (payloadLookup.containsKey(id)) {
			Payload payload = payloadLookup.get(id);
			int i = payload.getId();
			int w = payload.getW();
			int h = payload.getH();
			// setResources must have been called before the first lazy get.
			Drawable d = resources.getDrawable(i);
			b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);

			d.setBounds(0, 0, w, h);
			d.draw(c);
			// The Canvas is kept so callers can draw more onto the cached bitmap through
			// getCanvas.
			canvasLookup.put(id, c);
			bitmapLookup.put(id, b);
		}

		return b;
	}

	/**
	 * Get the Canvas a lazy-loaded bitmap was drawn into, or null if there is none.
	 */
	public Canvas getCanvas(String id) {
		return (canvasLookup != null) ? canvasLookup.get(id) : null;
	}

	/**
	 * Put a lazy-loaded image in the cache, given a drawable resource id and the width and height. The drawable is converted to a bitmap
	 * the first time it's requested through get(), so it doesn't need to be drawn again afterwards.
	 */
	public void putLazyLoad(String id, int drawable, int w, int h) {
		Payload p = new Payload(drawable, w, h);
		payloadLookup.put(id, p);
	}
}
