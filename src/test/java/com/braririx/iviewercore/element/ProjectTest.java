package com.braririx.iviewercore.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.view.ModelHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest
{
	/** Copies a test GUI from the resources, with $PORT$ replaced, and its image and script to a new folder. */
	public static File gui(String name, int port) throws Exception
	{
		File folder = Files.createTempDirectory("gui").toFile();
		try (InputStream in = ProjectTest.class.getResourceAsStream("/gui/" + name))
		{
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("$PORT$", Integer.toString(port));
			Files.write(new File(folder, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		for (String file : new String[] {"dot.png", "main.js"})
			try (InputStream in = ProjectTest.class.getResourceAsStream("/gui/" + file))
			{
				Files.copy(in, new File(folder, file).toPath());
			}
		return new File(folder, name);
	}

	public static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The view showing the element of that join. */
	public static View view(View root, String join)
	{
		if (root instanceof ModelHolder && ((ModelHolder) root).getModel() != null
				&& join.equals(((ModelHolder) root).getModel().getJoinName()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View found = view(((ViewGroup) root).getChildAt(i), join);
				if (found != null)
					return found;
			}
		return null;
	}

	/** What the stream gives (ISO-8859-1) until the text shows, or it ends. */
	public static String read(InputStream in, String until) throws Exception
	{
		StringBuilder received = new StringBuilder();
		byte[] buffer = new byte[512];
		for (int n; !received.toString().contains(until) && (n = in.read(buffer)) > 0; )
			received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
		return received.toString();
	}

	/** A tap (down, then up) in the view's top left corner. */
	public static void tap(View view, boolean release)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		if (release)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void parsingAGuiYieldsItsElementsWithTheirJoins() throws Exception
	{
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		com.braririx.iviewercore.assets.CacheManager.initialize(context);
		Project project = new Project(context, com.braririx.iviewercore.util.PooledMap.ofPairs(gui("remote.xml", 9).getPath(), "gui_url"), null);
		project.loadGui();
		for (int i = 0; i < 100 && !project.isLoaded(); i++)
			ViewerLauncher.idle(50);

		assertEquals(java.util.Set.of("Main", "Second"), project.getPages().keySet());
		assertEquals("Main", project.getStartPage());
		assertEquals(java.util.Set.of("panel", "row"), project.getSections().keySet());
		Class<?>[][] expected = {{Button.class}, {Label.class}, {Slider.class}, {ListComponent.class}, {SubpageRef.class}, {Timer.class}};
		String[] joins = {"d11", "s1", "a5", "l6", "d20", "a30"};
		for (int i = 0; i < joins.length; i++)
			assertEquals(joins[i], expected[i][0], project.findElement(joins[i]).getClass());
		assertTrue(project.getPages().get("Main").getPortraitObjects().stream().anyMatch(e -> e instanceof ImageElement));
		assertEquals(1, project.getThemeByName("btn", 1).getState());
		assertEquals("PWR1\\x0D", project.commands.get("Power").getString("text"));
		assertEquals("127.0.0.1", project.controlSystems.get("Amp").getString("IP"));
	}

	@Test
	public void loadsTheGuiAndSendsAButtonCommandToItsTcpSystem() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(10000);
			ViewerActivityBase activity = ViewerLauncher.start(gui("remote.xml", server.getLocalPort()).getPath()).get();
			Project project = activity.getDisplayController();
			assertEquals("Remote", project.getName());
			assertTrue(project.findElement("d11") instanceof Button);
			assertEquals("Ready", project.findElement("s1").getValue());

			try (Socket client = server.accept())
			{
				tap(view(activity.getWindow().getDecorView(), "d11"), true);
				ViewerLauncher.idle(500);
				client.setSoTimeout(5000);
				String received = read(client.getInputStream(), "PWR1\r");
				assertTrue(received, received.contains("PWR1\r"));
				assertTrue(received, received.contains("d11=1"));
			}
		}
	}
}
