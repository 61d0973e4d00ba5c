/*
 * Bridges a command socket to the project's JavaScript bridge. Each text message is parsed as
 * JSON, and its "cmd", "args" and "callback" fields become a FunctionCall that is posted for
 * immediate execution. The constructor registers the socket as the bridge's remote debugger. A "*"
 * message is answered with an empty binary frame and never reaches the bridge.
 */
package com.braririx.iviewercore.monitor;

import com.braririx.iviewercore.element.FunctionCall;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.List;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.logger;

public class CommandSocket extends SessionHandler
	{
	/**
	 * Held weakly so the socket does not keep the project reachable; once it is cleared, incoming
	 * commands are dropped.
	 */
	private final WeakReference<Project> modelRef;
	/**
	 * One shared mapper, always used inside a synchronized block because messages may be handled
	 * on other threads.
	 */
	private final ObjectMapper gson;
	private final byte[] emptyBytes = new byte[0];

	public CommandSocket(Project project, Socket socket, int port)
		{
		super(socket, port);
		gson = new ObjectMapper();
		modelRef = new WeakReference<>(project);

		JsBridge jsBridge = project.getJsBridge();
		jsBridge.setRemoteDebugger(this);
		}

	@Override
	protected void onMessage(byte[] data)
		{
		String text = new String(data, Strings.CHARSET);

		if (text.equals("*"))
			{
			sendBinary(emptyBytes);
			return;
			}

		try
			{
			PooledMap pm;
			synchronized (gson)
				{
				// A message that is not valid JSON, or an "args" value that is not a List, throws
				// here or in the cast and ends up in the catch below.
				pm = gson.readValue(text, PooledMap.class);
				}
			if (pm != null)
				{
				String command = pm.getString("cmd");
				List args = (List) pm.get("args");
				String callbackId = pm.getString("callback");

				Project project = modelRef.get();
				if (project != null)
					{
					JsBridge jsBridge = project.getJsBridge();
					if (jsBridge != null)
						jsBridge.postImmediateCall(new FunctionCall(CommandSocket.this, command, args, callbackId));
					}
				}
			}
		catch (Exception x)
			{
			if (DEBUG)
				logger.logException(x);
			}
		}
	}
