/*
 * Accepts connections on a daemon thread and gives each one its own daemon thread, which parses
 * the request line, query string and headers and then routes the request. A WebSocket upgrade goes
 * to the RouteHandler's session. Any other request goes first to the SignalHandler, and the
 * RouteHandler's file path is the fallback. Both handlers are volatile and read once per request,
 * so they can be swapped while the server runs. Plain responses carry Content-Length and
 * Connection: close, and the socket is closed after each one; stop() closes the listening socket,
 * which ends the accept loop.
 */
package com.braririx.iviewercore.monitor;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Properties;

/**
 * A small HTTP server on java.net sockets, one thread per connection: the RPC signal long-poll
 * (/sig/...), files below a document root (the remote debugger), and WebSocket sessions (/rpc,
 * /rtm), which run their SessionHandler on the connection's own thread. Without a document root
 * it listens on the loopback address only.
 */
public class HttpServer
{
	/**
	 * serve calls only one of these methods per request, chosen by whether the headers ask for a
	 * WebSocket upgrade.
	 */
	public interface RouteHandler
	{
		/** The file for a request, as a path under the document root, or null for 404. */
		String routeForURI(String uri, String method, Properties params, Properties headers);

		/** The session for a WebSocket upgrade, or null to refuse it. */
		SessionHandler createSocketSession(Socket socket, String uri, String method, Properties headers,
				Properties parms, Properties files);
	}

	/**
	 * Consulted before the RouteHandler for every non-upgrade request, so a signal URI never
	 * reaches file routing.
	 */
	public interface SignalHandler
	{
		/** A response for a signal request, or null when the request is not a signal. */
		HttpResponse routeSignal(String uri, String method, Properties params, Properties headers);
	}

	/**
	 * A complete reply that respond writes in one go; status holds both the code and the reason
	 * text, e.g. "404 Not Found".
	 */
	public static class HttpResponse
	{
		public final String status;
		public final String mimeType;
		public final byte[] body;

		public HttpResponse(String status, String mimeType, String body)
		{
			this(status, mimeType, body.getBytes(Strings.CHARSET));
		}

		/**
		 * Takes raw bytes, so fileResponse can return file contents without converting them to
		 * text.
		 */
		HttpResponse(String status, String mimeType, byte[] body)
		{
			this.status = status;
			this.mimeType = mimeType;
			this.body = body;
		}
	}

	private final ServerSocket serverSocket;
	private final File docRoot;
	/**
	 * Volatile so that a handler set on another thread is seen by connection threads that start
	 * later.
	 */
	private volatile RouteHandler routeHandler;
	private volatile SignalHandler signalHandler;

	public HttpServer(int port, File docRoot, RouteHandler routeHandler, SignalHandler signalHandler) throws IOException
	{
		this.docRoot = docRoot;
		this.routeHandler = routeHandler;
		this.signalHandler = signalHandler;
		serverSocket = new ServerSocket();
		// Set before bind, because the option only affects a later bind.
		serverSocket.setReuseAddress(false);
		// Port 0 lets the system pick a free port, which getPort then reports.
		serverSocket.bind(docRoot == null ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port) : new InetSocketAddress(port));
		Thread accept = new Thread(this::acceptLoop, "HttpServer " + port);
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public String getAddress()
	{
		return serverSocket.getInetAddress().getHostAddress() + ":" + getPort();
	}

	public void setRouteHandler(RouteHandler routeHandler)
	{
		this.routeHandler = routeHandler;
	}

	public void setSignalHandler(SignalHandler signalHandler)
	{
		this.signalHandler = signalHandler;
	}

	/**
	 * Only the listening socket is closed; connections already being served keep running on their
	 * own threads.
	 */
	public void stop()
	{
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			if (DebugUtils.DEBUG)
				DebugUtils.logger.logException(e);
		}
	}

	private void acceptLoop()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket socket = serverSocket.accept();
				Thread connection = new Thread(() -> serve(socket), "HttpServer connection");
				connection.setDaemon(true);
				connection.start();
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket)
	{
		try
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			// A request line such as "GET /a?x=1 HTTP/1.1" splits into method, URI and version; an
			// empty line or end of stream yields one element, and the connection is dropped.
			String[] requestLine = readLine(in).split(" ");
			if (requestLine.length < 2)
			{
				socket.close();
				return;
			}
			String method = requestLine[0];
			String uri = requestLine[1];
			Properties params = new Properties();
			Properties headers = new Properties();
			// The query is split off before the path is decoded, so an encoded %3F in the path is
			// not taken as the split point. For "/f?a=1&b=x%20y" this gives a=1, b="x y" and uri
			// "/f". Pairs without '=' or with an empty name are dropped, and a repeated name keeps
			// its last value.
			int query = uri.indexOf('?');
			if (query >= 0)
			{
				for (String pair : uri.substring(query + 1).split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
						params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
				uri = uri.substring(0, query);
			}
			uri = URLDecoder.decode(uri, "UTF-8");
			// Header names are lowercased, so handlers must look them up in lowercase. The loop
			// also ends at end of stream, because readLine then returns "".
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
			{
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}

			// Reading the handler once into a local keeps one request on a single handler even if
			// setRouteHandler runs concurrently.
			RouteHandler routes = routeHandler;
			if (SessionHandler.isUpgradeRequest(headers))
			{
				// The session runs on this thread and owns the socket from here on; this method
				// does not close it after serve returns.
				SessionHandler session = routes == null ? null : routes.createSocketSession(socket, uri, method, headers, params, new Properties());
				if (session == null)
					respond(socket, new HttpResponse("404 Not Found", "text/plain", "No such session"));
				else
					session.serve(headers);
				return;
			}

			SignalHandler signals = signalHandler;
			HttpResponse response = signals == null ? null : signals.routeSignal(uri, method, params, headers);
			if (response == null)
				response = fileResponse(routes == null ? null : routes.routeForURI(uri, method, params, headers));
			respond(socket, response);
		}
		catch (IOException | RuntimeException e)
		{
			if (DebugUtils.DEBUG)
				DebugUtils.logger.logException(e);
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	private HttpResponse fileResponse(String path) throws IOException
	{
		File file = path == null || docRoot == null ? null : new File(docRoot, path);
		// The canonical file must lie under the canonical root. With root /srv/www, the path
		// "../x" resolves to /srv/x and gets a 404. The appended separator stops /srv/wwwx from
		// passing as a prefix match.
		if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(docRoot.getCanonicalPath() + File.separator))
			return new HttpResponse("404 Not Found", "text/plain", "Not found");
		// The buffer is pre-sized to the file length so it does not have to grow while the file is
		// read.
		ByteArrayOutputStream data = new ByteArrayOutputStream((int) file.length());
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) > 0; )
				data.write(buffer, 0, n);
		}
		String name = file.getName().toLowerCase(Locale.US);
		// The name is lowercased first, so "INDEX.HTM" is served as text/html.
		String mime = name.endsWith(".html") || name.endsWith(".htm") ? "text/html" : name.endsWith(".js") ? "application/javascript"
				: name.endsWith(".css") ? "text/css" : name.endsWith(".png") ? "image/png" : name.endsWith(".json") ? "application/json"
				: "application/octet-stream";
		return new HttpResponse("200 OK", mime, data.toByteArray());
	}

	private static void respond(Socket socket, HttpResponse response) throws IOException
	{
		OutputStream out = socket.getOutputStream();
		// Content-Length is counted in body bytes, not characters, and with Connection: close each
		// connection carries exactly one request.
		String head = "HTTP/1.1 " + response.status + "\r\nContent-Type: " + response.mimeType + "\r\nContent-Length: "
				+ response.body.length + "\r\nAccess-Control-Allow-Origin: *\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(Strings.CHARSET));
		out.write(response.body);
		out.flush();
		socket.close();
	}

	/**
	 * Reads one byte at a time up to LF and drops CR, so "Host: x\r\n" gives "Host: x". Each byte
	 * becomes one char, and at end of stream it returns whatever was read, which may be "".
	 */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n'; )
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}
}
