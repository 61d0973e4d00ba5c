/*
 * Checks that an image whose URL in the GUI carries credentials is fetched with HTTP basic
 * authentication while the project preloads, and is kept in the assets cache so later loads make
 * no request. A local HttpServer challenges requests that lack an Authorization header and records
 * the header of each authorized one. The GUI template gets the server's URL filled in, and the
 * viewer is started on it with preloading switched on in the app's preferences.
 */
package com.braririx.iviewercore.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.element.Project;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AssetsCacheTest
{
	@Test
	public void preloadsABasicAuthImageIntoTheCacheBeforeTheGuiShows() throws Exception
	{
		byte[] image;
		try (InputStream in = getClass().getResourceAsStream("/gui/dot.png"))
		{
			image = in.readAllBytes();
		}
		List<String> authorizations = new CopyOnWriteArrayList<>();
		// Port 0 picks a free port on the loopback address; a backlog of 0 takes the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// A request without credentials gets a 401 with a Basic challenge; only requests that
			// carry credentials are served and recorded.
			if (authorization == null)
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"assets\"");
				exchange.sendResponseHeaders(401, -1);
			}
			else
			{
				authorizations.add(authorization);
				exchange.sendResponseHeaders(200, image.length);
				exchange.getResponseBody().write(image);
			}
			// close() ends the exchange on both branches; the 401 is sent with length -1, meaning
			// no body.
			exchange.close();
		});
		server.start();
		try
		{
			Context context = RuntimeEnvironment.getApplication();
			// commit() writes at once, so preloading is on before the project reads its settings
			// at start.
			context.getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE).edit().putBoolean("preload", true).commit();
			// User and password sit in the URL's user info; the same string is the key the cache
			// is queried with below.
			String url = "http://user:pw@127.0.0.1:" + server.getAddress().getPort() + "/dot.png";
			File gui = File.createTempFile("assets", ".xml");
			try (InputStream in = getClass().getResourceAsStream("/gui/assets.xml"))
			{
				// The template's $URL$ marker is replaced with the live URL, and the result goes
				// to a temp file that the viewer opens as a path.
				Files.write(gui.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("$URL$", url).getBytes(StandardCharsets.UTF_8));
			}
			Project project = ViewerLauncher.start(gui.getPath()).get().getDisplayController();
			// Preloading runs off the main thread, so up to 100 pumps of 50 ms, about 5 s, wait
			// for it to complete.
			for (int i = 0; i < 100 && !project.isPreloadingComplete(); i++)
				ViewerLauncher.idle(50);

			assertTrue(project.isPreloadingComplete());
			// Exactly one authorized request reached the server, with the Basic header for the
			// URL's credentials.
			assertEquals(List.of("Basic dXNlcjpwdw=="), authorizations);
			assertNotNull(project.getAssetsCache().getCachedFile(url));
			// Loading the bitmap afterwards adds no request, so the count stays at one and the
			// image came from the cache.
			assertNotNull(project.loadBitmap(url, true, null, 0, 0));
			assertEquals(1, authorizations.size());
		}
		finally
		{
			// stop(0) shuts the server at once, even when an assert has failed.
			server.stop(0);
		}
	}
}
