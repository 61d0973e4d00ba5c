/*
 * Displays one page of a project in one orientation, building child views from the page's portrait
 * or landscape element list and keeping its subpage layers in step with their bound values. The
 * constructor calls loadPageElements, which fills pageElements (the page's model z-order) and adds
 * the first views. When a subpage reference's value flips, onModelPropertyChanged calls
 * scheduleSync, which posts syncSubpages while attached or sets syncPending so that
 * onAttachedToWindow schedules it later. syncSubpages shows, hides or creates SubpageView children
 * and runs their transitions together in one AnimatorSet, whose end callback onAnimationEnd drops
 * views left invisible. A memory-warning notification removes hidden subpages that contain no web
 * elements.
 */
package com.braririx.iviewercore.view;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.checkAssertion;
import static com.braririx.iviewercore.DebugUtils.logger;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import android.animation.Animator;
import android.animation.AnimatorSet;

import com.braririx.iviewercore.StringRes;
import com.braririx.iviewercore.animation.PageTransition;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.InputElement;
import com.braririx.iviewercore.element.Page;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Slider;
import com.braririx.iviewercore.element.SliderIndicator;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.element.SubpageRef;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.element.WebElement;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.NumberUtil;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.Strings;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class PageView extends ModelView2 implements Animator.AnimatorListener {

	/**
	 * Fixed at construction; it picks the portrait or landscape objects, theme and page size
	 * everywhere in this class.
	 */
	private final boolean portrait;
	/**
	 * True when a sync is owed but has not run yet. loadPageElements sets it for subpages that
	 * must transition in, and scheduleSync sets it while detached; onAttachedToWindow checks it.
	 */
	private boolean syncPending;
	/**
	 * Set by onLayout to this view's own size at origin (0,0) and returned by getDrawFrameCopy.
	 */
	private Rect drawFrame;
	/**
	 * Every SubpageView this page still keeps, visible or not, matched to its reference by
	 * identity of pageSubpageElement.
	 */
	private final List<SubpageView> subpageViews = new ArrayList<SubpageView>();

	/**
	 * Models in page z-order. Slider indicators follow their slider and force-on-top subpage
	 * references come last; indexOfViewModel reads positions here to place new subpage views.
	 */
	private final List<Object> pageElements;
	
	/**
	 * Created on first use by scheduleSync and reused so removeCallbacks can cancel an earlier
	 * post; onDetachedFromWindow clears it.
	 */
	private Runnable syncRunnable;

	public PageView(Context context, Element2 model, Theme theme, boolean portrait) {
		super(context, model, theme);

		if (DEBUG) logger.log(0, "Instantiating PageView %s", Integer.toHexString(System.identityHashCode(this)));

		this.portrait = portrait;
		Page page = (Page) model;
		// The theme and element list must come from the same orientation as the portrait flag.
		setTheme(portrait ? page.getPortraitTheme() : page.getLandscapeTheme());
		List<Element2> rawPageElements = portrait ? page.getPortraitObjects() : page
				.getLandscapeObjects();

		// The size is only a capacity hint, because slider indicators add extra entries.
		pageElements = new ArrayList<Object>(rawPageElements.size());
		loadPageElements();

		// The shared static listener reads the page back from the notification's sender.
		NotificationCenter.addObserver("memoryWarningNotification", null, this, memoryWarningListener);
	}

	//XXX We should need to manually dispose of this ...?
	private static final NotificationRunnable memoryWarningListener = new NotificationRunnable() {
		@Override
		public void run() {
			((PageView)getNotification().getSender()).flushHiddenSubpages();
		}
	};

	/**
	 * Removes child SubpageViews that are not VISIBLE and whose subpage has no WebElement child.
	 * It also drops them from subpageViews so that syncSubpages builds a fresh view the next time
	 * they must show.
	 */
	private void flushHiddenSubpages()
	{
		if(DEBUG) logger.log(0, "Memory warning received, trying to flush hidden subpages");
		Element2 currentModel = this.model;
		// Without a model or project, subpages cannot be looked up by name, so nothing is flushed.
		if(currentModel == null) {
			if(DEBUG) logger.log(1, "-> model is null, doing nothing");
			return;
		}

		Project project = currentModel.getProject();
		if(project == null) {
			if(DEBUG) logger.log(1, "-> project is null, doing nothing");
			return;
		}

		// Walks children from last to first so that removeViewAt(i) only shifts children already
		// visited; with children 0..3, removing 2 leaves 0 and 1 where they were.
		for (int i = getChildCount(); i > 0;) {
			View child = getChildAt(--i);
			if (child.getVisibility() != View.VISIBLE && child instanceof SubpageView) {
				SubpageView subpageView = (SubpageView) child;
				SubpageRef sr = subpageView.pageSubpageElement;
				// A SubpageView with no page reference cannot be matched to a subpage and is kept.
				if(sr == null) {
					continue;
				}
				// The subpage is looked up by name on each pass rather than taken from the view.
				Subpage s = project.getSectionByName(sr.getSubpageName());

				// only flush those that have non-web elements on it
				boolean noWebsOnSubpage = true;
				for (Element2 e : s.getChildren()) {
					if (e instanceof WebElement) {
						noWebsOnSubpage = false;
						break;
					}
				}

				if (noWebsOnSubpage) {
					if(DEBUG) logger.log(1, "-> flushing subpage %s", sr.getSubpageName());
					removeViewAt(i);
					subpageViews.remove(subpageView);
				}
			}
		}
	}

	/**
	 * Maps a child view to the position of its model in pageElements. A SubpageView maps through
	 * its page reference, because pageElements holds references, not subpages. Unknown views and
	 * models missing from the list give -1, which never exceeds a real index, so such children are
	 * never chosen as an insertion point.
	 */
	private int indexOfViewModel(View v) {
		Element2 model;
		if (v instanceof ThumbView) {
			model = ((ThumbView) v).getModel();
		} else if (v instanceof SubpageView) {
			model = ((SubpageView) v).getPageSubpageElement();
		} else if (v instanceof ModelHolder) {
			model = ((ModelHolder) v).getModel();
		}
		else {
			return -1;
		}
		return pageElements.indexOf(model);
	}

	/**
	 * Updates list of all elements that should be on this page.
	 */
	private void loadPageElements() {
		// Without a model or project there is nothing to resolve, so no views are built.
		Page page = (Page) model;
		if (page == null) {
			return;
		}

		Project project = page.getProject();
		if(project == null) {
			return;
		}

		if(DEBUG) logger.log(0, "PageView %s loading page elements (portrait=%b)", page.getName(), portrait);
		// Cleared first; it is set again below if any subpage must transition in.
		syncPending = false;

		List<Element2> rawPageElements = portrait ? page.getPortraitObjects() : page.getLandscapeObjects();
		List<Object> topmostLayers = new ArrayList<Object>();
		List<SubpageView> topmostViews = new ArrayList<SubpageView>();

		// Joins and asset preloads are gathered only when the project is neither editing nor
		// previewing.
		final boolean includeJoinsAndPreloads = !(project.isEditing() || project.isPreviewing());
		LinkedHashSet<String> dInputs = new LinkedHashSet<String>();
		LinkedHashSet<String> aInputs = new LinkedHashSet<String>();
		LinkedHashSet<String> sInputs = new LinkedHashSet<String>();
		// collect the joins used by the page itself
		if(includeJoinsAndPreloads)
			page.collectJoins(dInputs, aInputs, sInputs);

		for (Element2 element : rawPageElements) {
			// collect the joins used by each element on this page
			if(includeJoinsAndPreloads)
				element.collectJoins(dInputs, aInputs, sInputs);

			if (element instanceof SubpageRef) {
				SubpageRef subpageRef = (SubpageRef) element;
				final boolean forceOnTop = subpageRef.getForceOnTop();

				boolean startAsVisible = true;
				// A join-bound reference takes its starting visibility from its value, and the
				// keyed listener routes later value changes to onModelPropertyChanged.
				if (element.getJoinNumber() != 0) {
					PropertyChangeBroadcaster kvo = element.getKvo();
					if (kvo != null) {
						kvo.addKeyedListener("value", this);
					}
					startAsVisible = Strings.parseBoolean(element.getValue());
				} else {
					// if this subpage is set to be transitioned in
					// we make sure it doesn't begin as being visible
					// and let the next sync bring it in
					PageTransition transition = subpageRef.getTransition();
					if (transition == null) {
						transition = subpageRef.getPrimaryTransition();
					}
					// An unbound reference with a valid entry transition starts hidden; the
					// pending sync then brings it in with its animation.
					if (transition.isValid()) {
						startAsVisible = false;
						syncPending = true;
					}
				}

				// Force-on-top references are appended after all others at the end, matching their
				// views, which are added last.
				if (forceOnTop) {
					topmostLayers.add(element);
				} else {
					pageElements.add(element);
				}

				// Hidden references still get a place in pageElements but no view; syncSubpages
				// creates the view when they must show.
				if (startAsVisible) {
					if (DEBUG) logger.log(1, "-> including active subpage %s in page before it appears (%s=%s)", subpageRef.getSubpageName(), subpageRef.getJoinName(), subpageRef.getValue());
					SubpageView subpageView = new SubpageView(getContext(), project.getSectionByName(subpageRef.getSubpageName()), subpageRef);
					if (forceOnTop) {
						topmostViews.add(subpageView);
					} else {
						addView(subpageView);
					}
					subpageViews.add(subpageView);
				}
			} else {
				pageElements.add(element);
				// Slider indicators get pageElements entries right after their slider, but only
				// the slider itself gets a view here.
				if(element instanceof Slider){
					Slider slider = (Slider)element;
					SliderIndicator tI = slider.getTrackIndicator();
					if(tI != null)
						pageElements.add(tI);
		
					SliderIndicator mI = slider.getThumbIndicator();
					if(mI != null)
						pageElements.add(mI);
				}
				View v = ModelView.create(getContext(), element);
				addView(v);
			}
		}

		// Adding these last puts force-on-top subpages above every other child.
		for (SubpageView subpageView : topmostViews) {
			addView(subpageView);
		}
		pageElements.addAll(topmostLayers);

		// Preloading is queued once, for the union of every join collected from the page and its
		// elements.
		if(includeJoinsAndPreloads)
			project.enqueueAssetsForPreload(dInputs, aInputs, sInputs);
	}

	/**
	 * Coalesces requests: a pending post is removed before reposting, so several value changes
	 * before the next message pass produce one syncSubpages. While detached it only sets
	 * syncPending.
	 */
	private void scheduleSync() {
		if (model == null)
			return;

		if (DEBUG) logger.log(1, "Scheduling page %s for sync", ((Page) model).getName());

		if (!attached) {
			if (DEBUG) {
				logger.log(1, "-> not attached to window, will sync on appear");
				checkAssertion(syncRunnable == null);
			}
			syncPending = true;
			return;
		}
		if (syncRunnable != null) {
			removeCallbacks(syncRunnable);
		} else {
			syncRunnable = new Runnable() {
				@Override
				public void run() {
					syncSubpages();
				}
			};
		}
		syncPending = true;
		post(syncRunnable);
	}

	@Override
	protected boolean applyFrame(Rect r, boolean animated) {
		// Only the stored frame is updated, and true is returned in every case.
		if (displayProperties != null) {
			displayProperties.frame.set(r);
		}
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		if (DEBUG) {
			logger.log(0, "PageView %s %s attached to window",
					model == null ? "(null)" : ((Page)model).getName(), Integer.toHexString(System.identityHashCode(this)));
		}

		super.onAttachedToWindow();
		// A sync deferred while detached is posted now.
		if (syncPending) {
			scheduleSync();
		}

		if(model != null) {
			final Project project = model.getProject();
			if(project != null) {
				// Restores keyboard focus when the project's focused input for this orientation is
				// on this page. The search runs in a posted Runnable on a later message pass and
				// only matches TextFieldView children whose model is that input.
				final InputElement input = project.getFocusedInput(portrait);
				if(input != null) {
					if(pageElements.contains(input)) {
						post(new Runnable() {
							@Override
							public void run() {
								// find the text field view showing the focused input
								for(int i = 0, count = getChildCount(); i < count; ++i){
									View v = getChildAt(i);
									if(v instanceof TextFieldView) {
										TextFieldView tv = (TextFieldView)v;
										if(tv.getModel() == input) {
											tv.focusInput();
										}
									}
								}
							}
						});
					}
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (DEBUG) {
			logger.log(0, "PageView %s %s detached from window",
					model == null ? "(null)" : ((Page) model).getName(), Integer.toHexString(System.identityHashCode(this)));
		}

		super.onDetachedFromWindow();

		// Cancels a posted sync and drops the runnable; syncPending is left as it was, so
		// onAttachedToWindow reschedules an unfinished sync.
		if (syncRunnable != null) {
			removeCallbacks(syncRunnable);
			syncRunnable = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Stored relative to this view; with left=100 and right=868 the frame is 768 wide.
		drawFrame = new Rect(0, 0, right - left, bottom - top);
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public String toString() {
		if (DEBUG) {
			Page model = (Page) this.model;
			if (model == null) {
				return String.format("<PageView %s name=(null)>", Integer.toHexString(System.identityHashCode(this)));
			}

			if (portrait) {
				return String.format("<PageView %s name=%s, %d elements>",
						model.getName(), Integer.toHexString(System.identityHashCode(this)), model.getPortraitObjects().size());
			} else {
				return String.format("<PageView %s name=%s, %d elements>",
						model.getName(), Integer.toHexString(System.identityHashCode(this)), model.getLandscapeObjects().size());
			}
		} else {
			return super.toString();
		}
	}

	public boolean isPortrait() {
		return portrait;
	}

	@Override
	public void attachModel() {
		super.attachModel();
		Page page = (Page)this.model;
		// Keeps the frame's left and top and sets its width and height to the orientation's
		// project page size passed through scaleUpInt.
		if (page != null && displayProperties != null) {
			Project project = page.getProject();
			Size pageSize = portrait ? project.getPortraitSize() : project.getLandscapeSize();

			Rect displayFrame = displayProperties.frame;
			displayFrame.right = displayFrame.left + project.scaleUpInt(pageSize.width);
			displayFrame.bottom = displayFrame.top + project.scaleUpInt(pageSize.height);
			displayProperties.theme = portrait ? page.getPortraitTheme() : page.getLandscapeTheme();
		}
	}

	@Override
	protected void onModelPropertyChanged(
			PropertyChangeEvent e)
	{
		// Only a SubpageRef "value" change whose boolean meaning differs between old and new value
		// triggers a sync; every other change goes to the superclass.
		if (!(e.getSource() instanceof SubpageRef) || !e.getPropertyName().equals("value")
				|| NumberUtil.toBoolean(e.getOldValue()) == NumberUtil.toBoolean(e.getNewValue())) {
			super.onModelPropertyChanged(e);
			return;
		}
		// a subpage reference changed visibility
		scheduleSync();
	}
	/**
	 * Make sure we always have the correct subpages displayed
	 * according to its pageref and handle the animation transition
	 * of subpages coming in or out if applicable.
	 */
	public void syncSubpages() {
		// Runs now, so any posted copy of this sync is cancelled.
		if (syncRunnable != null) {
			removeCallbacks(syncRunnable);
		}

		Page page = (Page) this.model;
		if (page == null) {
			return;
		}
		// Animations and model show or hide calls happen only when attached and the page is
		// visible; otherwise changes apply at once and transitions are not cleared.
		final boolean enableAnimations = attached && page.isVisible();

		Project project = page.getProject();
		if(project == null) {
			return;
		}

		boolean unregistered = project.isUnregistered();
		// An unregistered lite project never syncs subpages.
		if(unregistered && project.isLiteVersion()) {
			if(DEBUG) logger.log(1, "Page '%s' CAN'T SYNC (liteVersion)");
			return;
		}

		if(DEBUG) logger.log(1, "Page '%s' BEGIN SYNC pageElement=%s", page.getName(), model.toString());

		List<Animator> anims = new ArrayList<Animator>();
		Animator anim;
		boolean needsInval = false;
		for (Element2 e : portrait ? page.getPortraitObjects() : page.getLandscapeObjects()) {
			if (!(e instanceof SubpageRef))
				continue;
			SubpageRef subpageRef = (SubpageRef) e;

			// check to see if this subpageref is already displayed
			boolean present = false;
			SubpageView alreadyDisplayedView = null;
			for (SubpageView view : subpageViews) {
				if (view.pageSubpageElement == subpageRef) {
					alreadyDisplayedView = view;
					// A view that is invisible, detached or hiding counts as absent, so a layer in
					// the middle of its exit can be shown again.
					present = view.getVisibility() == View.VISIBLE && view.getParent() != null && !view.hiding;
					break;
				}
			}

			// An unbound reference is only ever shown here, never hidden.
			if(subpageRef.getJoinNumber() == 0) {
				// if no join bound to "hide/ show" and already present ==> nothing to do
				if(present) continue;
			} else {
				// join bound to "hide/ show": nothing to do if already in the wanted state
				boolean shouldBeVisible = Strings.parseBoolean(subpageRef.getValue());
				if(present == shouldBeVisible) continue;

				if(DEBUG) logger.log(1, "-> %s %s %s alreadyDisplayedView=%s", shouldBeVisible?"SHOULD SHOW":"SHOULD HIDE",
						subpageRef.getSubpageName(), subpageRef.getJoinName(), Strings.describe(alreadyDisplayedView));
				// Any needed change on an unregistered project posts an alert and ends the whole
				// sync at once.
				if(unregistered) {
					project.setUnregisteredAlertShown(true);
					NotificationCenter.postNotification("PUSH_ALERT", project, PooledMap.ofPairs(
							1, "type",
							StringRes.unregistered_device_title, "title",
							StringRes.unregistered_device, "msg"));
					return;
				}
				if (!shouldBeVisible) {
					// hide layer & unload it from memory
					for (SubpageView view : subpageViews) {
						if (view.pageSubpageElement == subpageRef) {
							if(DEBUG) logger.log(2, "-> HIDE subpage %s", subpageRef.getSubpageName());
							PageTransition animator = null;
							if (enableAnimations) {
								view.model.hide(); // hide visually
								e.hide(); // and also hide in model

								animator = subpageRef.getPageTransition();
								if(animator == null) {
									animator = subpageRef.getSecondaryTransition();
								}
							}

							// With an exit animation the view stays in place and is collected for
							// the set; onAnimationEnd later removes it if it is invisible and its
							// model is hidden.
							if(animator != null) {
								anim = animator.exit(view);
							} else {
								anim = null;
							}
							if(anim != null) {
								anims.add(anim);
							} else {
								// Without an animation the view is removed, destroyed and dropped
								// from subpageViews at once, and the page is invalidated after the
								// loop.
								view.clearAnimation();
								super.removeView(view);
								subpageViews.remove(view);
								view.destroy();	
								needsInval = true;
							}
							// set the animator so that it doesn't trigger the next time around
							if (enableAnimations) {
								subpageRef.setPageTransition(null);
							}
							break;
						}
					}
					continue;
				}
			}
			// An existing view is reused; only its z-order and visibility change.
			if (alreadyDisplayedView != null) {
				// already loaded, only bring to front if necessary
				Element2 layer = alreadyDisplayedView.model;
				if(enableAnimations) {
					if (layer != null) layer.show();
					e.show();
				}

				// Moving the reference to the end of pageElements and the view to the front keeps
				// both orders in agreement.
				if (subpageRef.getForceOnTop()) {
					if(DEBUG) logger.log(2, "-> UNHIDE existing layer (forcing TOPMOST)");
					// move it to topmost layer if necessary
					pageElements.remove(e);
					pageElements.add(e);
					bringChildToFront(alreadyDisplayedView);
				} else {
					if(DEBUG) logger.log(2, "-> UNHIDE existing layer (keeping same z-order)");
				}

				PageTransition animator = null;
				if(enableAnimations) {
					animator = subpageRef.getTransition();
					if(animator == null) {
						animator = subpageRef.getPrimaryTransition();
					}
				}
				if(animator != null) {
					anim = animator.enter(this, alreadyDisplayedView);
				} else {
					anim = null;
				}
				if (anim != null) {
					anims.add(anim);
				} else {
					// Without an animation the view is made visible directly.
					alreadyDisplayedView.setVisibility(VISIBLE);
				}
				// set the modelpageelement's animator so that it doesn't trigger
				if(enableAnimations) {
					subpageRef.setTransition(null);
				}
			} else {
				if(DEBUG) logger.log(2, "-> instantiating new view & adding to subviews");
				Subpage section = project.getSectionByName(subpageRef.getSubpageName());
				SubpageView subpageView = new SubpageView(getContext(), section, subpageRef);

				// if subpage forced to top, add pageref to end of
				// pageElements to keep consistent with added views
				if (subpageRef.getForceOnTop()) {
					pageElements.remove(subpageRef);
					pageElements.add(subpageRef);
				}

				// insert before the first child whose model comes later in the page order
				int insertionIndex = getChildCount();
				if (!subpageRef.getForceOnTop()) {
					int pageRefPr = pageElements.indexOf(subpageRef);
					for (int i = 0; i < insertionIndex; ++i) {				
						View v = getChildAt(i);
						if (indexOfViewModel(getChildAt(i)) > pageRefPr) {
							insertionIndex = i;
							break;
						}
					}
				}

				if(DEBUG) logger.log(2, "-> SHOW subpage %s (insertionIndex=%d forceOnTop=%d)", subpageRef.getSubpageName(), insertionIndex,
						subpageRef.getForceOnTop()?1:0);
				subpageViews.add(subpageView);	                
				if (enableAnimations) {
					section.show();
					subpageRef.show();
				}

				PageTransition animator = null;
				if(enableAnimations) {
					animator = subpageRef.getTransition();
					if(animator == null) {
						animator = subpageRef.getPrimaryTransition();
					}
				}
				if (animator != null) {
					anim = animator.enter(this, subpageView);
				} else {
					anim = null;
				}
				// An animated entry starts INVISIBLE and is left to its enter animation.
				if(anim != null) {
					subpageView.setVisibility(INVISIBLE);
					anims.add(anim);
				} else {
					subpageView.setVisibility(VISIBLE);
				}
				addView(subpageView, insertionIndex);
				
				if (enableAnimations) {
					subpageRef.setTransition(null);
				}
			}
		}

		// All transitions from this pass run together, and this view's onAnimationEnd fires once,
		// for the whole set.
		if(!anims.isEmpty()) {
			AnimatorSet animSet = new AnimatorSet();
			animSet.playTogether(anims);
			animSet.addListener(this);
			animSet.start();
		}
		// Only direct removals need a redraw here; animated exits redraw in onAnimationEnd.
		if(needsInval) postInvalidate();

		if(DEBUG) logger.log(1, "Page '%s' END SYNC", page.getName());
	}

	@Override
	public Rect getDrawFrameCopy()
	{
		// After the first layout this returns the stored drawFrame; before it, the superclass
		// value.
		if(drawFrame != null) {
			return drawFrame;
		}
		return super.getDrawFrameCopy();
	}

	@Override
	public void onAnimationEnd(Animator animation) {	
		if(DEBUG) logger.log(0, "PageView.onAnimationEnd animation=%s", animation.toString());
		// Iterates backwards so removing child i does not disturb the children still to check.
		for (int i = getChildCount(); --i >= 0;) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.INVISIBLE && child instanceof SubpageView) {
				// was transitioning out: drop it unless its model became visible again
				SubpageView view = (SubpageView) child;
				Element2 model = view.getModel();
				// A view whose model became visible again during the animation is kept.
				if (model == null || !model.isVisible()) {
					if(DEBUG) logger.log(1, "-> dropping subpage view %s", model==null?view.toString():((Subpage)model).getSubpageName());
					view.clearAnimation();
					// Removes within layout, then destroys the view and forgets it in
					// subpageViews.
					super.removeViewsInLayout(i, 1);
					view.destroy();
					subpageViews.remove(view);
				}
			}
		}
		postInvalidate();
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	protected void finalize() throws Throwable {
		// Only logs in debug builds before the normal finalization.
		if (DEBUG) logger.trace(0, "PageView %s finalized", Integer.toHexString(System.identityHashCode(this)));
		super.finalize();
	}

	/**
	 * Frees memory so this view can be collected as soon as possible.
	 */
	@Override
	public void destroy() {
		// Both lists are cleared before the superclass cleanup, so they hold no models or views
		// afterwards.
		if (DEBUG) logger.log(0, "Deep cleanup PageView %s", Integer.toHexString(System.identityHashCode(this)));

		subpageViews.clear();
		pageElements.clear();

		super.destroy();
	}

}
