/*
 * Tests JsBridge through the two calls the script page uses: execute with a JSON array of jobs,
 * and fetchNextCommand to collect the scripts the app queues back. setUp builds a bare Project
 * with no activity, attaches a new bridge to it by reflection and keeps the bridge's private
 * interface; run and reply wrap the call and the drain. Later tests run the real iviewer.js
 * runtime in Rhino: browser gives a minimal page scope, page binds the interface as iViewer,
 * started replays the app's startup script, and pump drives scripts, timers and the looper in
 * turns. Those tests enter a Rhino context and exit it in finally.
 */
package com.braririx.iviewercore.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.assets.CacheManager;
import com.braririx.iviewercore.nativecode.NsdServiceManager;
import com.braririx.iviewercore.network.NetRemoteSystemTest;
import com.braririx.iviewercore.network.NetworkStatusMonitor;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.DevicePropertiesMonitor;
import com.braririx.iviewercore.util.PooledMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** Scripts' calls, from the JavaScript interface's execute(JSON) on, with replies fetched as the RPC page does. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest
{
	/**
	 * The project under test; tests that start a full viewer use that viewer's project in a local
	 * instead.
	 */
	Project project;
	JsBridge bridge;
	/**
	 * The object the page sees as iViewer; its execute and fetchNextCommand are called by
	 * reflection.
	 */
	private Object jsInterface;

	@Before
	public void setUp() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		NotificationCenter.setupUiHandler();
		CacheManager.initialize(context);
		// The singleton is cleared so that init builds a monitor for this test's application, not
		// one kept from an earlier test in the JVM.
		ReflectionHelpers.setStaticField(NetworkStatusMonitor.class, "instance", null);
		NetworkStatusMonitor.init(context);
		// A Project with empty settings and a device monitor that posts to the main looper; no
		// activity or view is made.
		project = new Project(context, new PooledMap(), new DevicePropertiesMonitor(context, new Handler(Looper.getMainLooper())));
		bridge = new JsBridge(project, false, 49199);
		// The project gets this bridge in its private jsBridge field, so what it reports to
		// scripts goes through the bridge under test.
		Field owned = Project.class.getDeclaredField("jsBridge");
		owned.setAccessible(true);
		owned.set(project, bridge);
		Field field = JsBridge.class.getDeclaredField("jsInterface");
		field.setAccessible(true);
		jsInterface = field.get(bridge);
	}

	/** Runs the jobs (a JSON array of [name, callback, args...]) and returns the scripts queued for the page. */
	List<String> run(String jobs) throws Exception
	{
		// execute is looked up on the object's runtime class and invoked by reflection.
		jsInterface.getClass().getMethod("execute", String.class).invoke(jsInterface, jobs);
		// Work the jobs post to the main thread runs during this 100 ms pump, before the queue is
		// drained.
		ViewerLauncher.idle(100);
		Method fetch = jsInterface.getClass().getMethod("fetchNextCommand");
		List<String> scripts = new ArrayList<>();
		// fetchNextCommand gives null once the queue is empty, so this drains it; run("[]") is
		// thus a plain fetch.
		for (Object script; (script = fetch.invoke(jsInterface)) != null; )
			scripts.add((String) script);
		return scripts;
	}

	/** The arguments that the single callback of the jobs receives. */
	String reply(String jobs) throws Exception
	{
		List<String> scripts = run(jobs);
		assertEquals(scripts.toString(), 1, scripts.size());
		String script = scripts.get(0);
		// The reply script contains cb.apply(null,ARGS)}, and the text between the two marks is
		// returned, e.g. ["s1","Hello",...]; the callback must be named cb.
		int start = script.indexOf("cb.apply(null,") + "cb.apply(null,".length();
		return script.substring(start, script.indexOf(")}", start));
	}

	@Test
	public void joinsAreSetReadAndWatched() throws Exception
	{
		// Constructing elements registers them with the project: a Label on join 1 is found as s1,
		// and an Element2 with prefix d and join 11 as d11.
		new Label(new android.graphics.Rect(), 1, null, project);
		new Element2("d", new android.graphics.Rect(), 11, null, project);
		// Each job is [name, callback or null, args...]; here setJoin sets s1 to Hello.
		run("[[\"setJoin\",null,\"s1\",\"Hello\",1]]");
		assertEquals("Hello", project.findElement("s1").getValue());
		// getJoin answers with the join name and its value, followed by further arguments.
		assertTrue(reply("[[\"getJoin\",\"cb\",\"s1\"]]").startsWith("[\"s1\",\"Hello\","));

		// After d11 is watched with callback onPress, a join update becomes one queued onPress
		// call with d11 and the number 1.
		run("[[\"watch\",null,\"JoinChangeEvent\",[\"d11\"],\"onPress\",0]]");
		project.applyJoinUpdate(PooledMap.ofPairs("d11", "key", "1", "value"));
		ViewerLauncher.idle(100);
		List<String> scripts = run("[]");
		assertEquals(scripts.toString(), 1, scripts.size());
		assertTrue(scripts.get(0), scripts.get(0).contains("onPress.apply(null,[\"d11\",1,"));
	}

	@Test
	public void httpRequestsAndAssetsAreRefusedInDemoModeAndMadeWhenRegistered() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("got " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			loadGui(9);
			String job = "[[\"request\",null,\"http://127.0.0.1:" + server.getAddress().getPort() + "/status\",\"cb\"]]";
			// The freshly loaded project is in Lite mode, so the request job is answered at once
			// with a refusal.
			List<String> refused = run(job);
			assertTrue(refused.toString(), refused.size() == 1 && refused.get(0).contains("Can't make HTTP requests in Lite mode"));

			project.setDemoMode(false);
			// With demo mode off, the same job goes out; the reply comes from another thread, so
			// up to 100 further fetches are made.
			List<String> scripts = new ArrayList<>(run(job));
			for (int i = 0; i < 100 && scripts.isEmpty(); i++)
				scripts.addAll(run("[]"));
			assertTrue(scripts.toString(), scripts.get(0).contains("cb.apply(null,") && scripts.get(0).contains("got /status"));

			// The long form gives method, headers, body and a timeout of 5 before the callback
			// name.
			scripts = new ArrayList<>(run("[[\"request\",null,\"http://127.0.0.1:" + server.getAddress().getPort() + "/timed\",\"GET\",{},null,5,\"cb\"]]"));
			for (int i = 0; i < 100 && scripts.isEmpty(); i++)
				scripts.addAll(run("[]"));
			assertTrue(scripts.toString(), scripts.get(0).contains("got /timed"));

			// loadAsset names its callback first and then the URL; its reply carries the fetched
			// body.
			scripts = new ArrayList<>(run("[[\"loadAsset\",\"asset\",\"http://127.0.0.1:" + server.getAddress().getPort() + "/notes.txt\",2,0]]"));
			for (int i = 0; i < 100 && scripts.isEmpty(); i++)
				scripts.addAll(run("[]"));
			assertTrue(scripts.toString(), scripts.get(0).contains("asset.apply(null,") && scripts.get(0).contains("got /notes.txt"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void queuedScriptsReachThePageThroughTheLongPoll() throws Exception
	{
		// With nothing queued, waitForScripts returns false after its 50 ms.
		assertFalse(bridge.waitForScripts(50));
		// A script queued from another thread wakes the waiter within the 5 s limit, and the page
		// then fetches it unchanged.
		new Thread(() -> bridge.evaluateScript("CF.log('hi')")).start();
		assertTrue(bridge.waitForScripts(5000));
		assertEquals(List.of("CF.log('hi')"), run("[]"));
	}

	@Test
	public void aLookupReportsAServiceThatAResponderOnThisMachineAnnounces() throws Exception
	{
		loadGui(9);
		System.setProperty("net.mdns.interface", "127.0.0.1");
		try (JmDNS responder = JmDNS.create(InetAddress.getLoopbackAddress(), "responder"))
		{
			// The responder announces Amp on port 4998 with the TXT entry model=X1, all of which
			// the lookup must report.
			responder.registerService(ServiceInfo.create("_viewer._tcp.local.", "Amp", 4998, 0, 0, Map.of("model", "X1")));
			Thread.sleep(3000); // the responder probes its name before it answers
			run("[[\"startLookup\",null,\"_viewer._tcp.\",\"\",\"onFound\"]]");
			// Android's discovery does not run here: its listener is told of the service as it would be.
			Field helper = JsBridge.class.getDeclaredField("dnsSdHelper");
			helper.setAccessible(true);
			Field lookups = NsdServiceManager.class.getDeclaredField("lookups");
			lookups.setAccessible(true);
			// The bridge's NsdServiceManager keeps each lookup's listener in a map keyed by
			// service type.
			NsdManager.DiscoveryListener lookup = (NsdManager.DiscoveryListener) ((Map<?, ?>) lookups.get(helper.get(bridge))).get("_viewer._tcp.");
			NsdServiceInfo found = new NsdServiceInfo();
			found.setServiceName("Amp");
			found.setServiceType("_viewer._tcp.");
			// The listener gets only the name and type, so the reply's port, address and model
			// must come from the responder's announcement.
			lookup.onDiscoveryStarted("_viewer._tcp.");
			lookup.onServiceFound(found);
			List<String> scripts = new ArrayList<>();
			// Up to 200 fetches, each with a 100 ms pump, allow about 20 s for the service to be
			// resolved.
			for (int i = 0; i < 200 && scripts.isEmpty(); i++)
				scripts.addAll(run("[]"));
			assertTrue(scripts.toString(), scripts.get(0).startsWith("onFound.apply(null,") && scripts.get(0).contains("\"port\":4998")
					&& scripts.get(0).contains("127.0.0.1") && scripts.get(0).contains("\"model\":\"X1\""));
		}
	}

	@Test
	public void publishingGoesThroughBonjourWithoutNsd() throws Exception
	{
		// With nsdManager cleared the bridge has no NSD to use, yet publishing still completes and
		// reports success.
		project.nsdManager = null;
		List<String> scripts = new ArrayList<>(run("[[\"startPublishing\",null,\"_viewer._tcp.\",\"Panel\",4998,{},\"onPublished\"]]"));
		for (int i = 0; i < 50 && scripts.isEmpty(); i++)
			scripts.addAll(run("[]"));
		// The callback gets type, name, port, true and null, in exactly this script text.
		assertEquals(List.of("onPublished.apply(null,[\"_viewer._tcp.\",\"Panel\",4998,true,null])"), scripts);
	}

	/** Loads the test GUI into the project, whose system is a TCP server on this machine. */
	private void loadGui(int port) throws Exception
	{
		// The settings map has gui_url set to the test GUI's path; loadGui then reads it.
		project.applySettings(PooledMap.ofPairs(ProjectTest.gui("remote.xml", port).getPath(), "gui_url"));
		project.loadGui();
		// Loading finishes off the main thread, so up to 100 pumps of 50 ms wait for isLoaded.
		for (int i = 0; i < 100 && !project.isLoaded(); i++)
			ViewerLauncher.idle(50);
	}

	@Test
	public void pagesListsAndPropertiesFromScripts() throws Exception
	{
		loadGui(9);
		// Without a shown display, flipToPage from a script sets the project's start page.
		run("[[\"flipToPage\",null,\"Second\"]]");
		assertEquals("Second", project.getStartPage());
		String description = reply("[[\"getGuiDescription\",\"cb\"]]");
		assertTrue(description, description.contains("Main") && description.contains("Second"));

		// listAdd appends two rows to list l6, each setting s4 in its row.
		run("[[\"listAdd\",null,\"l6\",[{\"s4\":\"First\"},{\"s4\":\"Second\"}]]]");
		ListComponent list = (ListComponent) project.findElement("l6");
		assertEquals(2, list.getItems().size());
		// A join update addressed to l6 itself then leaves one item.
		project.applyJoinUpdate(PooledMap.ofPairs("l6", "key", "x\rc\rc\r0d", "value"));
		assertEquals(1, list.getItems().size());

		// setProperties with a join moves s1 to x 50, and getProperties reads it back.
		run("[[\"setProperties\",null,{\"join\":\"s1\",\"x\":50,\"opacity\":0.5}]]");
		assertEquals(50, project.findElement("s1").getFrame().left);
		assertTrue(reply("[[\"getProperties\",\"cb\",\"s1\"]]").contains("\"x\":50"));
	}

	@Test
	public void commandsMacrosAndDataGoToTheSystems() throws Exception
	{
		// A single-connection server on loopback stands in for the system; loadGui points the
		// GUI's system at its port.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(10000);
			loadGui(server.getLocalPort());
			// Startup is added to the project's macros as a single Power command before the
			// systems are created.
			project.macros.put("Startup", PooledMap.ofPairs(List.of(PooledMap.ofPairs("Power", "commandName")), "commands"));
			project.createSystems();
			project.connectSystems();
			try (Socket client = server.accept())
			{
				client.setSoTimeout(10000);
				// Four jobs in one batch: Power, the Startup macro, Mute, and raw data sent as is.
				// RAW\r goes last, so reading up to it collects everything before it.
				run("[[\"runCommand\",null,\"Amp\",\"Power\"],[\"runMacro\",null,\"Startup\"],[\"runCommand\",null,\"Amp\",\"Mute\"],[\"send\",null,\"Amp\",\"RAW\\r\",0]]");
				ViewerLauncher.idle(1000);
				String received = ProjectTest.read(client.getInputStream(), "RAW\r");
				// split with limit -1 keeps trailing empty parts, so parts minus one counts the
				// PWR1\r occurrences: two, one from the command and one from the macro.
				assertEquals(received, 2, received.split("PWR1\r", -1).length - 1);
				assertTrue(received, received.contains("MUTE\r"));
			}
		}
	}

	@Test
	public void hardwareKeysDevicePropertiesAndAppLaunchesFromScripts() throws Exception
	{
		// Key code 24 is KEYCODE_VOLUME_UP; the two zeros come before the callback name onKey.
		run("[[\"interceptHardwareKey\",null,24,0,0,\"onKey\"]]");
		assertTrue(bridge.hasKeyBinding(KeyEvent.KEYCODE_VOLUME_UP));
		// The bridge returns false for the key's ACTION_UP and queues onKey with the key code and
		// 0.
		assertFalse(bridge.dispatchKeyEvent(new KeyEvent(100, 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0)));
		assertEquals(List.of("onKey.apply(null,[24,0])"), run("[]"));

		// The watch alone queues one onBrightness call for device property 1, with no change
		// needed.
		List<String> scripts = run("[[\"watch\",null,\"DevicePropertyChangedEvent\",[1],\"onBrightness\",1]]");
		assertTrue(scripts.toString(), scripts.size() == 1 && scripts.get(0).startsWith("onBrightness.apply(null,[1,"));

		String self = RuntimeEnvironment.getApplication().getPackageName();
		// launch answers with the package, null and whether it started: true for this app, false
		// for a package that is not installed.
		assertEquals("[\"" + self + "\",null,true]", reply("[[\"launch\",\"cb\",\"" + self + "\",null]]"));
		assertEquals("[\"no.such.app\",null,false]", reply("[[\"launch\",\"cb\",\"no.such.app\",null]]"));
	}

	@Test
	public void scriptsAnimateElementsAndHearWhenTheAnimationEnds() throws Exception
	{
		// This test needs a shown viewer, so it starts one on scripted.xml and points jsInterface,
		// which run uses, at that project's bridge instead of setUp's.
		Project shown = ViewerLauncher.start(ProjectTest.gui("scripted.xml", 9).getPath()).get().getDisplayController();
		Field field = JsBridge.class.getDeclaredField("jsInterface");
		field.setAccessible(true);
		jsInterface = field.get(shown.getJsBridge());
		List<String> scripts = new ArrayList<>(run("[[\"setProperties\",null,{\"join\":\"s1\",\"x\":100},0.3,0,3,\"done\"]]"));
		// 600 ms of looper time runs the animation to its end; s1 then sits at x 100, and done is
		// queued with no arguments.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		scripts.addAll(run("[]"));
		assertEquals(100, shown.findElement("s1").getFrame().left);
		assertEquals(List.of("done.apply(null, [])"), scripts);
	}

	@Test
	public void crcAndHashGiveTheKnownValues() throws Exception
	{
		// Expected hex results of each CRC variant over the input 123456789; the MD5 of abc below
		// is the usual test vector.
		String[][] crcs = {{"crc8", "f4"}, {"crc16", "bb3d"}, {"crc16ccitt", "29b1"}, {"crc16modbus", "4b37"},
				{"crc32", "cbf43926"}, {"crc32c", "e3069283"}};
		for (String[] crc : crcs)
			assertEquals(crc[0], "[\"" + crc[1] + "\"]", reply("[[\"crc\",\"cb\",\"" + crc[0] + "\",\"123456789\",1]]"));
		assertEquals("[\"900150983cd24fb0d6963f7d28e17f72\"]", reply("[[\"hash\",\"cb\",\"MD5\",\"abc\"]]"));
	}

	/**
	 * A page's global scope in Rhino, in place of a browser's: window, a loaded document, console.log
	 * (into logged), and timers that wait for pump(). Context.exit() ends it.
	 */
	public static Scriptable browser()
	{
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
		// With primitive wrapping off, Java strings and numbers returned to scripts behave as
		// JavaScript values, so join and comparisons work on them.
		js.getWrapFactory().setJavaPrimitiveWrap(false);
		Scriptable page = js.initStandardObjects();
		// setTimeout and setInterval only queue the function in timers until pump runs them.
		// XMLHttpRequest does nothing, so every call the runtime makes reaches the app through
		// iViewer alone.
		js.evaluateString(page, "var window = this, timers = [], logged = [], document = { readyState: 'complete' };"
				+ "function setTimeout(f) { timers.push(f); } var setInterval = setTimeout; function clearInterval() {}"
				+ "function XMLHttpRequest() {} XMLHttpRequest.prototype = { open: function () {}, send: function () {} };"
				+ "var console = { log: function (s) { logged.push(String(s)); } };", "browser", 1, null);
		// The context entered above stays entered on this thread for the caller.
		return page;
	}

	/**
	 * The page that runs the GUI's scripts: the script runtime (res/raw/iviewer.js) with the bridge's
	 * JavaScript interface as iViewer, as the WebView hands it over.
	 */
	static Scriptable page(JsBridge bridge) throws Exception
	{
		Field field = JsBridge.class.getDeclaredField("jsInterface");
		field.setAccessible(true);
		Object jsInterface = field.get(bridge);
		Scriptable page = browser();
		Method execute = jsInterface.getClass().getMethod("execute", String.class);
		Method fetch = jsInterface.getClass().getMethod("fetchNextCommand");
		execute.setAccessible(true);
		fetch.setAccessible(true);
		// The interface and its two Method objects are exposed to scripts, which call invoke on
		// them through Rhino's Java access.
		ScriptableObject.putProperty(page, "bridge", jsInterface);
		ScriptableObject.putProperty(page, "execute", execute);
		ScriptableObject.putProperty(page, "fetch", fetch);
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.getCurrentContext();
		// iViewer wraps them as the WebView's interface appears to a page: execute(jobs) and
		// fetchNextCommand().
		js.evaluateString(page, "var iViewer = { execute: function (jobs) { execute.invoke(bridge, [jobs]); },"
				+ " fetchNextCommand: function () { return fetch.invoke(bridge, []); } };", "page", 1, null);
		// The runtime is read from the app's raw resources and evaluated after iViewer is defined,
		// since it uses iViewer.
		try (Reader runtime = new InputStreamReader(RuntimeEnvironment.getApplication().getResources().openRawResource(com.braririx.iviewercore.R.raw.iviewer)))
		{
			js.evaluateReader(page, runtime, "iviewer.js", 1, null);
		}
		return page;
	}

	/**
	 * Runs the scripts that the app has queued for the page, then the script, then its timers, the
	 * app's work and the scripts that the app queues in turn.
	 */
	public static Object pump(Scriptable page, String script) throws Exception
	{
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.getCurrentContext();
		// Scripts the app queued earlier run first, so the new script sees their effects.
		js.evaluateString(page, "CF.internal.runQueued();", "poll", 1, null);
		Object result = js.evaluateString(page, script, "script", 1, null);
		// Three rounds each run the queued timers, pump the looper for 100 ms and run what the app
		// queued, so chains of up to three round trips settle. The script's own result is
		// returned, not that of the later rounds.
		for (int i = 0; i < 3; i++)
		{
			js.evaluateString(page, "while (timers.length) timers.shift()();", "timers", 1, null);
			ViewerLauncher.idle(100);
			js.evaluateString(page, "CF.internal.runQueued();", "poll", 1, null);
		}
		return result;
	}

	/** The page has loaded: the app's startup script sets up CF and runs the GUI's main code. */
	static void started(Scriptable page, JsBridge bridge) throws Exception
	{
		Field field = JsBridge.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView webView = (WebView) field.get(bridge);
		// Reporting progress 100 to the WebView's chrome client makes the bridge load its startup
		// script as a javascript: URL.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		ViewerLauncher.idle(100);
		// That URL without its scheme is the script, which runs in the Rhino page instead of the
		// WebView.
		pump(page, shadowOf(webView).getLastLoadedUrl().substring("javascript:".length()));
	}

	@Test
	public void theRuntimeSendsEachCallInTheShapeThatJsBridgeTakes() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(10000);
			// The GUI's system is the local server, so CF.send can be seen arriving on the socket.
			Project shown = ViewerLauncher.start(ProjectTest.gui("scripted.xml", server.getLocalPort()).getPath()).get().getDisplayController();
			Scriptable page = page(shown.getJsBridge());
			started(page, shown.getJsBridge());
			// The project connects its system on start; accept waits up to 10 s.
			try (Socket client = server.accept())
			{
				pump(page, "var got = []; function pressed(join, value) { got.push(join + ' ' + value); }"
						+ "CF.log('hello'); CF.setJoin('s1', 'Two'); CF.send('Amp', 'x\\r');"
						+ "CF.watch(CF.JoinChangeEvent, 'd11', pressed);"
						+ "CF.setProperties({join: 's1', x: 100}, 0.3, 0, function () { got.push('moved'); });"
						+ "CF.interceptHardwareKey(24, 0, 0, function (key) { got.push('key ' + key); });");
				// The d11 update calls pressed; the 600 ms of looper time ends the animation,
				// whose callback adds moved.
				shown.applyJoinUpdate(PooledMap.ofPairs("d11", "key", "1", "value"));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
				shown.getJsBridge().dispatchKeyEvent(new KeyEvent(100, 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
				// After unwatch, the d11 update to 0 must not reach pressed, so got holds only one
				// d11 entry.
				pump(page, "CF.unwatch(CF.JoinChangeEvent, pressed);");
				shown.applyJoinUpdate(PooledMap.ofPairs("d11", "key", "0", "value"));

				// Sorted, because the callbacks need not arrive in call order.
				assertEquals("d11 1,key 24,moved", pump(page, "got.sort().join()"));
				// The runtime logs all inits complete at startup, before the script's hello.
				assertEquals("all inits complete,hello", pump(page, "logged.join()"));
				assertEquals("Two", shown.findElement("s1").getValue());
				client.setSoTimeout(10000);
				assertTrue(ProjectTest.read(client.getInputStream(), "x\r").contains("x\r"));
			}
			finally
			{
				org.mozilla.javascript.Context.exit();
			}
		}
	}

	@Test
	public void scriptsAreSuspendedAndHearOfItWhileTheAppIsInTheBackground() throws Exception
	{
		ActivityController<ViewerActivityBase> viewer = ViewerLauncher.start(ProjectTest.gui("scripted.xml", 9).getPath());
		JsBridge shown = viewer.get().getDisplayController().getJsBridge();
		Scriptable page = page(shown);
		try
		{
			started(page, shown);
			pump(page, "var got = []; CF.watch(CF.GUISuspendedEvent, function () { got.push('suspended'); });"
					+ "CF.watch(CF.GUIResumedEvent, function (millis) { got.push('resumed after ' + typeof millis); });");
			Field field = JsBridge.class.getDeclaredField("webView");
			field.setAccessible(true);
			WebView webView = (WebView) field.get(shown);
			// userLeaving and then pause is the path the app takes when the user leaves it;
			// scripts hear GUISuspendedEvent and the WebView is paused.
			viewer.userLeaving().pause();
			ViewerLauncher.idle(300);
			assertEquals("suspended", pump(page, "got.join()"));
			assertTrue(shadowOf(webView).wasOnPauseCalled());
			viewer.resume();
			ViewerLauncher.idle(300);
			// On resume the callback gets a number as its argument, and the WebView is resumed
			// too.
			assertEquals("suspended,resumed after number", pump(page, "got.join()"));
			assertTrue(shadowOf(webView).wasOnResumeCalled());
		}
		finally
		{
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void scriptsHearOfPageFlipsAndTurnsOfTheScreen() throws Exception
	{
		ActivityController<ViewerActivityBase> viewer = ViewerLauncher.start(ProjectTest.gui("scripted.xml", 9).getPath());
		Project project = viewer.get().getDisplayController();
		Scriptable page = page(project.getJsBridge());
		try
		{
			started(page, project.getJsBridge());
			pump(page, "var flips = [], turns = [];"
					+ "CF.watch(CF.PageFlipEvent, function (from, to, orientation) { flips.push(from + '>' + to + ' ' + orientation); });"
					+ "CF.watch(CF.OrientationChangeEvent, function (page, orientation) { turns.push(page + ' ' + orientation); });");
			// The flip is posted without a pump; pump idles the looper, so the event reaches the
			// script before flips is read.
			NotificationCenter.postNotification("flipToPage", "Second", null);
			assertEquals("Main>Second Portrait", pump(page, "flips.join()"));

			// The turned screen shows the page's landscape layout (empty here).
			RuntimeEnvironment.setQualifiers("+land");
			viewer.configurationChange();
			assertTrue(project.getDisplayController().isLandscape());
			assertEquals("Second Landscape", pump(page, "turns.join()"));
			// In landscape the page's layout has no s2 view.
			assertEquals(null, ProjectTest.view(viewer.get().getWindow().getDecorView(), "s2"));
		}
		finally
		{
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void scriptsHearTheKeyboardComeUpAndGo() throws Exception
	{
		ActivityController<ViewerActivityBase> viewer = ViewerLauncher.start(ProjectTest.gui("scripted.xml", 9).getPath());
		Scriptable page = page(viewer.get().getDisplayController().getJsBridge());
		try
		{
			started(page, viewer.get().getDisplayController().getJsBridge());
			pump(page, "var heard = [];"
					+ "CF.watch(CF.KeyboardUpEvent, function () { heard.push('up'); });"
					+ "CF.watch(CF.KeyboardDownEvent, function () { heard.push('down'); });");
			// A shown keyboard leaves the root view taller than the window's visible frame.
			View root = viewer.get().getWindow().getDecorView();
			int width = root.getWidth(), height = root.getHeight();
			// Laying out at double height and then at the original height makes the bridge report
			// keyboard up and then keyboard down, in that order.
			layOut(root, width, height * 2);
			layOut(root, width, height);
			assertEquals("up,down", pump(page, "heard.join()"));
		}
		finally
		{
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void scriptsHearTheNetworkGoAndReturn() throws Exception
	{
		// Connectivity is on before the viewer starts, so the first change heard is the loss.
		NetRemoteSystemTest.connectivity(true);
		Project project = ViewerLauncher.start(ProjectTest.gui("scripted.xml", 9).getPath()).get().getDisplayController();
		Scriptable page = page(project.getJsBridge());
		try
		{
			started(page, project.getJsBridge());
			pump(page, "var heard = []; CF.watch(CF.NetworkStatusChangeEvent, function (status) { heard.push(status.hasNetwork); });");
			NetRemoteSystemTest.connectivity(false);
			ViewerLauncher.idle(200);
			NetRemoteSystemTest.connectivity(true);
			ViewerLauncher.idle(200);
			// hasNetwork follows the two changes: false, then true.
			assertEquals("false,true", pump(page, "heard.join()"));
		}
		finally
		{
			org.mozilla.javascript.Context.exit();
		}
	}

	private static void layOut(View root, int width, int height)
	{
		// EXACTLY specs force the given size whatever the content asks for.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
	}
}
