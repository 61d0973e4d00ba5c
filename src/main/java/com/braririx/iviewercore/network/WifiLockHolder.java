package com.braririx.iviewercore.network;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * A wrapper to retrieve and hold appropriate {@link android.net.wifi.WifiManager.WifiLock} (regular lock or multicast lock) on demand.
 */
public class WifiLockHolder {

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Variables
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
	
	/** The internal state of the lock issued. {@code true} means locks are held for this object - e.g. they won't be held again **/
	private boolean held;
	
	/** Regular Wifi Lock **/
	private WifiManager.WifiLock wifiLock;
	
	/** Multicast Lock **/
	private WifiManager.MulticastLock multicastLock;
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Constructor
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
	
	/**
	 * Gets the needed locks to hold on demand.
	 * 
	 * @param context The context from which to request Wifi Lock
	 * @param identifier A tag to identify the wifi locks held for debugging.
	 * @param aquireWifiLock {@code true} if a Wifi lock is consumed
	 * @param acquireMulticastLock {@code true} if Multicast lock is consumed
	 */
	protected WifiLockHolder(Context context, String identifier, boolean aquireWifiLock, boolean acquireMulticastLock) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Without a WifiManager both locks stay null, and acquire/release only toggle held.
		if(manager != null) {
			if (aquireWifiLock) {
				wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, identifier);
			}
			if (acquireMulticastLock) {
				multicastLock = manager.createMulticastLock(identifier);
			}
		}
	}
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Public Methods
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
	
	/**
	 * Aquires needed locks from {@link WifiManager} and hold it for future use. <br>
	 * This method won't do anything if locks are already held from this instance.
	 */
	public void acquire() {
		// The held flag stops a second acquire; WifiLock and MulticastLock are reference-counted
		// by default, so a double acquire would need two releases.
		if (!held) {
			if (wifiLock != null) wifiLock.acquire();
			if (multicastLock !=  null) multicastLock.acquire();
			held = true;
		}
	}
	
	/**
	 * Releases earlier aquired locks. Does nothing if they are not currently held.
	 */
	public void release() {
		// Releasing a reference-counted lock that is not held throws, so release before acquire,
		// or twice in a row, must do nothing.
		if (!held) return;
		held = false;
		if (wifiLock != null) wifiLock.release();		
		if (multicastLock != null) multicastLock.release();
	}
	
}
