/*
 * Reports application state to a monitoring client as JSON text frames of the form
 * {"msg":type,"d":data}. The constructor registers the socket with the JS bridge and AppCore and
 * sends "deviceInfo" right away. After that, client commands pull more data. "init" sends systems,
 * joins and caches in that order, and "systems" sends only the systems. Each report is built as
 * PooledMap or List data and goes through sendInfo. sendInfo serializes it with the shared mapper
 * and does not resend a frame identical to the one sent just before.
 */
package com.braririx.iviewercore.monitor;

import android.os.Build;

import com.braririx.iviewercore.AppCore;
import com.braririx.iviewercore.assets.AssetsCache;
import com.braririx.iviewercore.assets.SoundPlayer;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.ListComponent;
import com.braririx.iviewercore.element.Page;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.logger;

/**
 * The MonitorSocket reports the state of the application (device, systems,
 * joins and caches) to a connected monitoring client as JSON messages.
 */
public class MonitorSocket extends SessionHandler
	{
	/**
	 * Weak so the monitor does not keep the project alive; commands that arrive after it is
	 * cleared are ignored.
	 */
	private final WeakReference<Project> modelRef;
	private final ObjectMapper gson;
	private final byte[] emptyBytes;
	private String lastMessage;

	/**
	 * Build an instance of the socket monitor.
	 * <p/>
	 * On setup send through an initial message informing the client about
	 * the device it is running on.
	 */
	public MonitorSocket(Project project, Socket socket, int port)
		{
		super(socket, port);
		gson = new ObjectMapper();
		emptyBytes = new byte[0];
		modelRef = new WeakReference<>(project);

		JsBridge jsBridge = project.getJsBridge();
		jsBridge.setDebugListener(this);
		AppCore.getInstance().setMonitor(this);

		project.getGlobalElement();
		// Entries are given value first, then key, as in every ofPairs call in this class.
		Map monitorData = PooledMap.ofPairs("Android", "platform",
				Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL, "version",
				Build.BRAND + " " + Build.DEVICE, "model",
				project.getSystemInfo().getProperties().get("[deviceUID]"), "uuid",
				Build.MANUFACTURER + " " + Build.MODEL, "name");
		sendInfo("deviceInfo", monitorData);
		}

	private void sendCaches(Project project)
		{
		AssetsCache imageCache = project.getAssetsCache();
		SoundPlayer soundPlayer = project.getSoundPlayer();
		Map cacheData = PooledMap.ofPairs(
				imageCache.getCacheInfo(), "images",
				soundPlayer.getStates(), "sounds");
		sendInfo("caches", cacheData);
		}

	private void sendJoins(Project project)
		{
		// Builds one entry per join with the join name ("j"), a display value ("v"), the token
		// list ("t") and a list of places the join is used ("e").
		Map<String, Set<Element2>> joins = project.getJoinElements();
		List joinData = new ArrayList(joins.size());
		for (Map.Entry<String,Set<Element2>> entry : joins.entrySet())
			{
			String join = entry.getKey();
			// Skip join keys shorter than two characters
			if (join.length() < 2)
				continue;

			Set<Element2> elements = entry.getValue();
			List<String> jumps = new ArrayList(elements.size());
			Element2 element = null;
			// Each element adds one or more jump strings whose second character is the type letter
			// that JoinOrder sorts on: p, s, P or L.
			for (Element2 e : elements)
				{
				// Store the last element in the list on which the join was activated
				// as we are only going to report one element back to the caller
				element = e;

				if (e instanceof Page)
					{
					jumps.add(String.format("(p) %s", ((Page)e).getName()));
					continue;
					}
				else if (e instanceof Subpage)
					{
					jumps.add(String.format("(s) %s", ((Subpage)e).getSubpageName()));
					continue;
					}

				// Not a page or a subpage, so look for the element within the pages.
				String prettyName = e.getElementType();

				boolean elementsFound = false;
				// Find the first page that holds the element
				for (Page p : project.getPages().values())
					{
					if (p.getPortraitObjects().contains(e))
						{
						elementsFound = true;
						jumps.add(String.format("(P) %s > %s", p.getName(), prettyName));
						break;
						}
					else if (p.getLandscapeObjects().contains(e))
						{
						elementsFound = true;
						jumps.add(String.format("(L) %s > %s", p.getName(), prettyName));
						break;
						}
					}
				if (!elementsFound)
					{
					// Not within a page, so look within the subpages
					for (Subpage s : project.getSections().values())
						{
						if (s.containsChild(e))
							jumps.add(String.format("(s) %s > %s", s.getSubpageName(), prettyName));
						}
					}
				}

			// There were no elements in the elements attached to this join, skip the join completely
			if (element == null)
				continue;

			// Sorting first puts identical jumps next to each other so the loop below can merge
			// them.
			Collections.sort(jumps, new JoinOrder());

			// if multiple jumps in a row are all the same,
			// show only one with a (number) after it
			int count = 1;
			// Walking backwards keeps indices valid while removing. For example, [A, A, B]: i=2
			// keeps B, i=1 removes the second A with count 2, and i=0 rewrites A to "A (2)".
			for (int i = jumps.size()-1; i >= 0; --i)
				{
				if (i>0 && jumps.get(i).equals(jumps.get(i-1)))
					{
					++count;
					jumps.remove(i);
					}
				else if (count > 1)
					{
					jumps.set(i, String.format((Locale) null, "%s (%d)", jumps.get(i), count));
					count = 1;
					}
				}

			// Only the last element iterated supplies the value and tokens; a list component
			// reports its item count instead, e.g. "3 items".
			String value = element instanceof ListComponent
					? String.format((Locale) null, "%d items", ((ListComponent)element).getItems().size())
					: element.getValue();
			Map nestedMap = PooledMap.ofPairs(
					join, "j",
					value, "v",
					element.getTokenList(), "t",
					jumps, "e");
			joinData.add(nestedMap);
			}
		sendInfo("joins", joinData);
		}

	private void sendSystems(Project project)
		{
		List systemData;
		List<NetRemoteSystem> systems = project.getSystems();

		systemData = new ArrayList(systems.size());
		for (NetRemoteSystem system : systems)
			{
			Map data = system.buildParameters();
			systemData.add(data);
			}
		sendInfo("systems", systemData);
		}

	/**
	 * Respond to a JSON socket message from the client.
	 * <p/>
	 * The 'init' command sends back information about the systems, joins
	 * and caches; the 'systems' command sends the systems only.
	 */
	@Override
	protected void onMessage(byte[] data)
		{
		String text = new String(data, Strings.CHARSET);

		// Let JavaScript know no messages in outgoing buffer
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
				pm = gson.readValue(text, PooledMap.class);
				}
			if (pm != null)
				{
				String command = pm.getString("cmd");
				// A message without "cmd" gives a null command, and the resulting exception is
				// caught and only logged in debug builds.
				if (command.equals("init"))
					{
					Project project = modelRef.get();
					if (project == null)
						return;

					sendSystems(project);
					sendJoins(project);
					sendCaches(project);
					}
				else if (command.equals("systems"))
					{
					Project project = modelRef.get();
					if (project == null)
						return;

					sendSystems(project);
					}
				}
			}
		catch (Exception x)
			{
			if (DEBUG)
				logger.logException(x);
			}
		}

	/**
	 * Send updated information back to the client in a monitorSocket message.  We will
	 * also check against the previous message that was sent and if none are different we
	 * will skip sending the message.
	 */
	public void sendInfo(String msg, Object data)
		{
		if (DEBUG)
			logger.debugMonitor(1, "Monitor sendInfo type=%s data=%s", msg, data.toString());

		String json;
		synchronized (gson)
			{
			json = Strings.toJson(data, gson);
			}
		if (json == null)
			{
			if (DEBUG)
				logger.debugMonitor(2, "-> WARNING: data could not be converted to JSON");
			return;
			}

		// For example, msg "systems" with data [] becomes {"msg":"systems","d":[]}; msg is
		// inserted without escaping.
		String message = String.format((Locale) null, "{\"msg\":\"%s\",\"d\":%s}", msg, json);
		// Only a repeat of the immediately preceding frame is suppressed; alternating messages are
		// always sent.
		if (lastMessage == null || !lastMessage.equals(message))
			{
			lastMessage = message;
			sendText(message);
			}
		}

	/**
	 * Orders jump strings so that page-relative entries (P, L) come first alphabetically, then
	 * subpage entries, then whole pages. It assumes every string has at least two characters.
	 */
	private static final class JoinOrder implements Comparator<String>
		{
		public int compare(String o1, String o2)
			{
			// sort by the type in the second character: 'p' last, then 's', others alphabetical
			char o1t = o1.charAt(1);
			char o2t = o2.charAt(1);

			// Same type letter: plain case-insensitive order, so "(P) a > x" sorts before "(P) b >
			// x".
			if (o1t == o2t)
				return o1.compareToIgnoreCase(o2);
			else if (o1t == 'p')
				return 1;
			else if (o2t == 'p')
				return -1;
			else if (o1t == 's')
				return 1;
			else if (o2t == 's')
				return -1;
			else
				return o1.compareToIgnoreCase(o2);
			}
		}
	}
