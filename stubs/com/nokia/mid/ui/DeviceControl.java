package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's DeviceControl, which no registry serves. The emulator has no vibra, so
 * starting it does nothing.
 */
public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
	}
}
