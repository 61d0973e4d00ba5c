/*
 * Handles login results reported under join "p". On success it finishes the handshake over an
 * IViewerProtocol channel. On a bad password or repeated failure it posts a push alert to the UI
 * thread naming the remote.
 */
package com.braririx.iviewercore.feedback;

import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.network.IViewerProtocol;
import com.braririx.iviewercore.network.MessageProtocol;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.PooledMap;

public class LoginFeature extends SystemFeature
{
  public LoginFeature(Project project)
  {
    super(project, "p");
  }

  @Override
  public void handleEvent(String action, NetRemoteSystem remote)
  {
    // Action names are compared case-insensitively; a success with no remote does nothing.
    if (action.equalsIgnoreCase("ok"))
    {
      if (remote == null)
      {
        return;
      }

      MessageProtocol channel = remote.getChannel();

      // Only IViewerProtocol channels get the handshake; other channel types are left untouched.
      if (channel instanceof IViewerProtocol)
      {
        IViewerProtocol protocol = ((IViewerProtocol)channel);

        // After the channel is marked connected, it sends the identity, app version, Android ID
        // and orientation, in that order.
        protocol.setConnected(true);
        protocol.sendIdentity();

        applyAppVersion(remote);
        applyAndroidId(remote);

        // Send current orientation to the remote system.
        DisplayController dc = project.getDisplayController();
        // Orientation defaults to portrait when there is no display controller.
        if (dc != null)
        {
          protocol.sendKeyValue("m", dc.isPortrait() ? "portrait" : "landscape");
        }
        else
        {
          protocol.sendKeyValue("m", "portrait");
        }
      }
    }
    else
    {
      String remoteAddress;

      if (remote != null)
      {
        remoteAddress = remote.getAddress();
      }
      else
      {
        // With a null remote, the alert names the main control system instead of an address.
        remoteAddress = "main control system";
      }

      String alertTitle = null;
      String alertMsg = null;

      if (action.equalsIgnoreCase("bad"))
      {
        alertTitle = "Invalid Password";
        alertMsg = String.format("The password used when connecting to %s was rejected.",
          remoteAddress);
      }
      else if (action.equalsIgnoreCase("fail"))
      {
        alertTitle = "Failed Connecting";
        alertMsg = String.format("Connecting to %s failed (too many attempts).", remoteAddress);
      }

      // Actions other than bad and fail produce no alert.
      if (alertMsg != null)
      {
        // Post a notification to the UI thread to display a push alert.

        PooledMap params = PooledMap.ofPairs(1, "type", alertTitle,
          "title", alertMsg,
          "msg");
        NotificationCenter.postNotificationToUiThread("PUSH_ALERT",
          project, params);
      }
    }
  }
}
