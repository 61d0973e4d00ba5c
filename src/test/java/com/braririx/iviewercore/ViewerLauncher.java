/*
 * Shared harness for the Robolectric tests. start() builds a fresh ProjectService and registers
 * its binder, so that a bindService for that component gets this instance. It then launches
 * ViewerActivityBase, with a VIEW intent when a GUI is given, and pumps the main looper until a
 * page or a dialog is up. idle() is the pump other tests call after posting work, because results
 * from background threads land only when the main looper runs. The static started list outlives
 * each test, so start() first unhooks activities left by earlier applications.
 */
package com.braririx.iviewercore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braririx.iviewercore.notification.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Starts the app under Robolectric as Android would: the application, ProjectService started and
 * bound for ViewerActivityBase, and the activity launched with the GUI given as -Dgui (a file or
 * URL; the bundled default GUI when none). Once the GUI shows, it writes the window to -Dpng
 * (target/viewer.png) and prints the view tree. It stops waiting when an alert shows.
 *
 *     mvn -q test -Dtest=ViewerLauncher -Dgui=path/to/gui.xml
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerLauncher
{
	/** The service of the last start. */
	public static ProjectService service;
	/** The activities started; those of earlier tests stop hearing the notifications (which stay in one JVM). */
	private static final List<ViewerActivityBase> started = new ArrayList<>();

	@Test
	public void launch() throws Exception
	{
		// start() returns only once a page or dialog shows, or 20 s pass, so the decor view is
		// laid out and has a real size by now.
		ActivityController<ViewerActivityBase> controller = start(System.getProperty("gui", ""));
		View window = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Views load their images as they first draw, so the window is drawn twice.
		window.draw(new Canvas(bitmap));
		// The 300 ms pump lets image loads finished off the main thread post their results before
		// the second draw.
		idle(300);
		window.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("png", "target/viewer.png"));
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// ARGB_8888 keeps the alpha channel; PNG is lossless, so the quality value 100 has no
			// effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to " + png.getAbsolutePath());
		// print walks the view tree depth first from the decor view, indenting two spaces per
		// level.
		print(window, "");
	}

	/** Launches the viewer on a GUI ("" for the default one) and runs the loopers until it shows. */
	public static ActivityController<ViewerActivityBase> start(String gui) throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new Application, so an activity whose application differs
		// belongs to an earlier test. Its observers are removed, and it is dropped through the
		// iterator so the list can change during the walk.
		for (Iterator<ViewerActivityBase> earlier = started.iterator(); earlier.hasNext(); )
		{
			ViewerActivityBase activity = earlier.next();
			if (activity.getApplication() != app)
			{
				NotificationCenter.removeObservers(activity);
				earlier.remove();
			}
		}
		// create() runs onCreate; the instance is kept in the static field so tests and the wait
		// loop below can reach its display controller.
		service = Robolectric.buildService(ProjectService.class).create().get();
		// Hands the binder from onBind to any bindService aimed at ProjectService's component,
		// which is how the activity gets this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProjectService.class), service.onBind(null));
		Intent intent = new Intent(app, ViewerActivityBase.class);
		if (!gui.isEmpty())
			intent.setAction(Intent.ACTION_VIEW).setData(gui.contains(":") ? Uri.parse(gui) : Uri.fromFile(new File(gui)));
		// setup() takes the activity through create, start, postCreate, resume and visible.
		ActivityController<ViewerActivityBase> controller = Robolectric.buildActivity(ViewerActivityBase.class, intent).setup();
		started.add(controller.get());
		// Polls every 20 ms for at most 20 s; on timeout it simply goes on, leaving the caller's
		// asserts to report the failure.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			shadowOf(Looper.getMainLooper()).idle();
			// && binds tighter than ||, so each side is checked whole: either the controller has a
			// current page, or a dialog is showing.
			if (service.getDisplayController() != null && service.getDisplayController().getCurrentPage() != null
					|| ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
				break;
		}
		// A last 200 ms of pumping lets work posted just after the first page appears settle.
		idle(200);
		return controller;
	}

	/** Runs the main looper for a while, so that work posted from other threads arrives. */
	public static void idle(long millis) throws InterruptedException
	{
		// Real time, not the looper's clock, bounds the loop. Each pass drains what is due and
		// sleeps 20 ms so other threads can post; idle(100), for example, makes about five passes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(View view, String indent)
	{
		// TextViews show their text in quotes. Bounds are relative to the parent, as getLeft and
		// getTop give them, and "hidden" covers both INVISIBLE and GONE.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getName() + " [" + view.getLeft() + "," + view.getTop() + "][" + view.getRight()
				+ "," + view.getBottom() + "]" + (view.getVisibility() == View.VISIBLE ? "" : " hidden") + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
