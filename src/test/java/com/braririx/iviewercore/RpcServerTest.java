package com.braririx.iviewercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.ProjectTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The RPC signal server that ProjectService starts for a GUI with scripts, and its monitor socket. */
@RunWith(RobolectricTestRunner.class)
public class RpcServerTest
{
	private static int status(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		return connection.getResponseCode();
	}

	/** A WebSocket client that collects the text messages it receives. */
	private static WebSocket open(String url, List<String> messages)
	{
		return new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener()
		{
			@Override
			public void onMessage(WebSocket webSocket, String text)
			{
				messages.add(text);
			}
		});
	}

	@Test
	public void servesTheRemoteDebuggerAndRunsItsCalls() throws Exception
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("remoteDebugging", true).putString("remoteDebuggingPort", "0").commit();
		ViewerLauncher.start(ProjectTest.gui("scripted.xml", 9).getPath());
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remote debugger", shadowOf(waiting).getTitle().toString());
		String base = "127.0.0.1:" + ViewerLauncher.service.remoteServer.getPort();
		HttpURLConnection page = (HttpURLConnection) new URL("http://" + base + "/").openConnection();
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("/scripts/main.js"));

		List<String> messages = new CopyOnWriteArrayList<>();
		WebSocket socket = open("ws://" + base + "/rpc", messages);
		for (int i = 0; i < 100 && waiting.isShowing(); i++)
			ViewerLauncher.idle(50);
		assertFalse(waiting.isShowing());
		socket.send("{\"cmd\":\"getJoin\",\"args\":[\"s1\"],\"callback\":\"cb\"}");
		for (int i = 0; i < 100 && messages.stream().noneMatch(m -> m.contains("cb.apply(null,[\"s1\"")); i++)
			ViewerLauncher.idle(50);
		assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("cb.apply(null,[\"s1\"")));
		socket.close(1000, null);
	}

	@Test
	public void answersTheSignalLongPollAndTheMonitorSocket() throws Exception
	{
		ViewerActivityBase activity = ViewerLauncher.start(ProjectTest.gui("scripted.xml", 9).getPath()).get();
		Project project = activity.getDisplayController();
		int port = ViewerLauncher.service.remoteServer.getPort();
		assertTrue(port >= 49199);
		String base = "http://127.0.0.1:" + port;

		project.getJsBridge().evaluateScript("CF.log('queued')");
		assertEquals(200, status(base + "/sig/" + project.getCacheIdentifier()));
		assertEquals(410, status(base + "/sig/another-gui"));

		List<String> messages = new CopyOnWriteArrayList<>();
		WebSocket socket = open("ws://127.0.0.1:" + port + "/rtm", messages);
		for (int i = 0; i < 100 && messages.isEmpty(); i++)
			ViewerLauncher.idle(50);
		assertTrue(messages.toString(), messages.get(0).startsWith("{\"msg\":\"deviceInfo\""));
		socket.send("{\"cmd\":\"init\"}");
		for (int i = 0; i < 100 && messages.size() < 4; i++)
			ViewerLauncher.idle(50);
		assertTrue(messages.toString(), messages.get(2).startsWith("{\"msg\":\"joins\"") && messages.get(2).contains("\"j\":\"d11\""));
		socket.close(1000, null);
	}
}
