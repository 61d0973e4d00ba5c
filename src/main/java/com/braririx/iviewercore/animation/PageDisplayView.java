/*
 * A full-screen view group that shows one page at a time inside a clipping, page-sized container,
 * with a centred HUD view drawn above it. switchPage either swaps pages at once or plays the old
 * page's exit and the new page's enter together as one AnimatorSet; this view listens to that set,
 * and onAnimationEnd completes the swap by destroying the old page and promoting nextPage.
 * onMeasure records the screen size, and onLayout uses it with pageSize and screenAnchor to place
 * the container and give each page model a frame. setPageSize must be called before switchPage,
 * because switchPage reads pageSize for the child layout params.
 */
package com.braririx.iviewercore.animation;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.logger;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import android.animation.Animator;
import android.animation.AnimatorSet;

import com.braririx.iviewercore.InfoHUDView;
import com.braririx.iviewercore.animation.DisplayController.ScaleMode;
import com.braririx.iviewercore.util.DeviceUtils;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.view.PageView;

import java.util.ArrayList;
import java.util.List;

public class PageDisplayView extends ViewGroup implements Animator.AnimatorListener {

    /**
     * Filled in by onMeasure; while either dimension is zero, onLayout skips placing the container
     * and setting page frames.
     */
    protected final Size screenSize = new Size();
    protected Size pageSize;
    /**
     * Chooses where onLayout puts the page container; any value other than the six handled corners
     * and edges centres it.
     */
    protected ScaleMode screenAnchor;
    private PageContainerView pageContainer;
    private final View hudView;
    /**
     * Between a transition's start and its end, or its failure, this holds the entering page;
     * otherwise it is null.
     */
    private PageView currentPage;
    private PageView nextPage;
    /**
     * The running page-switch set, or null; switchPage ends it before starting another transition.
     */
    private AnimatorSet pageAnimation;


    public PageDisplayView(Context context, ScaleMode align) {
        super(context);

        this.screenAnchor = align;
        if (DEBUG) {
            setBackgroundColor(0xFF00FF00);
            logger.logView(0, "Instantiating new DisplayControllerView with screenAnchor=%s", align.toString());
        }
        else
            setBackgroundColor(0xFF000000);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pageContainer = new PageContainerView(context);
        // Clipping keeps pages moved by a transition from drawing outside the container's
        // page-sized bounds.
        pageContainer.setClipChildren(true);
        addView(pageContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        hudView = new InfoHUDView(context);
        hudView.setMinimumWidth(250);
        hudView.setMinimumHeight(50);
        hudView.setVisibility(View.INVISIBLE);
        // Added after the container, so it is drawn above the pages.
        addView(hudView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Runs when the set finishes or when switchPage calls end() on it, and only then is the old
     * page removed and destroyed and the entering page made current.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        if (DEBUG)
            logger.logDisplay(0, "Page switch animation ended");
        // Cleared first, so a later switchPage does not try to end a set that has already
        // finished.
        pageAnimation = null;
        if( nextPage != null ) {
            if( currentPage != null ) {
                if( DEBUG ) {
                    logger.logDisplay(1, "-> removing previous page %s %s",
                            currentPage.getClass().getSimpleName(),
                            currentPage.getModel() == null ? "(null)" : currentPage.getModel().getJoinName());
                }
                currentPage.clearAnimation();
                pageContainer.removeView(currentPage);
                currentPage.destroy();
            }
            currentPage = nextPage;
            nextPage = null;
            currentPage.syncSubpages();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    /**
     * Also passed on to the container, which requests a new layout so that its measured size
     * follows the page size.
     */
    public void setPageSize(Size pageSize, float subpageScale) {
        this.pageSize = pageSize;
        pageContainer.setPageSize(pageSize, subpageScale);
    }

    public void switchPage(PageView page, PageTransition trans) {
        if (trans != null) {
            // Completes a transition still running so its entering page becomes current first
            if (pageAnimation != null)
                pageAnimation.end();
            try {
                this.nextPage = page;
                if (DEBUG) {
                    logger.logDisplay(0, "switchPage: adding page %s %s to children before playing animation",
                            page.getClass().getSimpleName(),
                            (page.getModel() == null) ? "(null)" : page.getModel().getJoinName());
                }
                // Added hidden at index 0, which is drawn beneath the current page, so the new
                // page is not seen before the animators run.
                page.setVisibility(View.INVISIBLE);
                pageContainer.addView(page, 0, new LayoutParams(pageSize.width, pageSize.height));
                // Forces a synchronous measure and layout pass so the container and the new page
                // already have their frames when the transition builds its animators.
                forceLayout();
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());

                List<Animator> animations = new ArrayList<Animator>(2);
                if (currentPage != null) {
                    // Clear the animations so we don't get any stray animation events
                    currentPage.clearAnimation();
                    // The old page leaves with the reversed form of the same transition, while the
                    // new page enters with its forward form.
                    animations.add(trans.reversed().exit(currentPage));
                }
                animations.add(trans.enter(pageContainer, page));
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(animations);
                // Without this listener the swap never finishes, because onAnimationEnd is what
                // promotes nextPage.
                animSet.addListener(this);
                pageAnimation = animSet;
                animSet.start();
                // Returns here, since the cleanup below is left to onAnimationEnd.
                return;
            } catch (Exception e) {
                // Any failure while building or starting the animation falls through to the
                // immediate swap below.
                if (DEBUG)
                    logger.logException(e);
                // Remove the page again before it is added below
                if (page.getParent() != null)
                    pageContainer.removeView(page);
                // Cleared so the fallback below does not destroy the page that is about to become
                // current.
                nextPage = null;
            }
        }
        // Without a transition, or if the animation fails, swap the page immediately
        if (currentPage != null) {
            if (DEBUG) {
                logger.logDisplay(0, "switchPage: removing previous page %s %s",
                        currentPage.getClass().getSimpleName(),
                        currentPage.getModel() == null ? "(null)" : currentPage.getModel().getJoinName());
            }
            currentPage.clearAnimation();
            pageContainer.removeView(currentPage);
            currentPage.destroy();
            currentPage = null;
        }
        // Non-null only when a call without a transition arrives while an earlier transition still
        // runs; that entering page is dropped here, and the earlier set's own onAnimationEnd later
        // finds nextPage null and only clears pageAnimation.
        if( nextPage != null ) {
            if( DEBUG ) {
                logger.logDisplay(0, "switchPage: removing previous nextPage (being animated?) %s %s",
                        nextPage.getClass().getSimpleName(),
                        nextPage.getModel() == null ? "(null)" : nextPage.getModel().getJoinName());
            }
            nextPage.clearAnimation();
            pageContainer.removeView(nextPage);
            nextPage.destroy();
            nextPage = null;
        }
        currentPage = page;
        if (DEBUG) {
            logger.logDisplay(0, "switchPage: adding page %s %s to children",
                    page.getClass().getSimpleName(),
                    (page.getModel() == null) ? "(null)" : page.getModel().getJoinName());
        }
        // This is the immediate path, so the page stays visible with its own visibility and gets
        // no animation.
        pageContainer.addView(page, 0, new LayoutParams(pageSize.width, pageSize.height));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (DEBUG) {
            logger.logDisplay(0, "%s onLayout change=%b frame=%d,%d - %d,%d pageSize=%d,%d",
                    PageDisplayView.class.getSimpleName(), changed, l, t, r, b,
                    pageSize == null ? 0 : pageSize.width, pageSize == null ? 0 : pageSize.height);
        }

        int left, top;
        if (screenSize.width != 0 && screenSize.height != 0 && pageSize != null) {
            // Example: a 1024x768 screen with an 800x600 page and the default centring gives left
            // 112 and top 84; with BOTTOM_RIGHT it gives left 224 and top 168. A page larger than
            // the screen gives negative offsets.
            switch (screenAnchor) {
                case TOP_LEFT:
                    left = top = 0;
                    break;
                case TOP_CENTER:
                    left = (screenSize.width - pageSize.width) / 2;
                    top = 0;
                    break;
                case TOP_RIGHT:
                    left = screenSize.width - pageSize.width;
                    top = 0;
                    break;
                case BOTTOM_LEFT:
                    left = 0;
                    top = screenSize.height - pageSize.height;
                    break;
                case BOTTOM_CENTER:
                    left = (screenSize.width - pageSize.width) / 2;
                    top = screenSize.height - pageSize.height;
                    break;
                case BOTTOM_RIGHT:
                    left = screenSize.width - pageSize.width;
                    top = screenSize.height - pageSize.height;
                    break;
                default:
                    // Centered by default
                    left = (screenSize.width - pageSize.width) / 2;
                    top = (screenSize.height - pageSize.height) / 2;
                    break;
            }
            // These hold the right and bottom edges, not sizes. In the example above they are 912
            // and 684; the model frame is the page size, 0,0,800,600.
            int width = left + pageSize.width;
            int height = top + pageSize.height;
            pageContainer.layout(left, top, width, height);

            // The frame starts at 0,0 because page models are placed relative to the container,
            // not to this view.
            Rect frame = new Rect(0, 0, pageSize.width, pageSize.height);
            if (currentPage != null) {
                if (DEBUG)
                    logger.logDisplay(0, "set current page frame to %s isLayoutRequested=%b",
                            frame.toString(), currentPage.isLayoutRequested());
                // Both the current page and the entering page get the same frame, so a transition
                // moves pages of the same size.
                currentPage.getModel().setFrame(frame);
            }
            if (nextPage != null) {
                if (DEBUG)
                    logger.logDisplay(0, "set next page frame to %s isLayoutRequested=%b",
                            frame.toString(), nextPage.isLayoutRequested());
                nextPage.getModel().setFrame(frame);
            }
        }

        if (hudView != null) {
            // These are the sizes from the AT_MOST measure in onMeasure, so the HUD never exceeds
            // the screen.
            int w = hudView.getMeasuredWidth();
            int h = hudView.getMeasuredHeight();
            // The l and t parameters are reused here as the HUD origin, centring it in this view
            // rather than in the page.
            l = (getMeasuredWidth() - w) / 2;
            t = (getMeasuredHeight() - h) / 2;
            if (DEBUG)
                logger.logDisplay(0, "HudView layout %d,%d %d,%d", l, t, l + w, t + h);
            hudView.layout(l, t, l + w, t + h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (DEBUG)
            logger.logDisplay(0, "DisplayControllerView onMeasure %s screenSize=%d,%d", DeviceUtils.describeMeasureSpecs(widthMeasureSpec, heightMeasureSpec),
                    screenSize.width, screenSize.height);

        // Take the screen size from the measure specs when they specify one
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            screenSize.width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            screenSize.height = MeasureSpec.getSize(heightMeasureSpec);

        // The cast assumes the parent is a View; if no parent is attached yet, the size stays
        // zero.
        if (screenSize.width == 0 || screenSize.height == 0) {
            // If we've still not got set width or height, use the parent dimensions
            View parent = (View) getParent();
            if (parent != null) {
                screenSize.width = parent.getWidth();
                screenSize.height = parent.getHeight();
            }
        }
        // All children, the HUD included, are first measured with this view's specs; the HUD is
        // then measured again, bounded by the screen size.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        if (hudView != null)
            hudView.measure(MeasureSpec.makeMeasureSpec(screenSize.width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(screenSize.height, MeasureSpec.AT_MOST));
        // Always reports the screen size, whatever the page size is; the page container is placed
        // inside it by onLayout.
        setMeasuredDimension(screenSize.width, screenSize.height);
    }

    /**
     * A container sized to the page, which stacks every child over its full bounds.
     */
    private static class PageContainerView extends ViewGroup {

        private Size pageSize;

        public PageContainerView(Context context) {
            super(context);
        }

        public void setPageSize(Size pageSize, float subpageScale) {
            this.pageSize = pageSize;
            requestLayout();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (DEBUG)
                logger.logView(3, "ContainerView onLayout 0,0,%d,%d", r - l, b - t);
            int count = getChildCount();
            // Every child, whether current or entering, fills the whole container from 0,0, and
            // transitions move them from there.
            for (int i = 0; i < count; ++i)
                getChildAt(i).layout(0, 0, r - l, b - t);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            measureChildren(widthMeasureSpec, heightMeasureSpec);
            // Reports 0x0 until setPageSize has been called.
            if (pageSize == null)
                setMeasuredDimension(0, 0);
            else {
                if (DEBUG)
                    logger.logView(3, "ContainerView setMeasuredDimension %d %d orientation %d",
                            pageSize.width, pageSize.height, getResources().getConfiguration().orientation);
                setMeasuredDimension(pageSize.width, pageSize.height);
            }
        }
    }

}
