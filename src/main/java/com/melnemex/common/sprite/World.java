/*
 * Keeps the size of the playable area in world units, starting at 64 by 48, along with the
 * Context, BitmapCache and ResourceIdExtractor passed to the constructor, so other code can reach
 * them through one object. Its setters only store values and update nothing else.
 */
package com.melnemex.common.sprite;

import android.content.Context;

import com.melnemex.common.bitmap.BitmapCache;
import com.melnemex.common.bitmap.ResourceIdExtractor;

/**
 * Represents the HEIGHT and WIDTH of your playable box.  
 * 
 *
 */
public class World {
	/**
	 * ScreenSize starts from these same constants: a 640 px wide screen gives 640 / 64 = 10 px per
	 * world unit.
	 */
	public static final float DEFAULT_WORLD_WIDTH = 64;
	public static final float DEFAULT_WORLD_HEIGHT = 48;
	
	/**
	 * Changing these does not change any ScreenSize multiplier, which is only recalculated through
	 * its own setPhysicsWorldWidth.
	 */
	private float worldWidth = DEFAULT_WORLD_WIDTH;
	private float worldHeight = DEFAULT_WORLD_HEIGHT;
	private World world;
	private BitmapCache bitmapCache;
	private Context context;
	private ResourceIdExtractor resourceIdExractor;
	
	
	public World(Context context, BitmapCache bitmapCache, ResourceIdExtractor resourceIdExractor){
		this.bitmapCache = bitmapCache;
		this.context = context;
		this.resourceIdExractor = resourceIdExractor;
	}

	public float getWorldWidth() {
		return worldWidth;
	}

	public void setWorldWidth(float worldWidth) {
		this.worldWidth = worldWidth;
	}

	public float getWorldHeight() {
		return worldHeight;
	}

	public void setWorldHeight(float worldHeight) {
		this.worldHeight = worldHeight;
	}
	
	public BitmapCache getBitmapCache(){
		return bitmapCache;
	}
	
	public void setBitmapCache(BitmapCache bitmapCache){
		this.bitmapCache = bitmapCache;
	}

	public World getWorld() {
		return world;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ResourceIdExtractor getResourceIdExractor() {
		return resourceIdExractor;
	}

	public void setResourceIdExractor(ResourceIdExtractor resourceIdExractor) {
		this.resourceIdExractor = resourceIdExractor;
	}
}
