/*
 * Keeps an on-disk cache of project assets, keyed by source path, and records each entry's status,
 * file name, kind and flags in a JSON manifest under the storage directory. enqueueDownload does
 * one of three things: it returns early for an entry that is already present, reprioritises a
 * pending task, or creates a cache file and entry and inserts a DownloadTask into downloadQueue.
 * For each task inserted, one DownloadRunnable is handed to the thread pool; it takes the current
 * head of the queue, streams the response into the entry's file and sets the entry's status.
 * Results come back through CacheHandler on the project's looper, where dispatchLoaded posts
 * notifications, counts preload progress and schedules the delayed manifest save. Where both locks
 * are held, entries is taken before downloadQueue, and tearDown empties both and drops the handler
 * so that later worker results post nothing.
 */
package com.braririx.iviewercore.assets

import android.os.Handler
import android.os.Message
import android.util.SparseArray
import com.braririx.iviewercore.DebugUtils
import com.braririx.iviewercore.element.Project
import com.braririx.iviewercore.notification.NotificationCenter
import com.braririx.iviewercore.util.PooledMap
import com.braririx.iviewercore.util.Strings
import com.braririx.iviewercore.util.UrlUtils
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import okio.Okio
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The constructor arguments feed the init block, which runs after every property initializer above
 * it: the root folder is created there, the pool is sized to maxParallelTransfers and the manifest
 * is read. Because of that order, handler and showCacheLoad already exist when loadManifest runs.
 */
class AssetsCache(private val project: Project, aStoragePath: String, maxParallelTransfers: Int) {
    /**
     * Root of the cache. The manifest, files of unknown or raw kind, and one subfolder per known
     * asset kind all live here.
     */
    private val storageDir: File = File(aStoragePath)

    /**
     * Hash map containing the references to the [AssetsCache.CacheEntry], indexed by their
     * source path.
     */
    private val entries: HashMap<String, CacheEntry> = HashMap(32)

    /**
     * Holds the async requests pending, in the order in which they will be handled by executors.
     */
    private val downloadQueue: ArrayList<DownloadTask> = ArrayList(32)

    /**
     * Holds references to the directories to use for each asset kind.
     */
    private val storageFolders = SparseArray<File>(5)

    /**
     * Work queue of the download executor.
     */
    private val taskQueue: LinkedBlockingQueue<Runnable> = LinkedBlockingQueue()

    /**
     * Set to null by tearDown. Workers and scheduleSave read it first and skip messaging when it
     * is null.
     */
    private var handler: CacheHandler? = CacheHandler(this, this.project)

    /**
     * Created on first use by loadManifest or saveManifest and reused afterwards, with the Kotlin
     * module registered so CacheEntry can be built through its constructor.
     */
    private var mapper: ObjectMapper? = null
    /**
     * Reported under "storage" by getCacheInfo.
     */
    private var lastModified: Long = 0

    /**
     * While this is true, each new download task is flagged as started and counted into
     * preloadTotal.
     */
    private var preloading: Boolean = false

    /**
     * Advanced on the handler thread by dispatchLoaded, once for each preloaded result, whether it
     * loaded or failed.
     */
    private var preloadProgress: Int = 0
    /**
     * Number of tasks enqueued while preloading. It is incremented inside the entries lock in
     * enqueueDownload.
     */
    var preloadTotal: Int
        private set
    /**
     * Only controls the HUD start and progress notifications; assetsEndPreload is posted either
     * way.
     */
    private val showCacheLoad: Boolean = project.settings.getBooleanOrDefault("showCacheLoad", false)

    /**
     * Sized in init. It runs DownloadRunnables, which are not bound to a specific task.
     */
    private val executor: ThreadPoolExecutor

    /**
     * The only things mutable after enqueueing are priority, loadHint and started, and
     * enqueueDownload and getCachedFile change priority and loadHint while the task waits in the
     * queue.
     */
    private class DownloadTask constructor(
        val entry: CacheEntry,
        val downloadURL: String, credentials: Map<String, String>?,
        val headers: Map<String, String>?,
        var priority: Int,
        var loadHint: Int
    ) : Comparable<DownloadTask> {
        /**
         * Set only when the task is created while preloading. DownloadRunnable uses it to choose
         * MSG_ENTRY_PRELOADED over MSG_ENTRY_LOADED, so the result counts toward preload progress.
         */
        var started: Boolean = false

        /**
         * The basic-auth credentials given, or else those in the URL.
         */
        val credentials: Map<String, String>? = credentials ?: UrlUtils.parseUrlCredentials(this.downloadURL)

        /**
         * Orders ascending by priority, for example 3 against 1 gives 2, so the reverseOrder sort
         * in enqueueDownload puts the largest value at the head, matching enqueueTask's insertion
         * order. The priority constants are 0 to 3, so the subtraction stays small.
         */
        override fun compareTo(other: DownloadTask): Int {
            return this.priority - other.priority
        }
    }

    /**
     * Submitted once per enqueued task, but it carries no task itself; run decides which task it
     * handles.
     */
    private inner class DownloadRunnable constructor() : Runnable {
        private var task: DownloadTask? = null

        override fun run() {
            try {
                // The task taken is whatever is at the head when the thread starts, not the one
                // whose enqueue submitted this runnable, so a higher-priority task enqueued later
                // runs first. If removeEntry or tearDown emptied the queue, the method returns
                // without posting anything.
                if (this.task == null) {
                    synchronized(downloadQueue) {
                        if (downloadQueue.isNotEmpty()) {
                            this.task = downloadQueue.removeAt(0)
                        } else {
                            return
                        }
                    }
                }

                val current = this.task

                if (current != null) {
                    val auth = current.credentials
                    // A credentials map with "auth_username" switches to an authenticated request,
                    // sent to its "url" value when present, else to the task URL; the credentials
                    // come from the caller or are parsed from the URL by DownloadTask.
                    val pair = if (auth?.get("auth_username") != null)
                        UrlUtils.createAuthenticatedRequest(project.httpClient, auth["url"] ?: current.downloadURL, auth)
                    else
                        UrlUtils.createRequestFromUrl(project.httpClient, current.downloadURL)
                    val client = pair.first
                    val builder = pair.second

                    // Caller-supplied headers are added after the request builder is made, so they
                    // can extend whatever that request already carries.
                    this.task?.headers?.forEach { (key, value) ->
                        builder.header(key, value)
                    }

                    val call = client.newCall(builder.build())

                    // Blocking call on the pool thread; network exceptions fall through to the
                    // catch below and mark the entry failed.
                    val response = call.execute()

                    // A non-successful HTTP status marks the entry failed; the file created by
                    // createCacheFile stays on disk under the entry's name.
                    if (!response.isSuccessful) {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(2, "Failure response when loading " + current.downloadURL + ": " + response)
                        }

                        this.task!!.entry.status = STATUS_FAILED
                    } else {
                        val destDir = resolveFolder(current.entry.assetKind)
                        // The entry's filename is non-null for entries created by enqueueDownload,
                        // since they take the name of the file made by createCacheFile.
                        val destFile = File(destDir, current.entry.filename!!)

                        // With no body, nothing is written, yet the entry is still marked loaded
                        // below and points at the existing file.
                        val inp = response.body()?.source()

                        if (inp != null) {
                            // writeAll copies the whole response source into the file in one pass;
                            // the sink is closed right after so the bytes are flushed before the
                            // status changes.
                            val out = Okio.buffer(Okio.sink(destFile)).apply {
                                writeAll(inp)
                            }

                            out.close()

                        }

                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(2, "Wrote file " + current.entry.filename + " to " + destDir)
                        }

                        this.task!!.entry.status = STATUS_LOADED
                    }
                }
            } catch (e: Exception) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e)
                }

                this.task?.entry?.status = STATUS_FAILED
            }

            // Notify load callback handler (which can be null if tearDown of this cache instance has just been called)
            val currentHandler = handler
            // The entry travels as the message object and is handled on the project looper, so
            // dispatchLoaded, preload counting and notifications all run on one thread.
            if (this.task != null && currentHandler != null) {
                val msg = currentHandler.obtainMessage(
                        if (this.task!!.started) MSG_ENTRY_PRELOADED else MSG_ENTRY_LOADED, this.task!!
                        .entry)
                currentHandler.sendMessage(msg)
            }
        }
    }

    /**
     * Jackson reads and writes these one-letter keys in the manifest. Only status can change after
     * construction. width and height are private and keep their default 0 for every entry this
     * class creates.
     */
    class CacheEntry(
        @JsonProperty("S") // status
        var status: Int = STATUS_PENDING,
        @JsonProperty("P") // sourcePath
        val sourcePath: String,
        @JsonProperty("N") // filename (Name of the cached file)
        val filename: String? = null,
        @JsonProperty("K") // assetKind (Type of the asset: image, video...)
        val assetKind: Int,
        @JsonProperty("F") // flags (various options, e.g. uncached)
        val flags: Int = 0,
        @JsonProperty("W") // width
        private val width: Int = 0,
        @JsonProperty("H") // height
        private val height: Int = 0
    ) {
        /**
         * Compares every field, status included, so an entry's equality and hash change when its
         * status changes. The cache itself looks entries up by sourcePath and compares tasks by
         * identity, so this does not affect its own maps.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CacheEntry) return false

            return status == other.status &&
                    sourcePath == other.sourcePath &&
                    filename == other.filename &&
                    assetKind == other.assetKind &&
                    flags == other.flags &&
                    width == other.width &&
                    height == other.height
        }

        /**
         * Standard 31-multiplier combination of the same fields that equals compares, with a null
         * filename contributing 0.
         */
        override fun hashCode(): Int {
            var result = status
            result = 31 * result + sourcePath.hashCode()
            result = 31 * result + (filename?.hashCode() ?: 0)
            result = 31 * result + assetKind
            result = 31 * result + flags
            result = 31 * result + width
            result = 31 * result + height
            return result
        }

        override fun toString(): String {
            return "CacheEntry(status=$status, sourcePath=$sourcePath, filename=$filename, assetKind=$assetKind, flags=$flags, width=$width, height=$height)"
        }
    }

    /**
     * Always returns a folder in the shown body despite the nullable type. A failed mkdir is only
     * logged, and the folder is still cached and returned, so later writes into it fail in their
     * callers.
     */
    private fun resolveFolder(assetKind: Int): File? {
        // The folders are cached after being created by previous calls so we don't query the
        // filesystem each time we access a file. This method is synchronized because it can be
        // called from various worker-threads who need the directory in which these workers can
        // place their downloaded assets.
        synchronized(entries) {
            var folder = storageFolders.get(assetKind)
            if (folder != null) {
                return folder
            }

            // KIND_RAW and any unlisted kind get no name and map to storageDir itself, so
            // cacheData files sit next to the manifest.
            val name = when (assetKind) {
                KIND_IMAGE -> CacheManager.imagesFolder
                KIND_SCRIPT -> CacheManager.scriptsFolder
                KIND_SOUND -> CacheManager.soundsFolder
                KIND_VIDEO -> CacheManager.videosFolder
                KIND_FONT -> CacheManager.fontsFolder
                else -> null
            }

            folder = if (name == null) storageDir else File(storageDir, name)

            if (!folder.exists()) {
                // mkdir creates a single level; it relies on init having created storageDir.
                if (!folder.mkdir()) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(0, "FAILED creating storage folder $name at $folder")
                    }
                }
            }

            storageFolders.put(assetKind, folder)
            return folder
        }
    }

    /**
     * Builds the in-memory map from the manifest, keeping only entries that are loaded or
     * unverified and not flagged uncached, so pending and failed entries from an earlier run are
     * dropped. Loaded entries are kept without checking that their files exist; only unverified
     * ones are checked, on first use. Any read or parse error is swallowed and the cache starts
     * empty.
     */
    private fun loadManifest() {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Loading cache definition")
        }

        var obj = this.mapper

        try {
            if (obj == null) {
                obj = ObjectMapper()
                obj.registerKotlinModule()
                this.mapper = obj
            }

            val file = File(this.storageDir, MANIFEST_FILE_NAME)
            if (file.exists()) {
                // The JSON object's keys become the map keys, and these are used directly as
                // entries keys.
                val entries = obj.readValue<Map<String, CacheEntry>>(file)

                if (entries != null) {
                    val ent = this.entries

                    for ((key, value) in entries) {
                        val status = value.status
                        if (status == STATUS_LOADED || status == STATUS_UNVERIFIED) {
                            // Kotlin's infix and binds tighter than ==, so this tests whether the
                            // uncached bit is clear.
                            if (value.flags and FLAG_UNCACHED == 0) {
                                ent[key] = value
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(e)
            }
        }

    }

    /**
     * Runs on the handler looper for both loaded and failed entries; only the log reads the
     * status, so observers must check entry.status themselves.
     */
    private fun dispatchLoaded(entry: CacheEntry, preloaded: Boolean) {
        if (entry.flags and FLAG_UNCACHED == 0) {
            // Schedule save only if this entry is not merely temporary
            this.scheduleSave()
        }

        // Kinds without a dedicated name, KIND_RAW among them, are announced as "assetLoaded".
        val name = when (entry.assetKind) {
            KIND_IMAGE -> "imageLoaded"
            KIND_SCRIPT -> "scriptLoaded"
            KIND_VIDEO -> "videoLoaded"
            KIND_FONT -> "fontLoaded"
            KIND_SOUND -> "soundLoaded"
            else -> "assetLoaded"
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(
                2,
                "Cache entry loaded (status=%s preload=%b %d/%d): %s at %s, dispatching %s notification",
                if (entry.status == 2) "Loaded" else "Failed",
                preloaded,
                this.preloadProgress + 1,
                this.preloadTotal,
                entry.sourcePath,
                entry.filename,
                name
            )
        }

        // Posted whatever the outcome, with the entry as the notification object.
        NotificationCenter.postNotificationToUiThread(name, entry, null)

        // Every preloaded asset advances preloadProgress; assetsEndPreload comes when it reaches
        // preloadTotal. The HUD shows the progress only with showCacheLoad.
        if (preloaded) {
            ++this.preloadProgress
            if (showCacheLoad) {
                NotificationCenter.postNotificationToUiThread("assetsPreloadProgress", this, PooledMap.ofPairs("Caching assets...", "message", this.preloadProgress, "progress", this.preloadTotal, "progressMax"))
            }

            // Example: three downloads counted while preloading give preloadTotal 3; the third
            // preloaded result raises preloadProgress to 3 and posts assetsEndPreload once.
            if (this.preloadProgress == this.preloadTotal) {
                NotificationCenter.postNotificationToUiThread("assetsEndPreload", this.project, null)
            }
        }
    }

    /**
     * With storageName set, it returns that name inside the kind's folder without creating the
     * file. Otherwise it creates a uniquely named empty file prefixed _cached or _uncached, with
     * an extension taken from suffix or from the trimmed source path. Any exception, such as a
     * failed temp-file creation, gives null.
     */
    private fun createCacheFile(sourcePath: String,
                                storageName: String?,
                                suffix: String?,
                                uncached: Boolean, assetKind: Int
    ): File? {
        try {
            val destDir = resolveFolder(assetKind)

            if (DebugUtils.DEBUG) {
                DebugUtils.checkAssertion(destDir != null)
            }

            return if (storageName != null) {
                File(destDir, storageName)
            } else {
                if (suffix == null || suffix.isEmpty()) {
                    val end = sourcePath.length

                    // Finds the index just past the last non-whitespace character. Example: "  ab
                    // " (length 5) gives end1 = 4 and the loop below gives begin = 2, so "ab" is
                    // kept. For an all-whitespace or empty path, firstOrNull is null and end1
                    // stays at the length.
                    val end1 = (end downTo 1)
                            .firstOrNull { sourcePath[it - 1] != ' ' && sourcePath[it - 1] != '\n' && sourcePath[it - 1] != '\r' && sourcePath[it - 1] != '\t' }
                            ?: sourcePath.length

                    var begin = 0
                    while (begin < end1 &&
                        (sourcePath[begin] == ' ' ||
                                sourcePath[begin] == '\n' ||
                                sourcePath[begin] == '\r' ||
                                sourcePath[begin] == '\t')
                    ) {
                        begin += 1
                    }

                    // When begin reaches end1 (empty or all-whitespace path) this is empty, and
                    // the check below turns it into "asset".
                    val fileNameOri = if (begin < end1) sourcePath.substring(begin, end1) else ""

                    var last = Strings.normalize(fileNameOri)

                    if (last == null || last.isEmpty()) {
                        last = "asset"
                    }

                    // createTempFile creates the file at once with a random middle part, so two
                    // entries with the same source text still get distinct files.
                    File.createTempFile(if (uncached) "_uncached" else "_cached", ".$last", destDir)
                } else {
                    File.createTempFile(if (uncached) "_uncached" else "_cached", ".$suffix", destDir)
                }
            }
        } catch (e: Exception) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(e)
            }

            return null
        }

    }

    fun enqueueDownload(
        sourcePath: String,
        downloadURL: String,
        aLoadIfMissing: Boolean,
        aUncached: Boolean,
        aSuffix: String?,
        aStorageName: String?,
        aLoadPriority: Int,
        aLoadHint: Int,
        aAssetKind: Int,
        aCredentials: Map<String, String>?,
        aHeaders: Map<String, String>?
    ) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(
                2,
                "Enqueue download: sourcePath=%s\ndownloadURL=%s\nnormalizedURL=%s\nloadIfMissing=%b uncached=%b suffix=%s storageName=%s loadPriority=%d loadHint=%d assetKind=%d credentials=%s headers=%s",
                Strings.describe(sourcePath),
                Strings.describe(downloadURL),
                UrlUtils.sanitizeUrl(downloadURL),
                aLoadIfMissing,
                aUncached,
                Strings.describe(aSuffix),
                Strings.describe(aStorageName),
                aLoadPriority,
                aLoadHint,
                aAssetKind,
                if (aCredentials != null) "(hidden)" else Strings.describe(aCredentials),
                Strings.describe(aHeaders)
            )
        }

        val aSanitizedURL = UrlUtils.sanitizeUrl(downloadURL)

        if (aSanitizedURL.startsWith("file://")) {
            return
        }

        var priority: Int

        synchronized(entries) {
            var entry = entries[sourcePath]

            if (entry != null) {
                // If the file is missing, the entry is removed from the map, but the local
                // reference keeps status unverified, so none of the branches below match and
                // control falls through to create a fresh entry when aLoadIfMissing is set.
                if (entry.status == STATUS_UNVERIFIED) {
                    val path = File(resolveFolder(aAssetKind), entry.filename!!)
                    if (path.exists()) {
                        entry.status = STATUS_LOADED
                    } else {
                        entries.remove(sourcePath)
                    }
                }

                // A re-download of a loaded, non-builtin entry reuses the same entry and filename,
                // so the new response overwrites the existing file.
                if (entry.status == STATUS_LOADED) {
                    // Asset is already loaded, if we wanted an uncached copy then try to load it
                    if (!aUncached) {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(0, "-> asset is already loaded", sourcePath)
                        }

                        return
                    } else if (entry.flags and FLAG_BUILTIN != 0) {
                        // Trying to download an uncached file for a builtin entry, doesn't make
                        // any sense so return immediately.
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(0, "Trying to reload a builtin entry as uncached, ignoring.")
                        }

                        return
                    }

                    // Reset status and enqueue a new download task.
                    entry.status = STATUS_PENDING

                    DownloadTask(entry, aSanitizedURL, aCredentials, aHeaders, aLoadPriority, aLoadHint)
                            .also {
                                if (preloading) {
                                    // Count this download as part of the preload
                                    it.started = true

                                    // Only the first counted task posts assetsStartPreload, and
                                    // only when the HUD is enabled.
                                    if (++preloadTotal == 1 && showCacheLoad) {
                                        NotificationCenter.postNotificationToUiThread("assetsStartPreload", this, PooledMap.ofPairs("Caching Assets...", "message"))
                                    }
                                }

                                enqueueTask(it)
                            }

                    return
                } else if (entry.status == STATUS_FAILED) {
                    // Download of this file has failed: cancel operation
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(
                            0,
                            "Logic error: trying to enqueue download of %s whereas asset's download has already failed",
                            sourcePath
                        )
                    }

                    return
                } else if (entry.status == STATUS_PENDING) {
                    // A task already taken by a worker is no longer in the queue, so for a running
                    // download neither the hint nor the priority changes.
                    var reSort = false

                    synchronized(downloadQueue) {
                        var task: DownloadTask? = null
                        for (taskInQueue in this.downloadQueue) {
                            if (taskInQueue.entry === entry) {
                                task = taskInQueue
                                break
                            }
                        }

                        if (task != null) {
                            // Conflicting non-zero hints collapse to 0. Example: a queued hint of
                            // 1 and a request with hint 2 give 0, while a request with hint 0
                            // leaves 1 as it is.
                            if (aLoadHint != 0 && task.loadHint != aLoadHint && task.loadHint != 0) {
                                task.loadHint = 0
                            }

                            priority = task.priority

                            // Raises the queued task toward the head. Example: queued 1 and
                            // requested 2 give 2, while queued 2 and requested 2 give 3. A task
                            // already at PRIORITY_LOWEST or above the request keeps its value.
                            if (priority != PRIORITY_LOWEST && priority <= aLoadPriority) {
                                reSort = true
                                if (priority == aLoadPriority) {
                                    task.priority = priority + 1
                                } else {
                                    task.priority = aLoadPriority
                                }
                            }
                        }

                        if (reSort) {
                            // Collections.sort is stable, so tasks with equal priority keep their
                            // relative order while larger values move forward.
                            Collections.sort(this.downloadQueue, Collections.reverseOrder())
                        }
                    }

                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(2, "-> download already pending or running", sourcePath)
                    }

                    return
                }
            }

            if (aLoadIfMissing) {
                // Entry is missing: enqueue new download.

                try {
                    // Create a temporary file where the file will be stored
                    var cacheFile: File? = null
                    // A null file means creation failed; the call then ends with no entry and no
                    // notification.
                    cacheFile = createCacheFile(sourcePath, aStorageName, aSuffix, aUncached, aAssetKind)
                    if (cacheFile == null) {
                        return
                    }

                    // Create new entry with temporary file name
                    entry = CacheEntry(
                        STATUS_PENDING,
                        sourcePath,
                        cacheFile.name,
                        aAssetKind,
                        if (aUncached) FLAG_UNCACHED else 0
                    )

                    // Entries for uncached requests carry FLAG_UNCACHED, so dispatchLoaded skips
                    // the save for them and loadManifest drops them if they were written out by
                    // another save.
                    entries[sourcePath] = entry

                    this.scheduleSave()

                    // CacheEntry is created, task ready to enqueue
                    DownloadTask(entry, aSanitizedURL, aCredentials, aHeaders, aLoadPriority, aLoadHint)
                            .also {
                                if (this.preloading) {
                                    // Count this download as part of the preload
                                    it.started = true

                                    if (++this.preloadTotal == 1 && showCacheLoad) {
                                        NotificationCenter.postNotificationToUiThread("assetsStartPreload", this, PooledMap.ofPairs("Caching Assets...", "message"))
                                    }
                                }

                                this.enqueueTask(it)
                            }

                } catch (e: Exception) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.logException(e)
                    }
                }

            }
        }
    }

    /**
     * Gives the absolute path without looking at status, so it can point at a file still being
     * written or already failed; a null filename throws.
     */
    fun getEntryPath(entry: CacheEntry): String? {
        val dir = resolveFolder(entry.assetKind)

        return dir?.let { File(it, entry.filename!!).absolutePath }
    }

    /**
     * Pending entries report ok as true; only failed ones report false. "memory" is always 0.
     */
    fun getCacheInfo(): PooledMap {
        synchronized(this.entries) {
            val entryList = ArrayList<PooledMap>(this.entries.size)

            for (entry in this.entries.values) {
                entryList.add(PooledMap.ofPairs(entry.sourcePath, "name", entry.status != STATUS_FAILED, "ok"))
            }

            return PooledMap.ofPairs(entryList, "items", this.lastModified, "storage", 0,
                "memory")
        }
    }

    /**
     * True for pending and failed entries too, not only for ones with a usable file.
     */
    fun containsEntry(aSourcePath: String): Boolean {
        synchronized(this.entries) {
            return this.entries.containsKey(aSourcePath)
        }
    }

    /**
     * Called by enqueueDownload while it holds entries, so the lock order stays entries before
     * downloadQueue.
     */
    private fun enqueueTask(task: DownloadTask) {
        synchronized(downloadQueue) {
            // Insert after the tasks having a higher priority.
            val aTaskPriority = task.priority

            var i = 0
            while (i < downloadQueue.size) {
                val cacheTask = downloadQueue[i]
                // Stops at the first task whose priority is not larger, so a new task goes ahead
                // of existing tasks with equal priority. Example: queue priorities [3, 2, 2, 0]
                // plus a new 2 give [3, 2(new), 2, 2, 0].
                if (cacheTask.priority <= aTaskPriority) {
                    break
                }

                ++i
            }

            downloadQueue.add(i, task)
        }

        // One runnable is submitted per enqueued task; it takes the head of the queue when it runs.
        executor.execute(DownloadRunnable())
    }

    /**
     * Only a queued task is dropped; a download already running continues and its worker still
     * posts a result for the removed entry.
     */
    fun removeEntry(aSourcePath: String) {
        // Remove pending download if exists
        synchronized(downloadQueue) {
            for (task in downloadQueue) {
                if (task.entry.sourcePath == aSourcePath) {
                    // Removing while iterating works here only because the loop breaks immediately
                    // afterward.
                    downloadQueue.remove(task)

                    break
                }
            }
        }

        synchronized(entries) {
            val entry = entries.remove(aSourcePath)

            entry?.let { localEntry ->
                localEntry.filename?.let {
                    // A filename starting with the separator is treated as a builtin absolute path
                    // and left on disk.
                    if (!it.startsWith(File.separator)) {
                        resolveFolder(localEntry.assetKind)?.let { destFolder ->
                            val file = File(destFolder, it)
                            if (!file.delete() && DebugUtils.DEBUG) {
                                DebugUtils.logger.log(0, "Failed deleting cached file at path $it")
                            }
                        }
                    } else if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(0, "Error: trying to remove cached data pointing to a built-in asset")
                    }
                }

                // The save is scheduled only when an entry was actually removed.
                this.scheduleSave()
            }
        }
    }

    /**
     * Writes the whole entries map, pending, failed and uncached entries included, over the
     * previous file; loadManifest filters those out when reading. Write errors are only logged.
     */
    fun saveManifest() {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(project.isEnabled)

            DebugUtils.logger.log(0, "Saving cache definition")
        }

        synchronized(entries) {
            var obj = this.mapper

            if (obj == null) {
                obj = ObjectMapper()
                obj.registerKotlinModule()
                this.mapper = obj
            }

            val file = File(this.storageDir, MANIFEST_FILE_NAME)

            try {
                val entries = Strings.toJson(this.entries, obj)

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Writing assets cache manifest at ${file.absolutePath}:\n$entries")
                }

                val stream = FileOutputStream(file, false)

                // The JSON text is encoded as UTF-8, matching how Jackson reads the file in
                // loadManifest.
                val charset = Charset.forName("utf-8")

                stream.write(entries.toByteArray(charset))
                stream.close()
            } catch (e: Exception) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e)
                }
            }
        }

        // Dropping the queued save here keeps a direct call from being followed by a duplicate
        // delayed write.
        this.handler?.removeMessages(MSG_SAVE_MANIFEST)
    }

    /**
     * Manifest save is delayed so that when we're rapidly adding several cache entries to the
     * manifest we don't write it several times in a row
     */
    fun scheduleSave() {
        val handler = this.handler
        if (handler != null && !handler.hasMessages(MSG_SAVE_MANIFEST)) {
            this.handler?.sendMessageDelayed(this.handler!!.obtainMessage(MSG_SAVE_MANIFEST), 10000)
        }
    }

    fun startPreload() {
        this.preloading = true
    }

    /**
     * Tasks already marked started still count toward preloadProgress when they finish.
     */
    fun stopPreload() {
        this.preloading = false
    }

    /**
     * The downloadQueue is cleared first so that already-submitted runnables find nothing and
     * return. shutdownNow then interrupts running threads, and entries are cleared without a final
     * save, so the manifest keeps its last written state. Once the handler is null, any worker
     * that finishes afterward posts nothing.
     */
    fun tearDown() {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Tearing down " + AssetsCache::class.java.name + " for project " + this.project.projectName)
        }

        synchronized(this.downloadQueue) {
            this.downloadQueue.clear()
        }

        this.taskQueue.clear()

        this.executor.shutdownNow()

        this.handler?.removeMessages(MSG_SAVE_MANIFEST)

        synchronized(this.entries) {
            this.entries.clear()
        }

        this.handler = null
    }

    /**
     * Registers a file that is already present as loaded, storing aStoragePath as its filename
     * relative to the kind's folder. A second call for the same source path changes nothing and is
     * only logged.
     */
    fun addEntry(aSourcePath: String, aStoragePath: String, assetKind: Int) {
        synchronized(entries) {
            if (!entries.containsKey(aSourcePath)) {
                entries[aSourcePath] = CacheEntry(STATUS_LOADED, aSourcePath, aStoragePath, assetKind)
                this.scheduleSave()
                return
            }

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(
                    0,
                    "Error: trying to add a cache entry that already exists (sourcePath=%s, storagePath=%s)",
                    aSourcePath,
                    aStoragePath
                )
            }
        }
    }

    /**
     * Replaces any existing entry: removeEntry deletes the old file, then a new _cached file is
     * written in storageDir and registered as loaded. Empty data still produces an empty
     * registered file.
     */
    fun cacheData(sourcePath: String, data: ByteArray) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Cache data (" + data.size + " bytes), sourcePath=" + sourcePath)
        }

        removeEntry(sourcePath)

        val file = createCacheFile(sourcePath, null, null, false, KIND_RAW)
        if (file != null) {
            try {
                val stream = FileOutputStream(file, false)
                if (data.isNotEmpty()) {
                    stream.write(data)
                }
                stream.close()

                addEntry(sourcePath, file.name, KIND_RAW)
            } catch (e: Exception) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e)
                }
            }
        }
    }

    /**
     * Returns a file only for loaded entries, with unverified ones checked on disk and either
     * promoted or dropped. Failed entries return null, and pending ones return null while their
     * queued download is moved up.
     */
    fun getCachedFile(aSourcePath: String): File? {
        synchronized(entries) {
            val entry = entries[aSourcePath] ?: return null

            if (entry.filename != null) {
                val folder = resolveFolder(entry.assetKind) ?: return null
                val file = File(folder, entry.filename)

                if (entry.status == STATUS_UNVERIFIED) {
                    if (!file.exists()) {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(0, "First access to " + entry.filename + " retrieved from cache manifest: file is missing, removing from cache entries")
                        }

                        entries.remove(aSourcePath)
                        return null
                    }

                    entry.status = STATUS_LOADED
                }

                if (entry.status == STATUS_LOADED) {
                    return file
                }
            }

            if (entry.status != STATUS_PENDING) {
                return null
            }

            // Requested while still pending: raise the priority of its download
            synchronized(downloadQueue) {
                for (task in downloadQueue) {
                    if (task.entry !== entry) {
                        continue
                    }

                    // Each call raises the priority by one, capped at PRIORITY_LOWEST. Example: a
                    // pending task at 1 polled twice reaches 3 and stays there. The queue is not
                    // re-sorted, so the task's position only changes at the next sort or
                    // insertion.
                    if (task.priority < PRIORITY_LOWEST) {
                        task.priority = task.priority + 1
                    }

                    break
                }
            }

            return null
        }
    }

    /**
     * Delivers load notifications and delayed manifest saves on the project handler's looper,
     * holding the cache only through a weak reference.
     */
    class CacheHandler constructor(cache: AssetsCache, project: Project) : Handler(project.handler.looper) {
        private val cacheRef: WeakReference<AssetsCache> = WeakReference(cache)

        override fun handleMessage(msg: Message) {
            // Once the cache has been garbage-collected, pending messages are ignored.
            val cache = cacheRef.get() ?: return

            when (msg.what) {
                MSG_ENTRY_LOADED -> cache.dispatchLoaded(msg.obj as CacheEntry, false)
                MSG_ENTRY_PRELOADED -> cache.dispatchLoaded(msg.obj as CacheEntry, true)
                MSG_SAVE_MANIFEST -> cache.saveManifest()
            }
        }
    }

    init {
        val dir = this.storageDir

        if (!dir.exists() && !dir.mkdir()) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "FAILED creating directory for image cache at %s", dir)
            }
        }

        this.preloadTotal = 0
        // Core and maximum sizes are equal, and with the unbounded taskQueue no more than
        // maxParallelTransfers threads run. The 10-second keep-alive does not apply to core
        // threads, and a size of 0 or less makes the constructor throw IllegalArgumentException.
        this.executor = ThreadPoolExecutor(maxParallelTransfers, maxParallelTransfers, 10, TimeUnit.SECONDS, this.taskQueue)

        // Called last, so entries is filled before any public method can be used.
        this.loadManifest()
    }

    /**
     * The status and flag values are stored as numbers in the manifest ("S" and "F"), so changing
     * them changes how existing manifests are read.
     */
    companion object {
        private const val MSG_SAVE_MANIFEST = 2

        /**
         * The manifest file inside storageDir, written by saveManifest and read once by
         * loadManifest.
         */
        val MANIFEST_FILE_NAME = "assets_v2.json"

        val KIND_IMAGE = 0
        val KIND_SCRIPT = 3
        private const val KIND_FONT = 5
        val PRIORITY_HIGHEST = 0
        val PRIORITY_HIGH = 1
        val PRIORITY_NORMAL = 2
        /**
         * The largest priority value used: getCachedFile caps increments here, and enqueueDownload
         * does not raise a task that already has it.
         */
        private const val PRIORITY_LOWEST = 3

        /**
         * Flag marking a builtin asset entry
         */
        private const val FLAG_BUILTIN = 0x02
        private const val MSG_ENTRY_LOADED = 1
        private const val MSG_ENTRY_PRELOADED = 3
        val STATUS_PENDING = 1
        private const val FLAG_UNCACHED = 0x01
        val KIND_VIDEO = 1
        val KIND_SOUND = 2
        private const val KIND_RAW = 4
        val STATUS_FAILED = 3
        val STATUS_LOADED = 2
        /**
         * Status given to manifest entries whose file has not been checked yet; the first lookup
         * either promotes the entry to loaded or removes it.
         */
        private const val STATUS_UNVERIFIED = 0
    }
}
