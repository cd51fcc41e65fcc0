package com.melnemex.jointhedots.domain;

import com.melnemex.common.Coord;

/**
 * One dot of a drawing: its number, its position in image coordinates and the drawable shown once
 * it is joined.
 */
public class Dot {
	private int sequenceId;
	private Coord position;
	private String resourceId;

	public int getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
	}

	public Coord getPosition() {
		return position;
	}

	public void setPosition(Coord position) {
		this.position = position;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
