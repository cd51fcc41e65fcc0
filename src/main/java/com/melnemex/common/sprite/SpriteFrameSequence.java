package com.melnemex.common.sprite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * A group of SpriteFrame objects with optional logic to loop it (if true, it'll go back to the beginning)
 * 
 *
 */
public class SpriteFrameSequence {
	private List<SpriteFrame> sequence = new ArrayList<SpriteFrame>();
	private boolean loop;
	
	/**
	 * The frames are copied in order. SpriteTile needs at least one frame to start a sequence.
	 */
	public SpriteFrameSequence(boolean loop, SpriteFrame ... frame){
		sequence.addAll(Arrays.asList(frame));
		this.loop = loop;
	}

	public List<SpriteFrame> getSequence() {
		return sequence;
	}

	/**
	 * The given list is stored as is, without copying.
	 */
	public void setSequence(List<SpriteFrame> sequence) {
		this.sequence = sequence;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}
}
