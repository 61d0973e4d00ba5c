/*
 * Robolectric tests that launch the viewer on the `remote.xml` test GUI and check how it shows
 * pages and reads gestures. Each test starts its own activity, then drives it with join updates,
 * touch events or `flipToPage` notifications. After each input it idles the launcher or steps the
 * main looper so that posted work and animation frames run before the assertions. Together the
 * tests cover the start page, page flips and their transition, a two-finger rotation and
 * double-tap recognition.
 */
package com.braririx.iviewercore.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.ProjectTest;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.view.ButtonElementView;
import com.braririx.iviewercore.view.ImageElementView;
import com.braririx.iviewercore.view.ListWidget;
import com.braririx.iviewercore.view.PageView;
import com.braririx.iviewercore.view.SliderView;
import com.braririx.iviewercore.view.TextElementView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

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
		// The simple class name is the failure message, so a missing widget type is named in the
		// report.
		for (Class<? extends View> type : new Class[] {ButtonElementView.class, TextElementView.class, SliderView.class,
				ImageElementView.class, ListWidget.class})
			assertNotNull(type.getSimpleName(), ProjectTest.find(window, type));

		// Unregistered, the first subpage change only raises the alert; the next ones show.
		for (String value : new String[] {"1", "0", "1"})
		{
			// Each value is a separate join update on `d20`, idled for 300 ms, so each change is
			// handled before the next one arrives.
			project.applyJoinUpdate(com.braririx.iviewercore.util.PooledMap.ofPairs("d20", "key", value, "value"));
			ViewerLauncher.idle(300);
		}
		assertNotNull(ProjectTest.find(window, com.braririx.iviewercore.view.SubpageView.class));

		View flipButton = ProjectTest.view(window, "d12");
		// While the button is still held, `d12` already reads "1"; the page only flips after the
		// release below.
		ProjectTest.tap(flipButton, false);
		assertEquals("1", project.findElement("d12").getValue());
		long now = SystemClock.uptimeMillis();
		// The ACTION_UP goes straight to the button at local point (5, 5) and ends the press begun
		// by the tap.
		flipButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		ViewerLauncher.idle(300);
		assertEquals("Second", display.getCurrentPage());

		NotificationCenter.postNotification("flipToPage", "Main", null);
		ViewerLauncher.idle(300);
		assertEquals("Main", display.getCurrentPage());
		// "return" goes back to the page shown before the last flip: Second, then Main, and now
		// Second again.
		NotificationCenter.postNotification("flipToPage", "return", null);
		ViewerLauncher.idle(300);
		assertEquals("Second", display.getCurrentPage());
	}

	@Test
	public void aPageFlipPlaysThePagesTransition() throws Exception
	{
		ViewerActivityBase activity = ViewerLauncher.start(ProjectTest.gui("remote.xml", 9).getPath()).get();
		ViewGroup pages = (ViewGroup) ProjectTest.find(activity.getWindow().getDecorView(), PageView.class).getParent();
		View main = pages.getChildAt(0);
		// Frames come as the clock moves, a frame each step, 300 ms into the 1 s push from the right.
		ShadowChoreographer.setPaused(true);
		NotificationCenter.postNotification("flipToPage", "Second", null);
		for (int frame = 0; frame < 19; frame++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		// Partway through the transition, both pages are children of the same parent.
		assertEquals(2, pages.getChildCount());
		// The test does not rely on child order, so the new page is whichever child is not `main`.
		View second = pages.getChildAt(0) == main ? pages.getChildAt(1) : pages.getChildAt(0);
		// `second` is sliding in from the right edge while `main` is pushed off to the left.
		assertTrue(second.getX() > 0 && second.getX() < main.getWidth());
		assertTrue(main.getX() < 0);
		// Sixty more 16 ms frames add 960 ms, for about 1.26 s in all, which is past the end of
		// the 1 s transition.
		for (int frame = 0; frame < 60; frame++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		assertEquals(1, pages.getChildCount());
		assertSame(second, pages.getChildAt(0));
		assertEquals(0, second.getX(), 0);

		// Main has no transition: it comes back at once.
		NotificationCenter.postNotification("flipToPage", "Main", null);
		// No idling happens before this check, so a flip with no transition takes effect
		// synchronously.
		assertEquals(1, pages.getChildCount());
		// Finding `s1` in the only remaining page identifies that page as Main.
		assertNotNull(ProjectTest.view(pages.getChildAt(0), "s1"));
	}

	@Test
	public void aRotateGestureReportsTheTurnAcrossTheHalfCircle() throws Exception
	{
		ViewerActivityBase activity = ViewerLauncher.start(ProjectTest.gui("remote.xml", 9).getPath()).get();
		int[] at = new int[2];
		View area = ProjectTest.view(activity.getWindow().getDecorView(), "s7");
		area.getLocationInWindow(at);
		// The centre of `s7` in window coordinates; both fingers sit 40 px from it.
		float cx = at[0] + area.getWidth() / 2f, cy = at[1] + area.getHeight() / 2f, r = 40;
		// Two fingers opposite each other turn by 60 degrees, the first from 150 to 210 degrees.
		long now = SystemClock.uptimeMillis();
		// Index 1 is shifted into the pointer-down and pointer-up actions so that they refer to
		// the second finger.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_UP};
		// These are the angles of finger 0. The moves step 15 degrees from 150 to 210, a 60 degree
		// (π/3) turn in all.
		int[] degrees = {150, 150, 165, 180, 195, 210, 210, 210};
		for (int i = 0; i < actions.length; i++)
		{
			// Only the first down and the last up carry a single pointer.
			int fingers = i == 0 || i == actions.length - 1 ? 1 : 2;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
			for (int f = 0; f < fingers; f++)
			{
				properties[f] = new MotionEvent.PointerProperties();
				properties[f].id = f;
				coords[f] = new MotionEvent.PointerCoords();
				// Finger f is 180f degrees further on; at event 2, finger 0 is at 165 degrees and
				// finger 1 at 345 degrees.
				double angle = Math.toRadians(degrees[i] + 180 * f);
				coords[f].x = cx + (float) (r * Math.cos(angle));
				coords[f].y = cy + (float) (r * Math.sin(angle));
			}
			// The down time stays fixed while the event times advance by 20 ms per event.
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, actions[i], fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		ViewerLauncher.idle(200);
		// The expected value is π/3 ≈ 1.047 radians, within a 0.05 tolerance.
		assertEquals(Math.PI / 3, Double.parseDouble(activity.getDisplayController().findElement("s7").getValue()), 0.05);
	}

	@Test
	public void aDoubleTapIsRecognizedAfterALoneTap() throws Exception
	{
		ViewerActivityBase activity = ViewerLauncher.start(ProjectTest.gui("remote.xml", 9).getPath()).get();
		int[] at = new int[2];
		ProjectTest.view(activity.getWindow().getDecorView(), "s1").getLocationInWindow(at);
		// A lone tap, then, past the 400 ms interval, a double tap
		for (int i = 0; i < 3; i++)
		{
			long now = SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
			// After the first tap, 600 ms passes, so that tap stands alone. The second and third
			// taps are only 50 ms apart, which makes a double tap.
			ViewerLauncher.idle(i == 0 ? 600 : 50);
		}
		assertEquals("Twice", activity.getDisplayController().findElement("s1").getValue());
	}
}
