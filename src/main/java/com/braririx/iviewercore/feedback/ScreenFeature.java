/*
 * Turns the project's screen on or off depending on the join name given at construction; the
 * action and remote are ignored.
 */
package com.braririx.iviewercore.feedback;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.network.NetRemoteSystem;

public class ScreenFeature extends SystemFeature
{
  public ScreenFeature(Project project, String joinName)
  {
    super(project, joinName);
  }

  @Override
  public void handleEvent(String action, NetRemoteSystem remote)
  {
    // Any other join name does nothing.
    if (DebugUtils.DEBUG)
    {
      DebugUtils.checkAssertion(cachedJoinName != null);
    }

    // Digital joins that switch the screen on and off.
    if (cachedJoinName.equals("d17933"))
    {
      project.setScreenOn(true);
    }
    else if (cachedJoinName.equals("d17934"))
    {
      project.setScreenOn(false);
    }
  }
}
