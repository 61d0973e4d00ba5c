/*
 * Models a GUI element bound to a join: a type character taken from its prefix, a join number, a
 * string value normalised by type, geometry kept in a FrameSnapshot, tags and local tokens.
 * Changes to geometry, theme, value and visibility are announced to property-change listeners
 * through a broadcaster that getKvo() creates on demand. An element placed in a list attaches to a
 * ListItem and listens to it, and propertyChange() decodes names such as "d12", "a12P" or "a12T"
 * into value, property or token updates. The project tracks elements through register() and
 * unregistration, and dispose() cuts the element off from the project.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.feedback.GestureBinding;
import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.network.IViewerProtocol;
import com.braririx.iviewercore.network.MessageProtocol;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.NumberUtil;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Strings;

/**
 * Listens to the observers of the list item it is attached to; attachSource() adds and removes it.
 */
public class Element2 extends Element implements PropertyChangeListener
{
	/**
	 * The copy gets its own token map and tag list but shares the gesture list. It has no parent
	 * list, listener broadcaster or registration, and listIndex -1 gives it the plain join name.
	 */
	public Element2(Element2 other)
	{
		project = other.project;
		screen = other.screen;
		
		if (other.tokens != null)
			tokens = new HashMap<String,String>(other.tokens);
		
		if (other.tags != null)
			tags = new StringList(other.tags);
		
		gestures = other.gestures;
		type = other.type;
		joinPrefix = other.joinPrefix;
		joinNumber = other.joinNumber;
		// Only this constructor sets digitalJoin; the others leave it at 0, so sendDigitalJoin()
		// sends nothing until it is set elsewhere.
		digitalJoin = other.digitalJoin;
		value = other.value;
		geometry = new FrameSnapshot(other.geometry);
		clickable = other.clickable;
		listIndex = -1;
	}

	/**
	 * Does not register the element with the project, unlike the constructor that takes bounds.
	 */
	public Element2(Project project, String prefix)
	{
		this.project = project;
		this.joinPrefix = prefix;
		// The type is the prefix's first character, so the prefix must not be empty.
		this.type = prefix.charAt(0);
		this.geometry = new FrameSnapshot();
		this.clickable = true;
		// The starting value matches what setValue stores for an empty value of each type.
		value = ('d'==type || 'a'==type) ? "0" : "";
	}

	/**
	 * register() runs last, so the project first sees the element with its bounds, theme and value
	 * already in place.
	 */
	public Element2(String prefix, Rect bounds, int joinNumber, Theme theme, Project project)
	{
		this.project = project;
		this.geometry = new FrameSnapshot();
		if (bounds != null)
			this.geometry.frame.set(bounds);
		this.joinNumber = joinNumber;
		this.geometry.theme = theme;
		this.joinPrefix = prefix;
		this.type = prefix.charAt(0);
		value = ('d'==type || 'a'==type) ? "0" : "";
		this.clickable = true;
		this.register();
	}
	
	/**
	 * Load an element from its XML attributes.
	 * 
	 * @param xml
	 * @param registerElement Register the element with the project
	 */
	public Element2(Attributes xml, Project project, String prefix, boolean registerElement)
	{
		this.project = project;
		this.joinPrefix = prefix;
		this.type = prefix.charAt(0);
		value = ('d'==type || 'a'==type) ? "0" : "";
		// The XML flag is inverted: "clickthrough" true makes the element unclickable.
		clickable = !AttributeUtils.getBooleanAttribute(xml, "clickthrough", false);

		// Missing x, y, w, h or j attributes count as 0, so an element without them has an empty
		// frame at the origin and join number 0.
		int left = AttributeUtils.getIntAttribute(xml, "x", 0);
		int top = AttributeUtils.getIntAttribute(xml, "y", 0);
		
		geometry = new FrameSnapshot();
		// The XML gives width and height, turned here into right and bottom edges.
		geometry.frame.set(left, top,
				left+AttributeUtils.getIntAttribute(xml, "w", 0),
				top+AttributeUtils.getIntAttribute(xml, "h", 0));

		joinNumber = AttributeUtils.getIntAttribute(xml, "j", 0);

		String themeName = AttributeUtils.getTrimmedAttribute(xml, "t", null);
		geometry.theme = this.project.getThemeByName(themeName, -1);

		String tagString = AttributeUtils.getTrimmedAttribute(xml, "tags", null);
		if (tagString != null && !tagString.isEmpty())
		{
			// Tags split on runs of non-word characters, so "a, b;c" gives a, b and c.
			String[] tagArray = tagString.split("[^\\w]+");
			if (tagArray != null && tagArray.length!=0)
				tags = new StringList(tagArray);
		}
		
		// Registration comes last, after the frame, theme and tags are set.
		if (registerElement)
			register();
	}
	
	/**
	 * Adds the element to the project's registry; dispose() undoes this for elements outside a
	 * list.
	 */
	public void register() { project.registerElement(this); }
	
	public String getElementType()
	{
		// Reported as "type" by toJoinMap().
		return "Element";
	}

	/**
	 * Set the element frame.
	 * @param frame New element frame.
	 */
	public final void setFrame(Rect frame)
	{
		// Stays null when the frame is unchanged, which suppresses the event.
		Rect oldFrame = null;
		// The comparison and copy happen under the geometry lock, so the old frame a listener sees
		// is a consistent copy. The event fires outside the lock with the caller's rect.
		synchronized (geometry)
		{
			if (!geometry.frame.equals(frame))
			{
				oldFrame = new Rect(geometry.frame);
				geometry.frame.set(frame);
			}
		}

		if (oldFrame != null && kvo != null)
		{
			kvo.firePropertyChange("frame", oldFrame, frame);
		}
	}
	
	public final Rect getFrame()
	{
		synchronized (geometry)
		{
			// Returns a copy, so callers cannot change the frame outside the lock.
			return new Rect(geometry.frame);
		}
	}
	
	/**
	 * Returns the stored rect itself, without locking. Changing it alters the element and fires no
	 * "frame" event.
	 */
	public final Rect getBounds()
	{
		return geometry.frame;
	}
	
	/**
	 * Set the element's theme. Elements with a theme applied to them will inherit styling from select attributes defined in that theme.
	 * @param theme The theme, or null.
	 */
	public final void setTheme(Theme theme)
	{
		Theme oldValue = geometry.theme;
		// Identity comparison: setting a different Theme object fires an event even if it has the
		// same name.
		if (oldValue!=theme)
		{
			this.geometry.theme = theme;
			if (this.kvo != null)
				kvo.firePropertyChange("theme", oldValue, theme);
		}
	}

	/**
	 * Get the element's current theme.
	 * @return The theme, or null if no theme is set.
	 */
	public final Theme getTheme()
	{
		return this.geometry.theme;		
	}
	
	/**
	 * Set the opacity of the element.
	 * @param alpha Opacity in range 0 (fully transparent) to 1 (fully opaque).
	 */
	protected final void setOpacity(float alpha)
	{
		float oldValue = this.geometry.alpha;
		// Exact float comparison: any different value, however small the difference, fires an
		// "alpha" event.
		if (oldValue!=alpha)
		{
			this.geometry.alpha = alpha;
			if (this.kvo!=null)
				kvo.firePropertyChange("alpha", oldValue, alpha);					
		}
	}

	/**
	 * Set the scale of the element
	 * @param scale Scale multiplier.
	 */
	protected final void setScale(float scale)
	{
		float oldValue = this.geometry.scale;
		if (oldValue != scale)
		{
			this.geometry.scale = scale;
			if (this.kvo != null)
				kvo.firePropertyChange("scale", oldValue, scale);
		}
	}
	
	/**
	 * Set the rotation angle of the element around the X axis.
	 * @param angle Rotation angle.
	 */
	protected final void setXRotation(float angle)
	{
		float oldValue = this.geometry.xRotation;
		if (oldValue != angle)
		{
			this.geometry.xRotation = angle;
			if (this.kvo != null)
				kvo.firePropertyChange("xrotation", oldValue, angle);
		}
	}
	
	/**
	 * Set the rotation angle of the element around the Y axis.
	 * @param angle Rotation angle.
	 */
	protected final void setYRotation(float angle)
	{
		float oldValue = this.geometry.yRotation;
		if (oldValue != angle)
		{
			this.geometry.yRotation = angle;
			if (this.kvo != null)
				kvo.firePropertyChange("yrotation", oldValue, angle);
		}
	}
	
	/**
	 * Set the rotation angle of the element around the Z axis.
	 * @param angle Rotation angle.
	 */
	protected final void setZRotation(float angle)
	{
		float oldValue = this.geometry.zRotation;
		if (oldValue != angle)
		{
			this.geometry.zRotation = angle;
			if (this.kvo != null)
				kvo.firePropertyChange("zrotation", oldValue, angle);
		}
	}
	
	/**
	 * Get the element opacity.
	 * @return Opacity in range 0 (fully transparent) to 1 (fully opaque)
	 */
	public final float getOpacity()
	{
		return this.geometry.alpha;
	}

	/**
	 * Get the element scale
	 * @return Scale multiplier
	 */
	protected final float getScale()
	{
		return this.geometry.scale;
	}
	
	/**
	 * Get the element's rotation angle around the X axis.
	 * @return Rotation angle.
	 */
	protected final float getXRotation()
	{
		return this.geometry.xRotation;
	}
	
	/**
	 * Get the element's rotation angle around the Y axis.
	 * @return Rotation angle.
	 */
	protected final float getYRotation()
	{
		return this.geometry.yRotation;
	}
	
	/**
	 * Get the element's rotation angle around the Z axis.
	 * @return Rotation angle.
	 */
	protected final float getZRotation()
	{
		return this.geometry.zRotation;
	}
	
	/**
	 * Set the element's Y translation.
	 * @param translation
	 */
	public final void setYTranslation(int translation)
	{
		int oldValue = this.geometry.layer;
		if (oldValue!=translation)
		{
			// Stored in geometry.layer and announced as "ytranslation".
			this.geometry.layer = translation;
			if (this.kvo!=null)
				kvo.firePropertyChange("ytranslation", oldValue, translation);
		}
	}

	/**
	 * Set the element's X translation.
	 * @param translation
	 */
	public final void setXTranslation(int translation)
	{
		int oldValue = this.geometry.zOrder;
		if (oldValue!=translation)
		{
			// Stored in geometry.zOrder and announced as "xtranslation".
			this.geometry.zOrder = translation;
			if (this.kvo!=null)
				kvo.firePropertyChange("xtranslation", oldValue, translation);
		}
	}
	
	/**
	 * Remove this element's registration with the given tag.
	 * @param tagName
	 */
	public void removeTag(String tagName)
	{
		// Without tags there is nothing to remove, and the project is not told.
		if (this.tags==null) 
			return;
		
		// The project is told only when the tag was actually present.
		if (tags.remove(tagName) && project!=null)
		{
			project.removeElementRegistration(this, tagName);
		}
	}
	
	/**
	 * Register this element with the given tag.
	 * @param tagName Tag name.
	 */
	public void addTag(String tagName)
	{
		if (tags==null) 
		{
			// The first tag creates the list, and it is then registered with the project like any
			// new tag.
			tags = new StringList(tagName);
		} else 
		{
			// Duplicate tags are ignored, and the project is told only about new ones.
			if (tags.indexOf(tagName)!=-1)
				return;
			tags.add(tagName);
		}
		
		if (project!=null)
			project.registerTag(this, tagName);
	}

	/**
	 * Return the tags associated with this element.
	 * @return Array of strings, empty if no tags are associated.
	 */
	public String[] getTags()
	{
		return this.tags==null ? StringList.EMPTY : this.tags.toArray();
	}
	
	public void collectJoins(Set<String> joins, Set<String> tokens, Set<String> gesturebindings)
	{
		// Only the theme's resources are collected here. The token and gesture sets are left
		// unchanged.
		if (geometry.theme!=null)
		{
			geometry.theme.collectResources(joins);
		}
	}
	
	public void dispose()
	{
		// In debug builds, each listener still registered at disposal is logged on its own line.
		if (DebugUtils.DEBUG)
		{
			if (kvo!=null)
			{
				for (WeakReference<PropertyChangeListener> listener : kvo.getAllListeners())
					DebugUtils.logger.logLifecycle(0, "Warning: element <%s %s> has registered listener %s",
							getClass().getName(), getJoinName(), listener.toString());
			}
		}
		
		// Elements in a list, or with a negative join number, are not unregistered from the project
		if (parentList==null && joinNumber>=0)
			project.unregisterElement(this);
		
		// After this the project is null, so project-dependent calls either return early or fail.
		// The geometry field is final, so only its theme is released.
		tokens = null;
		// The project is cleared only after the unregister call above, which needs it.
		project = null;
		kvo = null;
		screen = null;
		geometry.theme = null;
		parentList = null;
	}
	
	public void sendDigitalJoin()
	{
		// Nothing is sent unless a digital join is set. The join name and value go to every system
		// using the iViewer protocol.
		if (digitalJoin!=0 && project!=null)
		{
			String jname = getJoinName();
			Collection<MessageProtocol> transports = project.getSystemsOfType(IViewerProtocol.protocolName);
			for (MessageProtocol transport : transports)
				transport.sendKeyValue(jname, value);
		}
	}

	public void setValue(String value)
	{
		// Digital values collapse to "0" for null, "" or "0", and to "1" for anything else, so "2"
		// is stored as "1". Analog values keep their text, and only null or "" become "0".
		if ('d'==type)
			value = (value==null || value.isEmpty() || value.equals("0")) ? "0" : "1";
		else if ('a'==type)
			value = (value==null || value.isEmpty()) ? "0" : value;
		else
			value = (value==null ? "" : value);

		if (DebugUtils.DEBUG)
			DebugUtils.logger.logJoins(0, "SET JOIN %s %s = %s", getClass().getSimpleName(), getJoinName(), value);
		
		// The old value is kept for the event. Listeners run after the new value is stored, so
		// getValue() inside a listener returns the new value.
		String oldValue = this.value;
		this.value = value;
		
		if (kvo!=null)
			kvo.firePropertyChange("value", oldValue, value);

		// The monitor is told about every call, even when the value did not change.
		if (project!=null)
		{
			MonitorSocket monitor = project.getMonitorSocket();
			// Sent as a map with the join name under "j" and the stored value under "v".
			if (monitor!=null)
				monitor.sendInfo("setjoin", PooledMap.ofPairs(getJoinName(), "j", value, "v"));
		}
	}

	public String getValue()
	{
		return this.value;
	}

	/**
	 * Collect the tokens visible to this element: the inherited ones (from the parent list, or else the global element),
	 * overridden by the local ones, plus the join tokens.
	 * @return A new map of tokens.
	 */
	public Map<String,String> getAllTokens()
	{
		// Tokens stack in order: inherited ones first, then local ones overriding them, then the
		// join tokens overriding both. The recursion stops at the global element, which returns a
		// copy of its own tokens only.
		if (project!=null && this!=project.getGlobalElement())
		{
			// A list item inherits tokens from its list; other elements inherit from the global
			// element. Global "x"=1 and local "x"=2 give "x"=2 here.
			Map<String,String> map;
			if (parentList!=null)
				map = parentList.getAllTokens();
			else
				map = project.getGlobalElement().getAllTokens();
			
			if (tokens!=null)
			{
				synchronized (tokens)
				{
					// Locks on the map itself, the same lock that setToken() uses.
					map.putAll(tokens);
				}
			}
			
			if (parentList!=null)
			{
				map.put("[list_join]", parentList.getJoinName());
				map.put("[item_index]", Integer.toString(listIndex));
			}
			map.put("[join]", getJoinName());
			return map;
		}
		
		// The global element, or an element whose project is null, returns just a copy of its own
		// tokens.
		if (tokens==null)
			return new HashMap<String,String>();
		
		synchronized (tokens)
		{
			return new HashMap<String,String>(tokens);
		}
	}

	/**
	 * Set the value of a token for this element.
	 * Tokens can either be local (defined on this element) or global (defined by the global element).
	 * 
	 * @param key Token key
	 * @param value New token value, replaces the previous value. If null, value is set to empty string ("").
	 */
	public void setToken(String key, String value)
	{
		// Does nothing once the element is disposed, since dispose() clears the project.
		if (project==null)
			return;
		
		DebugUtils.checkAssertion(key!=null);
		
		// The nested if runs only in debug builds and only logs.
		if (DebugUtils.DEBUG)
		if (this == project.getGlobalElement())
		{
			DebugUtils.logger.logTokens(2, "SET GLOBAL TOKEN %s=%s", key, value==null ? "" : value);
			if (value!=null && !value.isEmpty() && value.charAt(0)=='{')
			{
				DebugUtils.logger.logTokens(3, "-> is a math expression");
			}
		} else
		{
			DebugUtils.logger.logTokens(2, "SET TOKEN element={%s %s list=%s} token=%s value=%s",
					getClass().getSimpleName(), getJoinName(), parentList==null ? "<null>" : parentList.getJoinName(), key, value==null ? "<null>" : value);
		}

		// A null value is stored as "", so getters never see a null token value.
		if (value==null)
			value = "";
		
		// The first token creates a map holding just this entry.
		if (this.tokens==null)
		{
			HashMap<String,String> map = new HashMap<>(1);
			map.put(key, value);
			this.tokens = map;
		} else
		{
			// Later writes lock the map, as readers such as getAllTokens() do.
			synchronized (this.tokens)
			{
				this.tokens.put(key, value);
			}
		}
		
		// Check if this new token will affect the global script
		if (this==project.getGlobalElement() && project.getLoadedScripts().contains(key))
		{
			if (project.isRefreshPending())
				project.refreshTokens();
		}
	}

	/**
	 * Return the local tokens map itself (not a copy).
	 * @return The local tokens, or null if none are set.
	 */
	public Map<String,String> getLocalTokens()
	{
		// Callers that change this map should synchronize on it, as the methods here do.
		return this.tokens; 
	}
	
	/**
	 * Get a snapshot of the current local tokens for this element, plus the join tokens.
	 * @return A new map of tokens
	 */
	public Map<String,String> getTokenSnapshot()
	{
		Map<String,String> map;
		if (tokens==null)
		{
			// Sized for the up to three join tokens added below.
			map = new HashMap<String,String>(3);
		} else
		{
			synchronized (tokens)
			{
				map = new HashMap<String,String>(tokens);
			}
		}
		
		// Join tokens are written last, so they hide any local tokens with the same keys.
		map.put("[join]", getJoinName());
		if (parentList!=null)
		{
			map.put("[list_join]", parentList.getJoinName());
			map.put("[item_index]", Integer.toString(listIndex));
		}
		
		return map;
	}
	
	/**
	 * Get a snapshot of the tokens in this element as a list of PooledMaps.
	 * @return List of PooledMaps
	 */
	public List<PooledMap> getTokenList()
	{
		// With no local tokens this returns an empty list, without the join tokens a snapshot
		// would add.
		if (tokens==null)
			return new ArrayList<PooledMap>();
		
		// The snapshot includes the join tokens, so one local token gives two entries, or four for
		// a list item.
		Map<String,String> tokens = getTokenSnapshot();
		List<PooledMap> list = new ArrayList<PooledMap>(tokens.size());
		for (Map.Entry<String,String> entry : tokens.entrySet())
			list.add(PooledMap.ofPairs(entry.getKey(), "t", entry.getValue(), "v"));
		return list;
	}
	
	/**
	 * Get the tokens whose key starts with "HTTP:", keyed without that prefix.
	 * 
	 * @return A map of the matching tokens, or null if none found
	 */
	public Map<String,String> getHttpParams()
	{
		if (tokens==null)
			return null;
		
		 Map<String,String> out = null;
		 for (String key : tokens.keySet())
		 {
			 if (key.startsWith("HTTP:"))
			 {
				 // Strips the five characters of "HTTP:", so "HTTP:user" becomes "user". A bare
				 // "HTTP:" is skipped.
				 String param = key.substring(5);
				 if (param.isEmpty())
					 continue;
				 
				 // Created only on the first match, so when nothing matches the result is null
				 // rather than an empty map.
				 if (out==null)
					 out = new HashMap<String,String>(tokens.size());
				 
				 out.put(param, tokens.get(key));
			 }
		 }
		 
		 return out;
	}
	
	
	/**
	 * Handle property change event associated with this element's join.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (DebugUtils.DEBUG)
			DebugUtils.checkAssertion(evt.getSource()==source);
		
		// The first character must equal this element's type, so an event such as "a5" reaching a
		// 'd' element is ignored.
		String propertyName = evt.getPropertyName();

		// Check the type matches
		if (propertyName.charAt(0)!=type)
			return;

		int mode = 0; // 0=value, 'P'=properties, 'T'=tokens
		// A name with no digits, such as "d" or "dP", leaves number at 0 and so reaches the
		// element with join 0.
		int number = 0;
		// The property name is the type character, then decimal digits, then an optional 'P'
		// (properties) or 'T' (tokens) marker. "a12P" gives mode 'P' and number 12, and "d7" gives
		// value mode and number 7. Any other character drops the event.
		for (int i=1, len=propertyName.length(); i<len; ++i)
		{
			int ch = propertyName.charAt(i);
			if (ch=='P' || ch=='T')
			{
				// The marker ends parsing, so characters after it are ignored: "d7Px" is read as
				// mode 'P' with number 7.
				mode = ch;
				break;
			}
			if (ch<'0' || ch>'9')
				return;
			// Builds the number one digit at a time: "a12" gives 1, then 12.
			number = (number * 10) + (ch - '0');
		}

		// Check the join number, then handle the correct type of property change
		if (number==joinNumber)
		{
			if (mode==0)
			{
				// Goes through setValue(), so the item's value is normalised for this element's
				// type and the monitor is told.
				setValue((String) evt.getNewValue());
			} else if (mode=='T')
			{
				@SuppressWarnings("unchecked")
				Map<String,String> tk = (Map<String,String>) evt.getNewValue();
				// The event's map becomes the local token map itself, replacing any tokens set
				// before.
				tokens = tk;
			} else
			{
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>) evt.getNewValue();
				// A null map changes nothing.
				applyProperties(map);
			}
		}
	}
	
	/**
	 * Gets applied to this element when its list item and index updates.
	 */
	public void attachToList(ListComponent list, ListItem source, int index)
	{
		// The join name depends on parentList and listIndex, so the cached name is cleared before
		// either changes.
		cachedJoinName = null;
		
		// Detaching stops listening to the old item, clears the tokens and sets the value to "",
		// which digital and analog types store as "0".
		if (list==null)
		{
			attachSource(null);
			parentList = null;
			// With parentList null and index 0, the element takes the plain join name.
			if (listIndex!=0)
			{
				listIndex = 0;
				cachedJoinName = null;
			}
			tokens = null;
			setValue("");
			return;
		}
	
		// parentList and listIndex are set before the item is read, so any join name built from
		// here on uses the new list and index.
		parentList = list;
		if (listIndex!=index)
		{
			listIndex = index;
			cachedJoinName = null;
		}

		attachSource(source);
		
		// Values, tokens and properties are looked up in the list item by the plain type+number
		// join, e.g. "d12", not by the list-qualified join name.
		String join = String.format((Locale) null, "%c%d", type, joinNumber);
		// When the item has no value, digital and analog elements reset to "0" and other types
		// keep their current value.
		String value = source.resolveValue(join, tags);
		if (value!=null)
		{
			setValue(value);
		}else if (type=='d' || type=='a')
		{
			setValue("0");
		}
		
		// Replaces the local tokens with whatever the item holds for this join.
		this.tokens = source.getTokenMap(join);
		
		Map<String,Object> props = source.getPropertyMap(join);
		// Properties are applied after the value, so their events follow the value event.
		applyProperties(props);
	}
	
	private void attachSource(ListItem newValue)
	{
		// This identity check stops the element registering twice with the same item's observers.
		if (source==newValue)
			return;

		// The old item's observers must be dropped first, or its changes would keep reaching this
		// element.
		if (source!=null)
		{
			PropertyChangeBroadcaster observers = source.getObservers();
			if (observers!=null)
				observers.removeListener(this);
		}

		source = newValue;

		// The element joins the new item's observers, whose changes then arrive in
		// propertyChange().
		if (source!=null)
			source.getObservers().addListener(this);
	}
	
	protected void applyProperties(Map<String,Object> map)
	{
		if (map==null) return;

		// The edges start from the current frame, so keys missing from the map keep their current
		// values.
		int left = geometry.frame.left;
		int right = geometry.frame.right;
		int top = geometry.frame.top;
		int bottom = geometry.frame.bottom;
		
		// Check which geometry values were provided in the map
		Object temp;
		if ( (temp = map.get("x")) != null )
		{
			int value = NumberUtil.toInt(temp);
			// Moving x keeps the width. For a frame (10,20,110,70), x=30 gives left 30 and right
			// 130.
			right = (right - left) + value;
			left = value;
		}
		if ( (temp = map.get("y")) != null )
		{
			// Same rule as x: y=5 on the frame (10,20,110,70) moves top to 5 and bottom to 55.
			int value = NumberUtil.toInt(temp);
			bottom = (bottom - top) + value;
			top = value;
		}
		// Width and height are applied after x and y, so they measure from the new left and top.
		if ( (temp = map.get("w")) != null )
		{
			// With x=30 and w=50, right becomes 80 whatever the old width was.
			right = left + NumberUtil.toInt(temp);
		}
		if ( (temp = map.get("h")) != null )
		{
			bottom = top + NumberUtil.toInt(temp);
		}
		
		// setFrame runs only when some edge moved, so an unchanged frame fires no "frame" event.
		if (left!=geometry.frame.left || top!=geometry.frame.top || right!=geometry.frame.right || bottom!=geometry.frame.bottom)
			setFrame(new Rect(left, top, right, bottom));
		
		if ( (temp = map.get("opacity")) != null )
		{
			// Each setter fires its own event, and only when its value changes.
			setOpacity(NumberUtil.toFloat(temp));
		}
		
		if ( (temp = map.get("scale")) != null )
		{
			setScale(NumberUtil.toFloat(temp));
		}

		if ( (temp = map.get("xrotation")) != null )
		{
			setXRotation(NumberUtil.toFloat(temp));
		}
		if ( (temp = map.get("yrotation")) != null )
		{
			setYRotation(NumberUtil.toFloat(temp));
		}
		if ( (temp = map.get("zrotation")) != null )
		{
			setZRotation(NumberUtil.toFloat(temp));
		}
		
		// Only a String names a theme; other values are ignored. The lookup needs a non-null
		// project.
		if ( (temp = map.get("theme")) != null && temp instanceof String)
		{
			setTheme(project.getThemeByName((String) temp, -1));
		}
	}

	public List<String> getJoins()
	{
		String[] tags = getTags();
		// Sized for the join name plus one slot per tag: "d12" with tags a and b gives [d12, a,
		// b].
		List<String> joins = new ArrayList<String>(tags.length+1);
		// The element's own join name comes first, followed by its tags.
		joins.add(getJoinName());
		for (String tag : tags)
			joins.add(tag);

		return joins;
	}
	
	/**
	 * Get the element join signifier.
	 */
	public final char getType()
	{
		return type;
	}

	/**
	 * Get the element's join name. Element join names are in one of two forms depending on the type of element:
	 * <p>For elements not attached to a list, the form is {type}{number}.
	 * For elements contained within a list, the form is l{list}:{index}:{prefix}{number}.
	 * @return Element join name as a string.
	 */
	public String getJoinName()
	{
		// Computed once and reused until cleared; attachToList() clears it when the list or index
		// changes.
		if (cachedJoinName==null)
		{
			// A listIndex of -1 marks an element that is not a list item, and it gets the plain
			// form, e.g. "d12". The list form uses the whole prefix: list 7, index 2, prefix "s",
			// number 5 gives "l7:2:s5".
			if (parentList==null || listIndex==-1)
			{
				// An 'e' element numbered 0 is expected to be the global element, or to exist
				// before the project has one.
				DebugUtils.checkAssertion(type!='e' || joinNumber!=0 || this==project.getGlobalElement() || project.getGlobalElement()==null);
				
				// A null locale leaves the digits unlocalised.
				cachedJoinName = String.format((Locale) null, "%c%d", type, joinNumber);
			} else
			{
				cachedJoinName = String.format((Locale) null, "l%d:%d:%s%d", parentList.getJoinNumber(), listIndex, joinPrefix, joinNumber);
			}
		}
		return cachedJoinName;
	}
	
	/**
	 * Determine if the element is on screen (between show() and hide()).
	 * @return True if element is visible, false if invisible.
	 */
	public final boolean isVisible()
	{
		return visible;
	}
	
	public final boolean isClickable()
	{
		return clickable;
	}
	
	public final int getJoinNumber()
	{
		return this.joinNumber;
	}

	/**
	 * Get the parent list component this elements belongs to, if any.
	 * @return Parent list component, or null if this element doesn't belong to a list.
	 */
	public final ListComponent getParentList()
	{
		return this.parentList;
	}
	
	/**
	 * Return the index of this element within its parent list.
	 * @return List index.
	 */
	public final int getListIndex()
	{
		return this.listIndex;
	}
	
	public final Project getProject()
	{
		return project;
	}
	
	public PropertyChangeBroadcaster getKvo()
	{
		if (DebugUtils.DEBUG && project==null)
			DebugUtils.logger.logKvo(0, "Warning: getKVO() called while project is null");
		
		// The broadcaster is created on demand, and only while a project is set. Setters skip
		// notification until it exists.
		if (kvo==null && project!=null)
		{
			kvo = new PropertyChangeBroadcaster(this);			
		}

		return kvo;
	}
	
	/**
	 * Get the digital join number.
	 * 
	 * @return The digital join number, or 0 if not set
	 */
	public final int getDigitalJoin()
	{
		return this.digitalJoin;
	}
	
	public final FrameSnapshot getGeometry()
	{
		return this.geometry;
	}
	
	public List<GestureBinding> getGestures()
	{
		return this.gestures;
	}
	
	public boolean hasGestures()
	{
		// False both when there is no list and when the list is empty.
		return gestures!=null && !gestures.isEmpty();
	}
	
	/**
	 * Return the element's attributes as a new map.
	 * Keys in use:
	 * <br>x: x position
	 * <br>y: y position
	 * <br>w: width
	 * <br>h: height
	 * <br>scale: scale
	 * <br>opacity: opacity
	 * <br>xrotation, yrotation, zrotation: rotations
	 * <br>theme: theme name as a string
	 * @param dest Values overriding the element's current ones, or null.
	 * @return A new map.
	 */
	public Map<String,Object> toPropertyMap(Map<String,Object> dest)
	{
		Map<String,Object> map = new HashMap<String,Object>(10);
		// Works on a copy of the frame, so the element itself is never changed.
		Rect frame = new Rect(geometry.frame);
		float scale = geometry.scale;
		float opacity = geometry.alpha;
		float xrotation = geometry.xRotation;
		float yrotation = geometry.yRotation;
		float zrotation = geometry.zRotation;
		Theme theme = geometry.theme;
		String themeName = theme==null ? "" : theme.getName();
		
		if (dest!=null)
		{
			Object temp;
			if ( (temp = dest.get("x")) != null )
			{
				// offsetTo keeps width and height: the frame (10,20,110,70) with x=30 becomes
				// (30,20,130,70), reported as x 30 and w 100.
				frame.offsetTo(NumberUtil.toInt(temp), frame.top);
			}
			if ( (temp = dest.get("y")) != null )
			{
				frame.offsetTo(frame.left, NumberUtil.toInt(temp));
			}
			if ( (temp = dest.get("w")) != null )
			{
				// Applied after x and y, so w measures from the new left edge.
				frame.right = frame.left + NumberUtil.toInt(temp);
			}
			if ( (temp = dest.get("h")) != null )
			{
				frame.bottom = frame.top + NumberUtil.toInt(temp);
			}
			if ( (temp = dest.get("scale")) != null )
			{
				scale = NumberUtil.toFloat(temp);
			}
			if ( (temp = dest.get("opacity")) != null )
			{
				opacity = NumberUtil.toFloat(temp);
			}
			if ( (temp = dest.get("xrotation")) != null )
			{
				xrotation = NumberUtil.toFloat(temp);
			}
			if ( (temp = dest.get("yrotation")) != null )
			{
				yrotation = NumberUtil.toFloat(temp);
			}
			if ( (temp = dest.get("zrotation")) != null )
			{
				zrotation = NumberUtil.toFloat(temp);
			}
			// An empty theme name in dest is ignored. With no theme, "" is reported.
			if ( (temp = dest.get("theme")) != null && temp instanceof String && !((String) temp).isEmpty() )
			{
				themeName = (String) temp;
			}
		}
		map.put("x", frame.left);
		map.put("y", frame.top);
		map.put("w", frame.width());
		map.put("h", frame.height());
		map.put("scale", scale);
		map.put("opacity", opacity);
		map.put("xrotation", xrotation);
		map.put("yrotation", yrotation);
		map.put("zrotation", zrotation);
		map.put("theme", themeName);
		
		return map;
	}
	
	public Element2 copy()
	{
		return new Element2(this);
	}
	
	/**
	 * Copy the geometry, opacity, rotations and theme (unless the element is this one) and the value from another element.
	 * @param element Element from which to copy.
	 */
	public void copyFrom(Element2 element)
	{
		// Copying from itself re-applies only the value, which renormalizes it and notifies
		// listeners again.
		if (element!=this)
		{
			FrameSnapshot props = element.geometry;
			// Each setter fires its own event only when its value differs, in this order: frame,
			// scale, opacity, rotations, theme.
			setFrame(props.frame);
			setScale(props.scale);
			setOpacity(props.alpha);
			setXRotation(props.xRotation);
			setYRotation(props.yRotation);
			setZRotation(props.zRotation);
			setTheme(props.theme);
		}
			
		// The value goes through setValue, so it is normalized for this element's type.
		setValue(element.value);
	}
		
	public void hide()
	{
		if (DebugUtils.DEBUG)
			DebugUtils.logger.logVisibility(1, "%s %s will disappear", this.getClass().getSimpleName(), this.getJoinName());

		// Fires even if the element was already hidden, because the old and new values passed are
		// fixed.
		visible = false;
		
		if (kvo!=null)
			kvo.firePropertyChange("onScreen", true, false);
	}
	
	public void show()
	{
		if (DebugUtils.DEBUG)
			DebugUtils.logger.logVisibility(1, "%s %s will appear", this.getClass().getSimpleName(), this.getJoinName());

		visible = true;
		
		if (kvo!=null)
			kvo.firePropertyChange("onScreen", false, true);
	}

	/**
	 * Unregisters this element from the project unless it belongs to a list.
	 */
	public void detach()
	{
		// Unlike dispose, this unregisters regardless of the join number.
		if (parentList==null)
			project.unregisterElement(this);
	}
	
	@Override
	public String toString()
	{
		// The detailed form is built only in debug builds; otherwise the default Object text is
		// returned.
		if (DebugUtils.DEBUG)
			return String.format("<Element join=%d type=%s class=%s theme=%s bounds=%s value=%s", joinNumber, joinPrefix, this.getClass().getSimpleName(),
					geometry.theme==null ? "<null>" : geometry.theme.getName(), geometry.frame.toString(), Strings.describe(value));
		return super.toString();
	}
	
	/**
	 * Convert an Element to a joinmap representation.
	 * Joins are added to the 'joins' set for any resources associated with this element (digital join, gesture action joins).
	 * @param joins Joins set.
	 * @return Map with the join name, element type, and digital and gesture joins.
	 */
	public Map<String,Object> toJoinMap(Set<String> joins)
	{
		// The join and type keys are always present; digitalJoin and gestureJoins appear only when
		// there is something to report.
		Map<String,Object> map = new HashMap<>(6);
		map.put("join", getJoinName());
		map.put("type", getElementType());
		
		if (digitalJoin!=0)
		{
			// A digital join of 3 becomes "d3". It is also added to the caller's joins set.
			String djoin = String.format((Locale) null, "d%d", digitalJoin);
			map.put("digitalJoin", djoin);
			joins.add(djoin);
		}
		if (gestures!=null)
		{
			List<String> gestureJoins = new ArrayList<String>(gestures.size());
			// Each binding adds its own tokens to the list, and the key is set only if any were
			// found.
			for (GestureBinding action : gestures)
				action.collectTokens(gestureJoins);

			if (!gestureJoins.isEmpty())
			{
				map.put("gestureJoins", gestureJoins);
				joins.addAll(gestureJoins);
			}
		}
		
		return map;
	}

	@Override public void setProperty(String key, Object value)
	{
		// Only the "gesture" key, in any case, is handled, and its value must be a GestureBinding.
		// Other keys are ignored.
		if (key.equalsIgnoreCase("gesture"))
		{
			// The first gesture creates the list.
			if (gestures==null)
				gestures = new ArrayList<GestureBinding>(1);
			// When a copy was made after this list existed, the copy and this element share the
			// list and see each other's additions.
			gestures.add((GestureBinding) value);
		}
	}
	
	/**
	 * The first character of the prefix. setValue() treats 'd' as digital, 'a' as analog and every
	 * other type as text.
	 */
	protected char type;
	protected int joinNumber;
	protected String joinPrefix;
	/**
	 * Built lazily by getJoinName(); it must be cleared whenever parentList or listIndex changes.
	 */
	protected String cachedJoinName;
	
	/**
	 * 0 means no digital join, and sendDigitalJoin() then sends nothing.
	 */
	protected int digitalJoin;

	/**
	 * Null until getKvo() creates it, and null again after dispose(); setters skip their events
	 * while it is null.
	 */
	private PropertyChangeBroadcaster kvo;

	// Frame, scale, opacity, rotations, translations and theme of the element
	protected final FrameSnapshot geometry;

	/**
	 * -1 for elements not shown as list items. Detaching from a list resets it to 0.
	 */
	protected int listIndex;
	/**
	 * Non-null only while the element is attached to a list. It then shapes the join name and
	 * token inheritance, and dispose() leaves the element registered.
	 */
	protected ListComponent parentList;
	
	/**
	 * Cleared by dispose(). Many methods check it first, but register() and theme lookups need it
	 * to be set.
	 */
	protected Project project;
	
	// True while the element is shown
	protected boolean visible;

	/**
	 * Digital and analog elements hold "0" or their normalised value; other types hold text, never
	 * null after setValue().
	 */
	protected String value;
	protected Subpage screen;
	
	/**
	 * Null until a token is set. After attachToList() it is the map that the list item handed
	 * over.
	 */
	protected Map<String, String> tokens;
	
	/**
	 * The list item that the element is attached to, if any.
	 */
	protected ListItem source;
	
	/**
	 * Null until the first tag is added or loaded from XML.
	 */
	protected StringList tags;
	
	List<GestureBinding> gestures;
	
	/**
	 * Determine if this element can be clicked on, or is clickthrough.
	 */
	protected boolean clickable;
}
