/*
 * Manages per-GUI cache folders under the app's files directory, each one described by a
 * manifest.json whose fields are held in memory as a PooledMap keyed by the cache UUID. One
 * instance is built by initialize(), which may wipe every cache when a stored preference asks for
 * it and then loads every readable manifest. getCacheIdentifier maps a GUI URL to a cache,
 * deciding from forced settings, stored flags, app version and zip state what to delete before
 * reuse, or creating a new folder and manifest. The getters and setters then work on that
 * in-memory map, and writeManifest persists one entry back to disk.
 */
package com.braririx.iviewercore.assets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.DeviceUtils;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.braririx.iviewercore.DebugUtils.DEBUG;

public class CacheManager {
	private static CacheManager instance;
	/**
	 * Must run before any other member is used. It clears the discard flag first, so a one-time
	 * purge request is consumed even if the later folder deletion fails.
	 */
	protected CacheManager(Context context) {
		if(DEBUG)
			DebugUtils.logger.log(0, "Initializing cache manager");

		SharedPreferences prefs = context.getSharedPreferences("com.braririx.droidviewer.prefs", 0);
		boolean purgeAll = prefs.getBoolean("discard_caches", false);

		if(purgeAll)
		{
			if(DEBUG)
				DebugUtils.logger.log(0, "-> discard caches is TRUE");
			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean("discard_caches", false);
			editor.commit();
		}

		// The returned value is discarded; this call has no effect on the steps below.
		context.getApplicationInfo();
		String versionName;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			if(DEBUG)
				DebugUtils.logger.log(0, "Error: failed getting application version name");
			// An empty version string still gets compared against stored versions later, so a
			// failed lookup counts as a version change for caches saved with a real version.
			versionName = "";
		}
		this.appVersion = versionName;
		final File filesRoot = context.getFilesDir();
		this.cacheRoot = new File(filesRoot, "caches");
		if(purgeAll && cacheRoot.exists())
		{
			if(DEBUG)
				DebugUtils.logger.log(0, "-> discarding caches folder");
			if (!deleteFolder(this.cacheRoot, null, "ALL CACHES"))
			{
				if(DEBUG)
					DebugUtils.logger.log(0, "Error: can't discard caches by deleting directory %s",
							this.cacheRoot.toString());
			}
		}
		// If the folder can't be created, cacheRoot is left null and cacheDefinitions stays empty,
		// because no manifests get loaded.
		if (!cacheRoot.exists()) {
			if (!cacheRoot.mkdirs()) {
				if(DEBUG)
					DebugUtils.logger.log(0, "Error: can't create directory %s", this.cacheRoot.toString());
				this.cacheRoot = null;
				return;
			}
		}
		// Only subfolders with a manifest.json are loaded; stray files and folders without a
		// manifest are skipped and stay on disk.
		for (final File cacheDir : this.cacheRoot.listFiles()) {
			if (!cacheDir.isDirectory()) {
				continue;
			}
			final File manifest = new File(cacheDir, "manifest.json");
			if (!manifest.exists() || !manifest.isFile()) {
				continue;
			}
			PooledMap cacheDef = null;
			try {
				if(DEBUG)
					DebugUtils.logger.log(0, "Loading manifest cache def for %s", Strings.shortenPath(cacheDir.getAbsolutePath()));
				cacheDef = this.jsonMapper.readValue(manifest, PooledMap.class);
				if (cacheDef == null) {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.log(1, "-> deserialized cacheDef is null, ignoring");
					}
					continue;
				}
				// Reload flags are dropped on load, so a reload request left in a manifest doesn't
				// outlive the process that set it.
				cacheDef.remove("reloadGUI");
				cacheDef.remove("reloadAssets");
				final String uuid = cacheDef.getString("uuid");
				if (null != uuid) {
					this.cacheDefinitions.put(uuid, cacheDef);
				}
				else if (DEBUG) {
					DebugUtils.logger.log(1, "Manifest file for %s doesn't contain a UUID. Full path: %s", cacheDir.getName(), cacheDir.getAbsolutePath());
				}
			}
			catch (Exception ex) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.logException(ex);
				}
			}
		}
	}
	/**
	 * With a null subPath, cacheFolder itself is deleted. It returns true when the target is
	 * already absent and false only when recursive deletion fails; folderName is only used in log
	 * text.
	 */
	private boolean deleteFolder(final File cacheFolder, final String subPath, final String folderName) {
		if (DebugUtils.DEBUG) {

			DebugUtils.logger.log(0, "Delete folder %s", subPath);
		}
		final File fileToDelete = (subPath != null) ? new File(cacheFolder, subPath) : cacheFolder;
		if (fileToDelete.exists()) {
			if (!DeviceUtils.deleteRecursively(fileToDelete)) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(1, "-> error: can't delete %s folder at %s", folderName, fileToDelete.getAbsolutePath());
				}
				return false;
			}
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "-> successfully deleted %s folder at %s", folderName, fileToDelete.getAbsolutePath());
			}
		}
		else if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(1, "-> asked to delete %s folder at %s: no need, didn't exist.", folderName, fileToDelete.getAbsolutePath());
		}
		return true;
	}
	/**
	 * Throws instead of building the instance lazily, because construction needs a Context that
	 * only initialize() receives.
	 */
	public static CacheManager getInstance() {
		if (CacheManager.instance == null) {
			throw new NullPointerException("CacheManager has not been initialized");
		}
		return CacheManager.instance;
	}
	/**
	 * Only the first call creates the instance; the Context passed to any later call is ignored.
	 */
	public static CacheManager initialize(final Context context) {
		if (CacheManager.instance == null) {
			CacheManager.instance = new CacheManager(context);
		}
		return CacheManager.instance;
	}
	/**
	 * Reads the stored reloadAssets flag and resets it, so a second call returns the reset value.
	 * The identifier must be a known cache.
	 */
	public synchronized boolean takeReloadAssetsFlag(final String identifier) {
		final PooledMap dictionary = this.cacheDefinitions.get(identifier);
		final boolean val = dictionary.getBoolean("reloadAssets");
		dictionary.put("reloadAssets", "0");
		return val;
	}
	/**
	 * Looks for an existing cache by an exact guiURL match. Forced settings override stored reload
	 * flags. A built-in GUI whose app version changed forces both reloads, and an unzipped cache
	 * that must reload assets also reloads its GUI. Returns null only when a new folder can't be
	 * created.
	 */
	public synchronized String getCacheIdentifier(final String guiURL, final PooledMap forcedGUISettings) throws NullPointerException {
		DebugUtils.checkAssertion(!guiURL.isEmpty());
		String uuid = null;
		if(DEBUG)
			DebugUtils.logger.log(0, "Getting cache identifier for GUI: %s", guiURL);
		HashMap<String, String> embeddedPersistentTokens = new HashMap<String, String>();
		for (final Map.Entry<String, PooledMap> kv : this.cacheDefinitions.entrySet()) {
			final String key = kv.getKey();
			final PooledMap cacheDef = kv.getValue();
			if (cacheDef.get("guiURL").equals(guiURL)) {
				if(DEBUG)
					DebugUtils.logger.log(1, "-> found cache dictionary: %s", cacheDef.toString());
				uuid = key;
				final boolean isUnzipped = cacheDef.getBoolean("unzipped");
				final String previousAppVersion = cacheDef.getStringOrDefault("appVersion", "");
				final boolean appVersionChanged = !previousAppVersion.equals(this.appVersion);
				// The version is updated here, before any reload decision, so a version change is
				// acted on once per process. It is written to disk only when a reload happens
				// below.
				cacheDef.put("appVersion", this.appVersion);
				cacheDef.put("previousAppVersion", previousAppVersion);
				boolean shouldReloadAssets = false;
				boolean shouldReloadGUI = false;
				if (forcedGUISettings != null && forcedGUISettings.get("reloadGUI") != null) {
					shouldReloadGUI = forcedGUISettings.getBoolean("reloadGUI");
					if(DEBUG)
						DebugUtils.logger.log(1, "-> forcing RELOAD GUI setting to %b", shouldReloadGUI);
				}
				else if (cacheDef.containsKey("reloadGUI")) {
					shouldReloadGUI = cacheDef.getBoolean("reloadGUI");
				}
				if (forcedGUISettings != null && forcedGUISettings.get("reloadAssets") != null) {
					shouldReloadAssets = forcedGUISettings.getBoolean("reloadAssets");
					if(DEBUG)
						DebugUtils.logger.log(1, "-> forcing RELOAD ASSETS setting to %b", shouldReloadAssets);
				}
				else if (cacheDef.containsKey("reloadAssets")) {
					shouldReloadAssets = cacheDef.getBoolean("reloadAssets");
				}
				// Stored flags are reset right after being read, so each reload request is acted
				// on at most once.
				cacheDef.put("reloadGUI", "0");
				cacheDef.put("reloadAssets", "0");
				final boolean isBuiltin = cacheDef.getBoolean("builtin");
				// Example: a built-in cache stored with appVersion "1.0" while the app reports
				// "1.1" gets both reload flags set to true, whatever the forced settings said.
				if (isBuiltin && appVersionChanged) {
					if(DEBUG)
						DebugUtils.logger.log(0, "App version was changed from %s to %s, forcing a built-in GUI reload", previousAppVersion, this.appVersion);
					shouldReloadAssets = true;
					shouldReloadGUI = true;
				}
				if (isUnzipped && shouldReloadAssets) {
					shouldReloadGUI = true;
				}
				if(DEBUG) DebugUtils.logger.log(0, "reloadGUI=%b reloadAssets=%b unzipped=%b builtinGUI=%b forcedGUISettings=%s", (Object)shouldReloadGUI, (Object)shouldReloadAssets, (Object)isUnzipped, (Object)isBuiltin, Strings.describe(forcedGUISettings));
				if (shouldReloadGUI || shouldReloadAssets) {
					if(DEBUG)
						DebugUtils.logger.log(1, "-> RELOAD_GUI=%b RELOAD_ASSETS=%b", shouldReloadGUI, shouldReloadAssets);
					if (shouldReloadGUI) {
						cacheDef.remove("unzipped");
						cacheDef.remove("encrypted");
						// Built-in GUIs always keep their tokens. Otherwise tokens are kept only
						// when forced settings set keep_persistent_tokens, which defaults to
						// isBuiltin and so to false here.
						final boolean keepPersistentTokens = isBuiltin || (forcedGUISettings != null && forcedGUISettings.getBooleanOrDefault("keep_persistent_tokens", isBuiltin));
						if (!keepPersistentTokens) {
							if(DEBUG)
								DebugUtils.logger.log(1, "-> clearing persistent tokens (because of RELOAD_GUI flag)");
							cacheDef.remove("persistentTokens");
						}
						else {
							final Object persistentTokens_md = cacheDef.get("persistentTokens");
							// Kept tokens are remembered here because an unzipped cache is
							// discarded below, and the new manifest created after the loop takes
							// them over.
							if (persistentTokens_md instanceof HashMap) {
								embeddedPersistentTokens = (HashMap<String, String>) persistentTokens_md;
							}
							if (DEBUG) {
								DebugUtils.logger.log(1, "-> keeping persistent tokens (because of GUI_IS_EMBEDDED flag)");
								DebugUtils.logger.log(1, "-> persistent tokens: %s", Strings.describe(embeddedPersistentTokens));
							}
							Log.d("cache", "-> keeping persistent tokens (because of GUI_IS_EMBEDDED flag)");
							Log.d("cache", String.format("-> persistent tokens: %s", Strings.describe(embeddedPersistentTokens)));
						}
						// Clearing these makes getCachedGuiFile fall back to the default GUI file
						// name and getGuiBaseURL return null until setGuiFile runs again.
						cacheDef.remove("guiFile");
						cacheDef.remove("guiBaseURL");
						cacheDef.remove("builtin");
					}
					if (!guiURL.isEmpty()) {
						final File cacheFolder = new File(cacheDef.getString("cachePath"));
						// An unzipped cache can't be partly refreshed. Its folder and entry are
						// dropped, and break leaves the loop so a new UUID is created with any
						// kept tokens.
						if (isUnzipped) {
							// The whole cache is discarded; a fresh cache is created below
							this.deleteFolder(cacheFolder, null, "full cache (ZIP)");
							this.cacheDefinitions.remove(key);
							break;
						}
						else if (shouldReloadAssets) {
							// An asset reload deletes the asset manifest and the image, sound and
							// video folders but keeps the fonts folder and the GUI file.
							this.deleteFolder(cacheFolder, AssetsCache.Companion.getMANIFEST_FILE_NAME(), "assets cache manifest file");
							this.deleteFolder(cacheFolder, CacheManager.imagesFolder, "assets cache folder");
							this.deleteFolder(cacheFolder, CacheManager.soundsFolder, "sounds cache folder");
							this.deleteFolder(cacheFolder, CacheManager.videosFolder, "video cache folder");
						}
						else {
							// A GUI-only reload deletes just the default GUI file and the scripts
							// folder; assets stay cached.
							final File guiFile = new File(cacheFolder, CacheManager.guiFileName);
							if (!guiFile.delete() && DebugUtils.DEBUG) {
								DebugUtils.logger.log(1, "-> error: can't delete gui file at %s", guiFile.getAbsoluteFile());
							}
							this.deleteFolder(cacheFolder, CacheManager.scriptsFolder, "scripts");
						}
					}
					this.writeManifest(cacheDef);
				}
				if(DEBUG)
					DebugUtils.logger.log(1, "-> returning existing UUID: %s", uuid);
				return uuid;
			}
		}

		// Reached when no cache matches guiURL, or after an unzipped cache was discarded above.
		File cacheFolder;
		do {
			uuid = UUID.randomUUID().toString();
		} while (this.cacheDefinitions.containsKey(uuid));
		cacheFolder = new File(this.cacheRoot, uuid);
		final File scriptsFolder = new File(cacheFolder, CacheManager.scriptsFolder);
		if(DEBUG)
			DebugUtils.logger.log(0, "Creating new cache folder for GUI %s at path %s", guiURL, cacheFolder.getAbsolutePath());
		// mkdirs also creates the cache folder itself, so one call prepares both. If it fails, the
		// method returns null and records nothing.
		if (!scriptsFolder.mkdirs()) {
			if(DEBUG)
				DebugUtils.logger.log(0, "-> failed creating folder");
			return null;
		}
		// Each pair is written with the value first and its key name second. previousAppVersion
		// equals appVersion, so a new cache never counts as a version change. builtin is the
		// string "true" only for URLs starting with "res:".
		final PooledMap cacheDef = PooledMap.ofPairs(this.appVersion, "appVersion"
				, this.appVersion, "previousAppVersion"
				, uuid, "uuid"
				, embeddedPersistentTokens, "persistentTokens"
				, guiURL, "guiURL"
				, Boolean.toString(guiURL.startsWith("res:")), "builtin"
				, cacheFolder.getAbsolutePath(), "cachePath"
				, new Date().toGMTString(), "dateCached"
		);
		this.cacheDefinitions.put(uuid, cacheDef);
		this.writeManifest(cacheDef);
		return uuid;
	}
	/**
	 * Throws so the single instance can't be duplicated.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	/**
	 * Returns null for an unknown identifier instead of throwing.
	 */
	public synchronized String getCachePath(final String identifier) throws NullPointerException {
		final PooledMap cacheDef = this.cacheDefinitions.get(identifier);
		if (cacheDef == null) {
			return null;
		}
		return cacheDef.getString("cachePath");
	}
	public synchronized String getGuiBaseURL(final String identifier) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		if (dict == null) {
			return null;
		}
		// Null both for an unknown identifier and for a cache with no base URL recorded.
		return dict.getStringOrDefault("guiBaseURL", null);
	}
	@Override
	protected void finalize() throws Throwable {
		if(DEBUG)
			DebugUtils.logger.log(0, "Finalizing CacheManager");
		super.finalize();
	}
	/**
	 * The identifier must be known. Uses the relative path stored by setGuiFile, or the default
	 * GUI file name, joined onto cachePath.
	 */
	public synchronized File getCachedGuiFile(final String identifier) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		final String guiFilePath = dict.getString("guiFile");
		final File guiFile = new File(dict.get("cachePath") + File.separator + ((guiFilePath != null) ? guiFilePath : CacheManager.guiFileName));
		if(DEBUG)
			DebugUtils.logger.log(0, "Getting cached GUI file path for %s: %s", identifier, guiFile.getAbsolutePath());
		return guiFile;
	}
	/**
	 * Always returns a map, empty when the cache or its tokens are absent.
	 */
	public synchronized HashMap<String, String> getPersistentTokens(final String identifier) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		if (dict == null) {
			return new HashMap<String, String>();
		}
		final HashMap<String, String> persistentTokens = (HashMap<String, String>) dict.get("persistentTokens");
		if (persistentTokens == null) {
			return new HashMap<String, String>();
		}
		return persistentTokens;
	}
	public File getCacheRoot() {
		return this.cacheRoot;
	}
	public boolean isBuiltin(final String identifier) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		return dict.getBoolean("builtin");
	}
	public synchronized boolean isUnzipped(final String identifier) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		return dict.getBoolean("unzipped");
	}
	/**
	 * A plain file sitting at the scripts path is deleted and replaced by a directory. Returns the
	 * path, or null when the directory can't be made.
	 */
	public synchronized String ensureScriptsFolder(final String identifier) throws NullPointerException {
		final String scriptsFolderPath = this.getCachePath(identifier) + File.separator + CacheManager.scriptsFolder;
		final File scriptsFolder = new File(scriptsFolderPath);
		boolean shouldCreateFolder = false;
		if (scriptsFolder.exists()) {
			if (!scriptsFolder.isDirectory()) {
				if (!scriptsFolder.delete() && DebugUtils.DEBUG) {
					DebugUtils.logger.log(0, "ERROR: failed deleting existing file (non-directory) at path %s", scriptsFolderPath);
				}
				shouldCreateFolder = true;
			}
		}
		else {
			shouldCreateFolder = true;
		}
		if (shouldCreateFolder && !scriptsFolder.mkdir()) {
			if(DEBUG)
				DebugUtils.logger.log(0, "ERROR: failed creating scripts folder at path %s", scriptsFolderPath);
			return null;
		}
		return scriptsFolderPath;
	}
	/**
	 * Overwrites cacheRoot/<uuid>/manifest.json as UTF-8 JSON. Write errors are only logged in
	 * debug builds, so the in-memory entry can be ahead of the disk copy.
	 */
	public synchronized void writeManifest(final PooledMap cacheDef) {
		if(DebugUtils.DEBUG)
			DebugUtils.checkAssertion(cacheDef != null);
		final File cacheManifestFile = new File(this.cacheRoot.getAbsolutePath() + File.separator + cacheDef.getStringOrDefault("uuid", "") + File.separator + "manifest.json");
		try {
			final String cacheManifest_sd = Strings.toJson(cacheDef, this.jsonMapper);
			if(DEBUG)
				DebugUtils.logger.log(0, "Writing manifest cache def at %s:\n%s", cacheManifestFile.getAbsolutePath(), cacheManifest_sd);
			final FileOutputStream fos = new FileOutputStream(cacheManifestFile, false);
			fos.write(cacheManifest_sd.getBytes("utf-8"));
			fos.close();
		}
		catch (Exception ex) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.logException(ex);
			}
		}
	}
	/**
	 * Stores the GUI path relative to the cache folder by dropping cachePath plus one separator
	 * character. Example: cachePath "/f/caches/abc" and path "/f/caches/abc/gui/main.gui" store
	 * "gui/main.gui". Callers must pass a path inside the cache folder.
	 */
	public synchronized void setGuiFile(final String identifier, final String path, final String base) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		final String cachePath = dict.getString("cachePath");
		if(DebugUtils.DEBUG)
			DebugUtils.checkAssertion(cachePath != null);
		if (cachePath == null) {
			return;
		}

		int prefixLength = path.length();
		int cachePathLength = cachePath.length();

		if(DebugUtils.DEBUG)
			DebugUtils.checkAssertion(prefixLength > cachePathLength + 1);
		dict.put("guiFile", path.substring(cachePathLength + 1));
		dict.put("guiBaseURL", base);
		this.writeManifest(dict);
	}
	/**
	 * An unknown identifier is silently ignored. Otherwise the tokens replace the stored ones and
	 * the manifest is written at once.
	 */
	public synchronized void setPersistentTokens(final String identifier, final Map<String, String> tokens) {
		DebugUtils.checkAssertion(tokens != null);
		DebugUtils.checkAssertion(identifier != null);
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		if (dict != null) {
			dict.put("persistentTokens", tokens);
			this.writeManifest(dict);
		}
	}
	/**
	 * These setters change only the in-memory entry. The change reaches disk only at the next
	 * writeManifest for this cache, for example through setGuiFile or setPersistentTokens.
	 */
	public synchronized void setBuiltin(final String identifier, final boolean builtin) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		dict.putBoolean("builtin", builtin);
	}
	public synchronized void setEncrypted(final String identifier, final boolean encrypted) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		dict.putBoolean("encrypted", encrypted);
	}
	public synchronized void setUnzipped(final String identifier, final boolean unzipped) {
		final PooledMap dict = this.cacheDefinitions.get(identifier);
		dict.putBoolean("unzipped", unzipped);
	}

	/**
	 * Keyed by cache UUID. getCacheIdentifier, which searches by guiURL, adds and removes entries;
	 * the other members only read or update them.
	 */
	private final Map<String, PooledMap> cacheDefinitions = new HashMap<String, PooledMap>();
	/**
	 * Null when the folder couldn't be created in the constructor.
	 */
	private File cacheRoot;
	private final String appVersion;

	private final ObjectMapper jsonMapper = new ObjectMapper();
	/**
	 * Subfolder names inside each cache folder; the reload paths in getCacheIdentifier delete them
	 * by these names.
	 */
	public static String imagesFolder = "images";
	public static String soundsFolder = "sounds";
	public static String videosFolder = "videos";
	public static String fontsFolder = "fonts";
	public static String scriptsFolder = "__js__";
	public static String guiFileName = "cached.gui";
}
