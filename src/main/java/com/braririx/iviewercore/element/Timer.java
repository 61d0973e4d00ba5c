/*
 * Runs project commands on a repeating delay. The interval comes from the element's value and
 * repeatCount from its attributes, and an inner Ticker reposts itself on the project's Handler,
 * calling fireTimer on each tick. reanimate starts ticking when the element is shown or its
 * interval changes, but only once the project is enabled, the element is visible and the GUI is
 * ready; until then it retries through the handler or waits for the reanimateGUI notification.
 * hide, dispose and an interval change stop it through stopTicker.
 */
package com.braririx.iviewercore.element;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;

public final class Timer extends Element2 {

	/**
	 * Self-rescheduling tick; remainingRepeats of 0 or less means it ticks forever. With 3, the
	 * first two runs drop it to 2 and 1 and repost; the third reaches 0, cancels, clears
	 * activeTicker and fires a last time, so it fires three times in all.
	 */
	private class Ticker implements Runnable {
		private final int interval;
		private int remainingRepeats;

		public Ticker(int interval, int repeats) {
			this.interval = interval;
			this.remainingRepeats = repeats;
		}

		/**
		 * Handler lookup that tolerates a missing project, used when reposting from run.
		 */
		private Handler getHandler() {
			if (project != null) {
				return project.getHandler();
			}
			return null;
		}

		public void cancel() {
			Handler handler = project.getHandler();
			if (handler != null) {
				handler.removeCallbacks(this);
			}
		}

		public void schedule() {
			if (DebugUtils.DEBUG) {
				DebugUtils.checkAssertion(project.isEnabled());
			}
			Handler handler = project.getHandler();
			if (handler != null) {
				handler.postDelayed(this, interval);
			}
		}

		@Override
		public void run() {
			if (remainingRepeats > 0 && --remainingRepeats <= 0) {
				cancel();
				activeTicker = null;
				fireTimer();
				return;
			}

			Handler handler = getHandler();
			if (handler != null) {
				// The next tick is queued before fireTimer runs the targets.
				handler.postDelayed(this, interval);
			}

			fireTimer();
		}
	}
	protected Ticker activeTicker;
	protected final int repeatCount;
	protected final boolean repeating;
	protected int interval;
	protected List<String> startTargets;
	protected List<String> stopTargets;

	/**
	 * Shared by all timers; the notification sender identifies which timer to restart, and its
	 * observer is removed first so the restart happens once.
	 */
	private static final NotificationRunnable reanimateCallback = new NotificationRunnable() {
		@Override
		public void run() {
			Timer timer = (Timer) getNotification().getSender();
			NotificationCenter.removeObserversByName("reanimateGUI", timer);
			timer.reanimate();
		}
	};

	public Timer(Attributes attributes, Project project, boolean debugActivated) {
		super(attributes, project, "a", debugActivated);
		value = AttributeUtils.getTrimmedAttribute(attributes, "interval", "0");
		interval = Strings.toInt(value);
		// Any nonzero repeatCount counts as repeating; 0 means the ticker never stops by itself.
		repeating = (repeatCount = AttributeUtils.getIntAttribute(attributes, "repeatCount", 0)) != 0;
	}

	/**
	 * Target lists are copied so the copy does not share them; no ticker is copied, so a copy
	 * starts idle.
	 */
	public Timer(Timer copy) {
		super(copy);
		if (copy.startTargets != null) {
			startTargets = new ArrayList<>(copy.startTargets);
		}
		if (copy.stopTargets != null) {
			stopTargets = new ArrayList<>(copy.stopTargets);
		}
		interval = copy.interval;
		repeatCount = copy.repeatCount;
		repeating = copy.repeating;
	}

	@Override
	public Element2 copy() {
		return new Timer(this);
	}

	/**
	 * Does nothing without a project or with interval 0. While the project is disabled it reposts
	 * itself on the handler and checks again; once enabled it starts a ticker only for a visible
	 * element, or waits for reanimateGUI when the GUI is not ready. Any active ticker must be
	 * stopped before calling.
	 */
	private void reanimate() {
		if (project == null || interval == 0) {
			return;
		}
		if (!project.isEnabled()) {
			if (project.getHandler() != null) {
				project.getHandler().post(new Runnable() {
					@Override
					public void run() {
						reanimate();
					}
				});
			}
			return;
		}
		if (DebugUtils.DEBUG) {
			DebugUtils.checkAssertion(activeTicker == null);
		}
		if (!visible) {
			return;
		}

		if (project.isGuiReady()) {
			activeTicker = new Ticker(interval, repeatCount);
			activeTicker.schedule();
		} else {
			// Wait for the GUI to be ready before starting the ticker
			NotificationCenter.addObserver("reanimateGUI", null, this, reanimateCallback);
		}
	}

	/**
	 * Also drops a pending reanimateGUI wait, so a hidden or disposed timer is not restarted
	 * later.
	 */
	private void stopTicker() {
		NotificationCenter.removeObserversByName("reanimateGUI", this);
		if (activeTicker != null) {
			activeTicker.cancel();
			activeTicker = null;
		}
	}

	private void fireTimer() {
		if (DebugUtils.DEBUG) DebugUtils.logger.debug(1, "TIMER FIRED: %s", toString());
		if (startTargets == null && stopTargets == null) {
			return;
		}
		// Tokens are fetched once per fire and shared by every target: startTargets run as
		// commands, stopTargets as macros.
		Map<String, String> tokens = getAllTokens();
		if (startTargets != null) {
			for (String str : startTargets) {
				project.executeCommand(str, tokens);
			}
		}
		if (stopTargets != null) {
			for (String str : stopTargets) {
				project.performMacro(str, tokens);
			}
		}
	}

	@Override
	public synchronized void setValue(String value) {
		int old = this.interval;
		super.setValue(value);
		this.interval = Strings.toInt(this.value);
		if (this.interval != old) {
			stopTicker();
			if (this.interval != 0) {
				reanimate();
			}
		}
	}

	@Override
	public void dispose() {
		stopTicker();
		super.dispose();
	}

	@Override
	public void show() {
		// reanimate checks visible, so it comes after super.show.
		super.show();
		reanimate();
	}

	@Override
	public void hide() {
		stopTicker();
		super.hide();
	}

	void addStartTarget(String toExecute) {
		if (startTargets == null) {
			startTargets = new ArrayList<>(1);
		}
		startTargets.add(toExecute);
	}

	void addStopTarget(String toExecute) {
		if (stopTargets == null) {
			stopTargets = new ArrayList<>(1);
		}
		stopTargets.add(toExecute);
	}

	@Override
	public String getElementType() {
		return "Timer";
	}

	@Override
	public String toString() {
		if (DebugUtils.DEBUG) {
			return String.format("<Timer a%d interval=%d repeatCount=%d active=%b>", joinNumber, interval, repeatCount, activeTicker != null);
		} else {
			return super.toString();
		}
	}
}
