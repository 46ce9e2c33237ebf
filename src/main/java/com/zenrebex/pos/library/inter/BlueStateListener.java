/*
 * Device callbacks of BlueManager: scanning, the found-device list, the end of a scan, pairing,
 * and the state of the link. They come from the main thread or from the connect thread.
 */
package com.zenrebex.pos.library.inter;

import java.util.List;

public interface BlueStateListener {
	void onDeviceScanning();

	void onDeviceListRefresh(List<AFDevice> list);

	void onDeviceScanStopped();

	void onWaitingForDevice();

	void onDeviceConnected();

	void onDeviceConnectedFailed();

	void onDeviceDisconnected();
}
