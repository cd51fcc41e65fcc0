package com.melnemex.common.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores metadata about bitmaps and creates the bitmaps from it on request.
 *
 */
public class BitmapMetadataCache {
	private Map<String, Payload> bitmapLookup = new HashMap<String, Payload>();
	private Resources resources;
	private static final String TAG = "JTD";


	public Resources getResources() {
		return resources;
	}

	/**
	 * A pass-through method to set the Resources you'll be needing.
	 */
	public void setResources(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Add the metadata about a certain bitmap
	 */
	public void put(String id, int drawableId, int w, int h) {
		
		Payload p = new Payload(drawableId, w, h);
		bitmapLookup.put(id, p);
	}

	/**
	 * Create a bitmap from the metadata stored under the given id.  It'll throw an error if it's not able to find it
	 */
	public Bitmap get(String id) {
		if (bitmapLookup == null)
			return null;
		Bitmap b = null;
		
		Log.v(TAG, "Getting bitmap for " + id);
		// An unknown id is only logged. getId on the null payload then throws
		// NullPointerException.
		if (!bitmapLookup.containsKey(id)){
			Log.e(TAG, "No bitmap found for " + id);
		}
		Payload payload = bitmapLookup.get(id);
		int i = payload.getId();
		int w = payload.getW();
		int h = payload.getH();
		Drawable d = resources.getDrawable(i);
		b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, w, h);
		d.draw(c);

		return b;
	}

	/**
	 * Give a chance to clean up.  The cache can't be used afterwards.
	 */
	public void clear() {
		// After clear, get returns null instead of drawing.
		resources = null;
		bitmapLookup.clear();
		bitmapLookup = null;
	}
}
