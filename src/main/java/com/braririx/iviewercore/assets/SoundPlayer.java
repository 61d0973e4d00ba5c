/*
 * Plays the sounds held in the project's sound map through a SoundPool of at most three streams.
 * Requests come in through onEvent or playResource. Both go to load, which does one of three
 * things: plays an already loaded sample, loads a raw resource, or resolves a source path through
 * the assets cache and queues a download when the file is not local. Loading is asynchronous: load
 * sets "#playnow" and stores "#soundID", and onLoadComplete later matches that ID, records
 * "#canPlay" and calls play. Per-sound state lives in each PooledMap under "#" keys, and the
 * shared map is locked while it is looked up or iterated. When the page is not enabled, the work
 * is posted to the page's Handler instead of running directly.
 */
package com.braririx.iviewercore.assets;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Listens for load completion on its own pool, so that loads started in load() end in
 * onLoadComplete.
 */
public class SoundPlayer implements SoundPool.OnLoadCompleteListener {

    /**
     * Set to null by release(); setEnabled checks for null before stopping streams.
     */
    private SoundPool soundPool;
    private final AudioManager audioManager;
    /**
     * Starts false, so onEvent ignores every event until setEnabled(true) is called.
     */
    private boolean enabled;
    /**
     * Cleared by release(); onEvent, playResource and onLoadComplete return early when it is null.
     */
    private Project page;


    /**
     * The SoundPool arguments are the maximum number of streams, the stream type and the
     * sample-rate converter quality. The AudioManager is fetched once here so that play() can
     * scale the volume.
     */
    public SoundPlayer(Project page) {
        this.page = page;
        soundPool = new SoundPool (
                3, // at most three sounds at the same time
                AudioManager.STREAM_MUSIC,
                0);
        soundPool.setOnLoadCompleteListener(this);
        audioManager = (AudioManager) page.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Picks what to do from what the entry already holds. A stored "#soundID" plays at once, a
     * "#resourceID" is loaded from app resources, and otherwise "#sourcePath" is resolved to a
     * file. Loading only queues work; playback starts in onLoadComplete.
     */
    private void load(final PooledMap sound) {
        // Entries are playable by default; only a failed load marks them false, which turns every
        // later request into a no-op.
        if (!sound.getBooleanOrDefault("#canPlay", true)) {
            return; // sound cannot be played
        }

        // A stored sound ID means the pool already has this sample, so it is played without
        // loading it again.
        if (sound.containsKey("#soundID")) {
            play(sound);
            return;
        }
        if (sound.containsKey("#resourceID")) {
            try {
                // "#playnow" is set before the load call so that onLoadComplete knows to start
                // playback once the sample is ready.
                sound.put("#playnow", true);
                int soundID = soundPool.load(page.getContext(), sound.getIntOrDefault("#resourceID", 0),1);
                // A zero ID is not stored, so the next request comes through this branch again and
                // retries the load.
                if (soundID != 0) {
                    // the sound get loaded here and will set "#canPlay"=true and start playing in onLoadComplete()
                    sound.put("#soundID", soundID);
                }
            } catch (Exception e) {
                if (DEBUG)
                    logger.logException(e);
                sound.put("#canPlay", false);
            }
            return;
        }

        // determine sound file location
        AssetsCache cache = page.getAssetsCache();
        String path = sound.getStringOrDefault("#sourcePath", "");
        // With no path there is nothing to load, so the entry is disabled rather than retried.
        if (path.isEmpty()) {
            sound.put("#canPlay", false);
            return;
        }

        // A copy that is already cached is used first; only a cache miss resolves the path to a
        // URL.
        File cachedFile = cache.getCachedFile(path);
        if (cachedFile == null) {
            String url = page.resolveAssetUrl(path);
            // An empty URL leaves the entry unchanged, so a later request can try again.
            if (url.isEmpty())
                return;
            // Remote URLs, and local ones that are not yet cached, are handed to the download
            // queue; nothing plays on this request.
            if (!url.startsWith("file://")) {
                // url can be remote, or local but not yet cached: enqueue download
                cache.enqueueDownload(path, url, true, false, Strings.fileName(path), null,
                        AssetsCache.Companion.getPRIORITY_NORMAL(), 0, AssetsCache.Companion.getKIND_SOUND(), null, null);
                return;
            } else {
                if (url.length() == 7) // file://?
                    return;
                try {
                    cachedFile = new File(url.substring(7));
                    if (!cachedFile.exists() || cachedFile.isDirectory())
                        cachedFile = null;
                } catch (Exception ex) {
                    if (DEBUG)
                        logger.logException(ex);
                }
            }
        }

        // Same deferred load as the resource branch, but from an absolute file path.
        if (cachedFile != null) {
            // load the sound

            try {
                sound.put("#playnow", true);
                int soundID = soundPool.load(cachedFile.getAbsolutePath(), 1);
                if (soundID != 0) {
                    // the sound get loaded here and will set "#canPlay"=true and start playing in onLoadComplete()
                    sound.put("#soundID", soundID);
                }
            } catch (Exception e) {
                if (DEBUG)
                    logger.logException(e);
                sound.put("#canPlay", false);
            }
        }
    }

    /**
     * Looks up the sound named by s with its first character dropped, then parses v as an integer.
     * A nonzero value plays the sound. Zero or null stops it only when the entry has "releasestop"
     * set, and otherwise does nothing.
     */
    public void onEvent(String s, String v) {
        if (!enabled || page == null)
            return;

        Map<String, PooledMap> states = page.getSounds();
        boolean play;
        final PooledMap sound;
        // Only the lookup is locked; the entry is then used outside the lock.
        synchronized (states) {
            sound = states.get(s.substring(1));
        }
        if (sound == null)
            return;
        play = v != null && Strings.toInt(v) != 0;

         // When the page is not enabled, the work is posted to its Handler; if there is no
         // handler, the event is dropped.
         if (!page.isEnabled()) {
            Handler handler = page.getHandler();
            if (handler != null) {
                final boolean fplay = play;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted task checks page again because release() may have run before
                        // the task was executed.
                        if (page == null)
                            return;
                        if (fplay)
                            SoundPlayer.this.load(sound);
                        else {
                            if (sound.getBooleanOrDefault("releasestop", false))
                                SoundPlayer.this.stop(sound);
                        }
                    }
                });
            }
        } else {
            if (play)
                load(sound);
            else {
                if (sound.getBooleanOrDefault("releasestop", false))
                    stop(sound);
            }
        }
    }

    /**
     * Stops the entry's current stream, if any, and forgets it; -1 stands for "no stream".
     */
    private void stop(PooledMap sound) {
        int streamID = sound.getIntOrDefault("#streamID", -1);
        if (streamID != -1) {
            if (DEBUG)
                logger.log(1, "Sound had been played before or still playing (streamID=%d), stopping it first", streamID);
            soundPool.stop(streamID);
            sound.remove("#streamID");
        }
    }

    /**
     * Plays the sample once (loop 0) at normal rate and priority 1. Any earlier stream of the same
     * entry is stopped first so that a restart does not overlap it.
     */
    private void play(PooledMap sound) {
        int soundID = sound.getIntOrDefault("#soundID", 0);
        if (DEBUG) {
            DebugUtils.checkAssertion(soundID != 0);
            logger.log(0, "Play sound %s (sound ID=%d)", sound.getString("#sourcePath"), soundID);
        }

        int streamID = sound.getIntOrDefault("#streamID",-1);
        if (streamID != -1) {
            if (DEBUG)
                logger.log(1, "Sound had been played before or still playing (streamID=%d), stopping it first", streamID);
            soundPool.stop(streamID);
            sound.remove("#streamID");
        }

        // A zero maximum would cause a division by zero, so nothing plays. Otherwise both channels
        // get current over maximum: for example, volume 7 with a maximum of 15 gives about 0.47.
        float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxVolume == 0) {
            return; // maximum stream volume is zero
        }
        float volLeft = ((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / maxVolume;
        float volRight = volLeft;
        int priority = 1;
        int loop = 0;   // 0-no loop, -1=loop forever
        float rate = 1.0f; // playback rate (0.5-2.0)
        streamID = soundPool.play(soundID, volLeft, volRight, priority, loop, rate);
        // SoundPool.play returns 0 on failure, so only a real stream ID is stored, where stop()
        // and setEnabled can find it.
        if (streamID != 0) {
            if (DEBUG)
                logger.log(0, "Started playing sound %s (streamID=%d)", sound.getString("#sourcePath"), streamID);
            sound.put("#streamID", streamID);
        } else {
            if (DEBUG)
                logger.log(0, "Failed starting playing sound %s", sound.getString("#sourcePath"));
        }
    }

    /**
     * Builds a snapshot list with one map per sound, holding the source path under "name" and the
     * "#canPlay" flag under "ok". The pairs are passed value first, then key.
     */
    public List<PooledMap> getStates() {
        Map<String, PooledMap> states = page.getSounds();
        synchronized (states) {
            List<PooledMap> list = new ArrayList<>(states.size());
            for (PooledMap sound : states.values()) {
                list.add(PooledMap.ofPairs(
                        sound.get("#sourcePath"), "name",
                        sound.get("#canPlay"), "ok"
                ));
            }
            return list;
        }
    }

    /**
     * Loads and plays the first entry whose "#resourceID" equals the argument. Unlike onEvent, it
     * does not check the enabled flag. Because 0 is the default, an argument of 0 also matches the
     * first entry that has no resource ID.
     */
    public void playResource(int resourceID) {
        if (page == null)
            return;
        Map<String, PooledMap> states = page.getSounds();
        synchronized (states) {
            for (final PooledMap sound : states.values()) {
                if (sound.getIntOrDefault("#resourceID", 0) == resourceID) {
                    if (!page.isEnabled()) {
                        Handler handler = page.getHandler();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    load(sound);
                                }
                            });
                        }
                    } else {
                        load(sound);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Disabling stops every tracked stream and clears its ID. Enabling only lets onEvent through
     * again; nothing that was stopped restarts.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled && soundPool != null) {
            Map<String, PooledMap> states = page.getSounds();
            synchronized (states) {
                for (PooledMap sound : states.values()) {
                    // Reading the raw value as Integer lets a missing ID show up as null instead
                    // of a default.
                    Integer streamID = (Integer)sound.get("#streamID");
                    if (streamID != null) {
                        soundPool.stop(streamID);
                        sound.remove("#streamID");
                    }
                }
            }
        }
    }

    /**
     * Frees the pool and drops the page; afterwards the page checks make onEvent, playResource and
     * onLoadComplete return at once.
     */
    public void release() {
        soundPool.release();
        soundPool = null;
        page = null;
    }

    /**
     * SoundPool calls this when a load finishes, with status 0 meaning success. While the page is
     * not enabled, the method re-posts itself to the Handler, so it keeps retrying until the page
     * is enabled. It then finds the entry holding this sound ID, reports any failure to the page,
     * records "#canPlay", and plays only if load() had set "#playnow".
     */
    @Override
    public void onLoadComplete(final SoundPool soundPool, final int soundID, final int status) {
        if (page == null)
            return;

        if (!page.isEnabled()) {
            Handler handler = page.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadComplete(soundPool, soundID, status);
                    }
                });
            }
            return;
        }

        Map<String, PooledMap> states = page.getSounds();
        synchronized (states) {
            for (PooledMap sound : states.values()) {
                if (sound.getIntOrDefault("#soundID", 0) == soundID) {
                    if (status != 0) {
                        page.soundLoadFailed();
                    }
                    sound.put("#canPlay", status == 0);
                    // "#playnow" is removed before playing so that a later completion for the same
                    // ID does not start the sound again.
                    if (status == 0 && sound.get("#playnow") != null) {
                        sound.remove("#playnow");
                        play(sound);
                    }
                    // Only the first entry holding this sound ID is updated.
                    return;
                }
            }
        }
    }

}
