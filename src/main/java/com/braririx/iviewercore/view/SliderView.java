/*
 * Turns touches on a slider element into a value from 0 to 65535, sends it to the project's
 * IViewerProtocol systems and commands, and keeps two indicator views in step with it.
 * onTouchEvent routes down, move, up and cancel events to beginTouch, moveTouch, endTouch and
 * cancelTouch. These share the pressed flag, the tracked pointer id and the lastValue, sentValue
 * and lastSendTime fields. updateValueFromTouch computes the value, then either sends it at once
 * or leaves it to a TransmitTask posted after DEFAULT_TRANSMIT_INTERVAL, and fires script events.
 * The two ThumbView objects are sibling views in the parent, built by createThumbViews and placed
 * by layoutThumbs, so they can exist only once this view has a parent.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Slider;
import com.braririx.iviewercore.element.SliderIndicator;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.network.IViewerProtocol;
import com.braririx.iviewercore.network.MessageProtocol;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SliderView extends ThemedImageView {

    /**
     * Minimum gap in milliseconds between transmissions during a drag; moves that come sooner are
     * left to the delayed TransmitTask.
     */
    private static final long DEFAULT_TRANSMIT_INTERVAL = 250L;

    /**
     * Built from the model's thumb indicator; shown only while pressed, and then it takes the
     * place of thumbView.
     */
    private ThumbView bubbleView;

    /**
     * Built from the model's track indicator; shown at rest, and also while pressed when there is
     * no bubbleView.
     */
    private ThumbView thumbView;

    /**
     * Id of the pointer that began the touch; moves and updates look up its index in each event
     * and ignore events that lack it.
     */
    private int pointerId;

    /**
     * True from a single-pointer down until the matching up or cancel; while set, incoming values
     * are ignored unless the model is simulated.
     */
    private boolean pressed;

    /**
     * Latest value from a touch or from onValueChanged, in 0..65535; set to -1 at touch start so
     * the first computed value always counts as changed.
     */
    private int lastValue;

    /**
     * Value last recorded as sent by a press or release command or by TransmitTask; -1 at touch
     * start, so the first value of a touch always differs from it.
     */
    private int sentValue;

    /**
     * Time in milliseconds of the last recorded send; it is 0 until something is sent in the
     * current touch, so now minus it always exceeds the interval.
     */
    private long lastSendTime;

    /**
     * Created the first time a transmission is needed and reused afterwards; it is posted with
     * postDelayed and removed through cancelPendingTransmit.
     */
    private TransmitTask transmitTask;

    public SliderView(Context context, Element2 model) {
        super(context, model);
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // createThumbViews needs a parent, so when no thumbs exist yet a layout pass is requested
        // and onLayout creates them; otherwise the thumbs are only repositioned.
        if (bubbleView == null && thumbView == null) {
            requestLayout();
        } else {
            layoutThumbs();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Thumbs are created lazily on the first layout that finds none, and every layout pass
        // repositions them.
        if (bubbleView == null && thumbView == null) {
            createThumbViews();
        }

        layoutThumbs();
    }

    @Override
    protected boolean hasProgressValue() {
        final Slider model = this.<Slider>getModel();
        // A value is reported only when the slider has a join number or is simulated.
        return (model != null) &&
                (model.getJoinNumber() != 0 || model.isSimulated());
    }

    @Override
    protected boolean onValueChanged(Object sender, String value) {

        // While a finger is down the touch owns lastValue, so values from elsewhere are dropped
        // unless the model is simulated; the thumbs are re-laid out in both cases because their
        // position comes from the model value.
        if (!pressed || this.<Slider>getModel().isSimulated()) {
            int newValue = Strings.toInt(value);
            lastValue = newValue;
        }
        layoutThumbs();
        return true;
    }

    @Override
    protected boolean onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        // Thumb images and text depend on the theme, so both thumb views are rebuilt; the method
        // returns false after the base handling.
        createThumbViews();

        return false;
    }

    @Override
    protected boolean applyFrame(Rect frame, boolean animated) {
        boolean result = super.applyFrame(frame, animated);

        layoutThumbs();

        return result;
    }

    @Override
    protected void onModelPropertyChanged(PropertyChangeEvent evt) {
        // Only alpha changes on this model's own events are mirrored to the thumbs.
        if (getModel() != null && evt.getSource() == getModel()) {
            Project project = getModel().getProject();
            if (project == null) {
                // Without a project the event is dropped entirely, including the base handling at
                // the end.
                return;
            }

            String name = evt.getPropertyName();
            Object newValue = evt.getNewValue();

            // The thumbs are separate sibling views and do not inherit this view's alpha, so they
            // follow it here. The animation manager animates from the old alpha to the new one,
            // and when it declines to queue the animation the alpha is set at once.
            if (name.equals("alpha")) {
                float fValue = (Float) newValue;

                if (bubbleView != null) {
                    if (!project.getAnimationManager().queueFloatAnimation(bubbleView, getModel(), "alpha", (Float) evt.getOldValue(), fValue)) {
                        bubbleView.setAlpha(fValue);
                    }
                }
                if (thumbView != null) {
                    if (!project.getAnimationManager().queueFloatAnimation(thumbView, getModel(), "alpha", (Float) evt.getOldValue(), fValue)) {
                        thumbView.setAlpha(fValue);
                    }
                }
            }
        }

        super.onModelPropertyChanged(evt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        FrameSnapshot props = this.displayProperties;
        // Touches pass through a slider that is practically invisible, with alpha at or below
        // 0.01.
        if (props != null && props.alpha <= 0.01f) {
            return false;
        }
        if (getModel() == null || getModel().getProject() == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount() == 1) {
                    return beginTouch(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                return cancelTouch(event);

            case MotionEvent.ACTION_MOVE:
                return moveTouch(event);

            case MotionEvent.ACTION_UP:
                return endTouch(event);
        }

        return false;
    }

    @Override
    public void setModel(Element2 model) {
        super.setModel(model);
        // A pending drag transmission belongs to the old model, so it is removed before thumbs are
        // rebuilt for the new one.
        cancelPendingTransmit();
        createThumbViews();
    }

    private boolean beginTouch(MotionEvent event) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(1, "touches began on %s", getModel().toString());
        }

        // These resets make the first value of this touch register as changed and let it go out
        // without throttling.
        lastValue = -1;
        sentValue = -1;
        lastSendTime = 0;

        pointerId = event.getPointerId(0);

        // The press join is sent before the first value, and pressed is set only after that first
        // update.
        sendPressState(true);

        updateValueFromTouch(event);

        pressed = true;

        // Other gesture handling stays off for the drag and is restored on up or cancel.
        setGestureRecognizersEnabled(false);

        // When a bubble exists it replaces the track thumb for the length of the drag.
        if (bubbleView != null) {
            if (thumbView != null) {
                thumbView.setVisibility(INVISIBLE);
            }
            bubbleView.setVisibility(VISIBLE);

            layoutThumbs();
        }

        return true;
    }

    private boolean cancelTouch(MotionEvent event) {
        // Cancel sends no final value: the pending transmission is removed, and only the release
        // state and an ObjectReleased event go out.
        if (!pressed) {
            return false;
        }

        pressed = false;

        cancelPendingTransmit();

        showThumbOnly();

        setGestureRecognizersEnabled(true);

        sendPressState(false);

        fireJoinEvent(EventTypes.EventType.ObjectReleased);

        return true;
    }

    private boolean endTouch(MotionEvent event) {
        // Gestures are re-enabled and the in-use notification is posted even for an up this view
        // did not claim.
        setGestureRecognizersEnabled(true);

        NotificationCenter.postNotification("appIsInUse", this, null);

        if (!pressed) {
            return false;
        }

        // pressed is cleared before the final update so the thumbs return to rest. The update runs
        // with ACTION_UP, so it sends the release command, and also an ObjectDragged event if the
        // value moved, before ObjectReleased fires.
        pressed = false;

        showThumbOnly();

        sendPressState(false);

        updateValueFromTouch(event);

        fireJoinEvent(EventTypes.EventType.ObjectReleased);

        return true;
    }

    private boolean moveTouch(MotionEvent event) {
        if (!pressed) {
            return false;
        }

        // A move that no longer carries the tracked pointer is ignored.
        int index = event.findPointerIndex(pointerId);
        if (index == -1) {
            return false;
        }

        updateValueFromTouch(event);

        return true;
    }

	private void sendPressState(boolean value) {
		final Slider slider = this.<Slider>getModel();
		// Nothing is sent when the slider has no press join.
		if (slider == null || slider.getPressJoin() == 0) {
			return;
		}
		
		final Project project = slider.getProject();
		if (project == null) {
			return;
		}

        // The join key is d followed by the press join number, for example d12 for press join 12;
        // a null locale applies no localization to the number.
        project.applyJoinUpdate(
                PooledMap.<String, Object>ofPairs(
                        value ? "1" : "0", "value",
                        String.format((Locale) null, "d%d", slider.getPressJoin()), "key",
                        Boolean.TRUE, "sendupdate"));
	}

    private void updateValueFromTouch(MotionEvent event) {
        final Slider slider = this.<Slider>getModel();
        if (slider == null) {
            return;
        }

        final Project project = slider.getProject();
        if (project == null) {
            return;
        }

        int i = event.findPointerIndex(pointerId);
        if (i == -1) {
            return;
        }

        int mx = (int) event.getX(i);
        int my = (int) event.getY(i);
        int n;
        // Event coordinates are relative to this view and are clamped to the frame size before
        // scaling; mx is then reused to hold the result.
        Rect frame = this.displayProperties.frame;
        int fw = frame.width();
        int fh = frame.height();
        // map the touch position onto the 0..65535 slider range
        if (slider.isHorizontal()) {
            // Horizontal: the left edge is 0 unless inverted. For fw 200 and a touch at x 50, n is
            // 50 and 50 * 65535 / 200 truncates to 16383.
            if (slider.isInverted()) {
                n = Math.min(fw, Math.max(0, fw - mx));
            } else {
                n = Math.min(fw, Math.max(0, mx));
            }
            mx = Math.min(65535, (int) ((n * 65535.0f) / fw));
        } else {
            // Vertical: the bottom edge is 0 unless inverted, so n counts up from the bottom, and
            // a touch at the top gives n = fh and 65535.
            if (slider.isInverted()) {
                n = Math.min(fh, Math.max(0, my));	
            } else {
                n = Math.min(fh, Math.max(0, fh - my));
            }
            mx = Math.min(65535, (int) ((n * 65535.0f) / fh));
        }
        
        boolean valueChanged = false;
        // valueChanged compares with lastValue, not with what was sent, and it gates the model
        // update and script events further down.
        if (lastValue != mx) {
            lastValue = mx;
            valueChanged = true;
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(2, "slider last computed value=%d x=%d n=%d", mx, (int) event.getX(i), n);
            }
        }


        int action = event.getActionMasked();
        // On down or up, a value that was already sent still goes out. As a result the branch
        // below is always entered for those two actions, so their press and release commands
        // always run.
        boolean firstOrLastSent = (this.sentValue == mx) &&
                (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP);

        String joinValue = null;
        String joinName = null;

        long now;

        if (this.sentValue != mx || firstOrLastSent) {

            now = System.currentTimeMillis();

            // Only MOVE events are throttled: a move within DEFAULT_TRANSMIT_INTERVAL of the last
            // recorded send skips the immediate send and relies on the delayed task.
            if (!(action == MotionEvent.ACTION_MOVE && now - lastSendTime <= DEFAULT_TRANSMIT_INTERVAL)) {

				cancelPendingTransmit();

                boolean sent = false;

				// The join value goes to every IViewerProtocol system, except for a down or up
				// that repeats an already sent value.
				if (!firstOrLastSent && this.<Slider>getModel().getJoinNumber() != 0) {
					List<MessageProtocol> systems = project.getSystemsOfType(IViewerProtocol.protocolName);
					if (!systems.isEmpty()) {
						joinName = this.<Slider>getModel().getJoinName();
						joinValue = Integer.toString(mx);

						for (MessageProtocol sys : systems) {
							sys.sendKeyValue(joinName, joinValue);
						}
					}
				}

                // Only the press and release commands count as a send; the join value above does
                // not update lastSendTime or sentValue.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        sent = sendCommand(slider.getPressCommand(), mx);
                        break;

                    case MotionEvent.ACTION_UP:
                        sent = sendCommand(slider.getReleaseCommand(), mx);
                        break;
                }

                if (sent) {
                    lastSendTime = now;
                    sentValue = mx;
                }
            }

            if (transmitTask == null) {
                transmitTask = new TransmitTask();
            } else {
                cancelPendingTransmit();
            }

            // The task then runs now or later. It runs at once when nothing was recorded within
            // the interval, and otherwise it is posted for the interval. Example: on a first down
            // with a press command, lastSendTime becomes now, so the task is posted and later
            // finds the value already sent. Without a press command, lastSendTime is still 0, so
            // the task runs immediately and sends the join and the drag command.
            if (now - lastSendTime > DEFAULT_TRANSMIT_INTERVAL) {
                if (DebugUtils.DEBUG) {
					DebugUtils.logger.debug(0,
							"transmit last computed slider value NOW");
                }
                transmitTask.run();
                removeCallbacks(transmitTask);
            } else {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.debug(0,
							"transmit next slider value in %dms", DEFAULT_TRANSMIT_INTERVAL);
				}
                boolean posted = postDelayed(transmitTask, DEFAULT_TRANSMIT_INTERVAL);
				if (DebugUtils.DEBUG) {
					DebugUtils.checkAssertion(posted);
				}
            }
        }


        if (valueChanged) {
            // Join name and value are filled in here when nothing was transmitted above.
            if (joinName == null) {
                joinName = slider.getJoinName();
            }
            if (joinValue == null) {
                joinValue = Integer.toString(mx);
            }

            JsBridge jsBridge = project.getJsBridge();

            Map<String, String> snapshot = null;

            // A simulated slider stores its own value. It writes directly to the model when the
            // slider is in a list or has no join, and otherwise goes through the project's join
            // update. A watched JoinChanged event is fired with the formatted value under
            // [sliderval].
            if (slider.isSimulated()) {
                if (slider.getParentList() != null || this.<Slider>getModel().getJoinNumber() == 0) {
                    slider.setValue(joinValue);
                } else {
                    project.updateJoin(joinName, joinValue);
                }
                if (jsBridge != null && jsBridge.isElementWatched(EventTypes.EventType.JoinChanged, slider)) {
                    snapshot = slider.getTokenSnapshot();
                    snapshot.put("[sliderval]", slider.formatValue(mx));
                    jsBridge.fireEvent(
                            EventTypes.EventType.JoinChanged,
                            joinName,
                            joinName,
                            mx,
                            snapshot,
                            slider.getTags());
                }
            }

            if (jsBridge != null) {
                // Chosen by the action, so only the touch-down update fires ObjectPressed.
                EventTypes.EventType joinEventType =
                        action == MotionEvent.ACTION_DOWN ? EventTypes.EventType.ObjectPressed : EventTypes.EventType.ObjectDragged;
                if (jsBridge.isEventWatched(joinEventType, joinName)) {

                    // The snapshot built for JoinChanged is reused; otherwise one is built the
                    // same way.
                    if (snapshot == null) {
                        snapshot = slider.getTokenSnapshot();
                        snapshot.put("[sliderval]", slider.formatValue(mx));
                        slider.getTags();
                    }

                    // lastValue equals mx here, because valueChanged was set only together with
                    // lastValue = mx.
                    jsBridge.fireEvent(
                            joinEventType,
                            joinName,
                            joinName,
                            lastValue,
                            snapshot,
                            slider.getTags());
                }
            }
        }
    }

    /**
     * Removes any posted run of the task; the task object is kept for reuse.
     */
    private void cancelPendingTransmit() {
        if (transmitTask != null) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.debug(0, "remove next transmission");
            }
            removeCallbacks(transmitTask);
        }
    }    
    
    /**
     * Fires only when a bridge exists and watches this event type for the slider's join name, and
     * it reports lastValue.
     */
    private void fireJoinEvent(EventTypes.EventType type) {
        if (getModel() == null) {
            return;
        }
        Project project = getModel().getProject();
        if (project == null) {
            return;
        }

        JsBridge bridge = project.getJsBridge();
        if (bridge == null) {
            return;
        }

        Slider model = this.<Slider>getModel();
        String name = model.getJoinName();

        if (bridge.isEventWatched(type, name)) {
			bridge.fireEvent(type, name, name, lastValue, model.getTokenSnapshot(), model.getTags());
        }
    }

	/**
	 * Shared rest state for both up and cancel.
	 */
	private void showThumbOnly() {
		if (bubbleView != null) {
			bubbleView.setVisibility(INVISIBLE);
		}
        if (thumbView != null) {
            thumbView.setVisibility(VISIBLE);
        }

        layoutThumbs();
	}

	private void createThumbViews() {

        // Both thumbs live in the parent, so nothing can be built without one. Existing thumbs are
        // removed first, so this can run again on theme or model changes.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }

        if (bubbleView != null) {
            bubbleView.clearAnimation();
            parent.removeView(bubbleView);
            bubbleView = null;
        }
        if (thumbView != null) {
			thumbView.clearAnimation();
			parent.removeView(thumbView);
            thumbView = null;
		}

		final Slider model = this.<Slider>getModel();
		if (model == null) {
			return;
		}

        // Both thumbs are inserted at index + 1, one after the other. The track thumb, added
        // second, ends up right after the slider and pushes the bubble one place later, so the
        // bubble draws above it.
        int index = parent.indexOfChild(this);

		SliderIndicator thumbIndicator = model.getThumbIndicator();
		if (thumbIndicator != null) {
			bubbleView = new ThumbView(getContext(), thumbIndicator);
			// The bubble starts hidden and is shown only while pressed.
			bubbleView.setVisibility(INVISIBLE);
			parent.addView(bubbleView, index + 1);

            // ThumbView ignores measure specs, so zero specs just make it compute its own size.
            bubbleView.measure(0, 0);
		}

		SliderIndicator trackIndicator = model.getTrackIndicator();
		if (trackIndicator != null) {
            thumbView = new ThumbView(getContext(), trackIndicator);
			parent.addView(thumbView, index + 1);

            thumbView.measure(0, 0);
        }
	}

    private void layoutThumbs() {

        // With no thumbs there is nothing to place. When released only the track thumb is shown,
        // so a lone bubble needs no layout.
        if (bubbleView == null && thumbView == null) {
            return;
        } else if (!pressed && thumbView == null) {
            return;
        }


        final Slider model = this.<Slider>getModel();
        if (model == null) {
            return;
        }


        Rect frame = this.displayProperties.frame;
        float fw = frame.width();
        float fh = frame.height();

        Point offset = new Point();




        // Position follows the model value, while the text shows lastValue converted by
        // toRangeValue. Example: model value 32767 on a 200 pixel wide horizontal slider gives
        // normalized 0.49999 and x = 99.
        double normalized = Strings.parseDouble(getModel().getValue()) / 65535.0;

        if (model.isInverted()) {
            normalized = 1 - normalized;
        }

        float x, y;

        // Horizontal thumbs sit on the vertical centre of the frame. Vertical thumbs sit on its
        // horizontal centre, with y measured up from the bottom so 0 lands on the bottom edge.
        if (model.isHorizontal()) {
            x = (float) Math.floor(normalized * fw);
            if (x > fw) x = fw;
            y = fh / 2.0f;
        } else {
            x = fw / 2.0f;
            y = fh - (float) Math.floor(normalized * fh);
            if (y < 0) y = 0;
        }

        String value = Integer.toString((int) model.toRangeValue(lastValue));
        Project project = getModel().getProject();

        if (bubbleView != null) {
            if (pressed) {

                SliderIndicator indicator = model.getThumbIndicator();


                // copyOffset overwrites the shared Point with the indicator's offset, which is
                // scaled up by the project and added to the frame's left and top.
                indicator.copyOffset(offset);
                if (project != null) {
                    offset.x = project.scaleUpInt(offset.x);
                    offset.y = project.scaleUpInt(offset.y);
                }
                bubbleView.setTextValue(value);
                bubbleView.placeCentered(frame.left + (int) x + offset.x, frame.top + (int) y + offset.y);
            }

            bubbleView.setVisibility(pressed ? VISIBLE : INVISIBLE);
        }

        if (thumbView != null) {
            // The track thumb is hidden only while a bubble stands in for it during a drag.
            boolean showTrack = true;

            if (pressed && bubbleView != null) {
                showTrack = false;
            }

            if (showTrack) {

                SliderIndicator indicator = model.getTrackIndicator();


                indicator.copyOffset(offset);
                if (project != null) {
                    offset.x = project.scaleUpInt(offset.x);
                    offset.y = project.scaleUpInt(offset.y);
                }
                thumbView.setTextValue(value);
                thumbView.placeCentered(frame.left + (int) x + offset.x, frame.top + (int) y + offset.y);
            }

            thumbView.setVisibility(showTrack ? VISIBLE : INVISIBLE);
        }
    }

    private boolean sendCommand(String command, int value) {
        // Returns false without executing when the command is empty or there is no model or
        // project. Otherwise it returns the result of executeCommand, with the formatted value
        // under the [sliderval] token.
        if (command == null || command.isEmpty()) {
            return false;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.info(0, "Sending slider command %s with value %d",
                    command, value);
        }

        Slider slider = this.<Slider>getModel();
        if (slider == null) {
            return false;
        }

        Project project = slider.getProject();
        if (project == null) {
            return false;
        }

        Map<String, String> snapshot = slider.getTokenSnapshot();
        snapshot.put("[sliderval]", slider.formatValue(value));

        return project.executeCommand(command, snapshot);
    }

    @Override
    protected void release() {
        transmitTask = null;
        super.release();
    }

    /**
     * Delayed sender for drag values. It acts only when lastValue differs from sentValue: it sends
     * the value to every IViewerProtocol system when the slider has a join number, runs the drag
     * command, then records time and value even if the command was empty.
     */
    private final class TransmitTask implements Runnable {
        @Override
        public void run() {
            // lastValue is read once so that the value sent and the value recorded are the same.
            int y = lastValue;
            if (y != sentValue) {
                Slider slider = getModel();
                if (slider == null || slider.getProject() == null) {
                    return;
                }

                if (DebugUtils.DEBUG) {
					DebugUtils.logger.debug(0,
							"Transmit timer fired for slider %s, value did change from %d to %d -> acting",
							getModel().getJoinName(), sentValue, lastValue);
                }

				if (slider.getJoinNumber() != 0) {
					List<MessageProtocol> systems = slider.getProject().getSystemsOfType(IViewerProtocol.protocolName);
					if (!systems.isEmpty()) {
						String joinName = slider.getJoinName();
						String joinValue = Integer.toString(y);

						for (MessageProtocol sys : systems) {
							sys.sendKeyValue(joinName, joinValue);
						}
					}
				}

                sendCommand(slider.getDragCommand(), y);

                lastSendTime = System.currentTimeMillis();
                sentValue = y;
            } else {
                if (DebugUtils.DEBUG &&
                        getModel() != null) {
                    DebugUtils.logger.debug(0, "Transmit timer fired for slider %s, value did non change.",
                            getModel().getJoinName());
                }
            }
        }
    }
}
