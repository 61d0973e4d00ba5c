/*
 * Describes one page or sub-page transition and turns it into Android property animators. The
 * transition is defined by its type, subtype, ease, duration in milliseconds, fade flag and screen
 * edge. Each constructor reads raw values from XML attributes, a PooledMap or direct arguments and
 * passes them through init, which replaces unknown values with defaults and decides validity.
 * enter and exit return null for invalid transitions; otherwise createAnimator builds an alpha
 * and/or x/y animation for the child. A TransitionListener places the model at the start point
 * when the animation starts, and resets translation and visibility when it ends. reversed gives
 * the same movement toward the opposite edge.
 */
package com.braririx.iviewercore.animation;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.view.ModelHolder;
import com.braririx.iviewercore.view.SubpageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class PageTransition {

    /**
     * Edge that a moving transition slides in from or out to; init falls back to the bottom edge.
     */
    public static enum ScreenEdge {
        kScreenEdgeTop, kScreenEdgeBottom, kScreenEdgeLeft, kScreenEdgeRight
    }

    /**
     * Accepted transition types; init maps anything else, including the empty string, to none.
     */
    public static final ArrayList<String> VALID_TYPES;

    static {
        VALID_TYPES = new ArrayList<String>(5);
        VALID_TYPES.add("fade");
        VALID_TYPES.add("moveIn");
        VALID_TYPES.add("push");
        VALID_TYPES.add("reveal");
        VALID_TYPES.add("none");
    }

    /**
     * Accepted ease names; index 0 (linear) is the default that init falls back to, so it must
     * stay first.
     */
    public static final ArrayList<String> EASE_TYPES;

    static {
        EASE_TYPES = new ArrayList<String>(4);
        EASE_TYPES.add("linear");
        EASE_TYPES.add("easeIn");
        EASE_TYPES.add("easeOut");
        EASE_TYPES.add("easeInOut");
    }

    /**
     * Default mapping from each logical parameter to the attribute or key name to read; callers
     * can pass their own map to read differently named attributes.
     */
    public static final HashMap<String, String> ATTRIBUTE_KEYS;

    static {
        ATTRIBUTE_KEYS = new HashMap<String, String>(6);
        ATTRIBUTE_KEYS.put("transition", "transition");
        ATTRIBUTE_KEYS.put("subtype", "subtype");
        ATTRIBUTE_KEYS.put("ease", "ease");
        ATTRIBUTE_KEYS.put("time", "time");
        ATTRIBUTE_KEYS.put("fade", "fade");
        ATTRIBUTE_KEYS.put("direction", "direction");
    }

    /**
     * The plain and the from-prefixed names resolve to the same edge; reversed builds plain names.
     */
    public static final HashMap<String, ScreenEdge> EDGE_BY_NAME;
    static {
        EDGE_BY_NAME = new HashMap<String, ScreenEdge>(8);
        EDGE_BY_NAME.put("left", ScreenEdge.kScreenEdgeLeft);
        EDGE_BY_NAME.put("fromLeft", ScreenEdge.kScreenEdgeLeft);
        EDGE_BY_NAME.put("right", ScreenEdge.kScreenEdgeRight);
        EDGE_BY_NAME.put("fromRight", ScreenEdge.kScreenEdgeRight);
        EDGE_BY_NAME.put("top", ScreenEdge.kScreenEdgeTop);
        EDGE_BY_NAME.put("fromTop", ScreenEdge.kScreenEdgeTop);
        EDGE_BY_NAME.put("bottom", ScreenEdge.kScreenEdgeBottom);
        EDGE_BY_NAME.put("fromBottom", ScreenEdge.kScreenEdgeBottom);
    }

    private String type;

    private String subType;

    private String ease;

    /**
     * Stored in milliseconds, converted from seconds in init.
     */
    private long duration;

    private boolean fade;

    private ScreenEdge direction;

    /**
     * Fixed at construction; false makes enter and exit return null.
     */
    private final boolean valid;

    /**
     * Construct a PageTransition from the supplied XML attributes.
     *
     * @param attributes XML attributes specifying the transition parameters
     * @param attributeKeys override the default key values for the transition attributes
     */
    public PageTransition(Attributes attributes, HashMap<String, String> attributeKeys) {
        // A null key map falls back to ATTRIBUTE_KEYS. Missing attributes default to empty
        // strings, 0.0 seconds and no fade, which init then normalises.
        if (attributeKeys == null) {
            attributeKeys = ATTRIBUTE_KEYS;
        }
        valid = init(AttributeUtils.getTrimmedAttribute(attributes,
                        attributeKeys.get("transition"), ""),
                AttributeUtils.getTrimmedAttribute(attributes,
                        attributeKeys.get("subtype"), ""),
                AttributeUtils.getTrimmedAttribute(attributes,
                        attributeKeys.get("ease"), ""),
                AttributeUtils.getDoubleAttribute(attributes,
                        attributeKeys.get("time"), 0.0),
                AttributeUtils.getBooleanAttribute(attributes,
                        attributeKeys.get("fade"), false),
                AttributeUtils.getTrimmedAttribute(attributes,
                        attributeKeys.get("direction"), ""));
    }

    /**
     * Construct a PageTransition from the supplied data.
     *
     * @param dict data specifying the transition parameters
     * @param attributeKeys override the default key values for the transition attributes
     */
    public PageTransition(PooledMap dict, HashMap<String, String> attributeKeys) {
        if (attributeKeys == null) {
            attributeKeys = ATTRIBUTE_KEYS;
        }
        // time is read as a string and parsed, with "0.0" used when the key is absent.
        valid = init(
                dict.getStringOrDefault(attributeKeys.get("transition"), ""),
                dict.getStringOrDefault(attributeKeys.get("subtype"), ""),
                dict.getStringOrDefault(attributeKeys.get("ease"), ""),
                Strings.parseDouble(dict.getStringOrDefault(attributeKeys.get("time"), "0.0")),
                dict.getBooleanOrDefault(attributeKeys.get("fade"), false),
                dict.getStringOrDefault(attributeKeys.get("direction"), ""));
    }

    /**
     * Constructor to allow creating arbitrary transitions.
     *
     * @param type transition type
     * @param subType transition subtype
     * @param ease transition ease value
     * @param duration transition duration (seconds)
     * @param fade whether transition fades from source to destination
     * @param direction 'fromLeft', 'fromRight', 'fromTop', 'fromBottom'
     */
    private PageTransition(String type, String subType, String ease, double duration,
            boolean fade, String direction) {
        valid = init(type, subType, ease, duration, fade, direction);
    }

    /**
     * Initialisation of private members from the supplied transition parameters. Validates the
     * parameters and sets defaults where necessary.
     *
     * @param type transition type
     * @param subType transition subtype
     * @param ease transition ease value
     * @param duration transition duration (seconds)
     * @param fade whether transition fades from source to destination
     * @param direction 'fromLeft', 'fromRight', 'fromTop', 'fromBottom'
     * @return true if this is a valid transition
     */
    private boolean init(String type, String subType, String ease, double duration,
            boolean fade, String direction) {
        if (!VALID_TYPES.contains(type)) {
            type = "none";
        }
        this.type = type;

        this.subType = subType;

        if (!EASE_TYPES.contains(ease)) {
            ease = EASE_TYPES.get(0);
        }
        this.ease = ease;

        // Zero means unspecified and becomes 0.5 s. The value is truncated to whole milliseconds,
        // so 0.25 s gives 250.
        if (duration == 0.0) {
            duration = 0.5;
        }
        this.duration = (long) (duration * 1000);

        // A fade type always fades, whatever the fade flag says.
        this.fade = fade || type.equals("fade");

        // Without an explicit direction the subtype is tried as an edge name, such as fromLeft;
        // unknown names fall back to the bottom edge.
        if (direction.isEmpty()) {
            direction = this.subType;
        }
        ScreenEdge edge = EDGE_BY_NAME.get(direction);
        if (edge == null) {
            edge = ScreenEdge.kScreenEdgeBottom;
        }
        this.direction = edge;

        // Uses the fade argument rather than the field, so a transition is invalid only when its
        // type ends up none and no fade was asked for. For example, an unknown type with fade
        // false becomes none and is invalid.
        return (fade || !type.equals("none"));
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Fade and none have no direction, so the same instance is returned. Otherwise a new
     * transition is built with the opposite edge name, and duration is passed back in seconds so
     * that init's conversion restores the same milliseconds.
     */
    public PageTransition reversed() {
        if (type.equals("fade") || type.equals("none")) {
            return this;
        }

        String direction = "left";
        switch (this.direction) {
        case kScreenEdgeTop:
            direction = "bottom";
            break;
        case kScreenEdgeBottom:
            direction = "top";
            break;
        case kScreenEdgeLeft:
            direction = "right";
            break;
        case kScreenEdgeRight:
            direction = "left";
            break;
        }

        return new PageTransition(this.type, this.subType, this.ease, this.duration / 1000.0,
                this.fade, direction);
    }

    /**
     * Create the transition to enter the specified view. Invalid animations return null and should
     * not be run.
     *
     * @param view parent view of the sub-page or modal window
     * @param child top level view for the content
     * @return the animator for the transition or null
     */
    public Animator enter(View view, ModelHolder child) {
        if (!valid) {
            return null;
        }
        return createAnimator(view, child, false);
    }

    /**
     * Create the transition to exit the specified view. Invalid animations return null and should
     * not be run.
     *
     * @param child top level view for the content
     * @return the animator for the transition or null
     */
    public Animator exit(ModelHolder child) {
        if (!valid) {
            return null;
        }
        // The exit animation is built against the child's current parent, which it reads by
        // casting the child to View.
        return createAnimator((View)((View)child).getParent(), child, true);
    }

    /**
     * Create the animations required to animate the child to enter or exit the screen using
     * this transition definition.
     *
     * @param view parent view of the sub-page or modal window
     * @param child top level view for the content
     * @param exit true to animate out, false to animate in
     * @return the animator for the transition or null
     */
    public Animator createAnimator(View view, ModelHolder child, boolean exit) {
        // A null view or child, a missing model or a missing display controller all yield null
        // instead of an animator.
        if (view == null || child == null) {
            return null;
        }

        SubpageView subpageView = null;
        if (child instanceof SubpageView) {
            subpageView = (SubpageView)child;
        }

        Element2 model;
        // For a sub-page, geometry comes from its page sub-page element rather than from its own
        // model.
        if (subpageView != null) {
            model = subpageView.getPageSubpageElement();
        } else {
            model = child.getModel();
        }
        if (model == null) {
            return null;
        }

        Project controller = model.getProject();
        DisplayController page = controller.getDisplayController();
        if (page == null) {
            return null;
        }

        // Get the target geometry rect
        FrameSnapshot currentProps = model.getGeometry();
        Size pageSize;
        // The page size used to place the off-screen rect depends on the current orientation.
        if (page.isLandscape()) {
            // Landscape
            pageSize = controller.getLandscapeSize();
        } else {
            // Portrait
            pageSize = controller.getPortraitSize();
        }

        BaseInterpolator interpolator;
        // Maps the ease name to the matching Android interpolator; init has already reduced ease
        // to one of the four known names.
        if (ease.equals("easeIn")) {
            interpolator = new AccelerateInterpolator();
        } else if (ease.equals("easeOut")) {
            interpolator = new DecelerateInterpolator();
        } else if (ease.equals("easeInOut")) {
            interpolator = new AccelerateDecelerateInterpolator();
        } else { // just default to linear
            interpolator = new LinearInterpolator();
        }

        Animator fadeAnim = null;
        // Fade animates the child's alpha between 0 and the model's alpha, in the direction set by
        // exit.
        if (fade) {
            if (exit) {
                fadeAnim = ObjectAnimator.ofFloat(child, "alpha",
                        currentProps.alpha, 0.0f);
            } else {
                fadeAnim = ObjectAnimator.ofFloat(child, "alpha",
                        0.0f, currentProps.alpha);
            }
        }

        Animator translateAnim = null;
        TransitionListener transitionListener = null;
        boolean moveIn = type.equals("moveIn");
        // Only these three types move the view; fade and none produce no translation animator.
        if (moveIn || type.equals("push") || type.equals("reveal")) {
            Rect inScreen = currentProps.frame;
            Rect outOfScreen = new Rect(inScreen);

            // The off-screen rect keeps the frame's size and sits just beyond the chosen edge.
            // Example: a frame with left 100 and width 200 on a 1024-wide page gives
            // outOfScreen.left -200 for the left edge and 1024 for the right edge.
            if (direction == ScreenEdge.kScreenEdgeLeft) {
                outOfScreen.offsetTo(-inScreen.width(), inScreen.top);
            } else if (direction == ScreenEdge.kScreenEdgeRight) {
                outOfScreen.offsetTo(pageSize.width, inScreen.top);
            } else if (direction == ScreenEdge.kScreenEdgeTop) {
                outOfScreen.offsetTo(inScreen.left, -inScreen.height());
            } else { // kScreenEdgeBottom
                outOfScreen.offsetTo(inScreen.left, pageSize.height);
            }
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "PrepareAnimation out=%b type=%s direction=%s currentProps.frame=%s pageSize=%s inScreen=%s outOfScreen=%s",
                        exit, type, direction.toString(),
                        currentProps.frame.toShortString(), pageSize.toString(),
                        inScreen.toShortString(),
                        outOfScreen.toShortString());
            }

            boolean horizontal = false;
            String translate = "y";
            int startX, startY, endX, endY;
            if (direction == ScreenEdge.kScreenEdgeLeft ||
                    direction == ScreenEdge.kScreenEdgeRight) {
                translate = "x";
                horizontal = true;
            }
            // An existing animator on the sub-page means a transition is still running, so the
            // start is the frame's position plus the view's current translation; the new animation
            // continues from where the old one has got to.
            if (subpageView != null && subpageView.getTransitionAnimator() != null) {
                // Resume an in-progress animation instead of
                // abruptly jumping to the start or end points
                // if a new animation is started
                startX = controller.scaleUpInt(inScreen.left)
                        + (int) ((View)child).getTranslationX();
                startY = controller.scaleUpInt(inScreen.top)
                        + (int) ((View)child).getTranslationY();
            } else {
                // Otherwise entering starts off screen and ends in place, and exiting does the
                // reverse; every position goes through scaleUpInt before use.
                startX = controller.scaleUpInt(exit ? inScreen.left
                        : outOfScreen.left);
                startY = controller.scaleUpInt(exit ? inScreen.top
                        : outOfScreen.top);
            }
            endX = controller.scaleUpInt(exit ? outOfScreen.left : inScreen.left);
            endY = controller.scaleUpInt(exit ? outOfScreen.top : inScreen.top);
            transitionListener = new TransitionListener((View)child, exit,
                    inScreen, startX, startY);
            // Only one axis is animated, the View x property for the left and right edges and y
            // for top and bottom.
            if (horizontal) {
                translateAnim = ObjectAnimator.ofFloat(child, translate,
                        startX, endX);
            } else {
                translateAnim = ObjectAnimator.ofFloat(child, translate,
                        startY, endY);
            }
        }

        Animator animator;
        // When both exist they run together as one AnimatorSet, so the duration and interpolator
        // set below apply to both.
        if (fadeAnim != null && translateAnim != null) {
            AnimatorSet playTogether = new AnimatorSet();
            playTogether.playTogether(fadeAnim, translateAnim);
            animator = playTogether;
        } else if (fadeAnim != null) {
            animator = fadeAnim;
        } else {
            animator = translateAnim;
        }

        // No animator exists when the type does not move and fade is off, and null is returned.
        if (animator != null) {
            animator.setDuration(duration);
            animator.setInterpolator(interpolator);
            // The sub-page records its animator and hiding state so a later transition can resume
            // from it and onAnimationEnd can tell whether it is still the latest one.
            if (subpageView != null) {
                subpageView.setTransitionAnimator(animator);
                subpageView.setHiding(exit);
            }
            // Fade-only animations get a listener without a start frame, so nothing is
            // repositioned at start.
            if (transitionListener == null) {
                transitionListener = new TransitionListener((View)child, exit);
            }
            animator.addListener(transitionListener);
        }

        return animator;
    }

    @Override
    public String toString() {
        // duration is printed in milliseconds here.
        return String.format("<%s type=%s subType=%s ease=%s duration=%.2f valid=%b fade=%b",
                PageTransition.class.getSimpleName(), type, subType, ease, (float) duration, valid, fade);
    }

    /**
     * TransitionListener for this class allowing access to transition animation
     * start, cancel and completion events.
     */
    private class TransitionListener implements Animator.AnimatorListener {

        private final View view;

        private final boolean exiting;

        /**
         * On-screen frame of the model; null for fade-only animations, which skips repositioning
         * at start.
         */
        private final Rect startFrame;

        /**
         * Start position in scaled units, used to derive the model translation when the animation
         * starts.
         */
        private final int startX, startY;

        /**
         * Set in onAnimationCancel; Android calls onAnimationEnd after a cancel, and that method
         * checks this flag.
         */
        private boolean cancelled;

        public TransitionListener(View view, boolean exiting) {
            this.view = view;
            this.exiting = exiting;
            startFrame = null;
            startX = 0;
            startY = 0;
        }

        public TransitionListener(View view, boolean exiting, Rect startFrame,
                int startX, int startY) {
            this.view = view;
            this.exiting = exiting;
            this.startFrame = startFrame;
            this.startX = startX;
            this.startY = startY;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "Start %s transition for %s",
                        exiting ? "exit" : "enter", view.toString());
            }
            // The view is hidden while the model's frame and translation are rewritten and then
            // shown again, so the old position is not drawn in between.
            view.setVisibility(View.INVISIBLE);
            if (startFrame != null) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "-> setting start location to %d,%d "
                        + "with Xtranslation=%d Ytranslation=%d",
                        startX, startY, (startX - startFrame.left),
                        (startY - startFrame.top));
                }
                // Force the start location from the transition definition
                Element2 element;
                if (view instanceof SubpageView) {
                    element = ((SubpageView)view).getPageSubpageElement();
                } else {
                    element = ((ModelHolder)view).getModel();
                }
                if (element != null) {
                    int xTranslation = 0, yTranslation = 0;
                    Project controller = element.getProject();
                    if (controller != null) {
                        // Translation is the start position minus the scaled frame origin; for an
                        // entry from the left edge in the example above it is scaleUpInt(-200)
                        // minus scaleUpInt(100). Without a project both stay 0.
                        xTranslation = startX - controller.scaleUpInt(startFrame.left);
                        yTranslation = startY - controller.scaleUpInt(startFrame.top);
                    }
                    element.setFrame(startFrame);
                    element.setXTranslation(xTranslation);
                    element.setYTranslation(yTranslation);
                }
            }
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (DebugUtils.DEBUG) {
                int[] onScreen = new int[2];
                view.getLocationOnScreen(onScreen);
                DebugUtils.logger.log(0, "End %s transition for %s, location on screen=%d,%d",
                        exiting ? "exit" : "enter", view.toString(),
                        onScreen[0], onScreen[1]);
            }
            SubpageView subpageView = null;
            if (view instanceof SubpageView) {
                subpageView = (SubpageView)view;
            }
            // A completed exit leaves the view invisible, while a cancelled exit leaves visibility
            // as it is; the sub-page's hiding flag is cleared either way.
            if (exiting) {
                if (!cancelled) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(1, "-> setting visibility to INVISIBLE");
                    }
                    view.setVisibility(View.INVISIBLE);
                }
                if (subpageView != null) {
                    subpageView.setHiding(false);
                }
            }
            // Only the sub-page's latest animator clears the record, so an animator superseded by
            // a newer transition leaves the newer one in place. After an exit that finished
            // without cancel, the model's translation is reset to 0.
            if (subpageView != null && subpageView.getTransitionAnimator() == animation) {
                subpageView.setTransitionAnimator(null);
                if (!cancelled && exiting) {
                    Element2 model = subpageView.getPageSubpageElement();
                    if (model != null) {
                        // Remove any translation from the model
                        model.setXTranslation(0);
                        model.setYTranslation(0);
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "Cancel %s transition for %s",
                        exiting ? "exit" : "enter", view.toString());
            }
            cancelled = true;
        }
    }
}
