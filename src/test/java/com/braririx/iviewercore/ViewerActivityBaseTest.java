package com.braririx.iviewercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.ProjectTest;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.prefs.ViewerPrefsActivity;
import com.braririx.iviewercore.util.PooledMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityBaseTest
{
	@Test
	public void showsTheDefaultGuiAndItsMenuOpensSettingsAndReloads() throws Exception
	{
		ViewerActivityBase activity = ViewerLauncher.start("").get();
		Project first = activity.getDisplayController();
		assertEquals("No GUI", first.getDisplayController().getCurrentPage());

		InfoHUDView hud = ProjectTest.find(activity.findViewById(android.R.id.content), InfoHUDView.class);
		NotificationCenter.postNotification("guiStartLoad", null, PooledMap.ofPairs("Loading GUI...", "message"));
		assertEquals(View.VISIBLE, hud.getVisibility());
		assertEquals("Loading GUI...", ProjectTest.find(hud, TextView.class).getText().toString());
		NotificationCenter.postNotification("guiEndLoad", null, null);
		ViewerLauncher.idle(700);
		assertEquals(0f, hud.getAlpha(), 0.01f);

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals(ViewerPrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onOptionsItemSelected(menu.getItem(1));
		ViewerLauncher.idle(1500);
		assertNotSame(first, activity.getDisplayController());
		assertEquals("No GUI", activity.getDisplayController().getDisplayController().getCurrentPage());
	}

	@Test
	public void alertsAnUnregisteredDeviceAndOpensTheGuiAScriptAsksFor() throws Exception
	{
		File gui = ProjectTest.gui("scripted.xml", 9);
		ViewerActivityBase activity = ViewerLauncher.start(gui.getPath()).get();
		Project project = activity.getDisplayController();
		Thread network = new Thread(() -> {
			for (String title : new String[] {"First", "Second"})
				NotificationCenter.postNotification("PUSH_ALERT", null, PooledMap.ofPairs(1, "type", title, "title", "", "msg"));
		});
		network.start();
		network.join();
		for (String title : new String[] {"First", "Second"})
		{
			ViewerLauncher.idle(100);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(title, shadowOf(alert).getTitle().toString());
			alert.dismiss();
		}
		project.applyJoinUpdate(PooledMap.ofPairs("d20", "key", "1", "value"));
		ViewerLauncher.idle(300);
		assertEquals("Unregistered device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		String other = openOther(activity, gui);
		assertEquals(other, activity.getDisplayController().getGuiUrl());
	}

	/** A script of the GUI on screen opens a copy of the GUI file, other.xml; returns its URL once it shows. */
	private static String openOther(ViewerActivityBase activity, File gui) throws Exception
	{
		Project project = activity.getDisplayController();
		Field field = JsBridge.class.getDeclaredField("jsInterface");
		field.setAccessible(true);
		Object jsInterface = field.get(project.getJsBridge());
		Files.copy(gui.toPath(), new File(gui.getParentFile(), "other.xml").toPath());
		String other = new File(gui.getParentFile(), "other.xml").toURI().toString();
		java.lang.reflect.Method execute = jsInterface.getClass().getMethod("execute", String.class);
		execute.setAccessible(true);
		execute.invoke(jsInterface, "[[\"loadGUI\",null,\"" + other + "\",{\"autoLockDelay\":5}]]");
		for (int i = 0; i < 100 && activity.getDisplayController() == project; i++)
			ViewerLauncher.idle(50);
		return other;
	}

	private static String pageOnScreen(ViewerActivityBase activity)
	{
		return activity.getDisplayController().getDisplayController().getCurrentPage();
	}

	@Test
	public void remembersTheLastGuiAndPageWhileTheSettingIsOn() throws Exception
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", 0);
		prefs.edit().putBoolean("rememberLastPage", true).commit();
		String remote = ProjectTest.gui("remote.xml", 9).getPath();
		ViewerLauncher.start(remote);
		NotificationCenter.postNotification("flipToPage", "Second", null);
		assertEquals("Second", pageOnScreen(ViewerLauncher.start(remote).get()));

		// A GUI that a script opened comes back at the next launch of the first one.
		File scripted = ProjectTest.gui("scripted.xml", 9);
		String other = openOther(ViewerLauncher.start(scripted.getPath()).get(), scripted);
		assertEquals(other, ViewerLauncher.start(scripted.getPath()).get().getDisplayController().getGuiUrl());

		// Another GUI URL starts at its start page, and so does every launch with the setting off.
		assertEquals("Main", pageOnScreen(ViewerLauncher.start(remote).get()));
		NotificationCenter.postNotification("flipToPage", "Second", null);
		prefs.edit().putBoolean("rememberLastPage", false).commit();
		assertEquals("Main", pageOnScreen(ViewerLauncher.start(remote).get()));
	}

	@Test
	public void loadsAGuiFromAFolderWhoseNameHasASpace() throws Exception
	{
		File gui = ProjectTest.gui("remote.xml", 9);
		File folder = new File(gui.getParentFile(), "My GUIs");
		folder.mkdir();
		Files.copy(gui.toPath(), new File(folder, "remote.xml").toPath());
		assertEquals("Main", pageOnScreen(ViewerLauncher.start(new File(folder, "remote.xml").getPath()).get()));
	}

	@Test
	public void loadsAGuiOverHttpAndAlertsWhenLoadingFails() throws Exception
	{
		File gui = ProjectTest.gui("remote.xml", 9);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(gui.getParentFile(), exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// A button's cf:// link opens that GUI in the viewer.
			Files.writeString(new File(gui.getParentFile(), "link.xml").toPath(), "<gui><properties><portrait width=\"320\" height=\"480\"/></properties><page name=\"Links\" start=\"1\"><portrait>"
					+ "<btn j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"100\" href=\"cf://" + base.substring(7) + "remote.xml\"/></portrait></page></gui>");
			ViewerActivityBase activity = ViewerLauncher.start(base + "link.xml").get();
			Project link = activity.getDisplayController();
			ProjectTest.tap(ProjectTest.view(activity.getWindow().getDecorView(), "d1"), true);
			for (int i = 0; i < 100 && activity.getDisplayController() == link; i++)
				ViewerLauncher.idle(50);
			assertEquals(base + "remote.xml", activity.getDisplayController().getGuiUrl());
			assertEquals("Main", pageOnScreen(activity));

			ViewerLauncher.start(base + "missing.xml");
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(alert);
			assertEquals("Retry", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Settings", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void itsSystemsStopWhileTheAppIsInTheBackground() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(10000);
			ActivityController<ViewerActivityBase> viewer = ViewerLauncher.start(ProjectTest.gui("remote.xml", server.getLocalPort()).getPath());
			try (Socket first = server.accept())
			{
				viewer.userLeaving().pause();
				ViewerLauncher.idle(500);
				// Read until the app closes the connection; a connection left open times out.
				first.setSoTimeout(10000);
				ProjectTest.read(first.getInputStream(), "\u0000");
				viewer.resume();
				ViewerLauncher.idle(500);
				server.accept().close();
			}
		}
	}
}
