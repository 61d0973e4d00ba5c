package com.braririx.iviewercore.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.view.MotionEvent;

import com.braririx.iviewercore.AppInfo;
import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.StringRes;
import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.assets.AssetsCache;
import com.braririx.iviewercore.element.Button;
import com.braririx.iviewercore.element.ButtonState;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.EventTypes.EventType;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.ImageElement;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.ListComponent;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.feedback.Action;
import com.braririx.iviewercore.feedback.ActionRunner;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.ViewDrawHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ButtonElementView extends ModelView
{
	public ButtonElementView(Context context, Element2 model)
	{
		super(context, model);
		if (model.isClickable()) setClickable(true);
		// Lets a project-wide "lowerDigitalJoins" release this button as if its touch had been
		// cancelled.
		NotificationCenter.addObserver(
				"lowerDigitalJoins", null, this, lowerJoinsCallback
				);
	}

	/**
	 * Set event-capturing if true. This indicates that we are responding to either a touch-down
	 * or a touch-up event and will be consuming touch events.
	 */
	private boolean capturingEvents;

	/**
	 * The current state of this button. Active/pressed if true.
	 */
	private boolean active;

	/**
	 * Cached text layout for this button.
	 */
	private Layout textLayout;

	private boolean cancelTouch(MotionEvent event) {
		if (DebugUtils.DEBUG) DebugUtils.logger.log(0, "touches cancelled on button %s capturingEvents=%b active=%b",
			model == null ? "(null)" : model.getJoinName(), capturingEvents, active);
		if (capturingEvents) {
			// A cancel passes canShowChildren=true unless the model is hidden, so a cancelled
			// touch on a visible button never posts its flip page.
			releaseButton(model == null || model.isVisible());
			refreshTheme();
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when this view was capturing the touch. The href is still opened for an
	 * uncaptured touch, unless the button is fully transparent.
	 */
	private boolean endTouch(MotionEvent event)
	{
		final Element2 aModel = model;
		if (DebugUtils.DEBUG)
			DebugUtils.logger.log(0, "touches ended on button %s capturingEvents=%b active=%b",
				aModel == null ? "<null model>" : aModel.getJoinName(), capturingEvents, active
			);
		boolean releasing;
		if (capturingEvents) {
			releaseButton(false);
			refreshTheme();
			releasing = true;
		}
		else {
			if (aModel == null || aModel.getOpacity() == 0) return false;
			releasing = false;
		}
		if (aModel == null) return releasing;

		// Start loading the URL if we have one
		final String url = ((Button)aModel).getHref();
		if (url == null || url.isEmpty()) return releasing;

		// If the URL starts with cf://, discard that prefix and post a notification
		if (Strings.startsWith(url, "cf://")) {
			String rest = url.substring(5 /* len("cf://") */);
			// Prepend http:// if the URL doesn't seem to have a scheme
			if (!(Strings.startsWith(rest, "http://") || Strings.startsWith(rest, "https://"))) {
				rest = "http://" + rest;
			}
			Map<String, Object> payload = new HashMap<>(1);
			payload.put("buttonURL", rest);
			NotificationCenter.postNotification("buttonHREFWasPressed", this, payload);
		}
		else {
			// Starting the activity can throw, for example when no app handles the URI; the user
			// then gets an alert instead.
			try {
				String ref = url;
				if (!(Strings.startsWith(ref, "http://") || Strings.startsWith(ref, "https://"))) {
					// An href implies an HTTP request; without a scheme the URI
					// would not open as a web page.
					ref = "http://" + ref;
				}
				Uri uri = Uri.parse(ref);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK lets the view's context start an activity even when that context is not
				// an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
			catch (Exception e) {
				Project project = aModel.getProject();
				// Without a project there is no context for the message text, so no alert is
				// shown.
				if (project == null) return releasing;
				Context ctx = project.getContext();
				String msg = String.format(
					ctx.getString(StringRes.invalid_button_URL_message), url
				);
				NotificationCenter.postNotification(
					"PUSH_ALERT", this,
					PooledMap.ofPairs(2,
						"type",
							StringRes.invalid_button_URL_title,
						"title", msg,
						"msg"
					)
				);
			}
		}
		return releasing;
	}

	/**
	 * Return the list of actions that should be performed for the current event of this button.
	 *
	 * This may return {@code null} if no actions are defined for the current
	 * button event number.
	 */
	private List<Action> getCurrentAction()
	{
		Button button = (Button)model;
		if (button == null) return null;

		final List<List<Action>> allActions = button.getActions();
		if (allActions == null) return null;

		if (actionIndex >= allActions.size()) return null; // no such event
		return allActions.get(actionIndex);
	}

	/**
	 * The current action to be executed; this index will be incremented
	 * so that the next event's actions will be selected.
	 */
	private int actionIndex;

	/**
	 * Cancel any existing repeated task for the given pressed state and action.
	 */
	private void cancelRepeat(boolean pressed, Action action)
	{
		// Iterates backwards so that removing an entry does not skip the next one. removeCallbacks
		// also unposts the runnable from the view's queue.
		for (int i = pendingActions.size() - 1; i >= 0; --i) {
			PendingAction pending = pendingActions.get(i);
			if (pending.pressed == pressed && pending.action == action) {
				pendingActions.remove(i);
				removeCallbacks(pending);
			}
		}
	}

	/**
	 * Listens for "value" changes on the state's text view and image, so onValueChanged can drop
	 * the cached text layout.
	 */
	private void addValueListeners(ButtonState state)
	{
		if (state == null) return;
		Element2 view = state.getView();
		if (view != null && view.getKvo() != null) {
			state.getView().getKvo().addKeyedListener("value", this);
		}
		Element2 image = state.getImage();
		if (image != null && image.getKvo() != null) {
			state.getImage().getKvo().addKeyedListener("value", this);
		}
	}

	private void removeValueListeners(ButtonState state)
	{
		if (state == null) return;
		Element2 view = state.getView();
		if (view != null) {
			PropertyChangeBroadcaster kvo = view.getKvo();
			if (kvo != null) {
				kvo.removeKeyedListener("value", this);
			}
		}
		Element2 image = state.getImage();
		if (image != null) {
			PropertyChangeBroadcaster kvo = image.getKvo();
			if (kvo != null) {
				kvo.removeKeyedListener("value", this);
			}
		}
	}

	/**
	 * Called when a button is no longer active--either because the user has ended their
	 * touch or because the digital joins are being lowered.
	 *
	 * @param canShowChildren when false, the model's flip page is shown
	 */
	private void releaseButton(boolean canShowChildren) {
		setGestureRecognizersEnabled(true);

		// Signal that the app is in use
		NotificationCenter.postNotification("appIsInUse", this, null);

		final Button aModel = (Button)this.model;
		if (aModel == null) return;

		final Project aProject = aModel.getProject();
		if (aProject == null) return;

		// With a join, the project refreshes the element's joins. Without one, a momentary
		// simulated button drops its pressed look here.
		if (aModel.getJoinNumber() != 0) {
			aProject.refreshElementJoins(aModel);
		}
		else {
			if (aModel.isSimulated() && !aModel.isToggle()) active = false;
			postInvalidate();
		}

		String flip = aModel.getFlip();
		if (!canShowChildren && flip != null) {
			NotificationCenter.postNotificationToUiThread(
					"flipToPage", flip, null
			);
		}

		// Schedule release actions and cancel repeating ones
		List<Action> actions = getCurrentAction();
		if (actions != null) {
			for (Action action : actions) {
				cancelRepeat(false, action);
				if (action.type == Action.EventType.Release) {
					if (DebugUtils.DEBUG)
						DebugUtils.logger.trace(0, "Scheduling release action with delay %d: %s",
							action.hold, action.toString()
					);
						scheduleAction(action);
				}
				else if (action.repeat != 0) {
					if (DebugUtils.DEBUG)
						DebugUtils.logger.trace(0, "Canceling button repeat action %s", action.toString());
					cancelRepeat(true, action);
				}
			}
		}

		// Each release moves on to the next action list and wraps around. With three lists the
		// presses use lists 0, 1, 2, 0, and so on.
		if (++actionIndex == aModel.getActions().size()) actionIndex = 0;

		JsBridge jsBridge = aProject.getJsBridge();

		// Only momentary simulated buttons are reset to "0" on release; toggles keep the value set
		// on press.
		if (aModel.isSimulated() && !aModel.isToggle()) {
			ListComponent list = aModel.getParentList();
			final int joinNum = aModel.getJoinNumber();
			if (list != null || joinNum == 0) {
				aModel.setValue("0");
				if (list != null) {
					// The list item key is the type character followed by the join number, e.g.
					// type d with join 12 gives "d12". A null locale keeps the format free of
					// localisation.
					final String key = String.format(
						(Locale) null, "%c%d", aModel.getType(), joinNum
					);
					list.setItemValue(key, "0", aModel.getListIndex());
					if (joinNum != 0 && jsBridge != null)
						jsBridge.broadcastListJoinChange(
							EventType.JoinChanged, list, aModel.getListIndex(), key
						);
				}
			}
			else {
				aProject.applyJoinUpdate(PooledMap.ofPairs(
						aModel.getJoinName(), "key",
						"0", "value",
						"d", "type",
						false, "sendupdate"
				));
			}
		}

		if (jsBridge != null) {
			final String name = aModel.getJoinName();
			jsBridge.fireEvent(
				EventType.ObjectReleased, name, name,
				0, aModel.getTokenSnapshot(), aModel.getTags()
			);
		}

		// Cleared last, because getThemeForCurrentState picks the theme from capturingEvents.
		capturingEvents = false;
	}

	/**
	 * Cancels pending touches and any internal state corresponding to the state
	 * transition that would normally accompany the 'touches cancelled' touch event.
	 */
	private void lowerDigitalJoins() {
		if (DebugUtils.DEBUG) DebugUtils.logger.log(
			0, "Lower digital joins button %s %s capturingEvents=%b active=%b",
			this.toString(), model.getJoinName(), capturingEvents, active
		);

		// The "return value" is discarded - always lower the joins if we receive this
		// notification.
		cancelTouch(null);

		Button rModel = (Button)this.model;
		// A momentary simulated button is reset even when no touch was being captured.
		if (rModel != null && active && rModel.isSimulated() && !rModel.isToggle()) {
			// Reset the active state of a momentary simulated button
			active = false;
			postInvalidate();
		}
	}

	/**
	 * Actions waiting to run via {@link #postDelayed(Runnable, long)}.
	 */
	private List<PendingAction> pendingActions = new ArrayList<PendingAction>();

	/**
	 * Executes the action provided. Clients should call
	 * {@link #scheduleAction(com.braririx.iviewercore.feedback.Action)} instead of this method,
	 * because it ensures the action is scheduled to be executed after
	 * any hold durations.
	 */
	private void executeAction(final Action action, boolean repeating)
	{
		Element2 eModel = this.model;
		if (eModel == null) return;
		final Project aProject = eModel.getProject();
		if (aProject == null) return;

		if (DebugUtils.DEBUG)
			DebugUtils.logger.log(0, "Executing action %s", action.hold, action.toString());

		// Only the first run of an action waits its delay; repeated runs execute at once.
		if (repeating || action.delay == 0) {
			ActionRunner.execute(eModel, action);
		}
		else {
			postDelayed(new ActionRunner(eModel, action), action.delay);
		}

		// Each run posts the next repeat, so a repeating press action keeps running every repeat
		// ms until cancelRepeat(true, ...) removes it on release. Release actions never repeat.
		if (action.type != Action.EventType.Release && action.repeat != 0) {
			postDelayed(new PendingAction(true, action), action.repeat);
		}
	}

	/**
	 * A pending run is keyed by pressed and action. pressed=false means it is waiting out a hold;
	 * pressed=true means it is a repeat. The constructor adds itself to pendingActions, so create
	 * one only when it is posted at once.
	 */
	private final class PendingAction implements Runnable {
		public PendingAction(boolean pressed, Action action) {
			this.pressed = pressed;
			this.action = action;
			// Register the runnable as a pending action
			pendingActions.add(this);
		}

		public final boolean pressed;
		public final Action action;

		@Override
		public void run() {
			// De-register the runnable from the pending actions list
			pendingActions.remove(this);
			executeAction(action, true);
		}
	}

	@Override
	public String toString() {
		ButtonState state = null;
		final Element2 aModel = this.model;
		if (aModel != null) {
			Button button = (Button)aModel;
			state = active ? button.getActiveState() : button.getInactiveState();
			if (state == null && active) state = button.getInactiveState();
		}
		return String.format(
			"<ButtonElementView active=%b capturingEvents=%b state=%s>",
			active, capturingEvents, Strings.describe(state)
		);
	}

	/**
	 * Variant 1 is the active theme and 0 the inactive one. This reads model.getProject() without
	 * a null check whenever a theme is set.
	 */
	private void refreshTheme() {
		final Theme baseTheme = getTheme();
		if (baseTheme != null) {
			final Project aProject = model.getProject();
			Theme theme = aProject.getThemeByName(
				baseTheme.getName(), active ? 1 : 0
			);
			if (theme != null) setTheme(theme);
		}
		// If a theme didn't exist for this state, we still must render either
		// the active or inactive image.
		postInvalidate();
	}

	private boolean pressButton(MotionEvent event) {
		if (DebugUtils.DEBUG) DebugUtils.logger.log(0, "touches began on button %s", model.toString());
		Button aModel = (Button) this.model;
		if (aModel == null) return false;
		Project aProject = aModel.getProject();
		if (aProject == null) return false;
		DisplayController displayController = getDisplayController();
		// Clearing the active element means the press does not compete with another element's
		// selection.
		if (displayController != null) displayController.setActiveElement(null);
		capturingEvents = true;
		// Gestures stay disabled while the button holds the touch; releaseButton turns them back
		// on.
		setGestureRecognizersEnabled(false);

		String joinName;
		JsBridge jsBridge = aProject.getJsBridge();
		if (jsBridge != null) {
			joinName = aModel.getJoinName();
			jsBridge.fireEvent(
				EventType.ObjectPressed, joinName, aModel.getJoinName(),
				1, aModel.getTokenSnapshot(), aModel.getTags()
			);
		}

		final int joinNumber = aModel.getJoinNumber();
		if (joinNumber != 0) aProject.onElementTouched(aModel);

		if (aModel.isSimulated()) {
			active = true;
			refreshTheme();

			// A toggle flips its value ("0" when its flag is set, otherwise "1"); a momentary
			// button always presses to "1".
			final String key = aModel.isToggle() && Strings.toInt(aModel.getValue()) != 0
				? "0" : "1";
			ListComponent list = aModel.getParentList();
			if (list != null || joinNumber == 0) {
				aModel.setValue(key);
				if (list != null) {
					final String itemJoinName = String.format(
						(Locale) null, "%c%d", aModel.getType(), joinNumber
					);
					list.setItemValue(itemJoinName, key, aModel.getListIndex());
					if (joinNumber != 0 && jsBridge != null)
						jsBridge.broadcastListJoinChange(
							EventType.JoinChanged, list, aModel.getListIndex(), itemJoinName
						);
				}
			}
			else {
				aProject.applyJoinUpdate(PooledMap.ofPairs(
						aModel.getJoinName(), "key",
						key, "value",
						"d", "type"
				));
			}
		}

		final List<Action> actions = getCurrentAction();
		if (actions != null) {
			for (Action action : actions) if (action.type == Action.EventType.Press)
				scheduleAction(action);
		}

		// The click sound plays only when the buttonPressSound setting is on; it defaults to
		// false.
		if (aProject.getSettings().getBooleanOrDefault("buttonPressSound", false))
			aProject.getSoundPlayer().playResource(AppInfo.clickId);

		return true;
	}

	/**
	 * Schedules an action to be executed, waiting its hold time.
	 */
	private void scheduleAction(final Action action) {
		if (DebugUtils.DEBUG)
			DebugUtils.logger.trace(0, "Scheduling action to be executed in %dms if still held: %s",
				action.hold, action.toString()
			);
		// With no hold, the action runs at once. Otherwise it waits hold ms and is dropped if
		// released first.
		if (action.hold == 0) {
			executeAction(action, false);
		}
		else {
			// The pending entry runs through executeAction with repeating=true, so after a hold
			// the action's own delay is skipped and it runs as soon as the hold ends.
			postDelayed(new PendingAction(false, action), action.hold);
		}
	}

	/**
	 * One shared callback; the observer is always the ButtonElementView that registered it in the
	 * constructor.
	 */
	private final static NotificationRunnable lowerJoinsCallback = new NotificationRunnable() {
		@Override public void run() {
			((ButtonElementView)notification.getSender()).lowerDigitalJoins();
		}
	};

	@Override protected void release() {
		super.release();
	}

	/**
	 * Scratch rectangles used while drawing.
	 */
	private final Rect sourceRect = new Rect(), destRect = new Rect();

	/**
	 * A new frame invalidates the cached text layout.
	 */
	@Override protected boolean applyFrame(Rect frame, boolean force) {
		textLayout = null;
		return super.applyFrame(frame, force);
	}

	/**
	 * Uses capturingEvents rather than active: theme variant 1 while a touch is held, 0 otherwise.
	 */
	@Override protected Theme getThemeForCurrentState() {
		// Capture the model once at the start of this function.
		final Element2 aModel = model;
		if (aModel == null) return null;
		final Theme baseTheme = aModel.getTheme();
		if (baseTheme == null) return null;
		final Project aProject = aModel.getProject();
		return aProject == null
				? null
				: aProject.getThemeByName(
						baseTheme.getName(), capturingEvents ? 1 : 0
				);
	}

	/**
	 * When the theme does not take the loaded image, the view redraws only if the path is the
	 * current state's image URL.
	 */
	@Override protected void handleImageResult(Notification notification) {
		final String path	= ((AssetsCache.CacheEntry)
				notification.getPayload()
		).getSourcePath();
		final Button aModel = (Button)this.model;
		if (aModel == null) return;
		ButtonState state = active ? aModel.getActiveState() : aModel.getInactiveState();
		if (state == null) state = aModel.getInactiveState();
		if (state != null && !updateForImage(path, state.getTheme())) {
			ImageElement image = state.getImage();
			if (image == null) return;
			String url = image.getUrl();
			if (url != null && url.equals(path)) postInvalidate();
		}
	}

	/**
	 * A change from the model sets the pressed state from the new value parsed as a flag; a change from
	 * a state's view or image only invalidates the text layout.
	 */
	@Override protected boolean onValueChanged(Object sender, String value) {
		final Element2 aModel = model;
		if (sender == aModel) {
			// Buttons with no join that are not simulated ignore value changes.
			if (aModel.getJoinNumber() != 0 || ((Button)aModel).isSimulated()) {
				boolean newState = Strings.toInt(value) != 0;
				if (active != newState) {
					active = newState;
					refreshTheme();
				}
			}
		}
		else textLayout = null;
		return true;
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refreshTheme();
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final Element2 aModel = model;
		if (aModel == null || getTheme() == null) return;
		final Project aProject = aModel.getProject();
		if (aProject == null) return;

		final Button button = (Button)aModel;
		// Falls back to the inactive state; with neither state there is nothing to draw.
		ButtonState state = active ? button.getActiveState() : button.getInactiveState();
		if (state == null) {
			state = button.getInactiveState();
			if (state == null) return;
		}

		final Theme theme	= state.getTheme();
		final Paint paint	= aProject.getPaint();

		final Rect drawFrame = getDrawFrameCopy(); // Don't share this across rendering passes!
		final int width	= drawFrame.width(), height = drawFrame.height();

		if (theme != null) {

			final Bitmap backgroundTexture = theme.loadBackgroundImage(button);
			if (backgroundTexture != null) {
				sourceRect.set(
					0, 0, backgroundTexture.getWidth(), backgroundTexture.getHeight()
				);
				destRect.set(0, 0, width, height);
				canvas.drawBitmap(
					backgroundTexture, sourceRect, destRect, paint
				);
			}

			// The border is drawn in three slices: fixed caps taken from the texture edges and a
			// stretched middle. For a 30px texture with padding.left 10 and padding.width() 10,
			// the middle is 10px. At a scale of 2 on a 200px view, the caps fill 0-20 and 180-200,
			// and the middle stretches over 20-180.
			final Bitmap borderTexture = theme.loadBorderImage(button);
			if (borderTexture != null) {
				int texWidth	= borderTexture.getWidth();
				int texHeight	= borderTexture.getHeight();
				Rect padding	= theme.getPadding();

				int backWidth	= aProject.scaleUpInt(padding.left);
				int frontWidth	= aProject.scaleUpInt(padding.width());

				if (padding.left > 0) {
					sourceRect.set(0, 0, padding.left, texHeight);
					destRect.set(0, 0, backWidth, height);
					canvas.drawBitmap(borderTexture, sourceRect, destRect, paint);
				}

				// middleWidth is the part of the texture between the two caps; it is drawn only
				// when the caps leave something over.
				int middleWidth	= texWidth - padding.left - padding.width();

				if (middleWidth > 0) {
					sourceRect.set(padding.left, 0, padding.left + middleWidth, texHeight);
					destRect.set(backWidth, 0, width - frontWidth, height);
					canvas.drawBitmap(borderTexture, sourceRect, destRect, paint);
				}

				if (frontWidth > 0) {
					sourceRect.set(texWidth - padding.width(), 0, texWidth, texHeight);
					destRect.set(width - frontWidth, 0, width, height);
					canvas.drawBitmap(borderTexture, sourceRect, destRect, paint);
				}
			}

			// Draw button text
			final Element2 textModel = state.getView();
			if (textModel != null) {
				String content = textModel.getValue();
				// Draws text only when there is text and room for it; the returned layout is
				// cached for the next pass.
				if (!content.isEmpty() && width > 0 && height > 0) {
					textLayout = ViewDrawHelper.drawText(canvas, this.textLayout, content, drawFrame, theme, true);
				}
			}

		}

		// Draw button <image>:
		final ImageElement element = state.getImage();
		if (element != null) {
			final Bitmap texture = aProject.loadBitmap(element.getUrl(), true, model, 0, 0);
			if (texture != null) {
				// If the view has no size yet but the image does, request a frame
				// sized to the image and lay out again.
				if ((width == 0 || height == 0)
						&& texture.getWidth() != 0 && texture.getHeight() != 0) {
					// A view with no size yet takes its size from the image and lays out again;
					// this pass draws nothing more.
					displayProperties.frame.set(
						drawFrame.left, drawFrame.top,
						drawFrame.left + aProject.scaleUpInt(texture.getWidth()),
						drawFrame.bottom + aProject.scaleUpInt(texture.getHeight())
					);
					requestLayout();
					return;
				}

				// Draw the image into the element's bounds.
				sourceRect.set(0, 0, texture.getWidth(), texture.getHeight());
				canvas.drawBitmap(texture, sourceRect, aProject.unscaleRect(element.getBounds()), paint);
			}
		}

		// Finally, draw the button outline to show where the edges of this button are.
		final Paint framePaint = aProject.getFramePaint();
		if (framePaint != null) {
			// The outline is inset by one pixel so the stroke stays inside the view's bounds.
			destRect.set(0, 0, width - 1, height - 1);
			canvas.drawRect(destRect, framePaint);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		final FrameSnapshot displayProperties = this.displayProperties;

		// Buttons at 1% alpha or less do not take touches.
		if (displayProperties != null && displayProperties.alpha <= 0.01f) return false;

		final Element2 aModel = model;
		if (aModel == null) return false;
		final Project aProject = aModel.getProject();
		if (aProject == null) return false;

		switch (event.getAction()) {
			// Exclude multitouch. Button will only run for the first pointer.
			case MotionEvent.ACTION_DOWN:
				// Only a single-pointer ACTION_DOWN starts a press. Pointer down and up events
				// carry index bits in getAction() and fall to default.
				return event.getPointerCount() == 1 ? pressButton(event) : false;
			case MotionEvent.ACTION_UP:
				return endTouch(event);
			case MotionEvent.ACTION_CANCEL:
				return cancelTouch(event);
			default:
				return false;
		}
	}

	/**
	 * Listeners move from the old model's states to the new one's. The pressed state is reset,
	 * then taken from the join value when there is a join.
	 */
	@Override public void setModel(Element2 model) {
		if (this.model != null) {
			Button oldButton = (Button)this.model;
			removeValueListeners(oldButton.getActiveState());
			removeValueListeners(oldButton.getInactiveState());
		}
		active = capturingEvents = false;
		super.setModel(model);
		if (model != null) {
			Button button = (Button)model;
			addValueListeners(button.getActiveState());
			addValueListeners(button.getInactiveState());
			if (model.getJoinNumber() != 0)
				active = Strings.toInt(model.getValue()) != 0;
		}
		refreshTheme();
		textLayout = null;
	}

	/**
	 * Apply changes to the active/inactive button themes.
	 */
	@Override public void setTheme(Theme theme) {
		super.setTheme(theme);
		final Element2 aModel = model;
		if (aModel != null) {
			final Button button = (Button)aModel;
			final ButtonState active	= button.getActiveState();
			final ButtonState inactive	= button.getInactiveState();
			if (active != null) {
				active.setTheme(theme == null ? null
						: button.getProject().getThemeByName(theme.getName(), 1));
			}
			if (inactive != null) {
				// Fall back to the base theme when no inactive theme exists.
				Theme newTheme = theme == null ? null
						: button.getProject().getThemeByName(theme.getName(), 0);
				inactive.setTheme(newTheme != null ? newTheme : theme);
			}
		}
		textLayout = null;
		// Redraws only when the view is attached to a window.
		if (attached) postInvalidate();
	}

	@Override protected boolean hasThemeImage() {
		return true;
	}
}
