/*
 * Builds a Project's GUI model from an XML stream, or from a file, with SAX events. parseDocument
 * checks the first 16 bytes to tell plain XML from encrypted input, then runs a namespace-aware
 * SAX parse with this object as both content and lexical handler. For each start tag, startElement
 * pushes one object (possibly null) on objectStack and one text buffer on textStack; endElement
 * pops both and attaches the finished object to the nearest non-null ancestor or to the project.
 * After the parse, assets URL, subpage references and start page are settled, and success or
 * failure is posted through NotificationCenter.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.animation.DisplayController.ScaleMode;
import com.braririx.iviewercore.feedback.Action;
import com.braririx.iviewercore.feedback.Feedback;
import com.braririx.iviewercore.network.IViewerProtocol;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.NullToSpaceCipherInputStream;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.Strings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class GuiParser extends DefaultHandler2
{
	/**
	 * Name of the most recent unparsed entity declaration seen, overwritten by each later one.
	 */
	String unparsedEntityName;

	private final Project project;
	/**
	 * One entry per open tag, kept in step with textStack; null entries stand for tags that build
	 * no object.
	 */
	private final Stack<Object> objectStack = new Stack<Object>();
	/**
	 * Text buffers for open tags, plus one extra for an open CDATA section; characters always go
	 * to the top buffer.
	 */
	private final Stack<StringBuilder> textStack = new Stack<StringBuilder>();
	/**
	 * Replaced during parsing by a file stream or a decrypting wrapper, and set to null once
	 * closed so the finally block does not close it twice.
	 */
	private InputStream input;
	private final String filePath;

	/**
	 * True between the start and end of the properties tag; it changes how portrait, landscape and
	 * leaf text tags are handled.
	 */
	private boolean inProperties;
	/**
	 * Name of the control system being parsed, stamped onto each named cmd as deviceName; null
	 * outside any system.
	 */
	private String currentSystemName;

	/**
	 * Device hash taken before parsing and compared with the device tag's text to leave demo mode.
	 */
	private String sessionHash;

	/**
	 * Parses from an already open stream, which must support mark/reset; returns false after a
	 * failure notification has been posted.
	 */
	public static boolean parseDocument(Project project, InputStream inStream)
	{
		final GuiParser parser = new GuiParser(project, inStream, null);
		boolean success = parser.parseDocument();
		System.gc();
		return success;
	}

	/**
	 * Parses the file at filePath, which is opened with a buffered stream inside parseDocument.
	 */
	public static boolean parseDocument(Project project, String filePath)
	{
		final GuiParser parser = new GuiParser(project, null, filePath);
		boolean success = parser.parseDocument();
		System.gc();
		return success;
	}

	private GuiParser(Project project, InputStream inStream, String filePath)
	{
		super();
		this.project = project;
		this.input = inStream;
		this.filePath = filePath;
	}

	/**
	 * Walks down from the top of the stack, skipping null and String entries, so tags that pushed
	 * nothing resolve to their closest real ancestor; returns null when none exists.
	 */
	private Object currentObject()
	{
		final int size = objectStack.size();
		Object obj;
		for (int i = size; --i >= 0;)
		{
			obj = objectStack.elementAt(i);
			if (obj != null && !(obj instanceof String))
			{
				return obj;
			}
		}
		return null;
	}

	/**
	 * Returns true only if the whole sequence ran without an exception; any failure is caught
	 * here, reported and turned into false.
	 */
	private boolean parseDocument()
	{
		try
		{
			NotificationCenter.postNotification("guiLoadProgress", project, PooledMap.ofPairs("Preparing GUI...", "message"));

			if (DebugUtils.DEBUG && filePath != null)
			{
				// Debug only: dumps the raw file, which for an encrypted project shows undecoded
				// bytes.
				FileInputStream fis = new FileInputStream(filePath);
				byte[] bytes = new byte[fis.available()];
				fis.read(bytes);
				String str = new String(bytes, "utf-8");
				DebugUtils.logger.log(0, "XML file contents:\n%s", str);
			}
			if (input == null)
			{
				FileInputStream fis = new FileInputStream(filePath);
				input = new BufferedInputStream(fis);
			}

			if (DebugUtils.DEBUG)
			{
				// Detecting the format reads ahead and then rewinds, which needs mark support.
				DebugUtils.checkAssertion(input.markSupported());
			}

			int offs;
			final byte[] head = new byte[16];
			// Reads up to 16 bytes and rewinds, so the parser or the cipher still sees the stream
			// from byte 0.
			input.mark(16);
			input.read(head);

			input.reset();

			String header;
			// EF BB BF is the UTF-8 byte order mark: the 13 bytes after it are decoded as the
			// header. For example, EF BB BF followed by "<?xml" gives offs 3 and a header that
			// contains "<?xml".
			if (head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF)
			{
				// UTF-8
				offs = 3;
				header = new String(head, offs, 13, "utf-8");
			}
			else
			{
				if (head[0] == (byte) 0xFE && head[1] == (byte) 0xFF)
				{
					// UTF-16 BE
					offs = 2;
					header = new String(head, offs, 14, "utf-16");
				}
				else
				{
					offs = 0;
					header = new String(head, offs, 16, "utf-8");
				}
			}

			// Plain XML only if the header shows a root gui tag or an XML declaration; anything
			// else is treated as ciphertext.
			if (Strings.contains(header, "<gui>") || Strings.contains(header, "<?xml"))
			{
				if (offs != 0)
				{
					// Skips the byte order mark so the SAX parser starts at the first character of
					// the document.
					input.skip(offs);
				}
			}
			else
			{
				// The encrypted branch does not skip a byte order mark; decryption starts at byte
				// 0.
				project.encrypted = true;

				// not plain XML: decrypt the project
				final SecretKeySpec key = new SecretKeySpec(Project.aesKey, "AES");
				final IvParameterSpec iv = new IvParameterSpec(Project.aesIv);
				// NoPadding means the cipher removes no padding itself; the wrapping stream
				// receives the decrypted bytes as they are.
				final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key, iv);

				input = new NullToSpaceCipherInputStream(input, cipher);
			}

			sessionHash = project.getDeviceHash();

			// The handlers read localName, which only a namespace-aware parser reports.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser xmlParser = factory.newSAXParser();
			// Registering as lexical handler is what makes the parser call startCDATA and endCDATA
			// below.
			xmlParser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
			xmlParser.parse(input, this);
			// Closed and cleared here on success, so the finally block has nothing left to close.
			input.close();
			input = null;

			if (!project.imageFolder.isEmpty())
			{
				String path = project.imageFolder.replace('\\', '/');
				if (!path.endsWith("/"))
				{
					path += "/";
				}
				project.assetsUrl = new URL(project.baseUrl, path);
				if (DebugUtils.DEBUG)
				{
					DebugUtils.logger.log(1, "-> we have an assets folder name, configuring assets URL to %s", project.assetsUrl.toString());
				}
			}
			else
			{
				project.assetsUrl = project.baseUrl;
				if (DebugUtils.DEBUG)
				{
					DebugUtils.logger.log(1, "-> no specific assets folder name, configuring assets URL to %s", project.assetsUrl.toString());
				}
			}

			// resolve any subpage references
			for (Page page : project.getPages().values())
			{
				resolveSubpageRefs(page.getLandscapeObjects());
				resolveSubpageRefs(page.getPortraitObjects());
			}
			for (Subpage sub : project.subpages.values())
			{
				resolveSubpageRefs(sub.getChildren());
			}

			// Falls back to the first key the pages map returns when the document named no start
			// page.
			if (project.getStartPage() == null && !project.getPages().isEmpty())
			{
				// set the start page for the edge-cases of an entry without that field
				project.setStartPage((String) project.getPages().keySet().toArray()[0]);
			}

			// Called only after assets, subpages and start page are settled.
			project.finishLoading();

			// notify success
			NotificationCenter.postNotification("guiEndLoad", project, null);
			NotificationCenter.postNotification("guiLoadingSucceeded", project, null);
		}
		catch (Exception e)
		{
			if (DebugUtils.DEBUG)
			{
				DebugUtils.logger.logException(e);
			}

			// prepare an error message to accompany the notification
			Map<String, Object> data = new HashMap<String, Object>(1);
			data.put("error", e);

			// notify failure
			NotificationCenter.postNotification("guiEndLoad", project, null);
			NotificationCenter.postNotification("guiLoadingFailed", project, data);

			return false;
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
					input = null;
				}
				catch (IOException e)
				{
					if (DebugUtils.DEBUG)
					{
						DebugUtils.logger.logException(e);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Only objects whose class is exactly SubpageRef are handled, so subclasses are skipped;
	 * references whose name matches no section keep their parsed values.
	 */
	private void resolveSubpageRefs(List<Element2> children)
	{
		for (Element2 elem : children)
		{
			if (elem.getClass() == SubpageRef.class)
			{
				SubpageRef subpageRef = (SubpageRef)elem;
				Element2 subpage = project.getSectionByName(subpageRef.getSubpageName());
				if (subpage != null)
				{
					Rect subpageRefRect = elem.getFrame();
					Rect subpageRect = subpage.getFrame();
					// we also want to preserve the position of the subpage ref
					subpageRefRect.set(subpageRefRect.left, subpageRefRect.top, subpageRefRect.left + subpageRect.width(), subpageRefRect.top + subpageRect.height());
					elem.setFrame(subpageRefRect);
					elem.setTheme(subpage.getTheme());
					elem.setOpacity(subpage.getOpacity());
					elem.visible = subpage.isVisible();
				}
			}
		}
	}

	@Override
	public void characters(char[] chars, int start, int length) throws SAXException
	{
		// Text before the first start tag has no buffer and is dropped.
		if (!textStack.empty())
		{
			textStack.peek().append(chars, start, length);
		}
	}

	@Override
	public void endCDATA() throws SAXException
	{
		// we have to handle it the same as the content of an element, plus
		// inform the Element so we can handle it appropriately
		StringBuilder cdata = textStack.pop();
		if (!textStack.empty())
		{
			textStack.peek().append(cdata);
		}
		try
		{
			// Failures from the element's onEvent are logged in debug builds and do not stop the
			// parse.
			Object top = objectStack.peek();
			if (top instanceof Element)
			{
				((Element)top).onEvent(cdata.toString());
			}
		}
		catch (Exception e)
		{
			if (DebugUtils.DEBUG)
			{
				DebugUtils.logger.log(0, "Error: trying to pass CDATA to the top object on the stack resulted in exception:");
				DebugUtils.logger.logException(e);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		try
		{
			// Both stacks are popped first, so they stay balanced even when a later cast in this
			// method fails.
			Object elem = objectStack.pop();
			Element element = (elem instanceof Element) ? (Element)elem : null;
			String text = textStack.pop().toString();
			if (element != null)
			{
				element.initialize(text);
				element.setProperty(localName, elem);
			}
			// Taken after the pop, so this is the nearest non-null parent of the closing tag.
			Object currObj = currentObject();

			if (localName.equals("properties"))
			{
				inProperties = false;
				// The map pushed by the properties start tag becomes the project's properties.
				project.properties = (PooledMap)elem;
			}
			else if (localName.equals("project"))
			{
				project.projectName = text;
			}
			// Properties
			else if (localName.equals("imagefolder"))
			{
				project.imageFolder = text.trim();
			}
			else if (localName.equals("device"))
			{
				// does the device ID match?
				if (sessionHash.equals(text))
				{
					if (DebugUtils.DEBUG)
					{
						DebugUtils.logger.log(0, "Registration matches, switching to FULL (registered) mode");
					}
					project.setDemoMode(false);
				}
			}
			// CS and macros
			else if (localName.equals("cmd"))
			{
				PooledMap attribs = (PooledMap)elem;
				// A non-empty js attribute marks the project as using JavaScript.
				project.usesJavaScript |= !attribs.getStringOrDefault("js", "").isEmpty();
				// Unnamed cmd tags are dropped; named ones are stored under their name, so a later
				// duplicate name replaces the earlier entry.
				if (!attribs.getStringOrDefault("name", "").isEmpty())
				{
					if (!text.isEmpty())
					{
						attribs.put("text", text);
					}

					attribs.put("deviceName", currentSystemName);

					project.commands.put(attribs.getString("name"), attribs);
				}
			}
			else if (localName.equals("controlsystem"))
			{
				PooledMap attribs = (PooledMap)elem;
				// Renames HOSTNAME to IP and COMMANDPORT to PORT; a missing key becomes an empty
				// string.
				attribs.put("IP", attribs.getStringOrDefault("HOSTNAME", ""));
				attribs.remove("HOSTNAME");
				attribs.put("PORT", attribs.getStringOrDefault("COMMANDPORT", ""));
				attribs.remove("COMMANDPORT");
				currentSystemName = null;
			}
			else if (localName.equals("system"))
			{
				currentSystemName = null;
			}
			else if (localName.equals("fb"))
			{
				PooledMap object = (PooledMap)currObj;

				// The parent map's feedback list is created on first use with room for one entry.
				@SuppressWarnings("unchecked")
				List<Feedback> feedbacks = (List<Feedback>)object.getList("feedbackElements");
				if (feedbacks == null)
				{
					feedbacks = new ArrayList<Feedback>(1);
					object.put("feedbackElements", feedbacks);
				}
				feedbacks.add(new Feedback(project, (PooledMap)elem));
			}
			else if (localName.equals("group") || localName.equals("onmatch"))
			{
				PooledMap node = (PooledMap)currObj;
				@SuppressWarnings("unchecked")
				List<PooledMap> groups = (List<PooledMap>)node.getList("groups");
				if (groups == null)
				{
					groups = new ArrayList<PooledMap>(1);
					node.put("groups", groups);
				}
				PooledMap group = (PooledMap)elem;
				// Flags the map with its own tag name, either group or onmatch, set to true, so
				// both kinds can share one "groups" list.
				group.put(localName, true);
				groups.add(group);
			}
			else if (localName.equals("command"))
			{
				// this may belong to a Timer object
				String txt = text.trim();
				// Inside a Timer, the trimmed text becomes a start target and no command map is
				// kept.
				if (currObj instanceof Timer)
				{
					((Timer)currObj).addStartTarget(txt);
				}
				else
				{
					PooledMap command = (PooledMap)elem;
					command.put("commandName", txt);

					@SuppressWarnings("unchecked")
					List<Object> commandList = (List<Object>)((PooledMap)currObj).getList("commands");

					commandList.add(command);
				}
			}
			else if (localName.equals("macro"))
			{
				if (currObj instanceof Timer)
				{
					String macroName = text.trim();
					if (!macroName.isEmpty())
					{
						((Timer)currObj).addStopTarget(macroName);
					}
				}
				else
				{
					PooledMap macro = (PooledMap)elem;

					// it could be "embedded" inside another macro
					String name = macro.getString("name");
					// A macro without a name attribute is nested: it is appended to the enclosing
					// macro's command list instead of being registered in project.macros.
					if (name == null)
					{
						// keep the text of the element as its description
						macro.put("macroName", text);
						// we need to append this to the current macro's command list
						@SuppressWarnings("unchecked")
						List<PooledMap> commands = (List<PooledMap>)((PooledMap)currentObject()).get("commands");
						commands.add(macro);
					}
					else
					{
						project.macros.put(name, macro);
					}
				}
			}
			else if (localName.equals("sound"))
			{
				text = text.trim();
				if (!text.isEmpty())
				{
					PooledMap attributes = (PooledMap)elem;
					attributes.put("#sourcePath", text);
					// Sounds are keyed by the j attribute; a tag with blank text is ignored.
					project.sounds.put(attributes.getStringOrDefault("j", ""), attributes);
				}
			}

			else if (inProperties && !text.isEmpty() && currObj instanceof PooledMap)
			{
				((PooledMap)currObj).put(localName, text);
			}
			else if (currObj != null && currObj instanceof Element)
			{
				((Element)currObj).setProperty(localName, elem);
			}
		}
		catch (Exception e)
		{
			if (DebugUtils.DEBUG)
			{
				DebugUtils.logger.logException(e);
			}
		}
	}

	@Override
	public void startCDATA() throws SAXException
	{
		textStack.push(new StringBuilder(32));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		Object elem = null;
		try
		{
			// The parent decides the kind: under a Page it is a reference, anywhere else it is a
			// definition.
			if (localName.equals("subpage"))
			{
				if (currentObject() instanceof Page)
				{
					elem = new SubpageRef(atts, project, true);
				}
				else
				{
					// a subpage definition rather than a reference
					elem = new Subpage(atts, project, true);
				}
			}
			// Controlsystems and systems
			else if (localName.equals("controlsystem") || localName.equals("system"))
			{
				// Attribute names are upper-cased, matching the upper-case keys used for the
				// renames in endElement.
				PooledMap attributes = AttributeUtils.attributesToUpperCaseMap(atts);
				elem = attributes;
				if (localName.equals("controlsystem"))
				{
					// settings of the main control system
					attributes.put("NAME", "");
					attributes.put("PROTOCOL", "tcp");
					attributes.put("MAINSYSTEM", "1");
					attributes.put("DATATYPE", IViewerProtocol.protocolName);
					attributes.put("PASSWORD", project.getSettings().getStringOrDefault("gui_password", ""));
				}
				currentSystemName = attributes.getString("NAME");
				// A system with no NAME attribute has currentSystemName null, and that null key is
				// also used here.
				project.controlSystems.put(currentSystemName, attributes);
				project.usesJavaScript |= !attributes.getStringOrDefault("JS", "").isEmpty();
			}
			// macros and actions
			else if (localName.equals("cmd") || localName.equals("command") || localName.equals("sound") || localName.equals("group") || localName.equals("onmatch")
					|| localName.equals("fb"))
			{
				elem = AttributeUtils.attributesToMap(atts);
			}
			else if (localName.equals("macro"))
			{
				PooledMap attributes = AttributeUtils.attributesToMap(atts);
				elem = attributes;
				ArrayList<Object> commands = new ArrayList<Object>();
				// Commands and nested macros are added to this list by endElement.
				attributes.put("commands", commands);
			}
			else if (!inProperties && (localName.equals("portrait") || localName.equals("landscape")))
			{
				// pages have separate portrait/landscape themes
				Object obj = currentObject();
				if (obj instanceof Page)
				{
					((Page)obj).parseTheme(localName, atts);
				}
			}
			else if (localName.equals("script"))
			{
				String scriptName = AttributeUtils.getTrimmedAttribute(atts, "name", "");
				if (!scriptName.isEmpty())
				{
					project.getScriptFiles().add(scriptName);
					project.usesJavaScript = true;
				}
			}
			else if (localName.equals("action"))
			{
				String js = AttributeUtils.getTrimmedAttribute(atts, "js", "");
				project.usesJavaScript |= !js.isEmpty();

				// A button's actions are lists of press/release Actions; a gesture's is a map.
				Object obj = objectStack.peek();
				if (obj == null || obj instanceof Button)
				{
					elem = new ArrayList<Object>(1);
				}
				else
				{
					elem = AttributeUtils.attributesToMap(atts);
				}
			}
			else if (localName.equals("press") || localName.equals("release"))
			{
				String js = AttributeUtils.getTrimmedAttribute(atts, "js", "");
				project.usesJavaScript |= !js.isEmpty();
				@SuppressWarnings("unchecked")
				ArrayList<Action> actions = (ArrayList<Action>)objectStack.peek();
				actions.add(new Action(localName, atts));
			}
			else if (localName.equals("properties"))
			{
				inProperties = true;
				elem = new PooledMap();
			}
			// project settings
			else if (inProperties && localName.equals("debug"))
			{
				project.debugLayout = AttributeUtils.getBooleanAttribute(atts, "layout", false);
				project.debugLoadErrors = AttributeUtils.getIntAttribute(atts, "loaderrors", 0) == 1;
				// Connection errors default to shown (1) and load errors to hidden (0); only the
				// value 1 enables either.
				project.debugConnectionErrors = AttributeUtils.getIntAttribute(atts, "connectionerrors", 1) == 1;
			}
			else if (inProperties && localName.equals("devices"))
			{
				// ignored
			}
			else if (inProperties && localName.equals("size"))
			{
				// Compared without case, so "Top-Center" picks TOP_CENTER; a missing or unknown
				// value falls back to SCALE.
				String attrib = AttributeUtils.getTrimmedAttribute(atts, "autoposition", "scale");
				if (attrib.equalsIgnoreCase("scale"))
				{
					project.autoPosition = ScaleMode.SCALE;
				}
				else if (attrib.equalsIgnoreCase("top-left"))
				{
					project.autoPosition = ScaleMode.TOP_LEFT;
				}
				else if (attrib.equalsIgnoreCase("top-center"))
				{
					project.autoPosition = ScaleMode.TOP_CENTER;
				}
				else if (attrib.equalsIgnoreCase("top-right"))
				{
					project.autoPosition = ScaleMode.TOP_RIGHT;
				}
				else if (attrib.equalsIgnoreCase("center"))
				{
					project.autoPosition = ScaleMode.CENTER;
				}
				else if (attrib.equalsIgnoreCase("bottom-left"))
				{
					project.autoPosition = ScaleMode.BOTTOM_LEFT;
				}
				else if (attrib.equalsIgnoreCase("bottom-center"))
				{
					project.autoPosition = ScaleMode.BOTTOM_CENTER;
				}
				else if (attrib.equalsIgnoreCase("bottom-right"))
				{
					project.autoPosition = ScaleMode.BOTTOM_RIGHT;
				}
				else
				{
					project.autoPosition = ScaleMode.SCALE;
				}
			}
			else if (inProperties && (localName.equals("portrait") || localName.equals("landscape")))
			{
				final int width = AttributeUtils.getIntAttribute(atts, "width", 0);
				final int height = AttributeUtils.getIntAttribute(atts, "height", 0);
				// A designed size is recorded only when both width and height are non-zero.
				if (width != 0 && height != 0)
				{
					Size designedSize = new Size(width, height);
					if (localName.equals("portrait"))
					{
						project.portraitSize = designedSize;
					}
					else
					{
						project.landscapeSize = designedSize;
					}
				}
			}
			// variables
			else if (localName.equals("token"))
			{
				// Uses the immediate parent, not the nearest real one: a null parent sends the
				// token to the project's global element.
				Object currObj = objectStack.peek();
				String name = AttributeUtils.getRawAttribute(atts, "name", "");
				String value = AttributeUtils.getRawAttribute(atts, "value", null);
				boolean globalToFile = AttributeUtils.getBooleanAttribute(atts, "persist", false);
				// Requires a non-empty name and a present value attribute; an empty string value
				// is still accepted.
				if (!name.isEmpty() && value != null)
				{
					if (currObj == null)
					{
						project.getGlobalElement().setToken(name, value);
					}
					else if (currObj instanceof Element2)
					{
						((Element2)currObj).setToken(name, value);
					}
					else
					{
						if (DebugUtils.DEBUG)
						{
							DebugUtils.logger.log(0, "Error in XML: <token> definition not within <gui> or a GUI element");
						}
					}

					// Tokens with persist set are also recorded by name in the project's loaded
					// scripts list.
					if (globalToFile)
					{
						project.getLoadedScripts().add(name);
					}
				}
			}
			else
			{
				// Any other tag found in the element class table is built through a constructor of
				// (Attributes, Project, boolean); unknown tags push null.
				Class<?> theClass = Project.elementClasses.get(localName);
				if (theClass != null)
				{
					// use reflection to construct the element for this tag
					try
					{
						Constructor<?> ctor = theClass.getConstructor(Attributes.class, Project.class, boolean.class);
						Object[] parameters = new Object[] { atts, project, Boolean.TRUE };
						elem = ctor.newInstance(parameters);
					}
					catch (Exception e)
					{
						if (DebugUtils.DEBUG)
						{
							DebugUtils.logger.log(0, "ERROR: unable to call object contructor for %s (%s), exception follows", localName, theClass.toString());
							DebugUtils.logger.logException(e);
							Constructor<?>[] ctors = theClass.getConstructors();
							for (Constructor<?> ctor : ctors)
							{
								DebugUtils.logger.log(1, "Found constructor: %s", ctor.toString());
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			if (DebugUtils.DEBUG)
			{
				DebugUtils.logger.logException(ex);
			}
		}
		finally
		{
			// always need values on the stack, even if they're null
			objectStack.push(elem);
			textStack.push(new StringBuilder(16));
		}
	}

	@Override
	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException
	{
		unparsedEntityName = name;

		super.unparsedEntityDecl(name, publicId, systemId, notationName);
	}

}
