package com.melnemex.common.bitmap;

/**
 * Turns a drawable's name into its resource id, since the library does not know the app's R.
 */
public interface ResourceIdExtractor {
	/**
	 * Returns 0 when there is no drawable of that name.
	 */
	public int getDrawableId(String resourceName);
}
