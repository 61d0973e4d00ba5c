/*
 * Robolectric tests of the viewer's embedded HTTP and WebSocket server. The first test turns on
 * remote debugging and loads the debugger page from the server. It runs that page's scripts in a
 * Rhino page, whose JS WebSocket constructor sends through a real OkHttp socket. It then checks
 * that GUI scripts driven through the page can set and read join s1. The second test checks the
 * signal endpoint's status per GUI and the first messages of the monitor socket.
 */
package com.braririx.iviewercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import com.braririx.iviewercore.element.JsBridgeTest;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.ProjectTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		// getResponseCode returns error statuses such as 410 without throwing, which reading the
		// body would not.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		return connection.getResponseCode();
	}

	/** A WebSocket client that collects the text messages it receives. */
	private static WebSocket open(String url, List<String> messages)
	{
		// OkHttp calls onMessage on its own thread, so callers pass a thread-safe list such as
		// CopyOnWriteArrayList.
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
	public void theRemoteDebuggerServesAPageThatRunsTheGuiScriptsAgainstTheApp() throws Exception
	{
		// The preferences are committed before launch so the viewer starts with remote debugging
		// on, which the waiting dialog asserted below depends on.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("remoteDebugging", true).putString("remoteDebuggingPort", "0").commit();
		Project project = ViewerLauncher.start(ProjectTest.gui("scripted.xml", 9).getPath()).get().getDisplayController();
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remote debugger", shadowOf(waiting).getTitle().toString());
		String base = "127.0.0.1:" + ViewerLauncher.service.remoteServer.getPort();

		// The page in Rhino as a browser loads it: its scripts, in order, from the debugger's address,
		// and its WebSocket on a client of this test's.
		Scriptable page = JsBridgeTest.browser();
		try
		{
			List<String> received = new CopyOnWriteArrayList<>();
			ScriptableObject.putProperty(page, "received", received);
			ScriptableObject.putProperty(page, "socket", open("ws://" + base + "/rpc", received));
			org.mozilla.javascript.Context js = org.mozilla.javascript.Context.getCurrentContext();
			// Defines the browser globals the page scripts use: location.host pointing at the
			// server, a WebSocket whose send forwards to the OkHttp socket, and deliver(), which
			// hands received messages to ws.onmessage in order and counts them in delivered so
			// none is handed over twice.
			js.evaluateString(page, "var location = { host: '" + base + "' }, delivered = 0;"
					+ "function WebSocket(url) { window.ws = this; this.readyState = 1; }"
					+ "WebSocket.prototype.send = function (message) { socket.send(message); };"
					+ "function deliver() { while (delivered < received.size()) ws.onmessage({ data: received.get(delivered++) }); }",
					"browser", 1, null);
			// Matches each script tag in page order: group 1 holds its attributes and group 2 its
			// inline body, and the lazy match keeps neighbouring tags apart.
			Matcher script = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL).matcher(text("http://" + base + "/"));
			while (script.find())
			{
				Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(script.group(1));
				// External scripts are fetched from the server by their src path; inline ones run
				// as written.
				js.evaluateString(page, src.find() ? text("http://" + base + src.group(1)) : script.group(2), "page", 1, null);
			}
			// Up to 100 waits of 50 ms for the app to connect and close its waiting dialog.
			for (int i = 0; i < 100 && waiting.isShowing(); i++)
				ViewerLauncher.idle(50);
			assertFalse(waiting.isShowing());

			// The app's startup script comes over the socket and runs main.js, which sets s1; the page asks for it back.
			for (int i = 0; i < 50 && !"Scripted".equals(project.findElement("s1").getValue()); i++)
				JsBridgeTest.pump(page, "deliver()");
			assertEquals("Scripted", project.findElement("s1").getValue());
			JsBridgeTest.pump(page, "var got; CF.getJoin('s1', function (join, value) { got = value; });");
			for (int i = 0; i < 50 && !"Scripted".equals(JsBridgeTest.pump(page, "deliver(); got")); i++)
				ViewerLauncher.idle(50);
			assertEquals("Scripted", JsBridgeTest.pump(page, "deliver(); got"));
		}
		finally
		{
			// Exits the Rhino context current on this thread so it does not carry into other
			// tests.
			org.mozilla.javascript.Context.exit();
		}
	}

	private static String text(String url) throws Exception
	{
		URLConnection connection = new URL(url).openConnection();
		// A 10 second read timeout makes a stalled response fail the test instead of hanging it.
		connection.setReadTimeout(10000);
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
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
		// The signal path is keyed by the GUI's cache identifier: the running GUI's identifier
		// gets 200 and any other gets 410.
		assertEquals(200, status(base + "/sig/" + project.getCacheIdentifier()));
		assertEquals(410, status(base + "/sig/another-gui"));

		List<String> messages = new CopyOnWriteArrayList<>();
		WebSocket socket = open("ws://127.0.0.1:" + port + "/rtm", messages);
		for (int i = 0; i < 100 && messages.isEmpty(); i++)
			ViewerLauncher.idle(50);
		// The server speaks first: deviceInfo arrives before the client has sent anything.
		assertTrue(messages.toString(), messages.get(0).startsWith("{\"msg\":\"deviceInfo\""));
		socket.send("{\"cmd\":\"init\"}");
		// After init the test waits for four messages; the third must be the joins list and must
		// include join d11.
		for (int i = 0; i < 100 && messages.size() < 4; i++)
			ViewerLauncher.idle(50);
		assertTrue(messages.toString(), messages.get(2).startsWith("{\"msg\":\"joins\"") && messages.get(2).contains("\"j\":\"d11\""));
		socket.close(1000, null);
	}
}
