/*
 * Base element for features driven by system joins. It calls register() once its join name is
 * stored and, through handleEvent, reports device facts over the remote's channel: join d10001
 * sends the app version under s10001, and d10002 sends the Android ID under s10002. Subclasses
 * override handleEvent to react to other joins and reuse the two send helpers.
 */
package com.braririx.iviewercore.feedback;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.network.MessageProtocol;
import com.braririx.iviewercore.network.NetRemoteSystem;

import java.util.Map;

public class SystemFeature extends Element2
{
  public SystemFeature(Project p, String cachedJoinName)
  {
    super(p, "e");
    this.cachedJoinName = cachedJoinName;
    register();
  }

  /**
   * Sends "v<versionName> build <versionCode>", so a version name X with code 7 becomes "vX build
   * 7". Any exception in the lookup or the send is swallowed and logged only in debug builds.
   */
  protected void applyAppVersion(NetRemoteSystem remote)
  {
    if (project == null)
    {
      return;
    }

    if (remote != null)
    {
      Context ctx = project.getContext();
      PackageManager pm = ctx.getPackageManager();

      try
      {
        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0 /*flags*/);
        String sysToken =
          String.format(null, "v%s build %d", new Object[] {pi.versionName, pi.versionCode});
        remote.getChannel().sendKeyValue("s10001", sysToken);
      }
      catch (Exception e)
      {
        if (DebugUtils.DEBUG)
        {
          DebugUtils.logger.logException(e);
        }
      }
    }
  }

  protected void applyAndroidId(NetRemoteSystem remote)
  {
    if (project == null)
    {
      return;
    }

    if (remote != null)
    {
      final MessageProtocol protocol = remote.getChannel();

      // Skipped when the remote has no channel; unlike the version helper, nothing here catches
      // exceptions.
      if (protocol != null)
      {
        ContentResolver resolver = project.getContext().getContentResolver();
        String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        protocol.sendKeyValue("s10002", androidId);
      }
    }
  }

  @Override
  protected void applyProperties(Map<String, Object> properties)
  {
    // Does nothing.
  }

  @Override
  public void setToken(String index, String value)
  {
    // Does nothing.
  }

  /**
   * The action argument is ignored; any other join name does nothing.
   */
  public void handleEvent(String action, NetRemoteSystem remote)
  {
    if (cachedJoinName.equals("d10001"))
    {
      applyAppVersion(remote);
    }
    else if (cachedJoinName.equals("d10002"))
    {
      applyAndroidId(remote);
    }
  }

  @Override
  public String toString()
  {
    return DebugUtils.DEBUG ? String.format("<SystemFeature name=%s>", cachedJoinName) : super.toString();
  }

  @Override
  public String getJoinName()
  {
    if (DebugUtils.DEBUG)
    {
      DebugUtils.checkAssertion(cachedJoinName != null);
    }
    return cachedJoinName;
  }

  @Override
  public String getElementType()
  {
    return "SystemFeature";
  }
}
