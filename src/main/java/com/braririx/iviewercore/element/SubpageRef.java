package com.braririx.iviewercore.element;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.animation.PageTransition;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Reference to a {@link Subpage}, included in a page to render the subpage ON the page.
 * <p>
 * Clones basic properties from the {@link Element2}, plus {@link #subpageName} {@link #primaryTransition} and {@link #secondaryTransition}
 *
 */
public class SubpageRef extends Element2 {
    
    /**
     * Both maps share the same six keys and differ only in the suffix 1 or 2. This lets the
     * primary and secondary transitions read separate attributes from the same tag. They are only
     * written in the static block below.
     */
    private final static HashMap<String, String> primaryDefaults   = new HashMap<String, String>(4);
    private final static HashMap<String, String> secondaryDefaults = new HashMap<String, String>(4);
    
    static {
        primaryDefaults.put("transition", "transition1");
        primaryDefaults.put("subtype", "subtype1");
        primaryDefaults.put("ease", "ease1");
        primaryDefaults.put("time", "time1");
        primaryDefaults.put("fade", "fade1");
        primaryDefaults.put("direction", "direction1");
        
        secondaryDefaults.put("transition", "transition2");
        secondaryDefaults.put("subtype", "subtype2");
        secondaryDefaults.put("ease", "ease2");
        secondaryDefaults.put("time", "time2");
        secondaryDefaults.put("fade", "fade2");
        secondaryDefaults.put("direction", "direction2");
    }
    
    /**
     * Needed to add the {@link Subpage} to the screen
     */
    protected final String subpageName;
    
    /**
     * Default primary transition
     */
    protected final PageTransition primaryTransition;
    /**
     * Default secondary transition
     */
    protected final PageTransition secondaryTransition;
    /**
     * If true, subpage will always be rendered on top of the {@link com.braririx.iviewercore.view.PageView}
     */
    protected final boolean forceOnTop;
    
    /**
     * These two fields are set after construction and are not carried over by the copy
     * constructor.
     */
    protected PageTransition transition;
    protected PageTransition pageTransition;
    
    /**
     * Copy constructor
     */
    public SubpageRef(SubpageRef original) {
        // transition and pageTransition are not copied, so a copy starts with both null.
        super(original);
        
        this.subpageName = original.subpageName;
        this.primaryTransition = original.primaryTransition;
        this.secondaryTransition = original.secondaryTransition;
        this.forceOnTop = original.forceOnTop;
    }
    
    @Override
    public void collectJoins(Set<String> digitalMap, Set<String> analogMap, Set<String> stringMap) {
        // super.collectJoins is not called, so a reference contributes only the joins of the named
        // subpage. It contributes none when no subpage with that name is found.
        Subpage subpage = project.getSectionByName(subpageName);
        if (subpage != null)
            subpage.collectJoins(digitalMap, analogMap, stringMap);
    }
    
    @Override
    public Element2 copy() {
        return new SubpageRef(this);
    }
    
    public PageTransition getPrimaryTransition() {
        return primaryTransition;
    }
    
    public PageTransition getSecondaryTransition() {
        return secondaryTransition;
    }
    
    public boolean getForceOnTop() {
        return forceOnTop;
    }
    
    /**
     * Calls the super constructor of {@link Element2}.
     * <p>
     * Reads the default primary and secondary transitions, and the topmost flag.
     *
     * @param attrs   Attributes collected from the tag
     * @param project Instance of the {@link Project} currently being parsed
     */
    public SubpageRef(Attributes attrs, Project project, boolean visibilityState) {
        super(attrs, project, "d", visibilityState);
        
        // The name attribute here names the referenced subpage; it is empty when the attribute is
        // absent.
        this.subpageName = AttributeUtils.getRawAttribute(attrs, "name", "");
        
        this.primaryTransition = new PageTransition(attrs, primaryDefaults);
        this.secondaryTransition = new PageTransition(attrs, secondaryDefaults);
        // Defaults to false when "topmost" is absent.
        this.forceOnTop = AttributeUtils.getBooleanAttribute(attrs, "topmost", false);
    }
    
    public String getSubpageName() {
        return subpageName;
    }
    
    public PageTransition getTransition() {
        return transition;
    }
    
    public PageTransition getPageTransition() {
        return pageTransition;
    }
    
    public void setTransition(PageTransition transition) {
        this.transition = transition;
    }
    
    public void setPageTransition(PageTransition pageTransition) {
        this.pageTransition = pageTransition;
    }
    
    @Override
    public Map<String, Object> toJoinMap(Set<String> offset) {
        Map<String, Object> map = super.toJoinMap(offset);
        // The subpage is exported by name only, not as a nested map.
        map.put("subpage", subpageName);
        
        return map;
    }
    
    @Override
    public String toString() {
        if (DebugUtils.DEBUG)
            return String.format("<PageSubpage (ref) d%d subpageName=%s forceOnTop=%b frame=%s>", joinNumber,
                                 Strings.describe(subpageName), forceOnTop, geometry.frame.toString());
        
        return super.toString();
    }
    
    /**
     * Element type name of a subpage reference.
     */
    @Override
    public String getElementType() {
        return "SubpageRef";
    }
    
}
