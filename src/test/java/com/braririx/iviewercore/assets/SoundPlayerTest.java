/*
 * Checks that, with the buttonPressSound preference on, pressing a button plays the click through
 * the project's SoundPlayer. The preference is committed before the viewer starts. The SoundPool
 * is read from SoundPlayer's private field so that Robolectric's shadow can be asked what it
 * played.
 */
package com.braririx.iviewercore.assets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import com.braririx.iviewercore.AppInfo;
import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.ViewerLauncher;
import com.braririx.iviewercore.element.ProjectTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest
{
	@Test
	public void aButtonPressPlaysTheClickWhenTheSettingIsOn() throws Exception
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("buttonPressSound", true).commit();
		ViewerActivityBase activity = ViewerLauncher.start(ProjectTest.gui("remote.xml", 9).getPath()).get();
		Field field = SoundPlayer.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		SoundPool pool = (SoundPool) field.get(activity.getDisplayController().getSoundPlayer());

		// The tap on button d11 is made after start, with the preference already read.
		ProjectTest.tap(ProjectTest.view(activity.getWindow().getDecorView(), "d11"), true);
		ViewerLauncher.idle(200);
		// Robolectric's SoundPool does not signal loads by itself; this calls the pool's load
		// listener for AppInfo.clickId, and the 200 ms pump after it lets a play started from
		// there run.
		shadowOf(pool).notifyResourceLoaded(AppInfo.clickId, true);
		ViewerLauncher.idle(200);
		assertTrue(shadowOf(pool).wasResourcePlayed(AppInfo.clickId));
	}
}
