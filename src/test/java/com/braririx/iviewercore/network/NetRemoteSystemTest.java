package com.braririx.iviewercore.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.assets.CacheManager;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.Label;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.ProjectTest;
import com.braririx.iviewercore.feedback.Feedback;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.PooledMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetRemoteSystemTest
{
	private Project project;
	private Label label;
	private Element2 button;

	@Before
	public void setUp()
	{
		Context context = RuntimeEnvironment.getApplication();
		CacheManager.initialize(context);
		// A new monitor each test, listening for broadcasts on this test's application
		ReflectionHelpers.setStaticField(NetworkStatusMonitor.class, "instance", null);
		NetworkStatusMonitor.init(context);
		project = new Project(context, PooledMap.ofPairs("secret", "gui_password"), null);
		label = new Label(new Rect(), 1, null, project);
		button = new Element2("d", new Rect(), 11, null, project);
	}

	/** The system of the record ("key", value pairs as in the GUI file, upper case), started. */
	private NetRemoteSystem system(Object... pairs) throws InterruptedException
	{
		PooledMap record = new PooledMap();
		for (int i = 0; i < pairs.length; i += 2)
			record.put((String) pairs[i], pairs[i + 1]);
		record.put("NAME", "Sys");
		project.controlSystems.put("Sys", record);
		project.commands.put("Go", PooledMap.ofPairs("Sys", "deviceName", "GO\\x0D", "text"));
		project.createSystems();
		NetRemoteSystem system = project.getSystem("Sys");
		system.start();
		ViewerLauncher.idle(200);
		return system;
	}

	private void waitFor(String join, String value) throws InterruptedException
	{
		for (int i = 0; i < 100 && !value.equals(project.findElement(join).getValue()); i++)
			ViewerLauncher.idle(50);
		assertEquals(value, project.findElement(join).getValue());
	}

	@Test
	public void tcpClientLogsInSendsCommandsAndTakesFeedback() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(10000);
			system("IP", "127.0.0.1", "PORT", server.getLocalPort(), "DATATYPE", "iviewer-protocol", "PASSWORD", "secret");
			try (Socket client = server.accept())
			{
				client.setSoTimeout(10000);
				assertTrue(ProjectTest.read(client.getInputStream(), "p=secret").contains("p=secret"));
				client.getOutputStream().write("p=ok\u0003s1=Hello\u0003d11=1\u0003".getBytes(StandardCharsets.ISO_8859_1));
				waitFor("s1", "Hello");
				waitFor("d11", "1");
				String identity = ProjectTest.read(client.getInputStream(), "m=portrait");
				assertTrue(identity, identity.contains("s10001=v1.0 build 1") && identity.contains("m=portrait"));

				project.executeCommand("Go", Collections.emptyMap());
				assertTrue(ProjectTest.read(client.getInputStream(), "GO\r").contains("GO\r"));
			}
		}
	}

	@Test
	public void aRejectedPasswordRaisesAnAlert() throws Exception
	{
		List<Object> alerts = new ArrayList<>();
		NotificationCenter.setupUiHandler();
		NotificationCenter.addObserver("PUSH_ALERT", null, this, new NotificationRunnable()
		{
			@Override
			public void run()
			{
				alerts.add(getNotification().getUserInfo().get("title"));
			}
		});
		project.applyJoinUpdate(PooledMap.ofPairs("p", "key", "bad", "value"));
		ViewerLauncher.idle(200);
		assertEquals(List.of("Invalid Password"), alerts);
	}

	@Test
	public void tcpServerAcceptsAConnection() throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		system("PORT", port, "ACCEPT", "1", "DATATYPE", "iviewer-protocol");
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			client.getOutputStream().write("s1=From client\u0003".getBytes(StandardCharsets.ISO_8859_1));
			waitFor("s1", "From client");
		}
	}

	@Test
	public void udpSendsAndReceives() throws Exception
	{
		int local;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			local = probe.getLocalPort();
		}
		try (DatagramSocket remote = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			remote.setSoTimeout(10000);
			system("IP", "127.0.0.1", "PORT", remote.getLocalPort(), "ORIGIN", local, "PROTOCOL", "udp", "DATATYPE", "iviewer-protocol");
			project.executeCommand("Go", Collections.emptyMap());
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			do
				remote.receive(packet);
			while (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1).equals("GO\r"));
			byte[] reply = "s1=Over UDP\u0003".getBytes(StandardCharsets.ISO_8859_1);
			remote.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), local));
			waitFor("s1", "Over UDP");
		}
	}

	@Test
	public void httpCommandsReachTheServerWithOrWithoutAScheme() throws Exception
	{
		List<String> paths = Collections.synchronizedList(new ArrayList<>());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			byte[] body = "s1=Done".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			int port = server.getAddress().getPort();
			project.commands.put("Status", PooledMap.ofPairs("Sys", "deviceName", "status", "text"));
			system("IP", "http://127.0.0.1", "PORT", port, "DATATYPE", "iviewer-protocol", "EOM", "");
			project.executeCommand("Status", Collections.emptyMap());
			for (int i = 0; i < 100 && paths.isEmpty(); i++)
				ViewerLauncher.idle(50);
			project.getSystem("Sys").stop();
			project.getSystems().clear();
			system("IP", "127.0.0.1", "PROTOCOL", "http", "PORT", port, "DATATYPE", "iviewer-protocol");
			project.executeCommand("Status", Collections.emptyMap());
			for (int i = 0; i < 100 && paths.size() < 2; i++)
				ViewerLauncher.idle(50);
			assertEquals(List.of("/status", "/status"), paths);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void loopbackSystemEchoesIntoItsFeedback() throws Exception
	{
		Element2 volume = new Element2("a", new Rect(), 5, null, project);
		List<Feedback> feedback = new ArrayList<>();
		List<PooledMap> groups = List.of(PooledMap.ofPairs("a", "datatype", "5", "j", "1", "index", "0", "min", "100", "max"));
		feedback.add(new Feedback(project, PooledMap.ofPairs("Volume", "name", "VOL=(\\d+)", "regex", groups, "groups")));
		system("IP", "127.0.0.1", "PORT", 1, "feedbackElements", feedback);
		project.commands.put("Vol", PooledMap.ofPairs("Sys", "deviceName", "VOL=50\\x03", "text"));
		project.executeCommand("Vol", Collections.emptyMap());
		waitFor("a5", "32767");
	}

	/** The connectivity broadcast of a Wi-Fi network that comes or goes (status from the broadcast alone, as on Chromium). */
	public static void connectivity(boolean connected)
	{
		ShadowBuild.setBrand("chromium");
		ShadowBuild.setManufacturer("chromium");
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	@Test
	public void aLoopbackSystemConnectsAgainWhenTheNetworkReturns() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(10000);
			connectivity(true);
			system("IP", "127.0.0.1", "PORT", server.getLocalPort(), "DATATYPE", "iviewer-protocol");
			Socket first = server.accept();
			connectivity(false);
			ViewerLauncher.idle(200);
			connectivity(true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			ViewerLauncher.idle(200);
			server.accept().close();
			first.close();
		}
	}

	@Test
	public void aHostThatDoesNotResolveShowsTheSystemDisconnected() throws Exception
	{
		system("IP", "no-such-host.invalid", "PORT", 9, "DISCONNECTIONSTATUS", 11);
		waitFor("d11", "1");
	}
}
