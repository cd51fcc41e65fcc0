package com.melnemex.common.sprite;

/**
 * Told by a SpriteTile when its current sequence loops or ends.
 */
public interface SpriteListener {
	/**
	 * A looping sequence went past its last frame and is back at frame 0.
	 */
	public void onSpriteLoopComplete(SpriteTile sprite);

	/**
	 * A non-looping sequence went past its last frame and draws no more.
	 */
	public void onSpriteSequenceDone(SpriteTile sprite);
}
