/*
 * Turns touch gestures on a view into deferred project actions configured from markup attributes.
 * The constructor reads the gesture type, setProperty collects action maps, and createRecognizer
 * builds a recognizer whose tag is a fresh token map and which reports back through
 * onStateChanged. Each state change fills that map with unscaled position, delta, velocity,
 * rotation or pinch tokens. dispatchActions then picks the actions whose phase fits and posts join
 * updates, commands, macros, scripts and page flips on the project's handler, each after its own
 * delay. DelayedAction later runs each posted item against the project.
 */
package com.braririx.iviewercore.feedback;

import android.graphics.Point;
import android.os.Handler;
import android.view.VelocityTracker;
import android.view.View;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.gesture.GestureRecognizer;
import com.braririx.iviewercore.gesture.LongPressRecognizer;
import com.braririx.iviewercore.gesture.PinchRecognizer;
import com.braririx.iviewercore.gesture.RotationRecognizer;
import com.braririx.iviewercore.gesture.SwipeRecognizer;
import com.braririx.iviewercore.gesture.TapRecognizer;
import com.braririx.iviewercore.gesture.TimedRecognizer;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.NumberUtil;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.view.ModelView2;
import com.braririx.iviewercore.view.ModelView;
import com.braririx.iviewercore.view.SubpageView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public final class GestureBinding extends Element implements GestureRecognizer.StateListener
{
  /**
   * Gesture kinds named by the "type" attribute; any other or missing value becomes Unsupported,
   * for which createRecognizer returns null.
   */
  private enum GestureType
  {
    Unsupported, Tap, LongPress, Swipe, Pinch, Rotate, Pan
  };

  /**
   * Project that receives every action; onStateChanged does nothing while it is null.
   */
  private final Project owner;
  /**
   * Map copy of the markup attributes; createRecognizer and the script builder read from this map,
   * not from the SAX Attributes.
   */
  private final PooledMap attributes;
  private final GestureType gestureType;
  /**
   * Action maps in the order setProperty received them; dispatchActions walks them in this order.
   */
  private final List<PooledMap> actions = new ArrayList<PooledMap>(1);

  public GestureBinding(Attributes attributes, Project project, boolean global)
  {
    owner = project;

    this.attributes = AttributeUtils.attributesToMap(attributes);

    int fingers = AttributeUtils.getIntAttribute(attributes, "touches", 1);
    fingers = Math.max(1, fingers);

    int taps = AttributeUtils.getIntAttribute(attributes, "taps", 1);
    taps = Math.max(1, taps);

    int duration = AttributeUtils.getIntAttribute(attributes, "duration", 50);

    // Matching is exact and case-sensitive, so "Tap" falls through to Unsupported.
    String gesture = this.attributes.getStringOrDefault("type", "");
    if (gesture.equals("swipe"))
    {
      gestureType = GestureType.Swipe;
    }
    else if (gesture.equals("tap"))
    {
      gestureType = GestureType.Tap;
    }
    else if (gesture.equals("press"))
    {
      gestureType = GestureType.LongPress;
    }
    else if (gesture.equals("rotate"))
    {
      gestureType = GestureType.Rotate;
    }
    else if (gesture.equals("pan"))
    {
      gestureType = GestureType.Pan;
    }
    else if (gesture.equals("pinch"))
    {
      gestureType = GestureType.Pinch;
    }
    else
    {
      gestureType = GestureType.Unsupported;
    }
  }

  /**
   * Posts every action whose phase matches, in list order. It does nothing when the project has no
   * handler. The recognizer's view must be a SubpageView, ModelView2 or ModelView, or the cast
   * below fails.
   */
  private void dispatchActions(GestureRecognizer recognizer, GestureRecognizer.State phase,
      Map<String, String> tokens)
  {
    Handler handler = owner.getHandler();
    if (handler == null)
    {
      return;
    }

    final View view = recognizer.getView();
    Element2 e;

    // The element whose tokens and join are exposed to actions comes from the view: a subpage's
    // element, or the model behind a model view.
    if (view instanceof SubpageView)
    {
      e = ((SubpageView)view).getPageSubpageElement();
    }
    else if (view instanceof ModelView2)
    {
      e = ((ModelView2)view).getModel();
    }
    else
    {
      e = ((ModelView)view).getModel();
    }

    // The parent list is used only for the script's list variable; null yields list=null there.
    Element2 list = e.getParentList();

    // Built on demand when the first matching action is encountered.
    Map<String, String> elementTokens = null;

    for (final PooledMap action : actions)
    {
      final String actionPhase = action.getStringOrDefault("phase", "");

      // Phase "begin" fires on START and RECOGNIZED, "change" on TRACK, and any other value,
      // including an absent one, on END and RECOGNIZED. onStateChanged turns RECOGNIZED into START
      // and then END, so for a tap a "begin" action and an end action each fire once.
      boolean eval =
        (actionPhase.equals("begin") ? ((phase == GestureRecognizer.State.START) || (phase ==
          GestureRecognizer.State.RECOGNIZED))
            : (actionPhase.equals("change") ? phase == GestureRecognizer.State.TRACK
                : ((phase == GestureRecognizer.State.END) || (phase ==
                  GestureRecognizer.State.RECOGNIZED))));

      if (!eval)
      {
        continue;
      }

      // Element tokens are overlaid with the gesture tokens, so a gesture value such as [x] wins
      // over an element token of the same name; this one map is shared by all matching actions in
      // this call.
      if (elementTokens == null)
      {
        elementTokens = e.getTokenSnapshot();
        elementTokens.putAll(tokens);
      }

      // Delay is per action and defaults to 0, which still queues the work on the handler instead
      // of running it inline.
      int delay = action.getIntOrDefault("delay", 0);

      final String tokenName = action.getStringOrDefault("token", "");
      final String joinName = action.getStringOrDefault("j", "");
      final String target = action.getString("target");
      final boolean hasTransition = !action.getStringOrDefault("transition", "").isEmpty();

      // Join and token updates share one value: the "value" attribute, or else "1" for begin and
      // change phases and "0" for end, so a join with no value goes to 1 at the start and back to
      // 0 on release.
      if (!joinName.isEmpty() || !tokenName.isEmpty())
      {
        String value = action.getStringOrDefault("value", "");

        if (value.isEmpty())
        {
          value = (phase != GestureRecognizer.State.END ? "1" : "0");
        }

        if (!joinName.isEmpty())
        {
          // The join update carries the join name, the value, the merged tokens and a send-update
          // flag.
          final PooledMap args = PooledMap.ofPairs(joinName, "key", value,
            "value", elementTokens,
            "tokensAndValues", true, "sendupdate");

          if (hasTransition)
          {
            // Save a reference to the transition action data.
            args.put("transition", action);
          }

          handler
            .postDelayed(new DelayedAction(DelayedAction.TYPE_JOIN_UPDATE, args, null),
              delay);
        }

        if (!tokenName.isEmpty())
        {
          final PooledMap args;

          // A "target" attribute, when present, names the join that receives the token; otherwise
          // the action's "j" join is used.
          if (target != null)
          {
            args = PooledMap.ofPairs(target, "key", tokenName,
              "token", elementTokens, "tokensAndValues",
              1, "settoken", true, "sendupdate");
          }
          else
          {
            args = PooledMap.ofPairs(joinName, "key", tokenName,
              "token", elementTokens, "tokensAndValues",
              1, "settoken", true, "sendupdate");
          }

          handler.postDelayed(new DelayedAction(DelayedAction.TYPE_JOIN_UPDATE, args, null),
            delay);
        }
      }

      // Commands and macros both receive the merged token map as their payload.
      final String command = action.getStringOrDefault("command", "");
      if (!command.isEmpty())
      {
        handler.postDelayed(new DelayedAction(DelayedAction.TYPE_COMMAND, elementTokens,
          command), delay);
      }

      final String macro = action.getStringOrDefault("macro", "");
      if (!macro.isEmpty())
      {
        handler.postDelayed(new DelayedAction(DelayedAction.TYPE_MACRO, elementTokens, macro),
          delay);
      }

      final String js = action.getStringOrDefault("js", "");
      // Script actions need a JS bridge when they are dispatched; without one they are skipped
      // with no message.
      if (!js.isEmpty() && owner.getJsBridge() != null)
      {
        // The gesture object is built from the raw gesture tokens only, not from the element
        // tokens.
        Map<String, Object> gesture = new HashMap<>(tokens.size());
        for (Map.Entry<String, String> entry : tokens.entrySet())
        {
          // Token names are wrapped in brackets, e.g. "[x]" becomes "x".
          String key = entry.getKey();
          gesture.put(key.substring(1, key.length() - 1), NumberUtil.parseValue(entry.getValue()));
        }
        gesture.put("type", attributes.get("type"));

        // Short direction codes l, r, u and d are spelled out; any other direction string passes
        // through unchanged.
        String direction = attributes.getString("direction");
        if (direction != null)
        {
          if (direction.equals("l"))
          {
            direction = "left";
          }
          else if (direction.equals("r"))
          {
            direction = "right";
          }
          else if (direction.equals("u"))
          {
            direction = "up";
          }
          else if (direction.equals("d"))
          {
            direction = "down";
          }
          gesture.put("direction", direction);
        }

        ObjectMapper jsonMapper = owner.getJsonMapper();
        // A null locale means String.format applies no localization. The prefix declares gesture,
        // join, tokens, list and listIndex before the user script; for example, an element of type
        // 'x' with join 12 in list 3 at index 0 yields join="x12", list="l3", listIndex=0.
        String action_j = String.format(null, "var gesture=%s,join=\"%c%d\",tokens=%s,list=%s,listIndex=%d;%s",
          new Object[] {Strings.toJson(gesture, jsonMapper), e.getType(), e.getJoinNumber(),
            Strings.toJson(elementTokens, jsonMapper),
            (list == null ? "null" : String.format(null, "\"l%d\"", new Object[] {list.getJoinNumber()})),
            e.getListIndex(), js});
        // The payload is null because the script text already carries all the data.
        handler.postDelayed(new DelayedAction(DelayedAction.TYPE_JS, null, action_j), delay);
      }

      final String flipPage = action.getStringOrDefault("flip", "");
      if (!flipPage.isEmpty())
      {
        // Flip actions pass the whole action map along with the page name.
        handler.postDelayed(new DelayedAction(DelayedAction.TYPE_FLIP_PAGE, action,
          flipPage), delay);
      }
    }
  }

  @Override
  public void onStateChanged(GestureRecognizer recognizer, GestureRecognizer.State state)
  {
    // A binding built without a project ignores callbacks.
    if (owner == null)
    {
      return;
    }

    GestureRecognizer.State phase = state;

    Point startLocation = recognizer.getStartCenter();
    Point currentLocation = recognizer.getPrevCenter();

    if (DebugUtils.DEBUG)
    {
      DebugUtils.logger.log(0, "onGesture callback phase=%s recognizer=%s clientData=%s\n"
          + "Initial location: %d,%d (unscaled %d,%d)\n"
          + "Current location: %d,%d (unscaled %d,%d)", state.toString(), recognizer.toString(),
          Strings.describe(recognizer.getTag()),
          startLocation.x, startLocation.y, owner.unscaleInt(startLocation.x),
          owner.unscaleInt(startLocation.y), currentLocation.x, currentLocation.y, owner
              .unscaleInt(currentLocation.x), owner.unscaleInt(currentLocation.y));
    }

    // The tag is the HashMap set in createRecognizer. It persists across callbacks of one
    // recognizer, so start values and the pinch distance survive from earlier states.
    @SuppressWarnings("unchecked")
    final Map<String, String> tokens = (Map<String, String>)recognizer.getTag();

    if (state == GestureRecognizer.State.RECOGNIZED)
    {
      // A single-shot gesture is dispatched as a start followed by an end.
      phase = GestureRecognizer.State.START;
    }

    // Clearing at START drops tokens left from the previous gesture, so [startx], [starty] and
    // [distance] are recorded afresh below.
    if (phase == GestureRecognizer.State.START)
    {
      tokens.clear();
    }

    tokens.put("[x]", Integer.toString(owner.unscaleInt(currentLocation.x)));
    tokens.put("[y]", Integer.toString(owner.unscaleInt(currentLocation.y)));

    // The start position is written once per gesture, on the first callback after the clear.
    if (tokens.get("[startx]") == null)
    {
      tokens.put("[startx]", Integer.toString(owner.unscaleInt(startLocation.x)));
      tokens.put("[starty]", Integer.toString(owner.unscaleInt(startLocation.y)));
    }

    // The delta is unscaled from the scaled difference: for example, start x 100 and current x 160
    // give unscaleInt(60).
    tokens.put("[deltax]", Integer.toString(owner.unscaleInt(currentLocation.x - startLocation.x)));
    tokens.put("[deltay]", Integer.toString(owner.unscaleInt(currentLocation.y - startLocation.y)));

    VelocityTracker velocityTracker = recognizer.getVelocityTracker();
    if (velocityTracker != null)
    {
      // A unit of 1000 gives velocities in pixels per second before unscaling.
      velocityTracker.computeCurrentVelocity(1000 /* milliseconds */);

      boolean isPinchIn = false;
      float vx, vy;

      // Pinching in negates both components and the magnitude. With components 3 and 4, a pinch-in
      // reports [velocity] -5.0 and a pinch-out reports 5.0.
      if (recognizer instanceof PinchRecognizer && ((PinchRecognizer)recognizer).isPinchIn())
      {
        isPinchIn = true;
        vx = owner.unscaleFloat(-velocityTracker.getXVelocity());
        vy = owner.unscaleFloat(-velocityTracker.getYVelocity());
      }
      else
      {
        vx = owner.unscaleFloat(velocityTracker.getXVelocity());
        vy = owner.unscaleFloat(velocityTracker.getYVelocity());
      }

      tokens.put("[velocityx]", Float.toString(vx));
      tokens.put("[velocityy]", Float.toString(vy));

      float magnitude = (float)Math.sqrt(vx * vx + vy * vy);
      tokens.put("[velocity]", Float.toString(isPinchIn ? -magnitude : magnitude));
    }

    // createRecognizer builds a RotationRecognizer for this type, matching the cast; rotation then
    // overwrites [velocity] with 0.0 whatever the tracker measured.
    if (gestureType == GestureType.Rotate)
    {
      RotationRecognizer rotateGestureDetector = (RotationRecognizer)recognizer;
      tokens.put("[rotation]", Float.toString(rotateGestureDetector.getRotation()));
      tokens.put("[velocity]", "0.0");
    }
    else if (gestureType == GestureType.Pinch)
    {
      PinchRecognizer pinchGestureDetector = (PinchRecognizer)recognizer;

      // [scale] is absent only on the first callback after a clear, so [distance] keeps the
      // starting pinch distance for the whole gesture.
      if (tokens.get("[scale]") == null)
      {
        tokens.put("[distance]", Float.toString(owner.unscaleFloat(pinchGestureDetector
          .getStartDistance())));
      }

      tokens.put("[scale]", Float.toString(pinchGestureDetector.getScale()));
    }

    // The gesture tokens are copied into the map returned by the global element.
    Map<String, String> globalTokens = owner.getGlobalElement().getAllTokens();
    globalTokens.putAll(tokens);

    // A RECOGNIZED callback dispatches twice with the same tokens: first as START, then as END.
    dispatchActions(recognizer, phase, tokens);

    if (state == GestureRecognizer.State.RECOGNIZED)
    {
      dispatchActions(recognizer, GestureRecognizer.State.END, tokens);
    }
  }

  @Override
  public void setProperty(String key, Object value)
  {
    // Only the "action" key is handled; each call appends one action, and other keys are ignored.
    if (key.equals("action"))
    {
      if (DebugUtils.DEBUG)
      {
        DebugUtils.checkAssertion(value instanceof PooledMap);
      }
      actions.add((PooledMap)value);
    }
  }

  /**
   * Appends each action's non-empty "j" join name to the caller's list, in action order and
   * without removing duplicates.
   */
  public void collectTokens(List<String> tokens)
  {
    for (final PooledMap action : actions)
    {
      String j = action.getStringOrDefault("j", null);

      if (j != null && !j.isEmpty())
      {
        tokens.add(j);
      }
    }
  }

  /**
   * Returns null when there are no attributes, or when the type is Unsupported, since no switch
   * case matches it.
   */
  public GestureRecognizer createRecognizer(View eventSource)
  {
    if (attributes == null)
    {
      return null;
    }

    int touches = attributes.getIntOrDefault("touches", 1);

    GestureRecognizer gestureRecognizer = null;

    switch (this.gestureType)
    {
      case Pinch:
      {
        // Pinch uses at most two touches and defaults to two.
        gestureRecognizer =
          new PinchRecognizer(eventSource, Math.min(2, attributes.getIntOrDefault("touches", 2)));
        break;
      }
      case Rotate:
      {
        gestureRecognizer = new RotationRecognizer(eventSource);
        break;
      }
      case Swipe:
      {
        // Direction codes: 0 left, 1 right, 2 up, 3 down, -1 unknown.
        int dir = -1;
        // A missing direction defaults to left (0); an unrecognized string leaves -1.
        final String direction = attributes.getStringOrDefault("direction", "left");

        if (direction.equals("left") || direction.equals("l"))
        {
          dir = 0;
        }
        else if (direction.equals("right") || direction.equals("r"))
        {
          dir = 1;
        }
        else if (direction.equals("up") || direction.equals("u"))
        {
          dir = 2;
        }
        else if (direction.equals("down") || direction.equals("d"))
        {
          dir = 3;
        }

        gestureRecognizer =
          new SwipeRecognizer(eventSource, attributes.getIntOrDefault("touches", 1), dir);
        break;
      }
      case Pan:
      {
        gestureRecognizer = new TapRecognizer(eventSource, attributes.getIntOrDefault("touches", 1));
        break;
      }
      case LongPress:
      {
        // The hold time comes from "delay" and defaults to 1000.
        gestureRecognizer =
          new LongPressRecognizer(eventSource, attributes.getIntOrDefault("delay", 1000),
            attributes.getIntOrDefault("taps", 1), attributes.getIntOrDefault("touches", 1));
        break;
      }
      case Tap:
      {
        gestureRecognizer =
          new TimedRecognizer(eventSource, attributes.getIntOrDefault("touches", 1),
            attributes.getIntOrDefault("taps", 1));
        break;
      }
    }

    if (gestureRecognizer != null)
    {
      gestureRecognizer.setManager(this);
      // Each recognizer gets its own token map, which onStateChanged reads back through getTag and
      // fills.
      gestureRecognizer.setTag(new HashMap<String, String>(10));
    }

    return gestureRecognizer;
  }

  /**
   * Deferred unit of work posted on the project's handler. actionType selects which project call
   * run makes, and payload and argument hold the maps and strings that dispatchActions prepared
   * for it.
   */
  private class DelayedAction implements Runnable
  {
    static final int TYPE_JOIN_UPDATE = 0;
    static final int TYPE_COMMAND = 1;
    static final int TYPE_MACRO = 2;
    static final int TYPE_FLIP_PAGE = 3;
    static final int TYPE_JS = 4;

    private final int actionType;
    private final Object payload;
    private final String argument;

    public DelayedAction(int type, Object args, String arg)
    {
      actionType = type;
      payload = args;
      argument = arg;
    }

    @Override
    public void run()
    {
      if (DebugUtils.DEBUG)
      {
        DebugUtils.checkAssertion(owner.isEnabled());
      }

      // The payload casts match what dispatchActions posts: a join-update map, the merged token
      // map for commands and macros, and the action map for page flips.
      switch (actionType)
      {
        case TYPE_JOIN_UPDATE:
        {
          owner.applyJoinUpdate((PooledMap)payload);
          break;
        }

        case TYPE_COMMAND:
        {
          owner.executeCommand(argument, (Map<String, String>)payload);
          break;
        }

        case TYPE_MACRO:
        {
          owner.performMacro(argument, (Map<String, String>)payload);
          break;
        }

        case TYPE_JS:
        {
          // The bridge is fetched again here; dispatchActions checked it only when posting.
          owner.getJsBridge().evaluateScript(argument);
          break;
        }

        case TYPE_FLIP_PAGE:
        {
          NotificationCenter.postNotificationToUiThread("flipToPage",
            argument, (PooledMap)payload);
          break;
        }
      }
    }
  }
}
