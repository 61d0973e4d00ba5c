/*
 * Maps the event names used by the program onto the EventType enum and marks a fixed subset of
 * those events as global. The name table is filled once by the static initializer when the class
 * loads, so lookups through eventsByName see only its 22 entries after that. isGlobalEvent checks
 * membership in a separate private array. Two Matcher2 implementations test a candidate object
 * either against a list of accepted values or against a single value, and each carries a name.
 */
package com.braririx.iviewercore.element;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventTypes {
    /**
     * Eight events count as global; for every other constant, such as ObjectPressed or
     * ListDidScroll, isGlobalEvent returns false.
     */
    private static final EventType[] globalEvents = new EventType[]{
            EventType.PageFlip,
            EventType.OrientationChanged,
            EventType.PreloadingComplete,
            EventType.KeyboardUp,
            EventType.KeyboardDown,
            EventType.GUISuspended,
            EventType.GUIResumed,
            EventType.NetworkStatusChanged};

    /**
     * Keys are not derived mechanically from the constant names, so lookups must use the exact
     * strings below. Most keys end in "Event", some use a different verb form
     * ("OrientationChangeEvent" for OrientationChanged), and the three movie keys have no suffix.
     * No key maps to ApplicationCallback.
     */
    public static final Map<String, EventType> eventsByName = new HashMap<String, EventType>(22);

    /**
     * Compares the argument by identity against each of the eight entries in turn; a null argument
     * matches none of them and returns false.
     */
    public static boolean isGlobalEvent(EventType type) {
        EventType[] events = globalEvents;
        int count = events.length;

        for (int i = 0; i < count; ++i) {
            if (type == events[i]) return true;
        }

        return false;
    }

    static {
        eventsByName.put("PageFlipEvent", EventType.PageFlip);
        eventsByName.put("OrientationChangeEvent", EventType.OrientationChanged);
        eventsByName.put("JoinChangeEvent", EventType.JoinChanged);
        eventsByName.put("PreloadingCompleteEvent", EventType.PreloadingComplete);
        eventsByName.put("ObjectPressedEvent", EventType.ObjectPressed);
        eventsByName.put("ObjectDraggedEvent", EventType.ObjectDragged);
        eventsByName.put("ObjectReleasedEvent", EventType.ObjectReleased);
        eventsByName.put("InputFieldEditedEvent", EventType.InputFieldEdited);
        eventsByName.put("KeyboardUpEvent", EventType.KeyboardUp);
        eventsByName.put("KeyboardDownEvent", EventType.KeyboardDown);
        eventsByName.put("ListWillStartScrollingEvent", EventType.ListWillStartScrolling);
        eventsByName.put("ListDidScrollEvent", EventType.ListDidScroll);
        eventsByName.put("ListDidEndScrollingEvent", EventType.ListDidEndScrolling);
        eventsByName.put("GUISuspendedEvent", EventType.GUISuspended);
        eventsByName.put("GUIResumedEvent", EventType.GUIResumed);
        eventsByName.put("NetworkStatusChangeEvent", EventType.NetworkStatusChanged);
        eventsByName.put("ConnectionStatusChangeEvent", EventType.ConnectionStatusChanged);
        eventsByName.put("FeedbackMatchedEvent", EventType.FeedbackMatched);
        eventsByName.put("MovieInfoReceived", EventType.MovieInfoReceived);
        eventsByName.put("MoviePlaybackStateChanged", EventType.MoviePlaybackStateChanged);
        eventsByName.put("MovieLoadStateChanged", EventType.MovieLoadStateChanged);
        eventsByName.put("DevicePropertyChangedEvent", EventType.DevicePropertyChanged);
    }

    public interface Matcher2 {
        public String getName();

        public boolean matches(Object candidate);
    }


    public static enum EventType {
        PreloadingComplete,
        PageFlip,
        OrientationChanged,
        JoinChanged,
        ObjectPressed,
        ObjectDragged,
        ObjectReleased,
        InputFieldEdited,
        KeyboardUp,
        KeyboardDown,
        ListWillStartScrolling,
        ListDidScroll,
        ListDidEndScrolling,
        GUISuspended,
        GUIResumed,
        NetworkStatusChanged,
        ConnectionStatusChanged,
        FeedbackMatched,
        MovieInfoReceived,
        MoviePlaybackStateChanged,
        MovieLoadStateChanged,
        DevicePropertyChanged,
        ApplicationCallback;
        private EventType() {
        }
    }

    /**
     * Matches when the wrapped list contains the candidate, which relies on the elements' equals.
     * The list is stored without copying, so later changes to it change what matches.
     */
    protected static final class ListMatcher implements EventTypes.Matcher2 {
        private final List<?> values;
        private final String name;

        public ListMatcher(List<?> values, String name) {
            this.values = values;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public boolean matches(Object obj) {
            return this.values.contains(obj);
        }
    }

    protected static final class ObjectMatcher implements EventTypes.Matcher2 {
        private final Object value;
        private final String name;

        public ObjectMatcher(Object value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Calls equals on the stored value, so the stored value must be non-null for this to
         * return rather than throw.
         */
        public boolean matches(Object obj) {
            return this.value.equals(obj);
        }
    }
}
