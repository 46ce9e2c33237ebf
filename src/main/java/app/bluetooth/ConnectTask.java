/*
 * Opens the reader's link to one address off the main thread and reports the outcome to the
 * manager's listener.
 */
package app.bluetooth;

import android.content.Context;

import app.card.CardReader;

class ConnectTask implements Runnable {
   private final BlueManager manager;
   private final String address;
   private final long timeout;

   ConnectTask(BlueManager manager, String address, long timeout) {
      this.manager = manager;
      this.address = address;
      this.timeout = timeout;
   }

   @Override
   public void run() {
      CardReader reader = BlueManager.readerOf(manager);
      reader.connect(address, (Context) BlueManager.getContextRef().get(), timeout);
      if (reader.isConnected()) {
         BlueManager.setConnectedDevice(manager, reader.getDevice());
         BlueManager.stateListenerOf(manager).onDeviceConnected();
      } else {
         BlueManager.stateListenerOf(manager).onDeviceConnectedFailed();
      }
   }
}
