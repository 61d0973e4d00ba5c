package com.braririx.iviewercore.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.ProjectTest;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.view.ButtonElementView;
import com.braririx.iviewercore.view.ImageElementView;
import com.braririx.iviewercore.view.ListWidget;
import com.braririx.iviewercore.view.SliderView;
import com.braririx.iviewercore.view.TextElementView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayControllerTest
{
	@Test
	public void showsTheStartPageAndFlipsPages() throws Exception
	{
		ViewerActivityBase activity = ViewerLauncher.start(ProjectTest.gui("remote.xml", 9).getPath()).get();
		Project project = activity.getDisplayController();
		DisplayController display = project.getDisplayController();
		View window = activity.getWindow().getDecorView();
		assertEquals("Main", display.getCurrentPage());
		for (Class<? extends View> type : new Class[] {ButtonElementView.class, TextElementView.class, SliderView.class,
				ImageElementView.class, ListWidget.class})
			assertNotNull(type.getSimpleName(), ProjectTest.find(window, type));

		// Unregistered, the first subpage change only raises the alert; the next ones show.
		for (String value : new String[] {"1", "0", "1"})
		{
			project.applyJoinUpdate(com.braririx.iviewercore.util.PooledMap.ofPairs("d20", "key", value, "value"));
			ViewerLauncher.idle(300);
		}
		assertNotNull(ProjectTest.find(window, com.braririx.iviewercore.view.SubpageView.class));

		View flipButton = ProjectTest.view(window, "d12");
		ProjectTest.tap(flipButton, false);
		assertEquals("1", project.findElement("d12").getValue());
		long now = SystemClock.uptimeMillis();
		flipButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		ViewerLauncher.idle(300);
		assertEquals("Second", display.getCurrentPage());

		NotificationCenter.postNotification("flipToPage", "Main", null);
		ViewerLauncher.idle(300);
		assertEquals("Main", display.getCurrentPage());
		NotificationCenter.postNotification("flipToPage", "return", null);
		ViewerLauncher.idle(300);
		assertEquals("Second", display.getCurrentPage());
	}
}
