/*
 * Keeps the current battery level and status, screen brightness and system volume, and posts a
 * devicePropertyChanged notification with a property number whenever one changes: 1 brightness, 2
 * volume, 3 battery level, 4 battery status. Values arrive three ways: the battery-changed
 * broadcast this receiver gets, a content observer on system settings, and a custom brightness
 * broadcast. The constructor registers all three and reads initial values, so notifications may be
 * posted before it returns. unregister removes all three registrations.
 */
package com.braririx.iviewercore.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.notification.NotificationCenter;

public class DevicePropertiesMonitor extends BroadcastReceiver {

	private final Context context;

	private SettingsObserver settingsObserver;
	private BroadcastReceiver brightnessReceiver;

	/**
	 * These fields start at 0, so the first read of any nonzero value counts as a change and posts
	 * a notification.
	 */
	private float batteryLevel;
	private int batteryStatus;
	private float brightness;
	private float volume;

	public DevicePropertiesMonitor(Context context, Handler handler) {

		this.context = context;

		// get direct battery status
		Intent batteryStatus = context.registerReceiver(this,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// listen for settings changes (volume, brightness)
		ContentResolver cr = context.getContentResolver();
		// handler decides the thread on which onChange, and so readSettings, runs. true also
		// reports changes to URIs below Settings.System.
		settingsObserver = new SettingsObserver(handler);
		cr.registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

		// if we got any battery status already, handle it now as we would
		// have done in onReceive
		if (batteryStatus != null) {
			onReceive(context, batteryStatus);
		}

		// initial settings read
		readSettings();

		// extended brightness
		registerBrightnessReceiver(context);
	}

	private void registerBrightnessReceiver(Context context) {
		// Reads a float brightness extra. A missing key reads as 0, which is then stored like any
		// other value.
		BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extra = intent.getExtras();
				if (extra != null) {
					float val = extra.getFloat("brightness");
					if (val != brightness) {
						if (DebugUtils.DEBUG) {
							DebugUtils.logger.log(1, "-> brightness changed from %f to %f", brightness, val);
						}
						brightness = val;

						notifyPropertyChanged(1);
					}
				}
			}
		};

		brightnessReceiver = br;
		context.registerReceiver(br, new IntentFilter("com.braririx.droidviewer.screenBrightnessChanged"));
	}

	/**
	 * Reads both settings and notifies only for values that differ from the stored ones. If either
	 * setting cannot be read, 1.0 is used for it.
	 */
	private void readSettings() {
		try {
			ContentResolver cr = context.getContentResolver();
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// read settings
			float br;
			float vol;
			try {
				// The setting is stored as 0..255, so 128 gives about 0.502.
				br = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
			}
			catch (Exception e) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.logException(e);
				}
				br = 1.0f;
			}
			if (am != null) {
				try {
					// The divisor is at least 1 so a zero maximum cannot divide by zero. For
					// example, volume 5 of maximum 15 gives 0.333, which is then clamped to 0..1.
					vol = am.getStreamVolume(AudioManager.STREAM_SYSTEM)
							/ Math.max(1.0f, (float) am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
					vol = Math.min(1.0f, Math.max(0.0f, vol));
				}
				catch (Exception e) {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.logException(e);
					}
					vol = 1.0f;
				}
			}
			else {
				vol = 1.0f;
			}
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "read settings: brightness=%f volume=%f", br, vol);
			}

			// update local vars
			if (br != this.brightness) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(1, "-> brightness changed from %f", brightness);
				}
				this.brightness = br;
				notifyPropertyChanged(1);
			}
			if (vol != this.volume) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(1, "-> volume changed from %f", volume);
				}
				this.volume = vol;
				notifyPropertyChanged(2);
			}
		}
		catch (Exception e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.logException(e);
			}
		}
	}

	public void notifyPropertyChanged(int deviceProperty) {
		NotificationCenter.postNotification("devicePropertyChanged", this,
				PooledMap.ofPairs(deviceProperty, "property"));
	}

	public float getBatteryLevel() {
		return batteryLevel;
	}

	public int getBatteryStatus() {
		return batteryStatus;
	}

	public float getBrightness() {
		return brightness;
	}

	public float getVolume() {
		return volume;
	}

	/**
	 * Clamps to 0..1 and truncates to 0..255, so 0.5 writes 127, and the observer then reads back
	 * 127/255, about 0.498. From Android M on, the write happens only with write-settings
	 * permission and is otherwise skipped silently.
	 */
	public void setScreenBrightness(float value) {
		float br = Math.min(1.0f, Math.max(0.0f, value));
		int setVal = (int) (br * 255.0f);
		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(0, "set screen brightness: %f (%d)", br, setVal);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(context)) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, setVal);
		}
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
		context.getContentResolver().unregisterContentObserver(settingsObserver);
		settingsObserver = null;
		context.unregisterReceiver(brightnessReceiver);
		brightnessReceiver = null;
	}

	private final class SettingsObserver extends ContentObserver {
		public SettingsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// receive notifications for own changes as well
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "SettingsObserver sees a change (selfChange=%b)",
						selfChange);
			}
			readSettings();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(0, "Received ACTION_BATTERY_CHANGED intent");
		}

		float prevBatteryLevel = batteryLevel;
		int prevBatteryStatus = batteryStatus;

		// Battery status: 0 unknown, 1 not charging, 2 charging, 3 full
		switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
			case BatteryManager.BATTERY_STATUS_FULL:
				batteryStatus = 3;
				break;
			case BatteryManager.BATTERY_STATUS_CHARGING:
				batteryStatus = 2;
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				batteryStatus = 1;
				break;
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
			default:
				batteryStatus = 0;
				break;
		}

		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// For example, level 57 of scale 100 gives 0.57. The clamp turns a missing level (-1) with
		// scale 100 into 0.
		batteryLevel = (float) level / (float) scale;
		if (batteryLevel < 0) {
			batteryLevel = 0.0f;
		}
		else if (batteryLevel > 1.0f) {
			batteryLevel = 1.0f;
		}

		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(1, "-> batteryChargeStatus=%d, batteryLevel=%f", batteryStatus, batteryLevel);
		}

		if (prevBatteryLevel != batteryLevel) {
			notifyPropertyChanged(3);
		}
		if (prevBatteryStatus != batteryStatus) {
			notifyPropertyChanged(4);
		}
	}
}
