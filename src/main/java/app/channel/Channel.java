/*
 * The Bluetooth RFCOMM (serial port profile) link to the reader. One thread reads the socket for
 * the link's whole life into a buffer, from which readFrame takes whole response frames.
 */
package app.channel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Channel {
   private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

   public volatile boolean connected;
   private BluetoothSocket socket;
   private volatile OutputStream output;
   private final ByteArrayOutputStream received = new ByteArrayOutputStream();

   /** Opens the link to device; a connect that takes longer than timeout seconds is closed. */
   public void open(BluetoothDevice device, long timeout) throws IOException {
      close();
      BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
      Timer watchdog = closeAfter(opened, timeout);
      try {
         opened.connect();
      } finally {
         watchdog.cancel();
      }
      InputStream input = opened.getInputStream();
      output = opened.getOutputStream();
      synchronized (this) {
         received.reset();
         socket = opened;
         connected = true;
      }
      Thread reader = new Thread(() -> readAll(opened, input), "Channel reader");
      reader.setDaemon(true);
      reader.start();
   }

   /** Writes data; a write that takes longer than seconds closes the link. Returns the count written. */
   public int write(byte[] data, int seconds) {
      Timer watchdog = closeAfter(socket, seconds);
      try {
         output.write(data);
         output.flush();
         return data.length;
      } catch (IOException | RuntimeException e) {
         e.printStackTrace();
         return 0;
      } finally {
         watchdog.cancel();
      }
   }

   /** Drops what came before, so that the next readFrame sees only the answer to the next request. */
   public synchronized void clear() {
      received.reset();
   }

   /**
    * Waits up to seconds for one whole frame: 'A' 'F', a two-byte length L, L bytes, ETX and LRC.
    * Returns that frame; what came when the time ran out or the link closed first; or null when
    * nothing came.
    */
   public synchronized byte[] readFrame(int seconds) throws InterruptedException {
      long deadline = System.currentTimeMillis() + seconds * 1000L;
      while (true) {
         byte[] data = received.toByteArray();
         int start = 0;
         while (start + 1 < data.length && (data[start] != 'A' || data[start + 1] != 'F')) {
            start++;
         }
         if (data.length - start >= 4) {
            int end = start + 6 + ((data[start + 2] & 0xff) << 8) + (data[start + 3] & 0xff);
            if (data.length >= end) {
               received.reset();
               received.write(data, end, data.length - end);
               return Arrays.copyOfRange(data, start, end);
            }
         }
         long left = deadline - System.currentTimeMillis();
         if (left <= 0 || !connected) {
            received.reset();
            return data.length == 0 ? null : data;
         }
         wait(left);
      }
   }

   public synchronized void close() {
      connected = false;
      if (socket != null) {
         closeQuietly(socket);
         socket = null;
      }
      notifyAll();
   }

   private void readAll(BluetoothSocket opened, InputStream input) {
      byte[] buffer = new byte[1024];
      try {
         for (int count; (count = input.read(buffer)) >= 0; ) {
            synchronized (this) {
               received.write(buffer, 0, count);
               notifyAll();
            }
         }
      } catch (IOException e) {
         // The link closed or failed: mark it down below.
      }
      synchronized (this) {
         if (socket == opened) {
            connected = false;
         }
         notifyAll();
      }
   }

   private static Timer closeAfter(BluetoothSocket target, long seconds) {
      Timer timer = new Timer(true);
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            closeQuietly(target);
         }
      }, seconds * 1000);
      return timer;
   }

   private static void closeQuietly(BluetoothSocket target) {
      try {
         target.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
