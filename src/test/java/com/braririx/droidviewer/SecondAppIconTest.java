/*
 * Robolectric tests of the SecondAppIcon activity, run against a viewer started through
 * ViewerLauncher. Its settings button must launch ViewerPrefsActivity, and its reload button must
 * give the viewer a new Project. Its buttons must answer raw touches even when no GUI loaded, and
 * its page button must change the viewer's page while the viewer is stopped.
 */
package com.braririx.droidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.ProjectTest;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.prefs.ViewerPrefsActivity;
import com.russound.myrussound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SecondAppIconTest
{
	@Test
	public void opensSettingsAndReloadsTheGui() throws Exception
	{
		// An empty path starts the viewer on its default "No GUI" page, which the last assert
		// expects again after the reload.
		ViewerActivityBase viewer = ViewerLauncher.start("").get();
		Project first = viewer.getDisplayController();
		SecondAppIcon icon = Robolectric.buildActivity(SecondAppIcon.class).setup().get();
		ViewerLauncher.idle(100);

		icon.findViewById(R.id.txvGuiSetting).performClick();
		assertEquals(ViewerPrefsActivity.class.getName(), shadowOf(icon).getNextStartedActivity().getComponent().getClassName());

		icon.findViewById(R.id.txvReloadGui).performClick();
		ViewerLauncher.idle(1500);
		// A reload must build a new Project, not reuse the first one.
		assertNotSame(first, viewer.getDisplayController());
		assertEquals("No GUI", viewer.getDisplayController().getDisplayController().getCurrentPage());
	}

	@Test
	public void itsButtonsAnswerTouchesBeforeAGuiHasLoaded() throws Exception
	{
		// A path to a missing file keeps any GUI from loading, so the buttons are tested without
		// one.
		ViewerLauncher.start("/no/such/gui.xml");
		SecondAppIcon icon = Robolectric.buildActivity(SecondAppIcon.class).setup().get();
		ViewerLauncher.idle(100);
		View settings = icon.findViewById(R.id.txvGuiSetting);
		int[] at = new int[2];
		settings.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// Raw DOWN then UP events one pixel inside the settings view go through the activity's
		// touch dispatch instead of performClick.
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
		ViewerLauncher.idle(100);
		assertEquals(ViewerPrefsActivity.class.getName(), shadowOf(icon).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void itsPageButtonsFlipTheViewerInTheBackground() throws Exception
	{
		ActivityController<ViewerActivityBase> viewer = ViewerLauncher.start(ProjectTest.gui("remote.xml", 9).getPath());
		// Puts the viewer on Second first, so the previous-page button has a page to go back to.
		NotificationCenter.postNotification("flipToPage", "Second", null);
		SecondAppIcon icon = Robolectric.buildActivity(SecondAppIcon.class).setup().get();
		// The viewer is stopped before the click, so the flip must take effect while it is in the
		// background.
		viewer.pause().stop();
		icon.findViewById(R.id.txvPreviousPage).performClick();
		viewer.restart().start().resume();
		ViewerLauncher.idle(300);
		// Going back from Second lands on Main, and the restored page must still contain the s1
		// view.
		assertEquals("Main", viewer.get().getDisplayController().getDisplayController().getCurrentPage());
		assertNotNull(ProjectTest.view(viewer.get().getWindow().getDecorView(), "s1"));
	}
}
