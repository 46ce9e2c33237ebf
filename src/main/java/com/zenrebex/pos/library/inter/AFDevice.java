/*
 * A Bluetooth device as the SDK reports it: its name, which may be null, and its MAC address.
 */
package com.zenrebex.pos.library.inter;

public class AFDevice {
	private final String deviceName;
	private final String address;

	public AFDevice(String deviceName, String address) {
		this.deviceName = deviceName;
		this.address = address;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getAddress() {
		return address;
	}
}
