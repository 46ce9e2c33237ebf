/*
 * Turns the system's Bluetooth broadcasts into the manager's state and listener callbacks: scan
 * start, found devices, the bond of the device being connected and the loss of the connected one.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrebex.pos.library.inter.AFDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state of its own: every broadcast is checked against the manager's connect address,
 * connected device, name prefixes and found-device list, read and written through BlueManager's
 * static accessors.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
   private final BlueManager manager;

   BluetoothStateReceiver(BlueManager manager) {
      this.manager = manager;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
         BlueManager.stateListenerOf(manager).onDeviceScanning();
      } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
         deviceFound(device);
      } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
         // Bond changes of any other device are ignored, so only the address passed to connect
         // drives the callbacks below; the compare ignores case.
         if (!device.getAddress().equalsIgnoreCase(BlueManager.connectAddressOf(manager))) {
            return;
         }
         // A missing state extra reads as BOND_NONE and so lands in the failure branch.
         int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
         if (state == BluetoothDevice.BOND_BONDED) {
            // Once bonded, the connect starts with the address and timeout that were saved when
            // the connect was asked for.
            manager.startConnect(BlueManager.connectAddressOf(manager), BlueManager.connectTimeoutOf(manager));
         } else if (state == BluetoothDevice.BOND_BONDING) {
            BlueManager.stateListenerOf(manager).onWaitingForDevice();
         } else {
            BlueManager.stateListenerOf(manager).onDeviceConnectedFailed();
         }
      } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
         AFDevice connected = BlueManager.connectedDeviceOf(manager);
         // Only a drop of the device now connected counts; the reader's link is closed and the
         // device cleared before the listener hears of it.
         if (connected != null && device.getAddress().equalsIgnoreCase(connected.getAddress())) {
            BlueManager.readerOf(manager).disconnect();
            BlueManager.setConnectedDevice(manager, null);
            BlueManager.stateListenerOf(manager).onDeviceDisconnected();
         }
      }
   }

   @SuppressWarnings("unchecked")
   private void deviceFound(BluetoothDevice device) {
      String name = device.getName();
      List<String> names = BlueManager.namesOf(manager);
      // With a non-empty prefix list, a device with no name or a name starting with none of the
      // prefixes is skipped: prefixes MPOS keep MPOS-A and drop POS-1. A null or empty list keeps
      // every device.
      if (names != null && !names.isEmpty() && (name == null || names.stream().noneMatch(name::startsWith))) {
         return;
      }
      List<AFDevice> devices = BlueManager.devicesOf(manager);
      // A device already listed under the same address, in either case, is not added again, so
      // each address appears once.
      for (AFDevice known : devices) {
         if (known.getAddress().equalsIgnoreCase(device.getAddress())) {
            return;
         }
      }
      devices.add(new AFDevice(name, device.getAddress()));
      // The listener gets a copy, so changes it makes to that list don't reach the manager's own
      // list.
      BlueManager.stateListenerOf(manager).onDeviceListRefresh(new ArrayList<>(devices));
   }
}
