package com.braririx.iviewercore.view;

import static org.junit.Assert.assertNotNull;

import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.ProjectTest;
import com.braririx.iviewercore.util.PooledMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoElementViewTest
{
	@Test
	public void thePlayTriggerRequestsAnEndedMjpegStreamAgain() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			// Each request is answered with an end to the stream.
			LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
			Thread thread = new Thread(() -> {
				while (!server.isClosed())
					try (Socket client = server.accept())
					{
						requests.add(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1)).readLine());
						client.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					}
					catch (Exception ended)
					{
					}
			});
			thread.start();
			Project project = ViewerLauncher.start(ProjectTest.gui("video.xml", server.getLocalPort()).getPath()).get().getDisplayController();
			assertNotNull(requests.poll(10, TimeUnit.SECONDS));
			ViewerLauncher.idle(300);

			project.applyJoinUpdate(PooledMap.ofPairs("d41", "key", "1", "value"));
			ViewerLauncher.idle(100);
			assertNotNull(requests.poll(10, TimeUnit.SECONDS));
		}
	}
}
