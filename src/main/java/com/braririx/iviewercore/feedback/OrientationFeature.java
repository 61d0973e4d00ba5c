/*
 * Applies portrait-mode and screen-power changes to the project, based on the join name fixed at
 * construction, and ignores the action and remote.
 */
package com.braririx.iviewercore.feedback;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.network.NetRemoteSystem;

public class OrientationFeature extends SystemFeature
{
  public OrientationFeature(Project project, String joinName)
  {
    super(project, joinName);
  }

  @Override
  public void handleEvent(String action, NetRemoteSystem remote)
  {
    // Join names outside the four handled ones leave the project unchanged; the portrait and
    // screen checks are independent of each other.
    if (DebugUtils.DEBUG)
    {
      DebugUtils.checkAssertion(cachedJoinName != null);
    }

    // Digital joins that switch portrait mode on and off.
    if (cachedJoinName.equals("d17931"))
    {
      project.setPortraitMode(true);
    }
    else if (cachedJoinName.equals("d17932"))
    {
      project.setPortraitMode(false);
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
