package com.braririx.iviewercore.util;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest
{
	@Test
	public void requestsCarryTheAgentAndTheUrlsCredentials() throws Exception
	{
		List<String> seen = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent")
					+ " " + authorization);
			if (authorization == null)
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"x\"");
			exchange.sendResponseHeaders(authorization == null ? 401 : 204, -1);
			exchange.close();
		});
		server.start();
		try
		{
			Pair<OkHttpClient, Request.Builder> request = UrlUtils.createRequestFromUrl(new OkHttpClient(),
					"http://admin:1234@127.0.0.1:" + server.getAddress().getPort() + "/dir/my file.xml");
			try (Response response = request.first.newCall(request.second.build()).execute())
			{
				assertEquals(204, response.code());
			}
			assertEquals(List.of("GET /dir/my%20file.xml braririx-android null", "GET /dir/my%20file.xml braririx-android Basic YWRtaW46MTIzNA=="), seen);
		}
		finally
		{
			server.stop(0);
		}
	}
}
