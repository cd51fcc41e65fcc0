package com.melnemex.jointhedots;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Robolectric stand-in, tests only: Robolectric's AssetManager.list(path) returns every file below
 * path ("upper/01_x/definition.xml") where Android returns the direct children ("upper"). This
 * shadow keeps each name's first part, once, as Android does. Registered in
 * robolectric.properties.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowAssetList extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		LinkedHashSet<String> children = new LinkedHashSet<String>();
		for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
			children.add(name.split("/")[0]);
		}
		return children.toArray(new String[0]);
	}
}
