/*
 * Describes a video element built on Element2 with "s" as its prefix. Its value holds the stream
 * URL, and attributes set the format, playback flags, background color and optional play and stop
 * VideoTrigger joins. Authentication attributes are stored in tokens. When cache is set,
 * collectJoins adds the URL to the resources, and toJoinMap publishes the trigger join names and
 * adds them to the referenced set.
 */
package com.braririx.iviewercore.element;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.StyleParser;
import com.braririx.iviewercore.util.Strings;

public class Video extends Element2 {

	public enum VideoFormat {
		mjpeg, h264, mpeg4, rtsp
	}

	protected final int bgColor;
	protected final VideoFormat format;
	protected VideoTrigger playTrigger;
	protected VideoTrigger stopTrigger;
	protected final boolean showControls;
	protected final boolean autoPlay;
	protected final boolean noBackgroundUpdates;
	protected final boolean cache;

	public Video(Attributes attributes, Project project, boolean debugActivated) {
		super(attributes, project, "s", debugActivated);
		setValue(AttributeUtils.getTrimmedAttribute(attributes, "url", ""));
		// -1 means no play join; any other number creates a VideoTrigger for that join number.
		int playTrigger = AttributeUtils.getIntAttribute(attributes, "play", -1);
		if (playTrigger != -1) {
			this.playTrigger = new VideoTrigger(project, playTrigger);
		}
		int stopTrigger = AttributeUtils.getIntAttribute(attributes, "stop", -1);
		if (stopTrigger != -1) {
			this.stopTrigger = new VideoTrigger(project, stopTrigger);
		}
		showControls = AttributeUtils.getBooleanAttribute(attributes, "showcontrols", false);
		autoPlay = AttributeUtils.getBooleanAttribute(attributes, "autoplay", false);
		// A missing bgcolor parses to 0, which is fully transparent.
		this.bgColor = StyleParser.parseColor(project.getContext(), AttributeUtils.getTrimmedAttribute(attributes, "bgcolor", null), 0);
		// Any format other than mjpeg, h264 or rtsp, compared without case, becomes mpeg4.
		String format = AttributeUtils.getTrimmedAttribute(attributes, "format", "mpeg4");
		if (format.equalsIgnoreCase("mjpeg")) {
			this.format = VideoFormat.mjpeg;
		} else if (format.equalsIgnoreCase("h264")) {
			this.format = VideoFormat.h264;
		} else if (format.equalsIgnoreCase("rtsp")) {
			this.format = VideoFormat.rtsp;
		} else {
			this.format = VideoFormat.mpeg4;
		}
		// bgupdates defaults to true, so noBackgroundUpdates is false unless bgupdates is given as
		// false.
		noBackgroundUpdates = !AttributeUtils.getBooleanAttribute(attributes, "bgupdates", true);
		cache = AttributeUtils.getBooleanAttribute(attributes, "cache", false);
		// User, password and realm are read raw, keeping surrounding whitespace, while host,
		// method and proxy are trimmed; missing values are stored as empty strings.
		String auth_username = AttributeUtils.getRawAttribute(attributes, "auth_user", "");
		String auth_password = AttributeUtils.getRawAttribute(attributes, "auth_password", "");
		String auth_realm = AttributeUtils.getRawAttribute(attributes, "auth_realm", "");
		String auth_host = AttributeUtils.getTrimmedAttribute(attributes, "auth_host", "");
		String auth_method = AttributeUtils.getTrimmedAttribute(attributes, "auth_method", "");
		String auth_proxy = AttributeUtils.getTrimmedAttribute(attributes, "auth_proxy", "");
		// tokens is replaced by a new map holding exactly these six keys.
		tokens = new HashMap<>(6);
		tokens.put("auth_username", auth_username);
		tokens.put("auth_password", auth_password);
		tokens.put("auth_realm", auth_realm);
		tokens.put("auth_host", auth_host);
		tokens.put("auth_method", auth_method);
		tokens.put("auth_proxy", auth_proxy);
	}

	/**
	 * Triggers are copied rather than shared with the original.
	 */
	public Video(Video copy) {
		super(copy);
		if (copy.playTrigger != null) {
			this.playTrigger = new VideoTrigger(copy.playTrigger);
		}
		if (copy.stopTrigger != null) {
			this.stopTrigger = new VideoTrigger(copy.stopTrigger);
		}
		this.bgColor = copy.bgColor;
		this.format = copy.format;
		this.showControls = copy.showControls;
		this.autoPlay = copy.autoPlay;
		this.noBackgroundUpdates = copy.noBackgroundUpdates;
		this.cache = copy.cache;
	}

	@Override
	public void collectJoins(Set<String> referencedJoins, Set<String> resources, Set<String> extras) {
		super.collectJoins(referencedJoins, resources, extras);
		// Only a cached video with a non-empty URL is reported as a resource.
		if (cache && !value.isEmpty()) {
			resources.add(value);
		}
	}

	@Override
	public Element2 copy() {
		return new Video(this);
	}

	public int getBgColor() {
		return bgColor;
	}

	public VideoFormat getFormat() {
		return format;
	}

	public VideoTrigger getPlayTrigger() {
		return playTrigger;
	}

	public VideoTrigger getStopTrigger() {
		return stopTrigger;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public boolean isNoBackgroundUpdates() {
		return noBackgroundUpdates;
	}

	public boolean isShowControls() {
		return showControls;
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> referencedJoins) {
		Map<String, Object> map = super.toJoinMap(referencedJoins);
		if (playTrigger != null) {
			String trigger = playTrigger.getJoinName();
			map.put("playTriggerJoin", trigger);
			referencedJoins.add(trigger);
		} else {
			map.put("playTriggerJoin", "");
		}
		if (stopTrigger != null) {
			String trigger = stopTrigger.getJoinName();
			map.put("stopTriggerJoin", trigger);
			referencedJoins.add(trigger);
		} else {
			map.put("stopTriggerJoin", "");
		}
		return map;
	}

	@Override
	public String getElementType() {
		return "Video";
	}

	@Override
	public String toString() {
		if (DebugUtils.DEBUG) {
			return String.format("<Video s%d format=%s url=%s tokens=%s>", joinNumber, Strings.describe(format), Strings.describe(value), Strings.describe(tokens));
		} else {
			return super.toString();
		}
	}
}
