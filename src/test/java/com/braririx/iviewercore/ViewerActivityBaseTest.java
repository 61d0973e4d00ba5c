package com.braririx.iviewercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
		project.applyJoinUpdate(PooledMap.ofPairs("d20", "key", "1", "value"));
		ViewerLauncher.idle(300);
		assertEquals("Unregistered device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		Field field = JsBridge.class.getDeclaredField("jsInterface");
		field.setAccessible(true);
		Object jsInterface = field.get(project.getJsBridge());
		Files.copy(new File(gui.getParentFile(), "scripted.xml").toPath(), new File(gui.getParentFile(), "other.xml").toPath());
		String other = new File(gui.getParentFile(), "other.xml").toURI().toString().replace("scripted", "other");
		java.lang.reflect.Method execute = jsInterface.getClass().getMethod("execute", String.class);
		execute.setAccessible(true);
		execute.invoke(jsInterface, "[[\"loadGUI\",null,\"" + other + "\",{}]]");
		for (int i = 0; i < 100 && activity.getDisplayController() == project; i++)
			ViewerLauncher.idle(50);
		assertEquals(other, activity.getDisplayController().getGuiUrl());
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
			ViewerActivityBase activity = ViewerLauncher.start(base + "remote.xml").get();
			assertEquals("Main", activity.getDisplayController().getDisplayController().getCurrentPage());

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
}
