/*
 * Builds a PageDisplayView for the activity, works out the design size and scale for the current
 * orientation, and shows pages in it one at a time. start() must run first: it links the
 * controller to the project, subscribes to page-flip notifications, then calls reset(). reset()
 * rebuilds the view on each orientation or activity change and shows the current page again.
 * flipToPage() swaps PageViews, tells the old page it disappeared and the new one it appeared, and
 * reports the flip to scripts. release() undoes start(); gesture and focus calls forward to the
 * project's gesture manager and the activity.
 */
package com.braririx.iviewercore.animation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.Page;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.feedback.GestureBinding;
import com.braririx.iviewercore.gesture.GestureRecognizer;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.view.PageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a loaded project on the activity: one PageDisplayView holding the current PageView,
 * scaled from the GUI's design size to the screen, page flips (also through the "flipToPage"
 * notification, with "return" for the previous page), and the gestures of the views on screen.
 */
public class DisplayController
{
	/** How a page is fitted to the screen: scaled, or placed unscaled at an anchor. */
	public enum ScaleMode
	{
		/**
		 * Every mode except SCALE leaves the scale at 1.
		 */
		SCALE, TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
	}

	private ViewerActivityBase activity;
	private final Project project;
	private PageDisplayView displayView;
	private PageView currentView;
	private Page currentPage;
	/**
	 * The name of the page shown before the current one, which "return" flips back to.
	 */
	private String previousPage;
	private boolean portrait;
	/**
	 * The last keyboard state reported, so the notification is posted only when the state changes.
	 */
	private boolean keyboardVisible;

	public DisplayController(ViewerActivityBase activity, Project project)
	{
		this.activity = activity;
		this.project = project;
	}

	public void start()
	{
		project.setDisplayController(this);
		NotificationCenter.addObserver("flipToPage", null, this, new NotificationRunnable()
		{
			@Override
			public void run()
			{
				// Any payload is turned into a page name with toString(); a null payload is
				// ignored.
				Object page = getNotification().getPayload();
				if (page != null)
					flipToPage(page.toString());
			}
		});
		reset();
	}

	/** Builds the display anew for the current screen and shows the start (or current) page. */
	public void reset()
	{
		// With no activity nothing is built; setActivity() with a non-null activity calls reset()
		// again.
		if (activity == null)
			return;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// A square screen counts as portrait. turned is true only when a page was already shown
		// and the orientation changed, so the first layout fires no orientation event.
		boolean turned = currentPage != null && portrait != metrics.heightPixels >= metrics.widthPixels;
		portrait = metrics.heightPixels >= metrics.widthPixels;
		Size design = portrait ? project.getPortraitSize() : project.getLandscapeSize();
		// Falls back to the other orientation's design size, then to the screen itself, which
		// gives a scale of 1.
		if (design == null || design.isEmpty())
			design = portrait ? project.getLandscapeSize() : project.getPortraitSize();
		if (design == null || design.isEmpty())
			design = new Size(metrics.widthPixels, metrics.heightPixels);
		// The smaller ratio keeps the whole page on screen: a 1080x1920 screen with a 768x1024
		// design gives min(1.406, 1.875) = 1.406.
		float scale = project.autoPosition == ScaleMode.SCALE
				? Math.min(metrics.widthPixels / (float) design.width, metrics.heightPixels / (float) design.height) : 1f;
		project.setScale(scale);

		displayView = new PageDisplayView(activity, project.autoPosition);
		displayView.setPageSize(new Size(project.scaleUpInt(design.width), project.scaleUpInt(design.height)), scale);
		// The display is laid out anew when the soft keyboard changes the window's visible frame.
		displayView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (keyboardVisible != isKeyboardVisible())
			{
				keyboardVisible = !keyboardVisible;
				NotificationCenter.postNotification("keyboardVisibilityChanged", this, PooledMap.ofPairs(keyboardVisible, "visible"));
			}
		});
		activity.setDisplayControllerView(displayView);
		String page = currentPage != null ? currentPage.getName() : project.getStartPage();
		// The old page is told it disappeared, then currentPage is cleared so that flipToPage()
		// does not skip the same page and instead builds a view for the new display, without a
		// transition.
		if (currentPage != null && currentView != null)
			currentPage.disappear(currentView);
		currentPage = null;
		currentView = null;
		flipToPage(page);
		if (turned && project.getJsBridge() != null)
			project.getJsBridge().fireEvent(EventTypes.EventType.OrientationChanged, null, page, portrait ? "Portrait" : "Landscape");
	}

	public void release()
	{
		NotificationCenter.removeObservers(this);
		if (currentPage != null && currentView != null)
			currentPage.disappear(currentView);
		if (project.getDisplayController() == this)
			project.setDisplayController(null);
		if (activity != null)
			activity.setDisplayControllerView(null);
		currentPage = null;
		currentView = null;
		displayView = null;
	}

	public void setActivity(ViewerActivityBase activity)
	{
		this.activity = activity;
		if (activity != null)
			reset();
	}

	public ViewerActivityBase getActivity()
	{
		return activity;
	}

	/** The name of the page on screen. */
	public String getCurrentPage()
	{
		return currentPage == null ? null : currentPage.getName();
	}

	/** Shows the named page ("return" for the previous one) with its transition. */
	public void flipToPage(String name)
	{
		if ("return".equals(name))
			name = previousPage;
		Page page = name == null ? null : project.getPage(name);
		// Ignored cases: unknown names, "return" with no previous page, a flip before reset() has
		// built the display, and a flip to the page already shown.
		if (page == null || displayView == null || page == currentPage)
			return;
		// Remember Last Page: the last GUI is kept with the page on screen as its #fragment
		SharedPreferences prefs = project.getPreferences();
		if (!project.isEmbedded() && prefs.getBoolean("rememberLastPage", false))
			prefs.edit().putString("lastGUIURL", project.getGuiUrl() + "#" + name).apply();
		// With the viewer in the background there is no view: reset() shows the page when it returns.
		PageView view = activity == null ? null : new PageView(activity, page, portrait ? page.getPortraitTheme() : page.getLandscapeTheme(), portrait);
		// previousPage changes only when a page was on screen, so two "return" flips in a row go
		// back and forth between the last two pages.
		if (currentPage != null)
		{
			previousPage = currentPage.getName();
			if (currentView != null)
				currentPage.disappear(currentView);
		}
		// Scripts watching page flips hear of it: from, to and the orientation
		if (project.getJsBridge() != null)
			project.getJsBridge().fireEvent(EventTypes.EventType.PageFlip, null, currentPage == null ? null : currentPage.getName(),
					page.getName(), portrait ? "Portrait" : "Landscape");
		if (view == null)
		{
			currentPage = page;
			currentView = null;
			return;
		}
		PageTransition transition = page.getTransition() != null ? page.getTransition() : page.getDefaultTransition();
		// The first page on a display appears without a transition, as does any page whose
		// transition is not valid.
		displayView.switchPage(view, currentPage == null || !transition.isValid() ? null : transition);
		currentPage = page;
		currentView = view;
		// appear() runs after currentPage is set, so getCurrentPage() already returns the new page
		// by then.
		page.appear(view, portrait);
	}

	public boolean isPortrait()
	{
		return portrait;
	}

	public boolean isLandscape()
	{
		return !portrait;
	}

	/** True when the soft keyboard covers more than 15% of the window. */
	public boolean isKeyboardVisible()
	{
		if (displayView == null)
			return false;
		View root = displayView.getRootView();
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		// Compares the hidden strip below the visible frame with the root height: a 2000-pixel
		// root whose visible bottom is at 1400 hides 600, which exceeds the 300 limit, so the
		// result is true.
		return root.getHeight() - visible.bottom > root.getHeight() * 0.15;
	}

	/** Screen brightness from 0 to 1 for this window. */
	public void setBrightness(final float brightness)
	{
		if (activity == null)
			return;
		// Window attributes are changed on the UI thread, so this can be called from any thread.
		activity.runOnUiThread(() -> {
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			params.screenBrightness = brightness;
			activity.getWindow().setAttributes(params);
		});
	}

	public View getView()
	{
		return displayView;
	}

	/** Closes what floats over the GUI: the soft keyboard of a text field. */
	public void dismissPopups()
	{
		setActiveElement(null);
	}

	/** Gives the screen back to the GUI once the last alert is gone. */
	public void alertsDismissed()
	{
		setGesturesEnabled(true);
	}

	/** The view that takes keyboard input; null drops the focus and hides the keyboard. */
	public void setActiveElement(View view)
	{
		if (activity == null)
			return;
		View focused = activity.getCurrentFocus();
		// A non-null view only takes focus; the keyboard is not shown here.
		if (view != null)
		{
			view.requestFocus();
		}
		else if (focused != null)
		{
			// Clearing focus alone would leave the keyboard up, so it is hidden through the
			// focused view's window token. With a null view and nothing focused, nothing happens.
			focused.clearFocus();
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	/** Registers the recognizers of a view's gesture bindings with the project's gesture manager. */
	public void attachGestures(View view, List<GestureBinding> bindings)
	{
		if (bindings == null || project.getGestureManager() == null)
			return;
		// One recognizer is made per binding, and all are added to the manager in a single call.
		List<GestureRecognizer> recognizers = new ArrayList<>(bindings.size());
		for (GestureBinding binding : bindings)
			recognizers.add(binding.createRecognizer(view));
		project.getGestureManager().addRecognizers(recognizers);
	}

	public void detachGestures(View view)
	{
		if (project.getGestureManager() != null)
			project.getGestureManager().removeRecognizers(view);
	}

	public void setGesturesEnabled(boolean enabled)
	{
		if (project.getGestureManager() != null)
			project.getGestureManager().setEnabled(enabled);
	}
}
