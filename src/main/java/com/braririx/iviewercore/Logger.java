/*
 * Formats each message, indents it by level and writes it to the platform log under a category
 * tag. Once connect() has opened a socket stream, each line is also written there. Every public
 * method funnels into write(), which applies the verbose filter, formats with the US locale and
 * falls back to the raw text if formatting fails. Stack traces and byte dumps are passed as a
 * single %s argument, so their text is never read as a format string.
 */
package com.braririx.iviewercore;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Locale;

/**
 * The debug logger (DebugUtils.logger), created only when DebugUtils.DEBUG is true. Lines go to
 * android.util.Log under a tag per category; level 0 is always written, higher levels only when
 * DebugUtils.verbose is set. connect() mirrors the lines to a TCP listener.
 */
public final class Logger
{
	/**
	 * The base tag; each category is appended to it, giving tags such as "Viewer.Layout".
	 */
	private static final String TAG = "Viewer";

	private final String packageName;
	private boolean shared;
	/**
	 * Volatile because connect() may set it from its own thread while other threads are writing;
	 * write() reads it once into a local.
	 */
	private volatile PrintStream remote;

	public Logger(Context context)
	{
		packageName = context.getPackageName();
	}

	public void setShared(boolean shared)
	{
		this.shared = shared;
	}

	public void startSession(String name)
	{
		// Logged at level 0, so the banner appears even without verbose logging.
		write(Log.INFO, "Session", 0, "--- %s (%s%s) ---", new Object[] {name, packageName, shared ? ", shared" : ""});
	}

	/** Mirrors the following lines to host:port, opening the connection on a thread if async. */
	public void connect(final String host, final int port, boolean async)
	{
		Runnable open = () -> {
			try
			{
				// Autoflush is on, so each println reaches the socket at once. Because the field
				// is assigned only after the socket opens, a failure leaves remote with its
				// earlier value.
				remote = new PrintStream(new Socket(host, port).getOutputStream(), true, "UTF-8");
			}
			catch (IOException e)
			{
				Log.w(TAG, "Remote logging to " + host + ":" + port + " failed", e);
			}
		};
		if (async)
			new Thread(open, "Logger").start();
		else
			open.run();
	}

	private void write(int priority, String category, int level, String fmt, Object[] args)
	{
		if (level > 0 && !DebugUtils.verbose)
			return;
		String text;
		try
		{
			// With no arguments the text is used as given, so a literal % in it is not treated as
			// a format specifier.
			text = args == null || args.length == 0 ? fmt : String.format(Locale.US, fmt, args);
		}
		catch (RuntimeException e)
		{
			// A bad pattern or mismatched arguments logs the unformatted pattern instead of
			// throwing.
			text = fmt;
		}
		// Two spaces per level, capped at 16: level 3 gives six spaces, and level 8 or above gives
		// sixteen.
		String line = "                ".substring(0, Math.min(16, 2 * level)) + text;
		Log.println(priority, TAG + "." + category, line);
		// Read once so that a concurrent connect() cannot change the stream between the null check
		// and the print.
		PrintStream out = remote;
		if (out != null)
			out.println(category + ": " + line);
	}

	private void write(int priority, String category, Throwable t)
	{
		// Passed as the argument to %s so that characters in the stack trace are not parsed as
		// format specifiers.
		write(priority, category, 0, "%s", new Object[] {Log.getStackTraceString(t)});
	}

	public void log(int level, String fmt, Object... args) { write(Log.DEBUG, "Log", level, fmt, args); }
	public void logDetail(int level, String fmt, Object... args) { write(Log.VERBOSE, "Detail", level, fmt, args); }
	public void verbose(int level, String fmt, Object... args) { write(Log.VERBOSE, "Verbose", level, fmt, args); }
	public void trace(int level, String fmt, Object... args) { write(Log.VERBOSE, "Trace", level, fmt, args); }
	public void debug(int level, String fmt, Object... args) { write(Log.DEBUG, "Debug", level, fmt, args); }
	public void info(int level, String fmt, Object... args) { write(Log.INFO, "Info", level, fmt, args); }
	public void warn(int level, String fmt, Object... args) { write(Log.WARN, "Warn", level, fmt, args); }
	public void logDisplay(int level, String fmt, Object... args) { write(Log.DEBUG, "Display", level, fmt, args); }
	public void debugLayout(int level, String fmt, Object... args) { write(Log.DEBUG, "Layout", level, fmt, args); }
	public void logState(int level, String fmt, Object... args) { write(Log.DEBUG, "State", level, fmt, args); }
	public void logImage(int level, String fmt, Object... args) { write(Log.DEBUG, "Image", level, fmt, args); }
	public void logAnimation(int level, String fmt, Object... args) { write(Log.DEBUG, "Animation", level, fmt, args); }
	public void logFeedbackEval(int level, String fmt, Object... args) { write(Log.DEBUG, "Feedback", level, fmt, args); }
	/**
	 * Shares the "Feedback" tag with logFeedbackEval, so the two are told apart only by their
	 * text.
	 */
	public void logFeedbackMatch(int level, String fmt, Object... args) { write(Log.DEBUG, "Feedback", level, fmt, args); }
	public void logAsset(int level, String fmt, Object... args) { write(Log.DEBUG, "Asset", level, fmt, args); }
	public void logTimer(int level, String fmt, Object... args) { write(Log.DEBUG, "Timer", level, fmt, args); }
	public void logView(int level, String fmt, Object... args) { write(Log.DEBUG, "View", level, fmt, args); }
	public void logTokens(int level, String fmt, Object... args) { write(Log.DEBUG, "Tokens", level, fmt, args); }
	public void logVisibility(int level, String fmt, Object... args) { write(Log.DEBUG, "Visibility", level, fmt, args); }
	public void logConsole(int level, String fmt, Object... args) { write(Log.INFO, "Console", level, fmt, args); }
	public void debugMonitor(int level, String fmt, Object... args) { write(Log.DEBUG, "Monitor", level, fmt, args); }
	public void logWebview(int level, String fmt, Object... args) { write(Log.DEBUG, "WebView", level, fmt, args); }
	public void logSocket(int level, String fmt, Object... args) { write(Log.DEBUG, "Socket", level, fmt, args); }
	public void logScript(int level, String fmt, Object... args) { write(Log.DEBUG, "Script", level, fmt, args); }
	public void logLifecycle(int level, String fmt, Object... args) { write(Log.DEBUG, "Lifecycle", level, fmt, args); }
	public void logKvo(int level, String fmt, Object... args) { write(Log.DEBUG, "Kvo", level, fmt, args); }
	public void logJoins(int level, String fmt, Object... args) { write(Log.DEBUG, "Joins", level, fmt, args); }
	public void logInput(int level, String fmt, Object... args) { write(Log.DEBUG, "Input", level, fmt, args); }

	public void logException(Throwable t) { write(Log.ERROR, "Exception", t); }
	public void logError(Throwable t) { write(Log.ERROR, "Error", t); }

	/** The bytes in hex, sixteen a line. */
	public void logData(int level, String label, byte[] data)
	{
		StringBuilder sb = new StringBuilder(label).append(" (").append(data.length).append(" bytes)");
		for (int i = 0; i < data.length; i++)
		{
			// A newline goes before every sixteenth byte: 20 bytes give the header line, a line of
			// 16 bytes and a line of 4.
			if (i % 16 == 0)
				sb.append('\n');
			// Masking with 0xff prints a byte such as -1 as "ff" rather than as a sign-extended
			// negative value.
			sb.append(String.format(Locale.US, "%02x ", data[i] & 0xff));
		}
		write(Log.DEBUG, "Data", level, "%s", new Object[] {sb});
	}

}
