/*
 * Holds one loaded GUI and runs it from load to teardown. loadGui picks a source from the gui_url
 * setting (a raw resource, an HTTP download with a cached copy, or a local file), sets baseUrl,
 * and hands the document to GuiParser, which fills the public maps and calls finishLoading to
 * start the per-project services. Join updates from systems, scripts and buttons all pass through
 * applyJoinUpdate on the main thread. There they set element values, notify the script bridge and
 * the sound player, and are relayed to the other systems. Parsing and file or network copies run
 * on the loader thread, while elements and systems run on the main handler; the join registry is
 * locked so both threads can use it.
 */
package com.braririx.iviewercore.element;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.braririx.iviewercore.AppCore;
import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.animation.AnimationManager;
import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.assets.AssetsCache;
import com.braririx.iviewercore.assets.CacheManager;
import com.braririx.iviewercore.assets.SoundPlayer;
import com.braririx.iviewercore.feedback.GestureBinding;
import com.braririx.iviewercore.feedback.LoginFeature;
import com.braririx.iviewercore.feedback.OrientationFeature;
import com.braririx.iviewercore.feedback.ScreenFeature;
import com.braririx.iviewercore.feedback.SystemFeature;
import com.braririx.iviewercore.gesture.GestureManager;
import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.nativecode.NsdServiceManager;
import com.braririx.iviewercore.network.MessageProtocol;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.network.NetworkStatusMonitor;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.DevicePropertiesMonitor;
import com.braririx.iviewercore.util.DeviceUtils;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.UrlUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A loaded GUI project: what GuiParser reads from the GUI file (pages, subpages, elements, themes,
 * commands, macros, sounds, control systems), the registry of elements by join, and the services
 * that run the GUI (control systems, script bridge, asset cache, sounds, animations, gestures).
 * Loading and parsing run on the project's loader thread; join updates, systems and elements on
 * the main thread, which its handler serves.
 */
public class Project
{
	/** GUI tag name to element class; each class has an (Attributes, Project, boolean) constructor. */
	public static final Map<String, Class<?>> elementClasses = new HashMap<>();

	/**
	 * Filled once when the class loads. HashMap keys match exactly, so a tag must be spelled as
	 * written here to find its class.
	 */
	static
	{
		elementClasses.put("page", Page.class);
		elementClasses.put("btn", Button.class);
		// Both state tags map to ButtonState, so one class serves either state.
		elementClasses.put("active", ButtonState.class);
		elementClasses.put("inactive", ButtonState.class);
		elementClasses.put("img", ImageElement.class);
		elementClasses.put("txt", Label.class);
		elementClasses.put("slider", Slider.class);
		elementClasses.put("indicator", SliderIndicator.class);
		elementClasses.put("gauge", Gauge.class);
		elementClasses.put("list", ListComponent.class);
		elementClasses.put("input", InputElement.class);
		elementClasses.put("video", Video.class);
		elementClasses.put("web", WebElement.class);
		elementClasses.put("timer", Timer.class);
		elementClasses.put("theme", Theme.class);
		elementClasses.put("gesture", GestureBinding.class);
	}

	/**
	 * Keys of scrambled GUI files and scripts. They are not part of this build, so a scrambled GUI
	 * fails to load through the load-failure path.
	 */
	public static byte[] aesKey;
	public static byte[] aesIv;
	public static byte[] SCRIPT_KEY;
	public static byte[] SCRIPT_IV;

	// Written by GuiParser
	public boolean encrypted;
	/**
	 * The folder URL the GUI came from. Relative paths resolve against it whenever assetsUrl is
	 * null; see resolveAssetUrl.
	 */
	public URL baseUrl;
	/**
	 * When set, this is used instead of baseUrl to resolve asset and script paths.
	 */
	public URL assetsUrl;
	public String imageFolder = "";
	public String projectName = "";
	public boolean usesJavaScript;
	public boolean debugLayout;
	public boolean debugLoadErrors;
	public boolean debugConnectionErrors = true;
	public Size portraitSize;
	public Size landscapeSize;
	public DisplayController.ScaleMode autoPosition = DisplayController.ScaleMode.SCALE;
	/**
	 * Linked maps keep the GUI file's order, so createSystems and every other walk over these maps
	 * follow document order.
	 */
	public final Map<String, PooledMap> commands = new LinkedHashMap<>();
	public final Map<String, PooledMap> macros = new LinkedHashMap<>();
	public final Map<String, PooledMap> sounds = new LinkedHashMap<>();
	public final Map<String, PooledMap> controlSystems = new LinkedHashMap<>();
	public final Map<String, Subpage> subpages = new LinkedHashMap<>();
	public PooledMap properties = new PooledMap();

	/**
	 * The main-thread handler. Element, system and join work is posted here, and so are delayed
	 * macro steps, each tagged with its macro's name.
	 */
	public final Handler handler;
	/**
	 * Stays null until finishLoading creates it.
	 */
	public NsdServiceManager nsdManager;

	private final Context context;
	/**
	 * applySettings swaps the whole map. The pause observer reads this field when it runs, so it
	 * always sees the current settings.
	 */
	private PooledMap settings;
	private final DevicePropertiesMonitor devicePropertiesMonitor;
	private final HandlerThread thread;
	/**
	 * Tasks on the loader thread run one at a time, in the order they were posted: parsing, cache
	 * lookups and script copies.
	 */
	private final Handler loader;
	/**
	 * Taken at construction on the elapsedRealtime clock, which keeps counting during deep sleep;
	 * getTimeSinceStart measures from here.
	 */
	private final long startTime = SystemClock.elapsedRealtime();
	private final ObjectMapper jsonMapper = new ObjectMapper();

	private final Map<String, Page> pages = new LinkedHashMap<>();
	/**
	 * Maps each join name to the elements bound to it. Every method here locks the map, except
	 * getJoinElements, which returns the live map.
	 */
	private final Map<String, Set<Element2>> joinElements = new HashMap<>();
	/**
	 * Several themes may share a name, one per state; getThemeByName picks among them.
	 */
	private final Map<String, List<Theme>> themes = new HashMap<>();
	/**
	 * Script paths as the GUI gives them. loadScripts copies each one into the scripts folder
	 * under its bare file name.
	 */
	private final List<String> scriptPaths = new ArrayList<>();
	/**
	 * Names whose global-token values refreshTokens stores in the cache.
	 */
	private final Set<String> persistentTokens = new HashSet<>();
	/**
	 * Built by createSystems from controlSystems, in GUI order, and emptied by teardown.
	 */
	private final List<NetRemoteSystem> systems = new ArrayList<>();
	/**
	 * The element with join "e". It holds the global tokens read by getTokenValue and
	 * refreshTokens.
	 */
	private final Element2 globalElement;
	/**
	 * Index 0 holds the portrait input and index 1 the landscape one.
	 */
	private final InputElement[] focusedInputs = new InputElement[2];

	private String startPage;
	/** A start page asked for before loading (the URL's #fragment); it wins over the GUI's own. */
	private String requestedStartPage;
	/** The systems were stopped as the app went to the background. */
	private boolean backgrounded;
	/**
	 * Computed from the URL and settings inside loadGui's loader task, so it is null until that
	 * task runs; isZipped and refreshTokens check for this.
	 */
	private String cacheIdentifier;
	private JsBridge jsBridge;
	private AssetsCache assetsCache;
	private SoundPlayer soundPlayer;
	private AnimationManager animationManager;
	private GestureManager gestureManager;
	private DisplayController displayController;
	/**
	 * A value of 1 means design units equal screen pixels; setScale changes it.
	 */
	private float scale = 1f;

	/**
	 * Set last in finishLoading, so once it is true the services created there are in place.
	 */
	private boolean loaded;
	private boolean startupComplete;
	private boolean preloadComplete;
	private boolean preloadEnabled;
	private boolean threadSafe;
	/**
	 * Starts true until setDemoMode changes it.
	 */
	private boolean demoMode = true;
	private boolean liteVersion;
	private boolean versionLocked;
	private boolean unregisteredAlertShown;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	/**
	 * Its fill color is set in the constructor. It and framePaint are handed out only when
	 * debugLayout is on.
	 */
	private final Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint framePaint = new Paint();
	/**
	 * One options object, set to ARGB_8888 in the constructor, is shared by every decode in
	 * loadBitmap.
	 */
	private final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

	public Project(Context context, PooledMap settings, DevicePropertiesMonitor monitor)
	{
		this.context = context;
		this.settings = settings;
		this.devicePropertiesMonitor = monitor;
		// getLooper returns null for a HandlerThread that has not started, so the thread is
		// started before the loader handler is built.
		thread = new HandlerThread("Project loader");
		thread.start();
		loader = new Handler(thread.getLooper());
		// Bound to the main looper whatever thread constructs the project.
		handler = new Handler(Looper.getMainLooper());
		// Created before the features so the global tokens exist from the start.
		globalElement = new Element2(this, "e");
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.MAGENTA);
		drawPaint.setColor(0x4000FF00);
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		defaultPaint.setColor(Color.WHITE);
		// The features register under their joins and answer them in applyJoinUpdate.
		new LoginFeature(this);
		// The feature instances are not kept in fields; they stay reachable through the
		// registrations they make.
		for (String join : new String[] {"d17931", "d17932"})
			new OrientationFeature(this, join);
		for (String join : new String[] {"d17933", "d17934"})
			new ScreenFeature(this, join);
		for (String join : new String[] {"d10001", "d10002"})
			new SystemFeature(this, join);
		// Network status changes reach the systems and the scripts, on the main thread.
		NotificationCenter.addObserver("localIPAddressUpdated", null, this, new NotificationRunnable()
		{
			@Override
			public void run()
			{
				// The user info is read on the notifying thread, then used on the main thread,
				// where the systems and jsBridge are touched.
				final PooledMap status = (PooledMap) getNotification().getUserInfo();
				handler.post(() -> {
					for (NetRemoteSystem system : systems)
						system.onNetworkStatusChanged(status);
					if (jsBridge != null)
						jsBridge.armEvent(EventTypes.EventType.NetworkStatusChanged, null);
				});
			}
		});
		// The app in the background suspends the GUI's scripts, which are told before they stop and once they
		// run again; its systems stop too unless background networking is allowed.
		NotificationCenter.addObserver("applicationPause", null, this, new NotificationRunnable()
		{
			@Override
			public void run()
			{
				handler.post(() -> {
					if (jsBridge != null)
					{
						jsBridge.fireEvent(EventTypes.EventType.GUISuspended, null);
						jsBridge.pause();
					}
					// The setting is read at each pause, so a change applies from the next pause.
					// Resume restarts the systems only if this pause stopped them.
					backgrounded = !settings.getBooleanOrDefault("allowBackgroundNetworking", false);
					if (backgrounded)
						setActive(false);
				});
			}
		});
		NotificationCenter.addObserver("applicationResume", null, this, new NotificationRunnable()
		{
			@Override
			public void run()
			{
				// The suspend time is taken from the notification before posting and passed on to
				// the GUIResumed event.
				final Object suspendMillis = getNotification().getUserInfo().get("suspendMillis");
				handler.post(() -> {
					if (backgrounded)
						setActive(true);
					// Cleared so a later resume that follows a pause without a stop does not
					// restart the systems.
					backgrounded = false;
					if (jsBridge != null)
					{
						jsBridge.resume();
						jsBridge.fireEvent(EventTypes.EventType.GUIResumed, null, suspendMillis);
					}
				});
			}
		});
	}

	// ---------------------------------------------------------------------------------------------
	// Loading

	/** Loads the GUI named by the gui_url setting on the loader thread. */
	public void loadGui()
	{
		final String url = getGuiUrl();
		// A start page set before loading is remembered here, because GuiParser may overwrite
		// startPage; finishLoading brings it back.
		requestedStartPage = startPage;
		NotificationCenter.postNotification("guiStartLoad", this, PooledMap.ofPairs("Loading GUI...", "message"));
		loader.post(() -> {
			try
			{
				// Computed on the loader thread, before any branch needs the cache paths.
				cacheIdentifier = CacheManager.getInstance().getCacheIdentifier(url, settings);
				if (url.startsWith("res:"))
				{
					// For "res:42", resource 42 is opened. baseUrl points at the cache folder, so
					// relative assets resolve there.
					baseUrl = new File(CacheManager.getInstance().getCachePath(cacheIdentifier)).toURI().toURL();
					InputStream in = context.getResources().openRawResource(Integer.parseInt(url.substring(4)));
					GuiParser.parseDocument(this, new BufferedInputStream(in));
				}
				else if (Strings.startsWithIgnoreCase(url, "http://") || Strings.startsWithIgnoreCase(url, "https://"))
				{
					// The GUI's cache keeps the downloaded file until a reload wipes it.
					CacheManager cache = CacheManager.getInstance();
					File cached = cache.getCachedGuiFile(cacheIdentifier);
					// Needs both a recorded base URL and the file on disk. If either is missing,
					// the GUI is downloaded again.
					if (cache.getGuiBaseURL(cacheIdentifier) != null && cached.isFile())
					{
						baseUrl = new URL(cache.getGuiBaseURL(cacheIdentifier));
						GuiParser.parseDocument(this, cached.getAbsolutePath());
						return;
					}
					Pair<OkHttpClient, Request.Builder> request = UrlUtils.createRequestFromUrl(getHttpClient(), url);
					baseUrl = new URL(request.second.build().url().url(), ".");
					File file = new File(cache.getCachePath(cacheIdentifier), CacheManager.guiFileName);
					// enqueue returns at once and this task ends here; parsing resumes only when
					// the callback reports the written file.
					request.first.newCall(request.second.build()).enqueue(new DownloadCallback(this, file, Strings.fileName(url)));
				}
				else
				{
					// A "file:" URL is turned into a path; anything else is treated as a path
					// already. For example, /sdcard/gui/main.gui gives baseUrl file:/sdcard/gui/.
					// A bare file name has no parent and ends in the failure path.
					File file = url.startsWith("file:") ? new File(new URL(url).getPath()) : new File(url);
					baseUrl = file.getParentFile().toURI().toURL();
					GuiParser.parseDocument(this, file.getAbsolutePath());
				}
			}
			catch (Exception e)
			{
				// Any exception thrown inside this task, whatever the branch, is reported here as
				// a load failure.
				reportLoadFailure(e);
			}
		});
	}

	/** Called once DownloadCallback has written the GUI file: parses it on the loader thread. */
	public void onGuiDownloaded(Response response, String name)
	{
		// Rebuilds the same path loadGui gave DownloadCallback. Recording the file and its base
		// URL makes the next loadGui take the cached branch.
		final File file = new File(CacheManager.getInstance().getCachePath(cacheIdentifier), CacheManager.guiFileName);
		CacheManager.getInstance().setGuiFile(cacheIdentifier, file.getAbsolutePath(), baseUrl.toString());
		loader.post(() -> GuiParser.parseDocument(this, file.getAbsolutePath()));
	}

	public void reportLoadFailure(Exception e)
	{
		NotificationCenter.postNotification("guiEndLoad", this, null);
		NotificationCenter.postNotification("guiLoadingFailed", this, PooledMap.ofPairs(e, "error"));
	}

	/** Called by GuiParser once the document is parsed: the per-project services start here. */
	public void finishLoading()
	{
		// Runs on whatever thread GuiParser runs on, which is the loader thread on every loadGui
		// path.
		String cachePath = CacheManager.getInstance().getCachePath(cacheIdentifier);
		assetsCache = new AssetsCache(this, cachePath, 4);
		soundPlayer = new SoundPlayer(this);
		// The button click (buttonPressSound) plays through SoundPlayer as a sound of the app's own.
		sounds.put("#click", PooledMap.ofPairs(com.braririx.iviewercore.AppInfo.clickId, "#resourceID"));
		animationManager = new AnimationManager(this);
		gestureManager = new GestureManager(context);
		nsdManager = new NsdServiceManager(this);
		// The requested page wins only if it names a parsed page; otherwise the GUI's own start
		// page stays.
		if (pages.containsKey(requestedStartPage))
			startPage = requestedStartPage;
		loaded = true;
	}

	public boolean isLoaded() { return loaded; }
	/**
	 * Requires both flags; initSystems sets startupComplete.
	 */
	public boolean isGuiReady() { return loaded && startupComplete; }
	/** A script may load another GUI once this one has loaded. */
	public boolean canLoadGui() { return loaded; }
	public boolean isStartupComplete() { return startupComplete; }
	public void setStartupComplete(boolean complete) { startupComplete = complete; }
	public void setThreadSafe(boolean threadSafe) { this.threadSafe = threadSafe; }
	public long getTimeSinceStart() { return SystemClock.elapsedRealtime() - startTime; }

	/** Reports a load-time marker ("name=millis") to the GUI's web server, as a query on its base URL. */
	public void recordLoadMarker(URL base, String marker)
	{
		if (base == null || !base.getProtocol().startsWith("http"))
			return;
		Pair<OkHttpClient, Request.Builder> request = UrlUtils.createRequestFromUrl(getHttpClient(), base + "?" + marker);
		// Fire and forget: failures are ignored, and the response is closed so OkHttp can release
		// the connection.
		request.first.newCall(request.second.build()).enqueue(new okhttp3.Callback()
		{
			@Override
			public void onFailure(okhttp3.Call call, IOException e) {}

			@Override
			public void onResponse(okhttp3.Call call, Response response) { response.close(); }
		});
	}

	// ---------------------------------------------------------------------------------------------
	// Scripts

	public boolean hasScripts() { return usesJavaScript && !scriptPaths.isEmpty(); }
	public List<String> getScriptFiles() { return scriptPaths; }
	public Pair<Integer, String> getInjectedScript()
	{
		int id = settings.getIntOrDefault("injectScriptResource", 0);
		// An id of 0 means no injected script; otherwise the name defaults to "injected.js".
		return id == 0 ? null : new Pair<>(id, settings.getStringOrDefault("injectScriptName", "injected.js"));
	}
	public boolean isZipped() { return cacheIdentifier != null && CacheManager.getInstance().isUnzipped(cacheIdentifier); }
	public boolean isScrambled() { return encrypted; }
	/** The GUI's own files (and so its scripts) are in the cache, where the remote debugger serves them from. */
	public boolean isLocalScripts()
	{
		// resolveAssetUrl("") gives the assets folder itself. The trailing slash stops a sibling
		// folder whose name only begins with the cache root's name from matching.
		return resolveAssetUrl("").startsWith("file://" + CacheManager.getInstance().getCacheRoot().getAbsolutePath() + "/");
	}
	public boolean isScriptingEnabled() { return usesJavaScript; }
	public boolean isJsDebugEnabled() { return settings.getBooleanOrDefault("remoteDebugging", false); }

	/**
	 * Copies or downloads the GUI's scripts into its scripts folder on the loader thread, then
	 * posts "scriptsLoadingComplete".
	 */
	public void loadScripts()
	{
		loader.post(() -> {
			// Keeps only the last failure. A script that fails does not stop the others from being
			// copied.
			Exception error = null;
			String folder = CacheManager.getInstance().ensureScriptsFolder(cacheIdentifier);
			for (String script : scriptPaths)
			{
				try
				{
					URL url = new URL(resolveAssetUrl(script));
					// Only the file name is kept, so "js/a.js" and "lib/a.js" both land as a.js
					// and the later one wins.
					File dest = new File(folder, Strings.fileName(script));
					// Local files are copied as streams. Other URLs are fetched with a blocking
					// execute, which runs here on the loader thread, not on the main thread.
					if ("file".equals(url.getProtocol()))
					{
						try (InputStream in = url.openStream(); FileOutputStream out = new FileOutputStream(dest))
						{
							DeviceUtils.copyStream(in, out, 16384);
						}
					}
					else
					{
						Pair<OkHttpClient, Request.Builder> request = UrlUtils.createRequestFromUrl(getHttpClient(), url.toString());
						try (Response response = request.first.newCall(request.second.build()).execute();
								FileOutputStream out = new FileOutputStream(dest))
						{
							// A non-2xx status counts as a failure for this script and is stored
							// in error.
							if (!response.isSuccessful())
								throw new IOException(response.code() + " " + response.message() + " for " + url);
							DeviceUtils.copyStream(response.body().byteStream(), out, 16384);
						}
					}
				}
				catch (Exception e)
				{
					error = e;
				}
			}
			NotificationCenter.postNotification("scriptsLoadingComplete", this, error == null ? null : PooledMap.ofPairs(error, "error"));
		});
	}

	/** Creates the script bridge on the main thread and sets up its WebView. */
	public void loadProjectAsync(final boolean remoteDebug, final int rpcPort)
	{
		handler.post(() -> {
			// The old bridge is destroyed before the new one is made, so only one bridge exists at
			// a time.
			if (jsBridge != null)
				jsBridge.destroy();
			jsBridge = new JsBridge(this, remoteDebug, rpcPort);
			jsBridge.setupWebView();
		});
	}

	/**
	 * The URL of a path relative to the assets folder (absolute URLs are kept); local files come
	 * as "file://" and their absolute path.
	 */
	public String resolveAssetUrl(String path)
	{
		try
		{
			URL url = new URL(assetsUrl != null ? assetsUrl : baseUrl, path.replace('\\', '/'));
			return "file".equals(url.getProtocol()) ? "file://" + url.getPath() : url.toString();
		}
		catch (Exception e)
		{
			// If no URL can be formed, for example when there is no base and the path is relative,
			// the input comes back unchanged.
			return path;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Settings, identity and licence

	public Context getContext() { return context; }
	public PooledMap getSettings() { return settings; }
	public PooledMap getProjectSettings() { return settings; }
	/**
	 * Swaps the reference only. getGuiUrl and every other later read see the new map.
	 */
	public void applySettings(PooledMap newSettings) { settings = newSettings; }
	public SharedPreferences getPreferences() { return context.getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE); }
	public String getGuiUrl() { return settings.getStringOrDefault("gui_url", ""); }
	public URL getBaseUrl() { return baseUrl; }
	public String getName() { return projectName; }
	public String getCacheIdentifier() { return cacheIdentifier; }
	/**
	 * An empty gui_url or a "res:" one counts as embedded.
	 */
	public boolean isEmbedded() { String url = getGuiUrl(); return url.isEmpty() || url.startsWith("res:"); }
	public boolean isReadOnly() { return encrypted; }
	public boolean isDevelopmentBuild() { return DebugUtils.DEBUG; }
	public boolean isEditing() { return false; }
	public boolean isPreviewing() { return false; }
	public boolean hasTransparentBackground() { return false; }
	public String getDeviceHash() { return DeviceUtils.getDeviceUuid(context); }
	public String getDeviceName() { return android.os.Build.MODEL; }
	public DevicePropertiesMonitor getDevicePropertiesMonitor() { return devicePropertiesMonitor; }

	public boolean isDemoMode() { return demoMode; }
	public void setDemoMode(boolean demo) { demoMode = demo; }
	public boolean isLiteVersion() { return liteVersion; }
	public void setLiteVersion(boolean lite) { liteVersion = lite; }
	public void setVersionLocked(boolean locked) { versionLocked = locked; }
	/** Unregistered until the unregistered-device alert has been shown once. */
	public boolean isUnregistered() { return demoMode && !unregisteredAlertShown; }
	public void setUnregisteredAlertShown(boolean shown) { unregisteredAlertShown = shown; }

	// ---------------------------------------------------------------------------------------------
	// Display state forwarded to the display controller and the activity

	public void setPortraitMode(boolean portrait)
	{
		// Ignored when no controller or activity is attached.
		if (displayController != null && displayController.getActivity() != null)
			displayController.getActivity().setRequestedOrientation(portrait
					? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void setScreenOn(boolean on)
	{
		if (displayController != null && displayController.getActivity() != null)
			displayController.getActivity().runOnUiThread(() -> {
				if (on)
					displayController.getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					displayController.getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			});
	}

	public void setStatusBarStyle(boolean visible)
	{
		if (displayController != null && displayController.getActivity() != null)
			displayController.getActivity().applySystemUiVisibility(visible, true);
	}

	public void setNavigationBarVisible(boolean visible)
	{
		if (displayController != null && displayController.getActivity() != null)
			displayController.getActivity().applySystemUiVisibility(true, visible);
	}

	public DisplayController getDisplayController() { return displayController; }
	public void setDisplayController(DisplayController controller) { displayController = controller; }

	public void flipToPage(String page)
	{
		NotificationCenter.postNotificationToUiThread("flipToPage", page, null);
	}

	// ---------------------------------------------------------------------------------------------
	// Elements, pages, themes

	public Element2 getGlobalElement() { return globalElement; }

	public void registerElement(Element2 element)
	{
		// unregisterElement reads getJoinName again, so the name must not change while the element
		// is registered, or the old entry stays.
		registerTag(element, element.getJoinName());
	}

	public void unregisterElement(Element2 element)
	{
		removeElementRegistration(element, element.getJoinName());
	}

	public void registerTag(Element2 element, String tag)
	{
		synchronized (joinElements)
		{
			// A LinkedHashSet keeps registration order and ignores a second add of the same
			// element.
			Set<Element2> set = joinElements.get(tag);
			if (set == null)
				joinElements.put(tag, set = new LinkedHashSet<>());
			set.add(element);
		}
	}

	public void removeElementRegistration(Element2 element, String tag)
	{
		synchronized (joinElements)
		{
			Set<Element2> set = joinElements.get(tag);
			// The key is dropped when its last element goes, so getAllJoins lists only joins that
			// have elements.
			if (set != null && set.remove(element) && set.isEmpty())
				joinElements.remove(tag);
		}
	}

	public Element2 findElement(String join)
	{
		synchronized (joinElements)
		{
			Set<Element2> set = joinElements.get(join);
			// Returns the earliest registered element still present.
			return set == null || set.isEmpty() ? null : set.iterator().next();
		}
	}

	public Set<Element2> findElements(String join)
	{
		synchronized (joinElements)
		{
			Set<Element2> set = joinElements.get(join);
			// Returns a copy, so callers may iterate while registrations change. A join with no
			// elements gives an empty set.
			return set == null ? new HashSet<Element2>() : new LinkedHashSet<>(set);
		}
	}

	public Map<String, Set<Element2>> getJoinElements() { return joinElements; }

	public List<String> getAllJoins()
	{
		synchronized (joinElements)
		{
			return new ArrayList<>(joinElements.keySet());
		}
	}

	public void registerTheme(String name, Theme theme)
	{
		List<Theme> list = themes.get(name);
		if (list == null)
			themes.put(name, list = new ArrayList<>(2));
		list.add(theme);
	}

	/** The theme of that name for a state (0 inactive, 1 active), else its stateless one. */
	public Theme getThemeByName(String name, int state)
	{
		// A leading dot is stripped, so ".red" and "red" find the same list.
		List<Theme> list = name == null ? null : themes.get(name.startsWith(".") ? name.substring(1) : name);
		if (list == null)
			return null;
		Theme fallback = null;
		for (Theme theme : list)
		{
			if (theme.getState() == state)
				return theme;
			// The fallback is the last stateless theme, or the first theme if none is stateless.
			// With [state 1, state -1] and state 0 asked for, the second theme is returned.
			if (theme.getState() == -1 || fallback == null)
				fallback = theme;
		}
		return fallback;
	}

	public Map<String, Page> getPages() { return pages; }
	public Page getPage(String name) { return pages.get(name); }
	public String getStartPage() { return startPage; }
	public void setStartPage(String page) { startPage = page; }
	public Subpage getSectionByName(String name) { return name == null ? null : subpages.get(name); }
	public Map<String, Subpage> getSections() { return subpages; }

	public InputElement getFocusedInput(boolean portrait) { return focusedInputs[portrait ? 0 : 1]; }
	/**
	 * Stores the input under the orientation flag: index 0 for portrait, 1 for landscape.
	 */
	public void setPageGroup(InputElement input, boolean portrait) { focusedInputs[portrait ? 0 : 1] = input; }

	// ---------------------------------------------------------------------------------------------
	// Tokens

	/** Names of the global tokens that persist across runs. */
	public Collection<String> getLoadedScripts() { return persistentTokens; }
	/** Persistent tokens are stored once the GUI has loaded (and its saved tokens are restored). */
	public boolean isRefreshPending() { return loaded; }

	/** Stores the persistent global tokens in the GUI's cache. */
	public void refreshTokens()
	{
		Map<String, String> tokens = new HashMap<>();
		Map<String, String> all = globalElement.getAllTokens();
		// Names with no current global value are skipped, not stored as empty.
		for (String name : persistentTokens)
			if (all.containsKey(name))
				tokens.put(name, all.get(name));
		// Nothing is stored before loadGui has set cacheIdentifier.
		if (cacheIdentifier != null)
			CacheManager.getInstance().setPersistentTokens(cacheIdentifier, tokens);
	}

	public String getTokenValue(String name)
	{
		String value = globalElement.getAllTokens().get(name);
		// A token that is not set reads as "".
		return value == null ? "" : value;
	}

	/** Device and network values, keyed as tokens ("[ipv4address]", "[deviceUID]"). */
	public SystemInfo getSystemInfo() { return new SystemInfo(); }

	public final class SystemInfo
	{
		public Map<String, Object> getNetworkProperties()
		{
			Map<String, Object> map = new HashMap<>();
			for (Map.Entry<String, Object> e : NetworkStatusMonitor.getInstance().getStatusCopy().entrySet())
				map.put("[" + e.getKey() + "]", e.getValue());
			return map;
		}

		public Map<String, Object> getProperties()
		{
			Map<String, Object> map = getNetworkProperties();
			// Added on top of the network keys in the same map.
			map.put("[deviceUID]", getDeviceHash());
			return map;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Joins, commands, systems

	/** True on the main thread, where elements, systems and join updates run. */
	public boolean isEnabled() { return Looper.myLooper() == Looper.getMainLooper(); }
	public Handler getHandler() { return handler; }

	/**
	 * Applies {key, value[, type][, sendupdate][, fireEvent][, system]} to the elements of that join
	 * (the feedback features answer theirs; scripts watching them hear of it unless fireEvent is
	 * false) and the sounds and, with sendupdate, sends it to the systems other than the one it
	 * came from.
	 */
	public void applyJoinUpdate(final PooledMap update)
	{
		if (!isEnabled())
		{
			// Calls from other threads are re-posted to the main thread and return at once, so the
			// update takes effect later.
			handler.post(() -> applyJoinUpdate(update));
			return;
		}
		String key = update.getStringOrDefault("key", "");
		// The value is made a string; a missing value becomes "".
		String value = update.get("value") == null ? "" : update.get("value").toString();
		// Tokens are substituted before any element, sound or system sees the value.
		if (update.get("tokensAndValues") instanceof Map)
			value = Strings.replaceTokens(value, (Map<String, ?>) update.get("tokensAndValues"), this);
		Object origin = update.get("system");
		// Iterates over a copy, so registrations made or removed during setValue do not disturb
		// the loop.
		for (Element2 element : findElements(key))
		{
			if (element instanceof SystemFeature)
			{
				((SystemFeature) element).handleEvent(value, origin instanceof NetRemoteSystem ? (NetRemoteSystem) origin : null);
				continue;
			}
			element.setValue(value);
			if (jsBridge != null && update.getBooleanOrDefault("fireEvent", true))
				jsBridge.broadcastJoinChange(element, EventTypes.EventType.JoinChanged);
		}
		// The sound player sees every update, even for joins with no elements.
		if (soundPlayer != null)
			soundPlayer.onEvent(key, value);
		if (update.getBooleanOrDefault("sendupdate", false))
		{
			for (NetRemoteSystem system : systems)
				if (system != origin && system.getChannel() != null)
					system.getChannel().sendKeyValue(key, value);
		}
	}

	public void applyJoinUpdates(List<PooledMap> updates)
	{
		for (PooledMap update : updates)
			applyJoinUpdate(update);
	}

	/** From scripts: {key, value, token, fireEvent, sendupdate}. */
	public void applyJoinAction(Map<String, Object> action)
	{
		// Works on a copy, so the script's map is never changed.
		PooledMap update = new PooledMap(action);
		// A token action sets the token on the first element of that join only, and sends no join
		// update.
		if (update.get("token") != null)
		{
			Element2 element = findElement(update.getStringOrDefault("key", ""));
			if (element != null)
				element.setToken(update.getString("token"), String.valueOf(update.get("value")));
			return;
		}
		// Script actions go to the systems by default unless they set sendupdate themselves.
		if (update.get("sendupdate") == null)
			update.put("sendupdate", true);
		applyJoinUpdate(update);
	}

	public void applyJoinActions(List<? extends Map<String, Object>> actions)
	{
		for (Map<String, Object> action : actions)
			applyJoinAction(action);
	}

	public void updateJoin(String join, String value)
	{
		// Always sent on to the systems.
		applyJoinUpdate(PooledMap.ofPairs(join, "key", value, "value", true, "sendupdate"));
	}

	/** A press of a joined button goes to the iViewer-protocol systems as join=1. */
	public void onElementTouched(Button button)
	{
		sendJoinToSystems(button.getJoinName(), "1");
	}

	/** The release of a joined button: join=0. */
	public void refreshElementJoins(Button button)
	{
		sendJoinToSystems(button.getJoinName(), "0");
	}

	private void sendJoinToSystems(final String join, final String value)
	{
		if (!isEnabled())
		{
			handler.post(() -> sendJoinToSystems(join, value));
			return;
		}
		// Only channels whose protocol name matches IViewerProtocol, ignoring case, receive the
		// press or release.
		for (MessageProtocol channel : getSystemsOfType(com.braririx.iviewercore.network.IViewerProtocol.protocolName))
			channel.sendKeyValue(join, value);
	}

	public void createSystems()
	{
		// Each call appends one system per record; only teardown empties the list.
		for (PooledMap record : controlSystems.values())
			systems.add(new NetRemoteSystem(this, record));
	}

	public void initSystems()
	{
		// startupComplete is set before connecting, so isGuiReady turns true once loading has also
		// finished.
		setStartupComplete(true);
		connectSystems();
	}

	public void connectSystems()
	{
		for (NetRemoteSystem system : systems)
			if (!system.isStarted())
				system.start();
	}

	public List<NetRemoteSystem> getSystems() { return systems; }

	public NetRemoteSystem getSystem(String name)
	{
		// Returns the first exact name match, or null if there is none.
		for (NetRemoteSystem system : systems)
			if (system.getName().equals(name))
				return system;
		return null;
	}

	public List<MessageProtocol> getSystemsOfType(String type)
	{
		List<MessageProtocol> list = new ArrayList<>();
		for (NetRemoteSystem system : systems)
			if (system.getChannel() != null && type.equalsIgnoreCase(system.getChannel().getProtocolName()))
				list.add(system.getChannel());
		return list;
	}

	public Map<String, PooledMap> getSounds() { return sounds; }

	/** Sends the named command to its system, with tokens to substitute; false if there is none. */
	public boolean executeCommand(String name, Map<String, String> tokens)
	{
		PooledMap command = commands.get(name);
		NetRemoteSystem system = command == null ? null : getSystem(command.getStringOrDefault("deviceName", ""));
		// Returns false when the command is missing or its deviceName names no system.
		if (system == null)
			return false;
		// Tokens go on a copy, so one call's tokens never stay on the shared command record.
		PooledMap copy = new PooledMap(command);
		copy.put("tokensAndValues", tokens == null ? new HashMap<String, String>() : tokens);
		system.sendCommand(copy);
		return true;
	}

	/** Runs the macro's commands in order; a "delay" (ms) on an entry postpones the rest. */
	public void performMacro(String name, Map<String, String> tokens)
	{
		PooledMap macro = macros.get(name);
		if (macro != null)
			runMacroCommands(name, macro.getList("commands"), 0, tokens);
	}

	private void runMacroCommands(final String name, final List<?> steps, int from, final Map<String, String> tokens)
	{
		for (int i = from; i < steps.size(); i++)
		{
			PooledMap step = (PooledMap) steps.get(i);
			int delay = step.getIntOrDefault("delay", 0);
			// A step with a delay is not run in this loop. It and every step after it are posted
			// to run delay ms later, then the loop stops. For A, B(delay 500), C: A runs now, and
			// B then C run 500 ms later.
			if (delay > 0 && from != i + 1)
			{
				final int next = i;
				// The macro name is the handler token, so stopMacro can find the pending step,
				// including steps of nested lists that share the name.
				handler.postAtTime(() -> runStep(name, steps, next, tokens), name, SystemClock.uptimeMillis() + delay);
				return;
			}
			runStep(name, steps, i, tokens);
		}
	}

	private void runStep(String name, List<?> steps, int i, Map<String, String> tokens)
	{
		PooledMap step = (PooledMap) steps.get(i);
		// A step holding its own "commands" list runs that list from its start, as a nested macro.
		if (step.get("commands") != null)
			runMacroCommands(name, step.getList("commands"), 0, tokens);
		else
			executeCommand(step.getStringOrDefault("commandName", ""), tokens);
		// Only a step that came through the delayed post has a delay here. The loop that posted it
		// has already returned, so the remaining steps continue from here.
		if (step.getIntOrDefault("delay", 0) > 0)
			runMacroCommands(name, steps, i + 1, tokens);
	}

	/** Drops the delayed steps of a running macro. */
	public void stopMacro(String name)
	{
		// Only steps still waiting are dropped; steps already run are not undone.
		handler.removeCallbacksAndMessages(name);
	}

	// ---------------------------------------------------------------------------------------------
	// Lifecycle

	public void setActive(boolean active)
	{
		// Systems back off while inactive, and sounds are muted along with them.
		for (NetRemoteSystem system : systems)
			system.setBackgrounding(!active);
		if (soundPlayer != null)
			soundPlayer.setEnabled(active);
	}

	public void teardown()
	{
		// Removing the observers first means no later pause, resume or network notification
		// reaches this project.
		NotificationCenter.removeObservers(this);
		for (NetRemoteSystem system : systems)
			system.stop();
		systems.clear();
		if (jsBridge != null)
			jsBridge.destroy();
		if (soundPlayer != null)
			soundPlayer.release();
		if (animationManager != null)
			animationManager.release();
		if (assetsCache != null)
			assetsCache.tearDown();
		// quitSafely runs loader tasks that are already due, then stops the thread; anything
		// posted afterwards is never run.
		thread.quitSafely();
	}

	// ---------------------------------------------------------------------------------------------
	// Services

	public OkHttpClient getHttpClient() { return AppCore.getInstance().httpClient; }
	public ObjectMapper getJsonMapper() { return jsonMapper; }
	public JsBridge getJsBridge() { return jsBridge; }
	public AnimationManager getAnimationManager() { return animationManager; }
	public GestureManager getGestureManager() { return gestureManager; }
	public MonitorSocket getMonitorSocket() { return AppCore.getInstance().getMonitor(); }
	public SoundPlayer getSoundPlayer() { return soundPlayer; }
	public AssetsCache getAssetsCache() { return assetsCache; }

	public void soundLoadFailed()
	{
		if (DebugUtils.DEBUG)
			DebugUtils.logger.log(0, "A GUI sound could not be loaded");
	}

	// ---------------------------------------------------------------------------------------------
	// Assets

	public boolean isPreloadingEnabled() { return preloadEnabled; }
	public boolean isPreloadingComplete() { return preloadComplete; }
	public void setPreloadComplete(boolean complete) { preloadComplete = complete; }
	public void enablePreload() { preloadEnabled = true; }

	/** Starts loading every asset of the GUI when asked to; true when a preload was started. */
	public boolean preloadAssets(boolean preload)
	{
		// Returns false when no preload was asked for, or before finishLoading has created the
		// cache.
		if (!preload || assetsCache == null)
			return false;
		preloadEnabled = true;
		LinkedHashSet<String> images = new LinkedHashSet<>();
		for (Page page : pages.values())
			page.collectJoins(images, new LinkedHashSet<String>(), new LinkedHashSet<String>());
		for (Subpage subpage : subpages.values())
			subpage.collectJoins(images, new LinkedHashSet<String>(), new LinkedHashSet<String>());
		// Enqueuing is bracketed by startPreload and stopPreload; the total is read afterwards.
		assetsCache.startPreload();
		enqueueAssetsForPreload(images, null, null);
		assetsCache.stopPreload();
		return assetsCache.getPreloadTotal() > 0;
	}

	/** Queues the image URLs that elements collected (the first set) for the asset cache. */
	public void enqueueAssetsForPreload(LinkedHashSet<String> images, LinkedHashSet<String> second, LinkedHashSet<String> third)
	{
		if (assetsCache == null)
			return;
		// Each image is queued under its resolved URL as an image, named by its file name.
		for (String url : images)
			assetsCache.enqueueDownload(url, resolveAssetUrl(url), true, false, Strings.fileName(url), null,
					AssetsCache.Companion.getPRIORITY_NORMAL(), 0, AssetsCache.Companion.getKIND_IMAGE(), null, null);
	}

	public boolean isAssetCached(String url)
	{
		// Counts as cached only if the cache has a file for the resolved URL.
		return assetsCache != null && assetsCache.getCachedFile(resolveAssetUrl(url)) != null;
	}

	public void removeCachedBitmap(String url)
	{
		if (assetsCache != null)
			assetsCache.removeEntry(resolveAssetUrl(url));
	}

	/**
	 * Decodes the image at url when it is a local file or in the asset cache (when cache is set),
	 * scaled to w x h if given; null otherwise, and the caller has the asset cache fetch it.
	 */
	public Bitmap loadBitmap(String url, boolean cache, Element2 requester, int w, int h)
	{
		// A null or empty URL returns null without touching the cache.
		if (url == null || url.isEmpty())
			return null;
		try
		{
			String full = resolveAssetUrl(url);
			// The cached copy is tried first when cache is set. Then a local file is used
			// directly. An uncached remote URL gives null.
			File file = cache && assetsCache != null ? assetsCache.getCachedFile(full) : null;
			if (file == null && full.startsWith("file:"))
				file = new File(new URL(full).toURI());
			Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
			// Scales only when both sizes are positive and differ. A 200x100 decode with w 100 and
			// h 50 is scaled; passing 0 keeps the decoded size.
			if (bitmap != null && w > 0 && h > 0 && (bitmap.getWidth() != w || bitmap.getHeight() != h))
				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
			return bitmap;
		}
		catch (Exception e)
		{
			// Any decode or URL error becomes null and is logged only in debug builds.
			if (DebugUtils.DEBUG)
				DebugUtils.logger.logException(e);
			return null;
		}
	}

	public BitmapFactory.Options getBitmapOptions() { return bitmapOptions; }
	public Paint getPaint() { return paint; }
	public Paint getBitmapPaint() { return bitmapPaint; }
	public Paint getDefaultPaint() { return defaultPaint; }
	/** The shade of text areas when the GUI asks for debug layout, else null. */
	public Paint getDrawPaint() { return debugLayout ? drawPaint : null; }
	/** The outline drawn around elements when the GUI asks for debug layout, else null. */
	public Paint getFramePaint() { return debugLayout ? framePaint : null; }

	// ---------------------------------------------------------------------------------------------
	// Scaling between the GUI's design size and the screen

	public void setScale(float scale) { this.scale = scale; }
	/**
	 * Rounds to the nearest int. With scale 1.5, scaleUpInt(7) gives round(10.5) = 11, and
	 * unscaleInt(11) gives round(7.33) = 7.
	 */
	public int scaleUpInt(int v) { return Math.round(v * scale); }
	public float scaleUpFloat(float v) { return v * scale; }
	public int unscaleInt(int v) { return Math.round(v / scale); }
	public float unscaleFloat(float v) { return v / scale; }

	public void scaleRect(Rect r)
	{
		// Changes the given rect in place, unlike unscaleRect, which returns a new one.
		r.set(scaleUpInt(r.left), scaleUpInt(r.top), scaleUpInt(r.right), scaleUpInt(r.bottom));
	}

	public Rect unscaleRect(Rect r)
	{
		return new Rect(unscaleInt(r.left), unscaleInt(r.top), unscaleInt(r.right), unscaleInt(r.bottom));
	}

	public Size getPortraitSize() { return portraitSize; }
	public Size getLandscapeSize() { return landscapeSize; }
}
