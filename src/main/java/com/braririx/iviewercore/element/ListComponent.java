/*
 * Keeps a list element's items and changes them in three ways: from a text command stream in
 * setValue, from maps in insertItems and updateItems, and per token through setItemValue and
 * updateItemValue. Reads and changes of the item list lock on the list itself. setValue and
 * insertItems finish by posting a "listUpdate" notification, carrying either the items that
 * changed or a request for a full reload. They then send the join name, the item count and the
 * tokens to the project's monitor socket, if there is one. Scroll state comes in through
 * setScrollState and goes out through getters and the "[top]", "[visible]", "[scrolloffset]" and
 * "[count]" tokens.
 */
package com.braririx.iviewercore.element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.NumberUtil;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.TextRange;

/**
 * List element. Item indexes are zero-based.
 */
public class ListComponent extends Element2 {
    static final Pattern recordSeparatorPattern = Pattern.compile("\\x0d");
    /**
     * Splits one command into its fields at the record separator character (0x1E).
     */
    static final Pattern pattern_rs = Pattern.compile("\\x1e");
    /**
     * Group 1 is the optional leading index, group 2 an optional "-N" end index, and group 3 the
     * command (t, c, it, ic, i:name, :name, x, d or s). For example, "2-4d" gives "2", "-4" and
     * "d". find() is used, so any text before the first match is skipped.
     */
    static final Pattern pattern_cmd = Pattern
            .compile("(\\d+)?(-\\d+)?(i?[tc]|[xds]|i?:\\w+)");

    /**
     * The item list, which also serves as the lock: lookups and mutations synchronize on it.
     */
    protected final List<ListItem> items = new ArrayList<ListItem>();
    /**
     * Id handed to the next ListItem built here, then incremented, so ids rise from 1 and are
     * never reused within this instance.
     */
    protected long nextItemId = 1;

    /**
     * An empty header or footer subpage name means the list has no header or footer (see
     * hasHeader, hasFooter and putState).
     */
    protected final String headerSub;
    protected final String footerSub;

    protected final String contentSub;
    protected final String titleSub;

    /**
     * Scroll state reported through setScrollState; it is read only by the getters and by
     * putState.
     */
    protected int topIndex;
    protected int visibleCount;
    /**
     * Starts at -1 until setScrollState reports a value.
     */
    protected int scrollOffset;

    protected final String requestCmd;
    /**
     * Scroll and list-end settings are read once from the attributes; the strings default to empty
     * and the numbers to 0.
     */
    protected final String scrollCmd;
    protected final String scrollMacro;
    protected final int scrollInterval;
    protected final String listEndCmd;
    protected final String listEndMacro;
    protected final int listEndOffset;

    /**
     * True only when the trimmed "orientation" attribute is exactly "h"; the default is "v".
     */
    protected final boolean horizontal;
    protected final boolean swipeDelete;

    public ListComponent(Attributes attributes, Project parent, boolean array) {
        super(attributes, parent, "l", array);
        headerSub = AttributeUtils.getRawAttribute(attributes, "headerSub", "");
        footerSub = AttributeUtils.getRawAttribute(attributes, "footerSub", "");
        contentSub = AttributeUtils
                .getRawAttribute(attributes, "contentSub", "");
        final String title = AttributeUtils.getRawAttribute(attributes,
                "titleSub", "");
        // An empty titleSub falls back to contentSub, so title commands use the content subpage
        // when no title subpage is set.
        titleSub = (title.isEmpty()) ? contentSub : title;

        requestCmd = AttributeUtils.getRawAttribute(attributes, "requestCmd",
                "");
        scrollCmd = AttributeUtils.getRawAttribute(attributes, "scrollCmd", "");
        scrollMacro = AttributeUtils.getRawAttribute(attributes, "scrollMacro",
                "");
        scrollInterval = AttributeUtils.getIntAttribute(attributes,
                "scrollInterval", 0);
        listEndCmd = AttributeUtils.getRawAttribute(attributes, "listEndCmd",
                "");
        listEndMacro = AttributeUtils.getRawAttribute(attributes,
                "listEndMacro", "");
        listEndOffset = AttributeUtils.getIntAttribute(attributes,
                "listEndOffset", 0);

        horizontal = (AttributeUtils.getTrimmedAttribute(attributes,
                "orientation", "v").equals("h"));

        swipeDelete = AttributeUtils.getBooleanAttribute(attributes,"swipeDelete", false);
        // Marks that no scroll offset has been reported yet.
        scrollOffset = -1;
    }

    @Override
    public String getElementType()
    {
        return "List";
    }

    /**
     * Applies list commands. Commands are separated by carriage returns, each
     * command's fields by record separators; the first field holds the item
     * range and the command letter(s).
     *
     * @param contents
     */
    @Override
    public void setValue(String contents) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(1, "LIST CMD l%d: %s", joinNumber, contents);
            DebugUtils.checkAssertion(project.isEnabled());
        }

        synchronized (items) {
            // True if the list was empty when the batch began, or after an "x" wipe; when no
            // scroll request is made, this is the scrollToTop flag that gets posted.
            boolean empty = items.isEmpty();
            // when set, the list is reloaded as a whole and single changes are not tracked
            boolean scrollToTop = empty;
            // Set only by a scroll command while the element is visible; a later scroll command
            // replaces an earlier one.
            HashMap<String, Integer> scrollToItem = null;
            // Items inserted or deleted in this batch, in order; it stays null while the batch is
            // in full-reload mode.
            ArrayList<ListItem> changes = null;

            try {
                final int length = contents.length();
                // tr.start marks the start of the current command and tr.length its length; the
                // step at the bottom of the loop moves past the command and its '\r'.
                final TextRange tr = new TextRange(0, length);

                // Loop through commands
                while (tr.start < length) {

                    // Find the next carriage return
                    int matchEnd = contents.indexOf('\r', tr.start);
                    // The last command may have no trailing '\r'.
                    if (matchEnd == -1)
                        matchEnd = length;
                    tr.length = matchEnd - tr.start;

                    // Empty commands, as from "\r\r", are skipped.
                    if (tr.length > 0) {
                        CharSequence sequence = contents.subSequence(tr.start, matchEnd);

                        // Pattern.split drops trailing empty fields, so args.length counts fields
                        // only up to the last non-empty one.
                        String[] args = pattern_rs.split(sequence);

                        if (args.length > 0) {
                            int from = -1;
                            int to = -1;
                            ListCommand cmd = ListCommand.CMD_UPDATE;
                            String sub = null;

                            final Matcher t = pattern_cmd.matcher(args[0]);
                            if (t.find()) {
                                final String sfrom = t.group(2);
                                final String last = t.group(1);

                                // Group 2 always holds "-" plus at least one digit; parsing "-4"
                                // gives -4, and negating it gives 4 as the end index.
                                if (sfrom != null && !sfrom.isEmpty()) {
                                    if (sfrom.length() > 1)
                                        to = -Integer.parseInt(sfrom);
                                    else
                                        to = items.size();
                                }

                                // Resolves the range. "3" gives 3..3, "3-5" gives 3..5, "-5" gives
                                // 0..5, and no index at all gives size..size, which is an append.
                                if (last != null && !last.isEmpty()) {
                                    from = Integer.parseInt(last);
                                    if (to == -1)
                                        to = from;
                                } else {
                                    if (to == -1) {
                                        from = items.size();
                                        to = from;
                                    } else {
                                        from = 0;
                                    }
                                }

                                // A start past the end is clamped down: "5-2d" becomes 2..2 and
                                // deletes only item 2.
                                if (from > to)
                                    from = to;

                                final String smeth = t.group(3);

                                // Group 3 cannot be empty, because the pattern requires it.
                                if (!smeth.isEmpty()) {

                                    /*
                                     * t  add a title item
                                     * c  add a content item
                                     * :name  add an item using the named subpage
                                     * it, ic, i:name  insert an item
                                     * d  delete the from-to range
                                     * s  scroll
                                     * x  clear the list
                                     */
                                    switch (smeth.charAt(0)) {
                                        case 't' :
                                            sub = titleSub;
                                            cmd = ListCommand.CMD_CONTENT;
                                            break;

                                        // "ic" uses the content subpage, "it" the title subpage,
                                        // and "i:name" the name after the first two characters.
                                        case 'i' :
                                            cmd = ListCommand.CMD_INSERT_CONTENT;
                                            if (smeth.equals("ic"))
                                                sub = contentSub;
                                            else if (smeth.equals("it"))
                                                sub = titleSub;
                                            else
                                                sub = smeth.substring(2);
                                            break;

                                        case 'd' :
                                            cmd = ListCommand.CMD_DELETE;
                                            break;

                                        case 's' :
                                            cmd = ListCommand.CMD_SCROLL;
                                            break;
                                        case 'c' :
                                            cmd = ListCommand.CMD_CONTENT;
                                            sub = contentSub;
                                            break;

                                        case 'x' :
                                            cmd = ListCommand.CMD_WIPE;
                                            break;

                                        // ":name" names the subpage after the colon.
                                        case ':' :
                                            cmd = ListCommand.CMD_CONTENT;
                                            sub = smeth.substring(1);
                                            break;
                                    }
                                }

                                if (cmd != ListCommand.CMD_WIPE) {
                                    // An add aimed at an existing index becomes an update: "1c" on
                                    // a three-item list refills item 1 instead of adding one.
                                    if (cmd == ListCommand.CMD_CONTENT && from < items.size())
                                        cmd = ListCommand.CMD_UPDATE;

                                    // The first add or update switches the batch to full-reload
                                    // mode. Tracked changes are dropped, and later inserts and
                                    // deletes in this batch are not tracked.
                                    if (!scrollToTop) {
                                        if (cmd == ListCommand.CMD_CONTENT
                                                || cmd == ListCommand.CMD_UPDATE) {
                                            scrollToTop = true;
                                            changes = null;
                                        }
                                    }
                                }

                                if (DebugUtils.DEBUG) {
                                    DebugUtils.logger
                                            .log(2,
                                                    "-> command=%s reload=%d first=%d last=%d",
                                                    cmd.toString(), scrollToTop ? 1
                                                            : 0, from, to);
                                }

                                switch (cmd) {

                                    case CMD_INSERT_CONTENT :
                                    case CMD_CONTENT :
                                    {
                                        // Subpage lookup falls back from the requested name to
                                        // contentSub and then to titleSub.
                                        Subpage sec = project.getSectionByName(sub);

                                        if (sec == null) {
                                            sec = project.getSectionByName(contentSub);

                                            if (sec == null)
                                                sec = project.getSectionByName(titleSub);
                                        }

                                        final ListItem item = new ListItem(sec, args, nextItemId++);
                                        // Any index at or beyond the end appends, so "ic" with no
                                        // index adds at the end.
                                        if (from >= items.size()) {
                                            items.add(item);
                                        } else {
                                            items.add(from, item);
                                        }
                                        if (!scrollToTop) {
                                            if (changes == null)
                                                changes = new ArrayList<ListItem>(1);
                                            changes.add(item);
                                        }
                                    }
                                    break;

                                    case CMD_UPDATE : {
                                        // An update whose index is out of range is ignored.
                                        if (from >= 0 && from < items.size())
                                            items.get(from).applyArguments(args);
                                    }
                                    break;

                                    case CMD_DELETE : {
                                        // deletes the from-to range, last item first
                                        if (!scrollToTop) {
                                            // Items are removed from the highest index down, so
                                            // the lower indexes stay valid. An index past the end
                                            // makes items.get throw, and the catch below ends the
                                            // whole batch. An item inserted earlier in this batch
                                            // is moved to the end of changes rather than listed
                                            // twice.
                                            final int count = to - from + 1;
                                            if (changes == null)
                                                changes = new ArrayList<ListItem>(count);
                                            for (; to >= from; --to) {
                                                final ListItem item = items.get(to);
                                                final int oldIndex = changes.indexOf(item);
                                                if (oldIndex != -1) {
                                                    changes.remove(oldIndex);
                                                }
                                                item.clearId();
                                                changes.add(item);
                                                items.remove(to);
                                            }
                                        } else {
                                            for (; to >= from; --to)
                                                items.remove(to);
                                        }

                                    }
                                    break;
                                    case CMD_SCROLL :
                                        // Needs at least four fields: the command, an index, a
                                        // type and an offset, as in "s", "5", "1", "0". The offset
                                        // is posted under the key "animated".
                                        if (args.length > 3) {
                                            final int index = Strings.toInt(args[1]);
                                            final int type = Strings.toInt(args[2]);
                                            // A hidden list uses an offset of 0 and posts no
                                            // scroll request.
                                            int offset = (visible) ? Strings.toInt(args[3]) : 0;
                                            if (args.length > 4)
                                                Strings.toInt(args[4]);
                                            HashMap<String, Integer> data = new HashMap<String, Integer>(4);
                                            data.put("position", index);
                                            data.put("type", type);
                                            data.put("animated", offset);
                                            if (visible) scrollToItem = data;
                                        }
                                        break;

                                    case CMD_WIPE :
                                        // clear all items in the list
                                        items.clear();
                                        empty = true;
                                        scrollToTop = true;
                                        changes = null;
                                        break;

                                    default :
                                        break;
                                }

                            }

                        }

                    }

                    tr.start += tr.length + 1;
                }
            } catch (Exception e) {
                if (DebugUtils.DEBUG) DebugUtils.logger.logError(e);
            } finally {
                // ofPairs takes each value before its key. The posted "scrollToTop" is true only
                // for a list that was empty or wiped and has no scroll request; the local reload
                // flag only decides whether changes is tracked.
                NotificationCenter.postNotification("listUpdate", this, PooledMap.ofPairs(
                        (changes), "changes",
                        (empty && scrollToItem == null), "scrollToTop", scrollToItem, "scroll"));
                publishJoins();
            }
        }
    }

    /**
     * Sends the join name ("j"), getValue() ("v", such as "3 items") and the token list ("t") to
     * the monitor socket. It does nothing without a project or a socket.
     */
    protected void publishJoins() {
        Project p = project;
        if (p == null)
            return;

        MonitorSocket socket = p.getMonitorSocket();
        if (socket != null) socket.sendInfo("setjoin", PooledMap.ofPairs(getJoinName(), "j", getValue(), "v", getTokenList(), "t"));
    }

    /**
     * Returns "" for an empty list or an index out of range; otherwise it returns the item's value
     * for the token.
     */
    public String getItemValue(String token, int itemIndex) {
        synchronized (items) {
            final int len = items.size();
            if (len == 0) {
                return "";
            }
            if (itemIndex < 0 || itemIndex >= len) {
                return "";
            }
            return items.get(itemIndex).getValueOrEmpty(token);
        }
    }

    /**
     * -2 sets the token on every item and -1 on the last item. Any other index out of range is
     * ignored, including -1 on an empty list, since len - 1 is then -1.
     */
    public void setItemValue(String tokenName, String newValue, int itemIndex) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(2, "list=%s value=%s itemIndex=%d", toString(), newValue, itemIndex);
        }
        synchronized (items) {
            final int len = items.size();
            if (itemIndex == -2) {
                for (ListItem item : items) {
                    item.setValue(tokenName, newValue);
                }
            } else {
                if (itemIndex == -1) itemIndex = len - 1;
                if (itemIndex < 0 || itemIndex >= len) return;
                items.get(itemIndex).setValue(tokenName, newValue);
            }
        }
    }

    /**
     * Does nothing on an empty list. -2 applies to all items and -1 to the last one. Any other
     * index goes straight to items.get, so callers must pass a valid index or get an
     * IndexOutOfBoundsException.
     */
    public void updateItemValue(String txt, String newSub, String to, int itemIndex) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(2, "list=%s value=%s itemIndex=%d", toString(), to, itemIndex);
        }
        synchronized (items) {
            final int len = items.size();
            if (len == 0) return;
            if (itemIndex == -2) {
                for (ListItem item : items) {
                    item.setToken(txt, newSub, to);
                }
            } else {
                if (itemIndex == -1) itemIndex = len - 1;
                items.get(itemIndex).setToken(txt, newSub, to);
            }
        }
    }

    /**
     * Applies a list of update maps, each naming its target item under "index". It returns false
     * on the first bad entry, and entries before it stay applied. The function call gets only the
     * first error.
     */
    public boolean updateItems(List data, FunctionCall functionCall) {
        synchronized (items) {
            final int len = items.size();
            for (Object o : data) {
                // A null or non-map entry returns false without recording an error.
                if (o == null || !(o instanceof Map)) return false;
                Map itemData = (Map)o;
                Object indexObject = itemData.get("index");
                if (indexObject == null) {
                    if (functionCall != null && !functionCall.hasError()) functionCall.setError(String.format("Warning: one of the updates of list %s is missing the index of the item to update", getJoinName()));
                    return false;
                }
                try {
                    // Wraps the entry in a PooledMap, the type that loadFromMap takes.
                    itemData = new PooledMap(itemData);
                    int index = NumberUtil.toInt(indexObject);
                    // -1 targets the last item, or none if the list is empty, and -2 targets every
                    // item; len was read once, before the loop.
                    if (index == -1) {
                        // last item in list
                        if (len > 0) (items.get(len - 1)).loadFromMap((PooledMap) itemData);
                    } else if (index == -2) {
                        // all items in list
                        for (ListItem item : items) {
                            item.loadFromMap((PooledMap) itemData);
                        }
                    } else if (index < 0 || index >= len) {
                        if (functionCall != null && !functionCall.hasError()) functionCall.setError(String.format("Warning: one of the updates of list %s targets item %d which does not exist (list contains %d items)", getJoinName(), index, len));
                        return false;
                    } else {
                        items.get(index).loadFromMap((PooledMap) itemData);
                    }
                } catch (Exception e) {
                    if (DebugUtils.DEBUG) DebugUtils.logger.logError(e);
                }
            }
            return true;
        }
    }

    /**
     * Inserts one item per map in data, starting at index. It returns false for null data or on
     * the first non-map entry; items added before that entry stay, and no notification is posted.
     */
    public boolean insertItems(List data, int index) {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(project.isEnabled());
        }
        if (data == null) {
            return false;
        }
        boolean scrollToTop = false;
        ArrayList<ListItem> changes = null;
        synchronized (items) {
            // The posted scrollToTop is true only if the list was empty before this call.
            scrollToTop = items.isEmpty();
            // Decided once for the whole call. With 3 items, index 5 appends everything at the end
            // and leaves changes null; index 1 inserts and tracks each new item.
            final boolean appending = index >= items.size();
            if (!appending) {
                changes = new ArrayList<ListItem>(data.size());
            }

            final boolean hasHeader = !headerSub.isEmpty();

            // One pooled map serves every item: it is filled with putAll, cleared once the item is
            // built, and recycled after the loop.
            PooledMap itemArgs = PooledMap.obtain();
            for (Object model : data) {
                if (model == null || !(model instanceof Map)) return false;
                try {
                    // load proper subpage for this item
                    Map itemModel = (Map) model;
                    Object subName = itemModel.get("subpage");
                    Subpage sec;
                    if ((subName instanceof String)) {
                    	sec = project.getSectionByName((String) subName);
                    } else {
                    	sec = null;
                    }
                    // Without a usable "subpage", an item with an empty "title" value uses
                    // contentSub and any other item uses titleSub.
                    if (sec == null) { // either no subpage supplied or subpage does not exist
                    	if (NumberUtil.isEmptyValue(itemModel.get("title"))) {
                        	sec = project.getSectionByName(contentSub);
                    	} else {
                    		sec = project.getSectionByName(titleSub);
                    	}
                    }

                    itemArgs.putAll(itemModel);

                    ListItem item = new ListItem(sec, itemArgs, nextItemId++);
                    if (appending) {
                        items.add(item);
                    } else {
                        items.add(index, item);
                    }

                    itemArgs.clear();
                    if (!appending) {
                        changes.add(item);
                    }
                    // Moving the index forward keeps the input order: inserting [A, B] at 1 into
                    // [X, Y] gives [X, A, B, Y].
                    ++index;
                } catch (Exception exception) {
                    if (DebugUtils.DEBUG) DebugUtils.logger.logError(exception);
                }
            }
            PooledMap.recycle(itemArgs);
        }
        // Posted after the lock is released; changes is null when the call appended.
        NotificationCenter.postNotification("listUpdate", this, PooledMap.ofPairs(
                changes, "changes",
                scrollToTop, "scrollToTop"));
        publishJoins();
        return true;
    }
    
    /**
     * Command kinds that setValue maps its command letters onto; CMD_UPDATE is also what an add
     * aimed at an existing index becomes.
     */
    private enum ListCommand {
		CMD_CONTENT,
		CMD_INSERT_CONTENT,
		CMD_DELETE,
		CMD_UPDATE,
		CMD_SCROLL,
		CMD_WIPE;
	}

    @Override
    public String toString() {
        // Debug builds describe the join number, the frame, the item count and the four subpage
        // names; other builds use the superclass text.
        if (DebugUtils.DEBUG)
            return String.format(
                "<List l%d frame=%s (%d elements) header=%s title=%s "+
                "content=%s footer=%s>",
                joinNumber, geometry.frame.toString(),
                items.size(), Strings.describe(headerSub), Strings.describe(titleSub),
                Strings.describe(contentSub), Strings.describe(footerSub));

        return super.toString();
    }
    
    @Override
    public void sendDigitalJoin() {
        // do nothing
    }

    /**
     * Returns an element from the list
     *
     * @return the item.
     * @throws IndexOutOfBoundsException
     */
    public ListItem getItem(int index) throws IndexOutOfBoundsException {
        synchronized (items) {
            return items.get(index);
        }
    }

    /**
     * Also used as the join value that publishJoins sends.
     */
    @Override
    public String getValue() {
        synchronized (items) {
            return String.format("%d items", items.size());
        }
    }

    /**
     * Clears the items under the lock after the superclass dispose.
     */
    @Override
    public void dispose() {
        super.dispose();
        synchronized (items) {
            items.clear();
        }
    }
    
    @Override
    public Element2 copy() {
        return new ListComponent(this);
    }

    /**
     * Copies only the attribute settings. Items, nextItemId and scroll state are not copied, so
     * the copy starts empty, with ids from 1 and topIndex, visibleCount and scrollOffset at 0.
     */
    public ListComponent(ListComponent model) {
        super(model);
        this.headerSub = model.headerSub;
        this.footerSub = model.footerSub;
        this.contentSub = model.contentSub;
        this.titleSub = model.titleSub;
        this.requestCmd = model.requestCmd;
        this.scrollCmd = model.scrollCmd;
        this.scrollMacro = model.scrollMacro;
        this.scrollInterval = model.scrollInterval;
        this.listEndCmd = model.listEndCmd;
        this.listEndMacro = model.listEndMacro;
        this.listEndOffset = model.listEndOffset;
        this.horizontal = model.horizontal;
        this.swipeDelete = model.swipeDelete;
    }

    /**
     * Returns the live list with no lock taken; callers that iterate it while others change it
     * should synchronize on it as this class does.
     */
    public List<ListItem> getItems() {
        return items;
    }

    public String getContentSub() {
        return contentSub;
    }

    public String getFooterSub() {
        return footerSub;
    }

    /**
     * "[count]" counts rows including the header and footer: 10 items with both gives "12".
     */
    private void putState(Map<String, String> tokens) {
        synchronized (items) {
            getJoinName();
            int len = items.size();
            boolean hasHeader = !headerSub.isEmpty();
            if (hasHeader) len = len + 1;
            boolean hasFooter = !footerSub.isEmpty();
            if (hasFooter) len = len + 1;
            tokens.put("[count]", Integer.toString(len));
            tokens.put("[visible]", Integer.toString(visibleCount));
            tokens.put("[top]", Integer.toString(topIndex));
            tokens.put("[scrolloffset]", Long.toString(this.scrollOffset));
        }
    }

    /**
     * Adds the list's count and scroll tokens to the inherited tokens.
     */
    @Override
    public Map<String, String> getAllTokens() {
        Map<String, String> result = super.getAllTokens();
        putState(result);
        return result;
    }

    /**
     * Same list state as getAllTokens, added to the snapshot.
     */
    @Override
    public Map<String, String> getTokenSnapshot() {
        Map<String, String> result = super.getTokenSnapshot();
        putState(result);
        return result;
    }

    public String getHeaderSub() {
        return headerSub;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public int getScrollOffset()
    {
        return scrollOffset;
    }

    public int getTopIndex() {
        return topIndex;
    }

    public String getScrollCmd() {
        return scrollCmd;
    }

    /**
     * Adds the four subpage names to the inherited join map.
     */
    @Override
    public Map<String, Object> toJoinMap(Set<String> tokenNames) {
        Map<String, Object> result = super.toJoinMap(tokenNames);
        result.put("header", headerSub);
        result.put("footer", footerSub);
        result.put("title", titleSub);
        result.put("content", contentSub);
        return result;
    }

    public int getScrollInterval() {
        return scrollInterval;
    }

    /**
     * Stores the scroll position without taking the item lock; putState reads these values.
     */
    public void setScrollState(int topIndex, int visibleCount, int scrollOffset) {
        this.topIndex = topIndex;
        this.scrollOffset = scrollOffset;
        this.visibleCount = visibleCount;
    }

    public String getScrollMacro() {
        return scrollMacro;
    }

    public String getListEndCmd() {
        return listEndCmd;
    }

    public String getListEndMacro() {
        return listEndMacro;
    }

    public int getListEndOffset() {
        return listEndOffset;
    }

    /**
     * A footer exists exactly when footerSub is not empty, as in putState.
     */
    public boolean hasFooter() {
        return !footerSub.isEmpty();
    }

    public boolean hasHeader() {
        return !headerSub.isEmpty();
    }

    public boolean isHorizontal() {
        return horizontal;
    }
}
