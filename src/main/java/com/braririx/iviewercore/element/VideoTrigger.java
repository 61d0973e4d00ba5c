/*
 * Bare Element2 standing for a numbered "d" join that Video uses for play and stop, with nothing
 * beyond copying and its type name.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.DebugUtils;

public class VideoTrigger extends Element2 {

	public VideoTrigger(VideoTrigger videoTrigger) {
		super(videoTrigger);
	}

	public VideoTrigger(Project project, int trigger) {
		super(project, "d");
		// joinNumber is set before register() runs.
		this.joinNumber = trigger;
		register();
	}

	@Override
	public Element2 copy() {
		return new VideoTrigger(this);
	}

	@Override
	public String getElementType() {
		return "VideoTrigger";
	}

	@Override
	public String toString() {
		if (DebugUtils.DEBUG) {
			return String.format("<VideoTrigger d%d>", joinNumber);
		} else {
			return super.toString();
		}
	}
}
