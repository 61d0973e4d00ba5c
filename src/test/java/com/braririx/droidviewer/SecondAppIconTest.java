package com.braririx.droidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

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
		ViewerActivityBase viewer = ViewerLauncher.start("").get();
		Project first = viewer.getDisplayController();
		SecondAppIcon icon = Robolectric.buildActivity(SecondAppIcon.class).setup().get();
		ViewerLauncher.idle(100);

		icon.findViewById(R.id.txvGuiSetting).performClick();
		assertEquals(ViewerPrefsActivity.class.getName(), shadowOf(icon).getNextStartedActivity().getComponent().getClassName());

		icon.findViewById(R.id.txvReloadGui).performClick();
		ViewerLauncher.idle(1500);
		assertNotSame(first, viewer.getDisplayController());
		assertEquals("No GUI", viewer.getDisplayController().getDisplayController().getCurrentPage());
	}

	@Test
	public void itsPageButtonsFlipTheViewerInTheBackground() throws Exception
	{
		ActivityController<ViewerActivityBase> viewer = ViewerLauncher.start(ProjectTest.gui("remote.xml", 9).getPath());
		NotificationCenter.postNotification("flipToPage", "Second", null);
		SecondAppIcon icon = Robolectric.buildActivity(SecondAppIcon.class).setup().get();
		viewer.pause().stop();
		icon.findViewById(R.id.txvPreviousPage).performClick();
		viewer.restart().start().resume();
		ViewerLauncher.idle(300);
		assertEquals("Main", viewer.get().getDisplayController().getDisplayController().getCurrentPage());
		assertNotNull(ProjectTest.view(viewer.get().getWindow().getDecorView(), "s1"));
	}
}
