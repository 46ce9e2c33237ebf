/*
 * Ends a scan: startDiscovery sends message 1 when the scan time is up; if the manager is still
 * discovering, discovery stops and the listener hears that the scan stopped.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class BlueHandler extends Handler {
   private final BlueManager manager;

   BlueHandler(BlueManager manager) {
      super(Looper.getMainLooper());
      this.manager = manager;
   }

   @Override
   public void handleMessage(Message msg) {
      if (msg.what == 1 && manager.discovering) {
         manager.stopDiscovery();
         BlueManager.stateListenerOf(manager).onDeviceScanStopped();
      }
   }
}
