/*
 * Shows a ListComponent's rows (an optional header, the items, an optional footer) as SubpageView
 * children stacked along one axis. Only rows that intersect the view get a child, and the rest are
 * pooled by subpage index. Model updates arrive as "listUpdate" notifications and are posted to
 * the UI thread by postUpdate. There they become a reset or a scrollToPosition call, and both end
 * in requestLayout. A layout pass runs layoutChildren, which lays out rows with layoutItems, saves
 * the scroll state with reportVisibleRange and decides whether a scroll starts, continues or ends.
 * Drags, flings and jumps move scrollPosition or the Scroller, and scroll start, progress and end
 * fire the model's commands, macros, iViewer messages and JavaScript events.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.ListComponent;
import com.braririx.iviewercore.element.ListItem;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.network.IViewerProtocol;
import com.braririx.iviewercore.network.MessageProtocol;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.PooledMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * All offsets and lengths here are scaled pixels along the scroll axis: the width for horizontal
 * lists, otherwise the height. Row indexes count the header as row 0 when there is one, and the
 * footer as the last row.
 */
public final class ListWidget extends ModelView2
{
    private static final boolean  DEBUG           = DebugUtils.DEBUG;

    /**
     * Row index of the first laid-out child; resetLayoutState sets it to 0 during construction,
     * and layoutItems moves it as rows leave or enter at the start edge.
     */
    private int                   topIndex        = -1;

    /**
     * Row index of the last laid-out child, kept in step with topIndex as rows are pooled or
     * appended at the far edge.
     */
    private int                   bottomIndex;

    /**
     * The (on-screen) offset of the first visible element from the top of the
     * view. (Always <= 0)
     */
    private int                   firstItemOffset;

    /** Total length of all the currently laid out views. */
    private int                   visibleLength;

    /**
     * Offset applied by the last layoutItems call, clamped into 0 up to contentLength minus the
     * view length (0 when the content is shorter); layoutChildren compares it before and after a
     * pass to detect that the list moved.
     */
    private int                   scrollOffset;
    /**
     * Requested offset from drags, programmatic jumps, the Scroller or the model's saved offset;
     * it may lie outside the valid range because layoutItems clamps only its own copy.
     */
    private int                   scrollPosition;
    /**
     * Used by attachAndMeasure for children that carry no layout params of their own.
     */
    private final ViewGroup.LayoutParams  defaultLayoutParams      = new ViewGroup.LayoutParams(
                                                                           ViewGroup.LayoutParams.MATCH_PARENT,
                                                                           ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Map from integer view type to queue of views. These are the pool of views
     * we re-use for new children.
     */
    private final Map<Integer,Queue<View>> recycledViews      =
                                                                      new HashMap<Integer,Queue<View>>(
                                                                              2);

    /** The total length, in pixels, of all elements in the list. */
    private int                   contentLength;
    /**
     * Bottom row index taken from the model's state before the latest setScrollState call;
     * notifyScrolled fires list-end commands only when the bottom row has moved past it, and
     * raises it after firing.
     */
    private int                   lastReportedIndex;

    /**
     * Set by list updates and by resetLayoutState; the next layoutChildren then pools every child
     * and restarts from the model's saved scroll offset.
     */
    private boolean               needsReset;
    /**
     * Chosen once from the model in the constructor; it picks the axis for every measurement,
     * layout, fling and scrollbar.
     */
    private final boolean         horizontal;

    /**
     * True from startScrolling until onScrollEnded; it gates the scroll commands, scroll
     * notifications and end-of-scroll messages.
     */
    private boolean               scrolling;

    /**
     * Set by a non-animated scrollToPosition so that the offset change in the next layout counts
     * as a scroll start even with no gesture or animation; cleared at the end of each completed
     * layoutChildren pass.
     */
    private boolean               scrollPending;

    /**
     * topIndex at the last ListDidScroll event or scroll start, so ListDidScroll fires only when
     * the first row changes.
     */
    private int                   lastTopIndex;

    /**
     * Drives flings and animated scrollToPosition jumps; layoutChildren reads its current position
     * on each pass.
     */
    private final Scroller        scroller;

    /**
     * Created lazily by resetLayoutState and cleared by destroy; it feeds gestureListener and
     * reports whether a finger is still tracking.
     */
    private ListGestureDetector   gestureHandler;
    /**
     * Posted by layoutChildren while the Scroller is still running, so each animation frame gets
     * its own layout pass.
     */
    private Runnable              relayoutRunnable;
    /**
     * Created on first need by fireScrollCommands to repeat the scroll commands at the model's
     * scroll interval; onScrollEnded removes it from the queue.
     */
    private Runnable              scrollCommandRunnable;

    /**
     * Tag stored on every SubpageView child. recycleView reads position to pick the pool, and
     * obtainView rewrites item and isHeader when a pooled view is reused.
     */
    protected class ItemTag
    {
        public ListItem   item;
        public boolean    isHeader;

        /** View type key under which the view is recycled. */
        public final int  position;

        public ItemTag(final ListItem item, final int position,
                final boolean isHeader)
        {
            this.position = position;
        }
    }

    /**
     * Shared by every widget, so it holds no state of its own. It treats the notification's sender
     * as the target widget and hands the PooledMap user info to postUpdate, so ListUpdateRunnable
     * applies the update later on the UI thread.
     */
    private static final NotificationRunnable updateCallback =
                                                                     new NotificationRunnable()
                                                                     {
                                                                         @Override
                                                                         public void run()
                                                                         {
                                                                             final Notification note =
                                                                                     notification;
                                                                             final ListWidget widget =
                                                                                     (ListWidget) note.getSender();
                                                                             widget.postUpdate((PooledMap) note.getUserInfo());
                                                                         }
                                                                     };

    /**
     * Applies one list update on the UI thread. A "changes" entry, or an update with none of the
     * keys below, does a full reload. "scrollToTop" reloads from offset 0. A "scroll" map with
     * position, type and animated entries goes to scrollToPosition.
     */
    private class ListUpdateRunnable implements Runnable
    {
        private final PooledMap data;

        ListUpdateRunnable(final PooledMap data)
        {
            this.data = data;
        }

        @Override
        public void run()
        {
            if (DEBUG)
            {
                DebugUtils.logger.log(0,
                        "ListUpdateRunnable changes=%s", data.toString());
            }

            // Check if we have changes or need to do a full reload
            List<Integer> changes = (List<Integer>) data.get("changes");
            if (changes == null)
            {
                // Handle scrollToTop parameter
                if (data.getBoolean("scrollToTop"))
                {
                    if (DEBUG)
                    {
                        DebugUtils.logger.log(1,
                                "-> reload, scrollToTop");
                    }
                    needsReset = true;
                    scrollPosition = 0;
                    // The reset restarts at the model's saved offset, so that offset is cleared.
                    final ListComponent listComp = (ListComponent) model;
                    if (listComp != null)
                    {
                        listComp.setScrollState(0, listComp.getVisibleCount(), 0);
                    }
                    requestLayout();
                }
                else if (data.get("scroll") != null)
                {
                    if (DEBUG)
                    {
                        DebugUtils.logger.log(1,
                                "-> scroll");
                    }
                    // The map's animated entry is an integer flag, nonzero meaning animated; type
                    // selects one of the cases in scrollToPosition's switch.
                    final Map scroll = (Map) data.get("scroll");
                    scrollToPosition((Integer) scroll.get("position"),
                            (Integer) scroll.get("type"),
                            (Integer) scroll.get("animated") != 0);
                }
                else // Just reload the data
                {
                    if (DEBUG)
                    {
                        DebugUtils.logger.log(1,
                                "-> reload data");
                    }
                    needsReset = true;
                    requestLayout();
                }
            }
            else
            {
                // Changes present: reload the whole list
                needsReset = true;
                requestLayout();
            }
        }
    }

    /**
     * Receives the gestures from the gesture detector and drives the scrolling.
     */
    private final ListGestureDetector.GestureListener gestureListener
            = new ListGestureDetector.GestureListener()
    {
        // A drag without a fling leaves the Scroller finished, so the scroll ends here when the
        // finger lifts; after a fling, layoutChildren ends it once the animation runs out.
        @Override
        public void onGestureEnd(final MotionEvent e)
        {
            if (DEBUG)
            {
                DebugUtils.logger
                        .log(3,
                                "onUp, mScrolling=%b mScroller.isFinished()=%b",
                                scrolling, scroller.isFinished());
            }
            if (scrolling && scroller.isFinished())
            {
                onScrollEnded();
            }
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                float velocityX, float velocityY)
        {
            return ListWidget.this.onFling(e1, e2, velocityX, velocityY);
        }

        // Adds the drag distance along the scroll axis to the requested position and asks for a
        // layout; layoutChildren then sees the offset change while the detector is tracking and
        // calls startScrolling.
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                float distanceX, float distanceY)
        {
            scrollPosition += (int) (horizontal ? distanceX : distanceY);

            requestLayout();
            return true;
        }

        @Override
        public boolean onDown(final MotionEvent e)
        {
            return ListWidget.this.onDown(e);
        }
    };

    /**
     * listElement must be a ListComponent, because its orientation is read first. The Scroller is
     * created before resetLayoutState, and only the scrollbar for the list's own axis is enabled.
     */
    public ListWidget(final Context context, final Element2 listElement)
    {
        super(context, listElement);

        horizontal = ((ListComponent) listElement).isHorizontal();
        scroller = new Scroller(getContext());

        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setScrollBarDefaultDelayBeforeFade(1000);
        setVerticalScrollBarEnabled(!horizontal);
        setHorizontalScrollBarEnabled(horizontal);

        // Requests another layout pass while the scroller is still running.
        relayoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                ListWidget.this.requestLayout();
            }
        };

        // Creates the gesture detector and measures the content length for the model as it stands
        // now.
        resetLayoutState();
    }

    /**
     * Adds the child without a new layout request, because it runs inside a layout pass. It then
     * measures the child with AT_MOST specs of the widget's own size, which caps each dimension at
     * the view's size. Index 0 puts the child before the others and -1 after them, which matches
     * the start-to-end order of getChildAt that layoutItems relies on.
     */
    private void attachAndMeasure(final View child, final int index)
    {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null)
        {
            p = defaultLayoutParams;
        }
        addViewInLayout(child, index, p, true);

        final int w = getWidth();
        final int h = getHeight();
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(w,
                MeasureSpec.AT_MOST);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(h,
                MeasureSpec.AT_MOST);
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Runs the model's scroll command and scroll macro with one shared token snapshot, taken only
     * when at least one of them is non-empty. When something ran and the scroll interval is
     * nonzero, it re-posts itself after that many milliseconds. The chain stops once scrolling is
     * false, and onScrollEnded also removes any pending repeat.
     */
    private void fireScrollCommands()
    {
        boolean dispatched = false;

        if (scrolling && model != null)
        {
            final ListComponent listComp = (ListComponent) model;

            if (DEBUG)
            {
                DebugUtils.logger
                        .log(0,
                                "firing scroll commands, savedTopRow=%d savedScrollPosition=%d numVisibleRows=%d mScroller.isFinished=%b",
                                listComp.getTopIndex(),
                                listComp.getScrollOffset(),
                                listComp.getVisibleCount(), scroller.isFinished());
            }

            final String scrollCmd = listComp.getScrollCmd();
            final String scrollMacro = listComp.getScrollMacro();

            Map<String,String> tokenSnapshot = null; // Lazy snapshot token

            if (!scrollCmd.isEmpty())
            {
                tokenSnapshot = listComp.getTokenSnapshot();

                listComp.getProject().executeCommand(scrollCmd, tokenSnapshot);
                dispatched = true;
            }

            if (!scrollMacro.isEmpty())
            {
                if (tokenSnapshot == null)
                {
                    tokenSnapshot = listComp.getTokenSnapshot();
                }

                listComp.getProject().performMacro(scrollMacro, tokenSnapshot);
                dispatched = true;
            }

            // Repeat if necessary to scroll
            if (dispatched && listComp.getScrollInterval() != 0)
            {
                if (scrollCommandRunnable == null)
                {
                    scrollCommandRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fireScrollCommands();
                        }
                    };
                }
                postDelayed(scrollCommandRunnable, listComp.getScrollInterval());
            }
        }
    }

    /**
     * Stops the scrolling if it is currently in progress.
     */
    private void forceStopScrolling()
    {
        if (DEBUG)
        {
            DebugUtils.logger
                    .log(3,
                            "forceStopScrolling mScrolling=%b mScroller.isFinished=%b",
                            scrolling, scroller.isFinished());
        }

        // A running Scroller is stopped even when scrolling is not set; onScrollEnded then does
        // nothing, so no end messages go out.
        if (scrolling || !scroller.isFinished())
        {
            scroller.forceFinished(true);
            onScrollEnded();
        }
    }

    /**
     * Get the index of the element located at the given offset along the scroll
     * axis. When <code>intersect</code> is set, the start of that element
     * relative to the offset is stored in firstItemOffset.
     */
    private int indexAtOffset(final int atOffset, final boolean intersect)
    {
        // Sums the scaled lengths of the header and then of each item until the running total
        // passes atOffset. It takes the item list's lock, which layoutChildren already holds when
        // it calls here. Example with a 100-pixel header and 50-pixel items: atOffset 30 returns
        // row 0 with firstItemOffset -30. atOffset 180 passes 150 and stops at 200 on item 1,
        // returning row 2 with firstItemOffset 200 - 50 - 180 = -30.
        final ListComponent listComp = (ListComponent) model;

        if (listComp == null)
        {
            return 0;
        }

        final Project project = listComp.getProject();
        if (project == null)
        {
            return 0;
        }

        final boolean hasHeader = listComp.hasHeader();
        synchronized (listComp.getItems())
        {
            final List<ListItem> items = listComp.getItems();
            int offset = 0;
            // Offset from item index to actual row index with header rows
            final int skip = hasHeader ? 1 : 0;
            // Record the index of the row associated with this offset
            int index = -1;

            if (hasHeader)
            {
                final Element2 header = project.getSectionByName(listComp
                        .getHeaderSub());
                if (header != null)
                {
                    final int headerSize = horizontal ?
                            header.getBounds().width() :
                            header.getBounds().height();
                    final int scaledHeaderLength = project
                            .scaleUpInt(headerSize);

                    if (atOffset < scaledHeaderLength)
                    {
                        if (intersect)
                        {
                            firstItemOffset = -atOffset;
                        }

                        // Inside the header: row 0, whose start lies atOffset pixels before the
                        // view's edge.
                        return 0;
                    }
                    offset += scaledHeaderLength;
                }
            }

            // If atOffset is at or past the end of the items, the loop runs out with index equal
            // to the item count and leaves firstItemOffset untouched. The result is then the row
            // after the last item, which is the footer row when there is one.
            final int size = items.size();
            while (++index < size)
            {
                final ListItem item = items.get(index);
                final Element2 subpage = item.getPage();
                int subpageSize = 0;
                if (subpage != null)
                {
                    final int sizeValue = horizontal ?
                            subpage.getBounds().width() :
                            subpage.getBounds().height();
                    // Items without a page count as zero length, so for the non-negative offsets
                    // layoutItems passes they are never the row found.
                    subpageSize = project.scaleUpInt(sizeValue);
                }
                // Keep track of how many rows we've come
                offset += subpageSize;

                if (offset <= atOffset)
                {
                    // offset is still less than the target, so continue
                    // scanning
                    continue;
                }

                // We travelled past the given offset, we should return this
                // item's position as the index.

                if (intersect)
                {
                    // Find the offset of the element that contains atOffset
                    firstItemOffset = offset - subpageSize - atOffset;
                }

                break;
            }

            return skip + index;
        }
    }

    /**
     * Measure from <code>fromIndex</code> to <code>toIndex</code> by iterating
     * through the items lengths and summing them.
     * 
     * @return The length, in pixels, of fromIndex to toIndex, inclusive of each
     *         index.
     */
    private int measureRange(int fromIndex, int toIndex)
    {
        // Clamps the row indexes to the valid rows, and a reversed range collapses to fromIndex.
        // The footer is taken off the end and the header off the start, and the remaining rows map
        // to item indexes. Example with a 100 header, three 50 items and an 80 footer, rows 0 to
        // 4: (0, MAX) gives 80 + 100 + 150 = 330; (2, 2) maps to item 1 and gives 50; (4, 4) gives
        // only the footer's 80.
        final ListComponent listComp = (ListComponent) model;

        if (listComp == null)
        {
            return 0;
        }

        final Project project = listComp.getProject();
        if (project == null)
        {
            return 0;
        }

        final List<ListItem> items = listComp.getItems();

        final int lastIndex = items.size()
                + (listComp.hasHeader() ? 1 : 0)
                + (listComp.hasFooter() ? 1 : 0)
                - 1;

        // No rows at all, so there is nothing to measure.
        if (lastIndex < 0)
        {
            return 0;
        }

        // Restrict fromIndex and toIndex to valid indices of the list
        toIndex = Math.max(0, Math.min(toIndex, lastIndex));
        fromIndex = Math.max(0, Math.min(fromIndex, lastIndex));

        if (toIndex < fromIndex)
        {
            toIndex = fromIndex;
        }

        int length = 0;

        if (listComp.hasFooter() && toIndex == lastIndex)
        {
            final Element2 footer = project
                    .getSectionByName(listComp.getFooterSub());

            if (footer != null)
            {
                length += project.scaleUpInt(horizontal ?
                        footer.getBounds().width() :
                        footer.getBounds().height());
            }

            // The footer row is counted; the remaining rows end one before it.
            toIndex--;
        }

        if (listComp.hasHeader())
        {
            if (fromIndex == 0)
            {
                final Element2 header = project.getSectionByName(listComp
                        .getHeaderSub());
                if (header != null)
                {
                    length += project
                            .scaleUpInt(horizontal ?
                                    header.getBounds().width() :
                                    header.getBounds().height());
                }
            }
            else
            {
                // The header is present but outside the range, so the start shifts from a row
                // index to an item index.
                fromIndex--;
            }
            // The end shifts from a row index to an item index in either case.
            toIndex--;
        }

        for (int i = fromIndex; i <= toIndex; i++)
        {
            final ListItem item = items.get(i);
            final Element2 subpage = item.getPage();
            if (subpage != null)
            {
                length += project.scaleUpInt(horizontal ?
                        subpage.getBounds().width() : subpage.getBounds().height());
            }
        }

        return length;
    }

    /**
     * Returns a pooled view for the given subpage index, or null when that pool is empty or was
     * never created.
     */
    private View pollRecycled(final int typeIndex)
    {
        final Queue<View> existingList = recycledViews.get(typeIndex);
        if (existingList == null)
        {
            return null;
        }
        final View convertView = existingList.poll();
        return convertView;
    }

    /**
     * Builds or reuses the SubpageView for one row. Row 0 is the header when present, and row
     * items.size() plus the header offset is the footer when present. Every other row maps to item
     * index row minus the header offset. Returns null when the row's subpage is missing, after
     * logging a script warning if JavaScript debugging is on; every caller skips such rows.
     */
    private View obtainView(final ListComponent listComp, final int index)
    {
        final Project project = listComp.getProject();
        final List<ListItem> items = listComp.getItems();
        final int headerOffset = listComp.hasHeader() ? 1 : 0;
        final boolean spacerHeader = headerOffset != 0 && index == 0;
        final boolean spacerFooter = !spacerHeader && listComp.hasFooter()
                && index == items.size() + headerOffset;

        Subpage subpage = null;
        ListItem item = null;

        if (spacerHeader)
        {
            subpage = project.getSectionByName(listComp.getHeaderSub());
        }
        else
        {
            if (!spacerFooter)
            {
                final int itemIndex = index - headerOffset;
                if (DebugUtils.DEBUG)
                {
                    DebugUtils.checkAssertion(itemIndex < items.size());
                }
                item = items.get(itemIndex);
                subpage = item.getPage();
            }
            else
            {
                subpage = project.getSectionByName(listComp.getFooterSub());
            }
        }

        if (DebugUtils.DEBUG)
        {
            DebugUtils.checkAssertion(subpage != null);
        }

        if (subpage == null)
        {
            if (project.isJsDebugEnabled())
            {
                final JsBridge javascriptBridge = project.getJsBridge();
                if (javascriptBridge != null)
                {
                    String which = null;
                    if (spacerHeader)
                    {
                        which = listComp.getHeaderSub();
                    }
                    else if (!spacerFooter)
                    {
                        which = listComp.getContentSub();
                    }
                    else
                    {
                        which = listComp.getFooterSub();
                    }
                    String js = String.format("CF.log(\"Warning: %s of list %s does not exist\")",
                            String.format("subpage '%s'", which),
                            listComp.getJoinName());
                    javascriptBridge.evaluateScript(js);
                }
            }

            return null;
        }

        final int subpageIndex = subpage.getIndex();
        SubpageView subpageView =
                (SubpageView) pollRecycled(subpageIndex);
        if (subpageView == null)
        {
            subpageView = new SubpageView(getContext(), subpage);
            // A new view gets its own ItemTag keyed by the subpage index, which recycleView later
            // uses to return it to this same pool.
            subpageView.setTag(new ItemTag(item, subpageIndex, spacerHeader));
        }
        else
        {
            // Re-use it, use the already allocated SubpageView and associated
            // ItemTag
            ItemTag itemTag = (ItemTag) subpageView.getTag();
            itemTag.item = item;
            itemTag.isHeader = spacerHeader;
        }

        // Header and footer views are reset, while item views are bound to their item index in the
        // model.
        if (spacerHeader || spacerFooter)
        {
            subpageView.reset();
        }
        else
        {
            subpageView.configure(listComp, index - headerOffset);
        }

        return subpageView;
    }

    /**
     * Reset the layout state associated with laying out children and scrolling.
     * This does not actually reset any children.
     */
    private void resetLayoutState()
    {
        // The gesture detector is created once and survives later resets.
        if (gestureHandler == null)
        {
            gestureHandler = new ListGestureDetector(this, gestureListener,
                    horizontal);
        }

        topIndex = 0;
        bottomIndex = 0;

        firstItemOffset = 0;
        scrollOffset = 0;
        scrollPosition = 0;

        // Since we have no elements laid out currently, go and find the length
        // of the elements.
        contentLength = model != null ? measureRange(0, Integer.MAX_VALUE) : 0;
        // layoutChildren clears this flag right after calling here; reloadList leaves it set, so
        // its requested layout restarts at the model's saved offset.
        needsReset = true;
    }

    /**
     * Lays out the children at the current scroll position, advances a running
     * scroll animation and handles the start, progress and end of scrolling.
     */
    private void layoutChildren()
    {
        /*
         * We're collecting data from the ListComponent variable in different
         * contexts (thread safety) so synchronise our data-gathering code the
         * entire way
         */
        final ListComponent listComp = (ListComponent) model;

        if (listComp == null)
        {
            return;
        }

        if (DEBUG)
        {
            DebugUtils.logger.log(3, "List layoutChildren");
        }
        // Holds the item list's lock for the whole pass, so code locking the same list cannot
        // change it between measuring and laying out. indexAtOffset takes the same lock again
        // inside, which Java allows for the same thread.
        synchronized (listComp.getItems())
        {
            try
            {
                // Recycle the existing children - e.g. because reload was
                // called, or because configuration changed
                if (needsReset)
                {
                    // Read before resetLayoutState zeroes scrollPosition, so the reset list
                    // reopens at the offset last stored in the model through setScrollState.
                    final int savedScrollPosition = listComp.getScrollOffset();

                    recycleAllViews();
                    resetLayoutState();
                    invalidate();
                    scrollPosition = savedScrollPosition;
                    needsReset = false;
                }

                // Get the next scroll offset if necessary
                if (scroller.computeScrollOffset())
                {
                    // compute the next offset in scroll, set scrollPosition
                    final int nextPosition = horizontal ?
                            scroller.getCurrX() : scroller.getCurrY();
                    // The animation's current position overrides any drag or jump request for this
                    // pass.
                    scrollPosition = nextPosition;
                    if (DEBUG)
                        DebugUtils.logger
                                .log(4,
                                        "-> mScroller has next pixel position: %d (now, mScroller.isFinished()=%b)",
                                        nextPosition, scroller.isFinished());
                }

                // Draw all the children and set scrollOffset to the (possibly
                // new) offset
                final int previousOffset = scrollOffset;
                layoutItems(scrollPosition);
                reportVisibleRange();
                // The list moved only if layoutItems changed the clamped offset; a request that
                // clamps to the same offset counts as no movement.
                final boolean reportedChanges = scrollOffset != previousOffset;

                // A move starts scrolling only when it came from a programmatic jump, a running
                // animation or a tracked finger; a move caused only by a resize or reset does not.
                if (reportedChanges && !scrolling
                        && (scrollPending || !scroller.isFinished()
                                || gestureHandler.isTracking()))
                {
                    startScrolling();
                }

                // For a non-animated jump the Scroller is already finished, so startScrolling and
                // onScrollEnded both run within this one pass.
                if (scrolling)
                {
                    if (reportedChanges)
                    {
                        notifyScrolled();
                    }

                    if (!scroller.isFinished())
                    {
                        if (DEBUG)
                        {
                            DebugUtils.logger.log(3,
                                    "mScroller not finished, requesting next layout");
                        }
                        // Schedules the next frame's layout, which reads the Scroller's next
                        // position.
                        post(relayoutRunnable);
                    }
                    else
                    {
                        // The animation is over. The scroll ends now unless the finger is still
                        // down; in that case onGestureEnd ends it when the finger lifts.
                        if (!gestureHandler.isTracking())
                        {
                            if (DEBUG)
                            {
                                DebugUtils.logger.log(3,
                                        "Gesture Detector UP, performing scrolling end");
                            }
                            onScrollEnded();
                        }
                        else
                        {
                            if (DEBUG)
                            {
                                DebugUtils.logger.log(3,
                                        "Gesture detector STILL DOWN, scroller finished, doing nothing");
                            }
                        }
                    }
                }
                else
                {
                    if (DEBUG)
                    {
                        DebugUtils.logger.log(3,
                                "Not scrolling, not requesting another layout");
                    }
                }
                // layout done, we processed the scroll request
                scrollPending = false;
            }
            catch (Exception e)
            {
                // An exception ends this pass early and leaves scrollPending as it was; it is
                // logged only when DebugUtils.DEBUG is set.
                if (DebugUtils.DEBUG)
                {
                    DebugUtils.logger
                            .logException(e);
                }
            }
        }
    }

    /**
     * Post a redraw with the given PooledMap object.
     */
    private final void postUpdate(final PooledMap data)
    {
        // View.post runs the update later on the UI thread.
        post(new ListUpdateRunnable(data));
    }

    /**
     * Reclaim all the child views so that they can be recycled.
     */
    private void recycleAllViews()
    {
        // Every child goes to the pool before removal, and the removal uses the in-layout variant,
        // so no new layout request is made.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            recycleView(getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    /**
     * Resets the layout and recycles all of the views.
     */
    private void reloadList()
    {
        // Stops any scroll first, so its end messages go out while the old children and scroll
        // state are still in place.
        forceStopScrolling();

        recycleAllViews();

        // resetLayoutState leaves needsReset set, so the requested layout restarts at the model's
        // saved offset.
        resetLayoutState();

        requestLayout();
    }

    /**
     * Place the view into the cache for re-use by the list.
     */
    private void recycleView(final View view)
    {
        // The pool key is the subpage index in the view's ItemTag, so every recycled view must
        // carry one. configure(null, -1) detaches the view from the model before it waits in the
        // queue. Views leave the queue in the order they were pooled.
        final ItemTag viewTag = (ItemTag) view.getTag();
        final int key = viewTag.position;
        Queue<View> existingList = recycledViews.get(key);
        if (existingList == null)
        {
            existingList = new LinkedList<View>();
            recycledViews.put(key, existingList);
        }
        ((SubpageView) view).configure(null, -1);
        existingList.offer(view);
    }

    /**
     * Scrolls the list to the given position according to the scroll type
     * passed in.
     */
    private void scrollToPosition(final int position, final int scrollType,
            boolean animated)
    {
        // Types 0, 1 and 2 put a row at the start, centre or end of the view; 4 jumps to an
        // unscaled pixel offset; 3 moves position rows from topIndex. Any other type only stops a
        // running scroll. The target may be out of range because layoutItems clamps it, and
        // nothing happens while the content length is zero.
        final ListComponent listComp = (ListComponent) model;
        if (listComp == null)
        {
            return;
        }
        final Project project = listComp.getProject();
        if (project == null)
        {
            return;
        }
        if (contentLength == 0)
        {
            return;
        }

        if (DebugUtils.DEBUG)
        {
            DebugUtils.logger.log(0,
                    "scrollList position=%d type=%d animated=%b", position,
                    scrollType, animated);
        }

        // Ends a running scroll first, so a new animation starts from the offset currently shown.
        forceStopScrolling();

        final int viewLength = horizontal ? getWidth() : getHeight();
        int newOffset = scrollOffset;
        switch (scrollType)
        {
            case 0:
            case 1:
            case 2:
                final List<ListItem> items = listComp.getItems();
                final int numItems = items.size()
                        + (listComp.hasHeader() ? 1 : 0)
                        + (listComp.hasFooter() ? 1 : 0);
                // A goto_end commands comes with position -1 so use the
                // numItems
                final int safeRow = Math.max(0, Math.min(position == -1 ?
                        numItems - 1 : position, numItems - 1));

                // Example with a 100 header, three 50 items, an 80 footer and a 200-pixel view:
                // row 2 starts at measureRange(0, 1) = 150. Centring subtracts (200 - 50) / 2 = 75
                // to give 75, and end alignment subtracts 150 to give 0. Layout later clamps 150
                // to 330 - 200 = 130.
                if (safeRow == 0)
                {
                    newOffset = 0;
                }
                else
                {
                    newOffset = measureRange(0, safeRow - 1);
                }

                if (scrollType == 1)
                {
                    // Center it in the middle of the list
                    final int safeLength = measureRange(safeRow, safeRow);
                    newOffset -= (viewLength - safeLength) / 2;
                    firstItemOffset = 0;
                }
                else if (scrollType == 2)
                {
                    // Move it to the end of the list.
                    final int safeLength = measureRange(safeRow, safeRow);
                    newOffset -= viewLength - safeLength;
                    firstItemOffset = 0;
                }
                break;

            case 4:
                // Absolute pixel offset
                newOffset = project.scaleUpInt(position);
                break;

            case 3:
                if (position != 0)
                {
                    // Scrolled relative to current visible offset
                    final List<ListItem> items2 = listComp.getItems();
                    final int numItems2 = items2.size()
                            + (listComp.hasHeader() ? 1 : 0)
                            + (listComp.hasFooter() ? 1 : 0);
                    // Relative moves adjust the current offset by the rows crossed, so a partly
                    // hidden first row keeps its partial offset. With topIndex 1 and position 2
                    // the target is row 3, and the offset grows by measureRange(1, 2), the lengths
                    // of rows 1 and 2.
                    final int toIndex = topIndex + position;
                    final int safeRow2 = Math.max(0, Math.min(toIndex,
                            numItems2 - 1));

                    // Only do the calculation if it's different
                    if (safeRow2 < topIndex)
                    {
                        // Going up, backwards through the items
                        newOffset = scrollOffset
                                - measureRange(safeRow2, topIndex - 1);
                    }
                    else if (safeRow2 > topIndex)
                    {
                        // Going down, forwards through the items
                        newOffset = scrollOffset
                                + measureRange(topIndex, safeRow2 - 1);
                    }
                    // else, if safeRow == topIndex, no change needed
                }
                break;

        }

        // An unchanged offset requests no layout, so asking for the spot already shown starts no
        // scroll.
        if (newOffset != scrollOffset)
        {
            if (animated)
            {
                if (DebugUtils.DEBUG)
                {
                    DebugUtils.logger.log(1,
                            "-> starting scroller from %d to %d", scrollOffset,
                            newOffset - scrollOffset);
                }
                // Start the scroller
                if (horizontal)
                {
                    // startScroll takes a start and a distance, not an end; layoutChildren follows
                    // it frame by frame.
                    scroller.startScroll(scrollOffset, 0, newOffset - scrollOffset, 0);
                }
                else
                {
                    scroller.startScroll(0, scrollOffset, 0, newOffset - scrollOffset);
                }
            }
            else
            {
                // Force the requestLayout to draw from the new position
                scrollPosition = newOffset;
                // Marks the jump so the next layout treats its offset change as a scroll start;
                // with the Scroller idle, that same pass also ends the scroll.
                scrollPending = true;
            }
            requestLayout();
        }

    }

    /**
     * Determine the top position of all the children and layout them each.
     * 
     * Reuses the current children when the new range overlaps them, otherwise
     * recycles them all and repopulates the child views.
     * 
     * @param afterXOffset (x-position for horizontal lists, y-position for
     *            vertical lists) The scroll offset we wish to apply, relative
     *            to the top of the list.
     */
    private void layoutItems(final int afterXOffset)
    {
        final ListComponent listComp = (ListComponent) model;

        if (listComp == null)
        {
            return;
        }

        // height is the view's length along the scroll axis, whichever axis that is.
        final int height = horizontal ? getWidth() : getHeight();
        final List<ListItem> items = listComp.getItems();
        final int lastIndex = items.size()
                + (listComp.hasHeader() ? 1 : 0)
                + (listComp.hasFooter() ? 1 : 0)
                - 1;

        // Provide a necessary barrier no scrolling beyond the top or bottom
        int afterOffset = afterXOffset;
        // Clamps into 0 up to contentLength minus the view length. With 330 of content and a
        // 200-pixel view the offset stays within 0 to 130. When the content is shorter than the
        // view, the upper bound is negative and the second check wins, giving 0.
        if (afterOffset > contentLength - height)
        {
            afterOffset = contentLength - height;
        }
        if (afterOffset < 0)
        {
            afterOffset = 0;
        }

        // A positive delta means the offset moved back toward the start, so existing children
        // shift forward by delta; a negative delta shifts them back.
        final int delta = scrollOffset - afterOffset;
        int offset = 0;

        // Attempt to reuse measurements and re-layout if there is overlap
        // between the current top / bottom rows and the new topmost /
        // bottommost rows to be drawn.
        if (Math.abs(delta) < Math.min(height, visibleLength)
                && getChildCount() != 0)
        {

            // According to how much we have shifted split the updates into
            // whether we are adding to the top or bottom.

            int newFoffset = Integer.MAX_VALUE;
            int maxEnd = Integer.MIN_VALUE;
            // Walks the children in order, with start as each child's shifted position. Children
            // wholly past the far edge or wholly before the near edge are pooled and removed, and
            // the bottom or top index moves with them. Removing child i moves the next one into
            // slot i, so i only advances for kept children.
            int start = firstItemOffset + delta;
            int count = getChildCount();
            int i = 0;
            while (i < count)
            {
                // start is our current offset.
                View child = getChildAt(i);
                int length = horizontal ?
                        child.getMeasuredWidth() :
                        child.getMeasuredHeight();
                if (start >= height)
                {
                    bottomIndex--;

                    // Entire off bottom.
                    recycleView(child);
                    count--;
                    removeViewInLayout(child);
                    start += length;
                    continue;
                }
                else if (start <= -length)
                {
                    // Entire off top.
                    topIndex++;
                    count--;
                    recycleView(child);
                    removeViewInLayout(child);
                    start += length;
                    continue;
                }
                // newFoffset ends as the shifted start of the first kept child.
                if (start < newFoffset)
                {
                    newFoffset = start;
                }
                offset = start + length;

                if (horizontal)
                {
                    child.layout(start, 0, offset, child.getMeasuredHeight());

                    if (offset > maxEnd)
                    {
                        maxEnd = offset;
                    }
                }
                else
                {
                    int childWidth = child.getMeasuredWidth();
                    child.layout(0, start, childWidth, offset);

                    if (offset > maxEnd)
                    {
                        maxEnd = offset;
                    }
                }

                start = offset;
                i++;
            }

            if (DebugUtils.DEBUG)
            {
                DebugUtils.checkAssertion(getChildCount() != 0);
            }

            // A positive start means a gap before the first child, which is filled next.
            firstItemOffset = newFoffset;

            // Fill in views above the first child
            while (firstItemOffset > 0)
            {
                if (DebugUtils.DEBUG)
                {
                    DebugUtils.checkAssertion(topIndex > 0);
                }
                // Prepends the previous row and moves the start back by its measured length until
                // the gap is closed; a row without a subpage is skipped and the next earlier row
                // is tried.
                topIndex--;
                View child = obtainView(listComp, topIndex);
                if (child == null)
                {
                    // Get the next one.
                    continue;
                }
                attachAndMeasure(child, 0);

                if (horizontal)
                {
                    firstItemOffset -= child.getMeasuredWidth();
                    child.layout(firstItemOffset, 0, firstItemOffset + child.getMeasuredWidth(),
                            child.getMeasuredHeight());
                }
                else
                {
                    firstItemOffset -= child.getMeasuredHeight();
                    int childWidth = child.getMeasuredWidth();
                    child.layout(0, firstItemOffset, childWidth, firstItemOffset
                            + child.getMeasuredHeight());
                }
            }

            // Fill in views below the last child
            start = maxEnd;
            // Appends rows after the last kept child until the view is filled or the last row is
            // laid out; rows without a subpage are skipped the same way.
            if (maxEnd < height)
            {
                while (bottomIndex < lastIndex && start < height)
                {
                    bottomIndex++;
                    View child = obtainView(listComp, bottomIndex);

                    if (child == null)
                    {
                        // Get the next one.
                        continue;
                    }
                    attachAndMeasure(child, -1);

                    if (horizontal)
                    {
                        offset = start + child.getMeasuredWidth();
                        child.layout(start, 0, offset, child.getMeasuredHeight());
                        maxEnd = offset;
                    }
                    else
                    {
                        offset = start + child.getMeasuredHeight();
                        final int childWidth = child.getMeasuredWidth();
                        child.layout(0, start, childWidth, offset);
                        maxEnd = offset;
                    }
                    start = offset;
                }
            }
            // Span of the laid-out children, used by the reuse test of the next call and by the
            // scrollbar extent.
            visibleLength = maxEnd - firstItemOffset;

        }
        else
        {
            // The shift is too large or nothing is laid out, so the pass starts over from the row
            // that contains the new offset. Example with a 100 header and 50 items: offset 180
            // gives topIndex 2 starting at -30. Rows then follow at 20, 70 and so on, until one
            // ends at or past the view's length or the rows run out.
            recycleAllViews();
            visibleLength = 0;
            topIndex = indexAtOffset(afterOffset, true);
            bottomIndex = topIndex;
            offset = firstItemOffset;
            int currentTopIndex = topIndex;
            while (offset < height && currentTopIndex <= lastIndex)
            {
                View child = obtainView(listComp, currentTopIndex);
                if (child == null)
                {
                    currentTopIndex++;
                    continue;
                }

                // bottomIndex records the last row that produced a view; rows whose subpage is
                // missing are stepped over.
                bottomIndex = currentTopIndex++;
                attachAndMeasure(child, -1);

                if (horizontal)
                {
                    final int end = child.getMeasuredWidth() + offset;
                    child.layout(offset, 0, end, child.getMeasuredHeight());
                    offset = end;
                }
                else
                {
                    final int childHeight = child.getMeasuredHeight();
                    final int end = childHeight + offset;
                    final int childWidth = child.getMeasuredWidth();
                    child.layout(0, offset, childWidth, end);
                    offset = end;
                }
            }
            visibleLength = offset - firstItemOffset;
        }

        // Recorded last, so layoutChildren can compare it with the offset from before the pass.
        scrollOffset = afterOffset;
    }

    private void reportVisibleRange()
    {
        final ListComponent listComp = (ListComponent) model;
        if (listComp == null)
        {
            return;
        }
        // The bottom row is read from the model's state before this pass's setScrollState call, so
        // notifyScrolled compares the new bottom row against the one from the previous pass.
        lastReportedIndex = Math.max(0, listComp.getTopIndex()
                + listComp.getVisibleCount() - 1);

        // The visible count is the number of children, and the offset is stored in scaled pixels;
        // messages and events convert it back with unscaleInt.
        listComp.setScrollState(topIndex, getChildCount(), scrollOffset);
    }

    protected boolean isScrolling()
    {
        return scrolling;
    }

    protected boolean onDown(final MotionEvent e)
    {
        // A touch stops a running fling or jump and ends that scroll; returning true keeps the
        // rest of the gesture coming.
        forceStopScrolling();
        return true;
    }

    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY)
    {
        // The velocity is negated, so the offset moves against it, and the fling is bounded to 0
        // up to contentLength minus the view length. The requested layout then starts the scroll,
        // because the Scroller is running and the offset changes.
        if (horizontal)
        {
            if (DebugUtils.DEBUG)
            {
                DebugUtils.logger
                        .log(0, "List fling velocity=%d displacement=%d",
                                (int) -velocityX, contentLength - getWidth());
            }
            scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0,
                    contentLength - getWidth(), 0, 0);
        }
        else
        {
            if (DebugUtils.DEBUG)
            {
                DebugUtils.logger.log(0,
                        "List fling velocity=%d displacement=%d",
                        (int) -velocityY, contentLength - getHeight());
            }
            scroller.fling(0, scrollOffset, 0, (int) -velocityY, 0, 0, 0,
                    contentLength - getHeight());
        }
        requestLayout();
        return true;
    }

    /**
     * Fire commands for when the list finished scrolling. This will no-op if
     * the list is not scrolling.
     */
    public void onScrollEnded()
    {
        if (DEBUG)
        {
            DebugUtils.logger
                    .log(0,
                            "onListDidEndScrolling mScrolling=%b mScroller.isFinished=%b",
                            scrolling, scroller.isFinished());
        }
        if (scrolling)
        {
            scroller.forceFinished(true);
            // Cleared before any messages go out, so a relayout or scroll-command repeat that
            // still runs sees the scroll as over.
            scrolling = false;

            // We stopped scrolling so there is no more need for delayed scroll
            // commands
            if (scrollCommandRunnable != null)
            {
                removeCallbacks(scrollCommandRunnable);
            }
            final ListComponent listComp = (ListComponent) model;

            if (listComp == null)
            {
                return;
            }

            final Project project = listComp.getProject();
            if (project == null)
            {
                return;
            }

            // Send iViewer message
            final List<MessageProtocol> iViewers = project
                    .getSystemsOfType(IViewerProtocol.protocolName);

            if (!iViewers.isEmpty())
            {
                // A null locale keeps the numbers unlocalised. For top row 3, 5 visible rows and
                // an unscaled offset of 120, the message is the join name followed by ":3:5:120",
                // and it goes to every iViewer system.
                final String listUpdate = String.format((Locale) null, "%s:%d:%d:%d",
                        listComp.getJoinName(), listComp.getTopIndex(),
                        listComp.getVisibleCount(),
                        project.unscaleInt(listComp.getScrollOffset()));
                // Message iViewer
                for (MessageProtocol dialer : iViewers)
                {
                    dialer.sendMessage(listUpdate);
                }
            }

            JsBridge bridge = project.getJsBridge();
            if (bridge != null)
            {
                String listName = listComp.getJoinName();
                if (bridge.isEventWatched(
                        EventTypes.EventType.ListDidEndScrolling,
                        listName))
                {
                    // The event carries the list name twice, the item count without header or
                    // footer, the top row, the visible count and the unscaled offset.
                    bridge.fireEvent(
                            EventTypes.EventType.ListDidEndScrolling, listName,
                            listName, listComp.getItems().size(), listComp
                                    .getTopIndex(), listComp.getVisibleCount(),
                            project.unscaleInt(listComp.getScrollOffset()));
                }
            }
        }
    }

    public void notifyScrolled()
    {
        // Called from each layout pass that moves the list while scrolling. It shows the
        // scrollbars, fires the list-end command and macro, and raises ListDidScroll when the
        // first row changes.
        final ListComponent listComp = (ListComponent) model;
        if (scrolling && listComp != null)
        {
            final Project project = listComp.getProject();
            if (project == null)
            {
                return;
            }

            awakenScrollBars();

            // Check if we need to fire reached end of list commands
            if (listComp.getListEndOffset() != 0)
            {
                final String reachedEndCmd = listComp.getListEndCmd();
                final String reachedEndMacro = listComp.getListEndMacro();
                if (!reachedEndCmd.isEmpty() || !reachedEndMacro.isEmpty())
                {
                    // count is the total number of rows. With a list-end offset of n, the
                    // check passes once the bottom row reaches count - n.
                    final int count = listComp.getItems().size()
                            + (listComp.hasHeader() ? 1 : 0)
                            + (listComp.hasFooter() ? 1 : 0);
                    // Example: 10 items with a header and a footer give count 12. With a list-end
                    // offset of 2, the command and macro fire on any pass where the bottom row is
                    // at least 10 and has grown since the previous pass.
                    final int currentBottomIndex = listComp.getTopIndex()
                            + listComp.getVisibleCount() - 1;

                    // Check if we are close enough to the bottom
                    if (count > 0 && currentBottomIndex > lastReportedIndex
                            && currentBottomIndex >= count
                                    - listComp.getListEndOffset())
                    {
                        // We've reached the end of the list
                        lastReportedIndex = currentBottomIndex;

                        final Map<String,String> tokenSnapshot = listComp
                                .getTokenSnapshot();

                        // Perform command
                        if (!reachedEndCmd.isEmpty())
                        {
                            project.executeCommand(reachedEndCmd, tokenSnapshot);
                        }

                        // Perform macro
                        if (!reachedEndMacro.isEmpty())
                        {
                            project.performMacro(reachedEndMacro, tokenSnapshot);
                        }
                    }
                }
            }

            JsBridge bridge = project.getJsBridge();
            if (bridge != null)
            {
                // Compares with the row at the last event or scroll start, so movement within one
                // row raises no event.
                if (lastTopIndex != topIndex)
                {
                    lastTopIndex = topIndex;

                    String listName = listComp.getJoinName();
                    if (bridge.isEventWatched(EventTypes.EventType.ListDidScroll,
                            listName))
                    {
                        bridge.fireEvent(
                                EventTypes.EventType.ListDidScroll, listName,
                                listName, listComp.getItems().size(), listComp
                                        .getTopIndex(),
                                listComp.getVisibleCount(),
                                project.unscaleInt(listComp.getScrollOffset()));
                    }
                }
            }
        }
    }

    /**
     * Marks the list as scrolling, fires the scroll commands and the
     * ListWillStartScrolling event.
     */
    public void startScrolling()
    {
        // Initiate a scroll and fire events if we are not already scrolling
        if (!scrolling)
        {
            // Commands fire only on the transition into scrolling. Later calls refresh the
            // scrollbars and the tracking row, and they fire the start event again if it is
            // watched.
            scrolling = true;
            fireScrollCommands();
        }

        // Show the scroll bars.
        awakenScrollBars();

        // Initialise tracking variables
        lastTopIndex = topIndex;

        final ListComponent listComp = (ListComponent) model;
        if (listComp == null)
        {
            return;
        }

        final Project project = listComp.getProject();
        if (project == null)
        {
            return;
        }

        final JsBridge bridge = project.getJsBridge();
        if (bridge != null)
        {
            final String listName = listComp.getJoinName();
            if (bridge
                    .isEventWatched(EventTypes.EventType.ListWillStartScrolling,
                            listName))
            {
                bridge.fireEvent(
                        EventTypes.EventType.ListWillStartScrolling, listName,
                        listName, listComp.getItems().size(), listComp
                                .getTopIndex(),
                        listComp.getVisibleCount(),
                        project.unscaleInt(listComp.getScrollOffset()));
            }
        }
    }

    /*
     * ScrollBar Computation
     */

    @Override
    protected int computeHorizontalScrollExtent()
    {
        // Scrollbars use scaled pixels: extent is the laid-out span capped at the view's width,
        // offset is the clamped scroll offset and range is the full content length.
        return Math.min(visibleLength, getWidth());
    }

    @Override
    protected int computeHorizontalScrollOffset()
    {
        return scrollOffset;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return contentLength;
    }

    @Override
    protected int computeVerticalScrollExtent()
    {
        // Same measures as the horizontal ones; only the scrollbar for the list's own axis is
        // enabled.
        return Math.min(visibleLength, getHeight());
    }

    @Override
    protected int computeVerticalScrollOffset()
    {
        return scrollOffset;
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return contentLength;
    }

    /*
     * Override
     */

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event)
    {
        // With no model nothing is handled; a list at or below 0.01 alpha also returns false, so
        // it takes no touches.
        if (model == null)
        {
            return false;
        }

        if (displayProperties != null && displayProperties.alpha <= 0.01f)
        {
            return false;
        }

        final boolean consumed;
        // When the detector reports isDispatching, the event goes through the normal ViewGroup
        // dispatch to the children; otherwise the detector handles it and its result is returned.
        if (gestureHandler.isDispatching())
        {
            consumed = super.dispatchTouchEvent(event);
        }
        else
        {
            consumed = gestureHandler.onTouchEvent(event);
        }

        return consumed;
    }

    @Override
    public void destroy()
    {
        // Children go back to the pool first, and then the pool itself is emptied, so no pooled
        // view outlives the widget.
        recycleAllViews();

        relayoutRunnable = null;
        scrollCommandRunnable = null;
        gestureHandler = null;

        recycledViews.clear();

        super.destroy();
    }

    @Override
    protected boolean hasDrawableContent()
    {
        return true;
    }

    @Override
    protected void onLayout(final boolean isLayoutDirty, final int left,
            final int top, final int right, final int bottom)
    {
        // The bounds are ignored; layoutChildren reads the current width and height itself.
        layoutChildren();
    }

    @Override
    public void setModel(final Element2 model)
    {
        // Force stop any scrolling and remove the observer
        if (this.model != null)
        {
            // The old model's observer is removed and its scroll stopped before the model changes,
            // so end messages still report the old model.
            forceStopScrolling();
            NotificationCenter.removeObserversByName(
                    "listUpdate", this);
        }

        super.setModel(model);

        // Add the observer to the list
        if (model != null)
        {
            // Updates for the new model reach updateCallback, which forwards them to postUpdate.
            NotificationCenter.addObserver("listUpdate",
                    model, this, updateCallback);
        }

        // Reload the list
        if (scroller != null)
        {
            // scroller is null if setModel runs before this class's constructor body has assigned
            // it, for example from the superclass constructor; resetLayoutState in the constructor
            // covers that case.
            reloadList();
        }

    }

}
