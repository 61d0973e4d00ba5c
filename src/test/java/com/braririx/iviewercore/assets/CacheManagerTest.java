/*
 * Exercises CacheManager through successive instances on one application. It covers cache
 * identifiers per GUI URL, a built-in GUI whose recorded file is dropped when the stored app
 * version differs, and the discard_caches preference, which empties the cache root when the next
 * manager is made. Each new CacheManager reads the manifests and preferences left by the one
 * before, so the order of steps matters.
 */
package com.braririx.iviewercore.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest
{
	@Test
	public void keepsAFolderPerGuiReloadsBuiltinGuisOnNewVersionsAndDiscardsOnRequest() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		CacheManager caches = new CacheManager(context);
		// The same URL gives the same folder identifier, and a different URL gives a different
		// one.
		String remote = caches.getCacheIdentifier("http://127.0.0.1/gui.xml", null);
		assertEquals(remote, caches.getCacheIdentifier("http://127.0.0.1/gui.xml", null));
		assertNotEquals(remote, caches.getCacheIdentifier("http://127.0.0.1/other.xml", null));

		String builtin = caches.getCacheIdentifier("res:2131427330", null);
		File gui = new File(caches.getCachePath(builtin), CacheManager.guiFileName);
		assertTrue(gui.createNewFile());
		// setGuiFile records the file and its base URL in the folder's manifest.json, which also
		// holds an appVersion field.
		caches.setGuiFile(builtin, gui.getAbsolutePath(), "file:/base/");
		File manifest = new File(caches.getCachePath(builtin), "manifest.json");
		String json = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
		// Putting "0." in front of the stored appVersion makes it differ from the running app's
		// version without knowing that version.
		Files.write(manifest.toPath(), json.replace("\"appVersion\":\"", "\"appVersion\":\"0.").getBytes(StandardCharsets.UTF_8));

		// The new manager keeps the same identifier for the built-in GUI but no longer has a base
		// URL for it, since the manifest was written by another version.
		caches = new CacheManager(context);
		assertEquals(builtin, caches.getCacheIdentifier("res:2131427330", null));
		assertNull(caches.getGuiBaseURL(builtin));

		// discard_caches is read when a CacheManager is constructed.
		context.getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE).edit().putBoolean("discard_caches", true).commit();
		caches = new CacheManager(context);
		// The remote GUI's folder under the cache root is gone.
		assertFalse(new File(caches.getCacheRoot(), remote).exists());
		// Reading with default true shows the flag was written back as false, so the discard
		// happens only once.
		assertFalse(context.getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE).getBoolean("discard_caches", true));
	}
}
