/*
 * The SDK's entry point for an app: scans for, connects to and flashes a PIN pad through the one
 * BlueManager, and reports back through the AFSwipeControllerListener it was given.
 */
package com.zenrebex.pos.library.inter;

import android.content.Context;

import app.bluetooth.BlueManager;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

public class CAFSwipeController {
	/** Bytes of the image sent in each firmware download command. */
	private static final int FIRMWARE_CHUNK = 1024;

	private final AFSwipeControllerListener listener;
	private final BlueManager manager;

	public CAFSwipeController(Context context, AFSwipeControllerListener listener) {
		this.listener = listener;
		this.manager = BlueManager.getInstance(context, listener);
	}

	/** Starts a scan of the given seconds; names, when given, keep only devices named with them. */
	public void startScanDevice(String[] names, int seconds) {
		manager.setNames(names);
		manager.startDiscovery(seconds);
	}

	public void stopScanDevice() {
		manager.stopDiscovery();
	}

	public void connectDevice(int mode, String address, long timeout) {
		manager.connect(mode, address, timeout);
	}

	public boolean isConnected() {
		return BlueManager.readerOf(manager).isConnected();
	}

	public void disconnectDevice() {
		manager.disconnect();
	}

	public void clearController() {
		manager.onDestroy();
	}

	/**
	 * Flashes the image at path on a worker thread: its size first, then the image in chunks with
	 * their offsets, then its SHA-256 hash. Progress is reported as the fraction sent; a file that
	 * can't be read gives onError(1), a failed command onError with its result code.
	 */
	public void updateFirmware(String path) {
		new Thread(() -> {
			try {
				byte[] image = Files.readAllBytes(new File(path).toPath());
				if (failed(manager.updateFirmwareStart(image.length))) {
					return;
				}
				for (int offset = 0; offset < image.length; offset += FIRMWARE_CHUNK) {
					byte[] chunk = Arrays.copyOfRange(image, offset, Math.min(image.length, offset + FIRMWARE_CHUNK));
					if (failed(manager.updateFirmwareDown(true, offset, chunk))) {
						return;
					}
					listener.onUpdataFirmwareProcess((float) (offset + chunk.length) / image.length);
				}
				if (!failed(manager.updateFirmwareHash(MessageDigest.getInstance("SHA-256").digest(image)))) {
					listener.onUpdataFirmwareSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
				listener.onError(1);
			}
		}).start();
	}

	private boolean failed(Map<String, String> result) {
		String code = result.get("0000");
		if ("0000".equals(code)) {
			return false;
		}
		listener.onError(Integer.parseInt(code));
		return true;
	}
}
