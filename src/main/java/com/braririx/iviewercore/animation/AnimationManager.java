package com.braririx.iviewercore.animation;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.checkAssertion;
import static com.braririx.iviewercore.DebugUtils.logger;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;

import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.view.ModelHolder;
import com.braririx.iviewercore.view.SubpageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Master controller for animated property changes.
 * <p/>
 * Instructions for using AnimationManager:
 * <p/>
 * 1. Call beginAnimation to enable animation mode. 2. Register the properties to animate with
 * addAnimatedProperty and queue the animators with queueFloatAnimation or queueRectAnimation. 3. Call commit to
 * start the queued animators together. When the animation ends or is cancelled, the script callback is invoked.
 */
public class AnimationManager implements Animator.AnimatorListener {
    /**
     * Between beginAnimation and commit or startAnimation, pendingAnimation, pendingAnimators and
     * elementProperties are all non-null. Outside that window they are all null. owner becomes
     * null after release.
     */
    Project owner;
    // Properties registered for animation, per element.
    // It will be null while no animation is being created.
    Map<Element2, List<String>> elementProperties;
    // List of animators which will be run together.
    List<ObjectAnimator> pendingAnimators;
    // Callback which will run when the animation has finished.
    ScriptCallback pendingAnimation;
    // List of running animations. This is maintained while animations are running.
    List<ScriptCallback> runningAnimations;

    public AnimationManager(Project owner) {
        this.owner = owner;
    }

    /**
     * Matches by identity. Returns null once release has cleared runningAnimations, so events
     * arriving afterwards run no script.
     */
    private ScriptCallback findCallback(Animator animator) {
        if (runningAnimations == null)
            return null;
        for (ScriptCallback anim : runningAnimations) {
            if (anim.animator == animator)
                return anim;
        }
        return null;
    }

    /**
     * Returns null when the manager was released, no page is current, the page has no view, or the
     * view is not attached to a window.
     */
    private Handler getHandler() {
        if (owner == null)
            return null;
        DisplayController root = owner.getDisplayController();
        if (root == null)
            return null;
        View view = root.getView();
        if (view == null)
            return null;
        return view.getHandler();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Animation has ended, run the callback
        if (DEBUG)
            logger.logAnimation(0, "onAnimationEnd");
        // The callback is only found if startAnimation added it to runningAnimations before
        // starting. The script runs before the entry is removed.
        ScriptCallback callback = findCallback(animator);
        if (callback != null) {
            callback.invokeScript();
            runningAnimations.remove(callback);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        // Animations are not expected to repeat
        if (DEBUG) {
            logger.logAnimation(0, "onAnimationRepeat");
            checkAssertion(false);
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        if (DEBUG)
            logger.logAnimation(0, "onAnimationStart");
    }


    @Override
    public void onAnimationCancel(Animator animator) {
        if (DEBUG)
            logger.logAnimation(0, "onAnimationCancel");
        // The script callback runs for this event as well, so the script is notified whichever of
        // the two events ends the animation.
        ScriptCallback callback = findCallback(animator);
        if (callback != null) {
            callback.invokeScript();
            runningAnimations.remove(callback);
        }
    }

    /**
     * Queues only while an animation is being built. A false return means nothing was queued.
     * Elements with a parent list are queued even if no property was registered for them.
     */
    public boolean queueFloatAnimation(View views, Element2 anim, String property, float from, float to) {
        if (elementProperties != null) {
            // First, check if we're already animating this property
            List<String> props = elementProperties.get(anim);
            // The owner element is consulted only when this element has no registrations at all,
            // not when its list merely lacks the property.
            if (props == null && views instanceof SubpageView) {
                // For a subpage, check in the owner element as well
                props = elementProperties.get(((SubpageView)views).getPageSubpageElement());
            }

            // If the element has a parent list then animate regardless.
            if (anim.getParentList() != null || (props != null && props.contains(property))) {
                if (DEBUG)
                    logger.logAnimation(1, "%s %s  %s: %f -> %f", views.getClass().getSimpleName(), anim.getJoinName(), property,
                            from, to);
                pendingAnimators.add(ObjectAnimator.ofFloat(views, property, from, to));
                return true;
            }
        }
        return false;
    }

    public boolean queueRectAnimation(View views, Element2 anim, String property, Rect from, Rect to) {
        if (elementProperties != null) {
            // First, check if we're already animating this property
            List<String> props = elementProperties.get(anim);
            if (props == null && views instanceof SubpageView) {
                // For a subpage, check in the owner element as well
                props = elementProperties.get(((SubpageView)views).getPageSubpageElement());
            }

            // If the element has a parent list then animate regardless.
            if (anim.getParentList() != null || (props != null && props.contains(property))) {
                if (DEBUG)
                    logger.logAnimation(1, "%s %s: %s -> %s",
                            views.getClass().getSimpleName(), property, from.toString(), to.toString());
                // Each animator gets its own RectEvaluator, because an evaluator hands back the
                // same mutable Rect on every call.
                pendingAnimators.add(ObjectAnimator.ofObject(views, property, new RectEvaluator(), from, to));
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the property name to the list of animated properties on the element.
     *
     * @param anim Animated element
     * @param property Property to animate
     */
    public void addAnimatedProperty(Element2 anim, String property) {
        // Ignored outside beginAnimation. Registering a property twice adds a duplicate entry,
        // which is harmless for the contains check.
        if (!isEnabled() || pendingAnimation == null)
            return;
        List<String> props = elementProperties.get(anim);
        if (props == null) {
            props = new ArrayList<String>(4);
            elementProperties.put(anim, props);
        }
        props.add(property);
    }

    /**
     * Begin animation of any elements which have registered animated properties.
     * <p/>
     * At the end of the animation the script callback is invoked. Without a handler the callback is invoked
     * immediately.
     */
    public void commit() {
        if (pendingAnimation == null)
            return;
        Handler handler = getHandler();
        // Without a handler the queued animators are dropped and only the script runs,
        // synchronously. The pending state is cleared so the next beginAnimation starts fresh.
        if (handler == null) {
            // Run immediately
            pendingAnimation.invokeScript();
            pendingAnimation = null;
            pendingAnimators = null;
            elementProperties = null;
            return;
        }
        // Starting is deferred to the handler. Until the runnable runs, hasPendingAnimation stays
        // true and further queue calls still join this animation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        });
    }

    public void startAnimation() {
        if (DEBUG)
            checkAssertion(pendingAnimation != null);
        if (!isEnabled() || pendingAnimation == null)
            return;
        AnimatorSet animator = pendingAnimation.animator;
        try {
            AnimatorSet.Builder builder = null;
            for (ObjectAnimator anim : pendingAnimators) {
                // With no queued animators the builder stays null and the animator gets no
                // children.
                if (builder == null)
                    builder = animator.play(anim);
                else
                    builder.with(anim);
            }
            animator.addListener(this);
            animator.setDuration(pendingAnimation.duration);
            animator.setStartDelay(pendingAnimation.delay);

            // Only curves 0 to 3 are mapped. Any other value leaves the animator's interpolator
            // unchanged.
            switch (pendingAnimation.curve) {
                case 0:
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    break;
                case 1:
                    animator.setInterpolator(new AccelerateInterpolator());
                    break;
                case 2:
                    animator.setInterpolator(new DecelerateInterpolator());
                    break;
                case 3:
                    animator.setInterpolator(new LinearInterpolator());
                    break;
            }
            if (runningAnimations == null)
                runningAnimations = new LinkedList<ScriptCallback>();
            // Registered before the animator is started, so the listener can find it when the
            // first event fires. If setup throws before this line, the script callback is never
            // run.
            runningAnimations.add(pendingAnimation);
        } catch (Exception e) {
            if (DEBUG)
                logger.logException(e);
        }
        // Cleared even when setup threw, so a failed animation does not block the next
        // beginAnimation.
        pendingAnimation = null;
        pendingAnimators = null;
        elementProperties = null;
        // Start the animation on all animated objects
        animator.start();
    }

    public boolean hasPendingAnimation() {
        return pendingAnimation != null;
    }

    /**
     * Any pending animation that was never committed is replaced and its callback never runs. This
     * is only asserted in debug builds.
     */
    public void beginAnimation(long delay, long duration, int curve, String callback, List args) {
        if (DEBUG) {
            checkAssertion(pendingAnimation == null);
            checkAssertion(owner.isEnabled());
        }
        if (!isEnabled())
            return;
        AnimatorSet anim = new AnimatorSet();
        if (DEBUG)
            logger.logAnimation(0, "Setting up animation with delay=%d duration=%d curve=%d callback=%s",
                    (int)delay, (int)duration, curve, Strings.describe(callback));
        pendingAnimation = new ScriptCallback(anim, callback, args, delay, duration, curve);
        pendingAnimators = new ArrayList<ObjectAnimator>(4);
        elementProperties = new HashMap<Element2, List<String>>(16);
    }

    public void release() {
        if (DEBUG)
            checkAssertion(pendingAnimation == null);
        pendingAnimation = null;
        pendingAnimators = null;
        elementProperties = null;
        if (runningAnimations != null) {
            List<ScriptCallback> animList = runningAnimations;
            // Set this back to null before releasing runningAnimations
            runningAnimations = null;
            // Now release, so we don't get callbacks while anim holds invalid references
            for (ScriptCallback anim : animList)
                anim.animator.removeAllListeners();
        }
        // With owner null, invokeScript does nothing, so scripts cannot run after release.
        owner = null;
    }

    public boolean isEnabled() {
        // Animations are always enabled
        return true;
    }

    private class ScriptCallback implements Animator.AnimatorListener {
        public final AnimatorSet animator;
        public final String callbackName;
        public final List args;
        public final long delay;
        public final long duration;
        public final int curve;

        public ScriptCallback(AnimatorSet anim,
                              String callbackName,
                              List args,
                              long delay,
                              long duration,
                              int curve) {
            this.animator = anim;
            this.callbackName = callbackName;
            this.args = args;
            this.delay = delay;
            this.duration = duration;
            this.curve = curve;
        }

        /**
         * These casts require the event source to be an ObjectAnimator whose getTarget() result is a ModelHolder;
         * otherwise a ClassCastException is thrown.
         */
        @Override
        public void onAnimationEnd(Animator animator) {
            // Only expected before Honeycomb; reattach the animated target to its model
            if (DEBUG)
                checkAssertion(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
            ((ModelHolder) ((ObjectAnimator) animator).getTarget()).attachModel();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
        @Override
        public void onAnimationCancel(Animator animator) {
            // Only expected before Honeycomb; reattach the animated target to its model
            if (DEBUG)
                checkAssertion(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
            ((ModelHolder) ((ObjectAnimator) animator).getTarget()).attachModel();
        }
        /**
         * Builds and evaluates, e.g., onDone.apply(null, [1,"x"]) for callback onDone with args
         * [1, "x"]. Null args become an empty array. A null Locale keeps the text unlocalised.
         */
        public void invokeScript() {
            if (owner != null && callbackName != null) {
                String l = String.format((Locale) null, "%s.apply(null, %s)", callbackName, (args == null) ? "[]" :
                        Strings.toJson(args, owner.getJsonMapper()));
                owner.getJsBridge().evaluateScript(l);
            }
        }

    }

    /**
     * Returns the same Rect instance on every call, so a caller must copy the value before the
     * next evaluate.
     */
    public static class RectEvaluator implements TypeEvaluator {
        final Rect result = new Rect();

        @Override
        public Object evaluate(float fraction, Object v1, Object v2) {
            Rect r1 = (Rect)v1;
            Rect r2 = (Rect) v2;

            // The cast truncates toward zero. Example: 10 to 30 at 0.25 gives 15. 30 to 10 at 0.33
            // gives 30 + (int)(-6.6) = 24, rounding toward the start value.
            result.left = r1.left + (int) ((r2.left - r1.left) * fraction);
            result.top = r1.top + (int) ((r2.top - r1.top) * fraction);
            result.right = r1.right + (int) ((r2.right - r1.right) * fraction);
            result.bottom = r1.bottom + (int) ((r2.bottom - r1.bottom) * fraction);

            return result;
        }
    }
}
