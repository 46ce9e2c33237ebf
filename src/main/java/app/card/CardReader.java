/*
 * The reader as BlueManager sees it: one link, opened to an address, over which each request frame
 * is answered by one response frame.
 */
package app.card;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.channel.Channel;

import com.zenrebex.pos.library.inter.AFDevice;

public class CardReader {
   public boolean connected;
   public Channel link = new Channel();
   private BluetoothDevice device;

   /** Opens the link to address, giving up after timeout seconds; isConnected tells the outcome. */
   public void connect(String address, Context context, long timeout) {
      try {
         device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
         link.open(device, timeout);
      } catch (Exception e) {
         e.printStackTrace();
         link.close();
      }
      connected = link.connected;
   }

   public boolean isConnected() {
      connected = link.connected;
      return connected;
   }

   public AFDevice getDevice() {
      return device == null ? null : new AFDevice(device.getName(), device.getAddress());
   }

   /** Closes the link; true when one was open. */
   public boolean disconnect() {
      boolean wasConnected = link.connected;
      link.close();
      connected = false;
      return wasConnected;
   }

   /**
    * Sends frame and returns the whole response frame (or the part of it that came within the
    * seconds); "07" when nothing came within them; null when not connected or the link failed.
    */
   public byte[] transmit(byte[] frame, int seconds) {
      if (frame == null || !isConnected()) {
         return null;
      }
      link.clear();
      if (link.write(frame, seconds) != frame.length) {
         return null;
      }
      try {
         byte[] response = link.readFrame(seconds);
         if (response == null) {
            return link.connected ? new byte[]{0x30, 0x37} : null;
         }
         return response;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return null;
      }
   }
}
