package com.braririx.iviewercore.element;

import android.view.View;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.animation.PageTransition;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.view.PageView;
import com.braririx.iviewercore.view.SubpageView;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * <p>
 * Parses the &lt;d&gt; page tag and stores the page transition override.
 * </p>
 */
public class Page extends Element2 {
    /**
     * Page's portrait orientation {@link Theme}
     */
    private Theme portraitTheme;
    /**
     * Page's landscape orientation {@link Theme}
     */
    private Theme landscapeTheme;
    /**
     * If true store landscapeObjects. Else store portraitObjects
     */
    private boolean      landscape;
    /**
     * List of the elements on this page in portrait mode
     */
    private final ArrayList<Element2> portraitObjects  = new ArrayList<Element2>(16);
    /**
     * List of the elements on this page when in landscape mode
     */
    private final ArrayList<Element2> landscapeObjects = new ArrayList<Element2>(16);
    /**
     * Name of the page
     */
    private final String              name;
    /**
     * True if this page is marked as the start page
     */
    private final boolean             start;
    /**
     * Default {@link PageTransition}
     */
    private final PageTransition      defaultTransition;
    
    /**
     * <p>
     * Sets the initial state, and initializes the default page transition.
     * <p/>
     * <p>
     * If this is set to be the start page, will set the project start page. If the Project currently does not
     * have a startpage set, will set this page as the startpage.
     * </p>
     * 
     * @param attrs   Attributes collected from the &lt;d&gt; tag
     * @param project Instance of the {@link Project} currently being parsed
     */
    public Page(Attributes attrs, Project project, boolean visibilityState) {
        // The "d" tag name is shared with SubpageRef.
        super(attrs, project, "d", visibilityState);
        // An absent name attribute gives an empty name, which is also the key the page is
        // registered under.
        this.name = AttributeUtils.getRawAttribute(attrs, "name", "");
        this.start = AttributeUtils.getBooleanAttribute(attrs, "start", false);
        this.defaultTransition = new PageTransition(attrs, null);
        
        // Registration happens during construction, before any child objects or themes have been
        // parsed.
        project.getPages().put(this.name, this);
        // The first page parsed becomes the start page as a fallback. Any page marked start
        // replaces it, so if several pages are marked, the last one parsed wins.
        if (!start && project.getStartPage() == null)
            project.setStartPage(name);
        else if (start)
            project.setStartPage(name);
    }
    
    /**
     * <p>
     * Adds an object to the array list of either portrait or landscape objects.
     * </p>
     * 
     * @param key Object to reference the object
     * @param d   Object that must be an {@link Element2} to be added to the page models.
     */
    @Override
    public void setProperty(String key, Object d) {
        // The d != this guard keeps the page out of its own object lists. Values that are not an
        // Element2 go to Element2's handling.
        if (d != this && d instanceof Element2) {
            // The list is chosen by the most recent parseTheme call, so an orientation's theme
            // must be parsed before that orientation's children are added. Children added before
            // any parseTheme call go to the portrait list.
            if (landscape)
                landscapeObjects.add((Element2)d);
            else
                portraitObjects.add((Element2)d);
        }
        else
            super.setProperty(key, d);
    }
    
    @Override
    public void collectJoins(Set<String> digitalMap, Set<String> analogMap, Set<String> stringMap) {
        // Joins are collected from both orientations, whichever one is currently displayed.
        super.collectJoins(digitalMap, analogMap, stringMap);
        for (Element2 c : portraitObjects) {
            c.collectJoins(digitalMap, analogMap, stringMap);
        }
        for (Element2 c : landscapeObjects) {
            c.collectJoins(digitalMap, analogMap, stringMap);
        }
    }
    
    public ArrayList<Element2> getLandscapeObjects() {
        return landscapeObjects;
    }
    
    public Theme getLandscapeTheme() {
        return landscapeTheme;
    }
    
    public String getName() {
        return name;
    }
    
    public PageTransition getTransition() {
        // This is null until setTransition is called, and it is kept apart from defaultTransition.
        return transition;
    }
    
    /**
     * This is an override set after parsing; getDefaultTransition returns the transition built
     * from the page's own attributes.
     */
    private PageTransition transition;
    
    public ArrayList<Element2> getPortraitObjects() {
        return portraitObjects;
    }
    
    public Theme getPortraitTheme() {
        return portraitTheme;
    }
    
    public PageTransition getDefaultTransition() {
        return defaultTransition;
    }
    
    /**
     * <p>
     * Calls {@link #show()} Properly shows all objects on the {@link PageView}, including objects on the subpages.
     * </p>
     * <p/>
     * <p>
     * {@link SubpageView SubpageViews} on the page's {@link com.braririx.iviewercore.view.PageView} will also be properly
     * shown.
     * </p>
     * 
     * @param pageView    {@link PageView} for the Page
     * @param orientation true to show the portrait objects, false to show the landscape objects
     * @see Element2
     */
    public void appear(PageView pageView, boolean orientation) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Page %s will appear", name);
            // The assertion only runs in debug builds. Otherwise a null pageView throws at
            // getChildCount below.
            DebugUtils.checkAssertion(pageView != null);
        }
        this.show();
        // true selects the portrait objects.
        final ArrayList<Element2> objects = orientation ? portraitObjects : landscapeObjects;
        for (Element2 o : objects) {
            // SubpageRef objects are skipped here; subpages are shown through their visible
            // SubpageView children below.
            if (!(o instanceof SubpageRef))
                o.show();
        }
        
        // call appear on all subpages too
        final int childCount = pageView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = pageView.getChildAt(i);
            // Hidden subpage views and non-subpage children are left untouched.
            if (child.getVisibility() == View.VISIBLE && child instanceof SubpageView) {
                SubpageView subpageView = (SubpageView)child;
                Element2 subpageElement = subpageView.getModel();
                
                // Both the subpage's own model and its page-level element are shown, each only if
                // non-null.
                if (subpageElement != null)
                    subpageElement.show();
                
                subpageElement = subpageView.getPageSubpageElement();
                if (subpageElement != null)
                    subpageElement.show();
            }
        }
    }
    
    /**
     * <p>
     * Calls {@link #hide()} Calls hide on each object.
     * </p>
     * <p/>
     * <p>
     * If the object is a {@link SubpageRef} it will not call hide.
     * </p>
     * 
     * @param pageView {@link PageView} for the Page
     * @see Element2
     */
    public void disappear(PageView pageView) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Page %s will disappear", name);
            DebugUtils.checkAssertion(pageView != null);
        }
        
        this.hide();
        
        // The orientation comes from the view's current state, not from a parameter as in appear.
        final ArrayList<Element2> objects = pageView.isPortrait() ? portraitObjects : landscapeObjects;
        for (Element2 o : objects) {
            if (!(o instanceof SubpageRef))
                o.hide();
        }
        
        // call disappear on all subpages too
        final int childCount = pageView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = pageView.getChildAt(i);
            // Only currently visible SubpageViews are hidden, which mirrors appear.
            if (child.getVisibility() == View.VISIBLE && child instanceof SubpageView) {
                SubpageView subpageView = (SubpageView)child;
                Element2 subpageElement = subpageView.getModel();
                if (subpageElement != null)
                    subpageElement.hide();
                
                subpageElement = subpageView.getPageSubpageElement();
                if (subpageElement != null)
                    subpageElement.hide();
            }
        }
    }
    
    /**
     * <p>
     * Sets the transition to t, overriding the default
     * {@link com.braririx.iviewercore.animation.PageTransition} defined in {@link #defaultTransition}
     * </p>
     * 
     * @param t {@link com.braririx.iviewercore.animation.PageTransition} to override default
     *          {@link com.braririx.iviewercore.animation.PageTransition}
     */
    public void setTransition(PageTransition t) {
        this.transition = t;
    }
    
    @Override
    public Map<String, Object> toJoinMap(Set<String> offset) {
        Map<String, Object> map = super.toJoinMap(offset);
        map.put("name", name);
        
        final int nPort = portraitObjects.size();
        final List<Map<String, Object>> portraitObjectList = new ArrayList<Map<String, Object>>(nPort);
        // Entries keep the order in which objects were added through setProperty.
        for (Element2 model : portraitObjects) {
            portraitObjectList.add(model.toJoinMap(offset));
        }
        map.put("portraitObjects", portraitObjectList);
        
        final int nLand = landscapeObjects.size();
        final List<Map<String, Object>> landscapeObjectList = new ArrayList<Map<String, Object>>(nLand);
        for (Element2 model : landscapeObjects) {
            landscapeObjectList.add(model.toJoinMap(offset));
        }
        map.put("landscapeObjects", landscapeObjectList);
        
        return map;
    }
    
    /**
     * <p>
     * Parse the theme from the portrait or landscape attributes.
     * </p>
     * 
     * @param name of the orientation { "portrait" or "landscape" }
     * @param attrs The attributes
     * @throws InvalidClassException
     */
    public void parseTheme(final String name, final Attributes attrs) throws InvalidClassException {
        // Any name other than "portrait", compared case-insensitively, is treated as landscape.
        if (name.equalsIgnoreCase("portrait")) {
            // Setting this flag also routes the following setProperty calls to this orientation's
            // list.
            landscape = false;
            portraitTheme = project.getThemeByName(AttributeUtils.getTrimmedAttribute(attrs, "t", null), -1);
        }
        else {
            landscape = true;
            landscapeTheme = project.getThemeByName(AttributeUtils.getTrimmedAttribute(attrs, "t", null), -1);
        }
    }
    
    @Override
    public String toString() {
        // In non-debug builds, the Element2 representation is used.
        if (DebugUtils.DEBUG)
            return String.format("<%s d%d '%s' portraitTheme=%s portraitElems=%d landscapeTheme=%s landscapeElems=%d>",
                                 Page.class.getSimpleName(), joinNumber, Strings.describe(name),
                                 portraitTheme == null ? "(null)" : portraitTheme.getName(), portraitObjects.size(),
                                 landscapeTheme != null ? landscapeTheme.getName() : "(null)", landscapeObjects.size());
        return super.toString();
    }
    
    /**
     * <p>
     * Element type name of a Page.
     * </p>
     */
    @Override
    public String getElementType() {
        return "Page";
    }
}
