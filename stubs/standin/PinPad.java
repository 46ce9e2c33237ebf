/*
 * Stand-in for the Bluetooth PIN pad, a device that is not rebuilt here. It runs over Robolectric's
 * Bluetooth shadows and also plays the radio's part: it announces itself (ACTION_FOUND), reports
 * pairing (BOND_STATE_CHANGED) and the drop of its link (ACL_DISCONNECTED). While it listens, each
 * request frame that reaches its RFCOMM socket and whose LRC checks gets a well-formed response
 * frame with the same command and sequence and status "00", unless a try sets another status, TLV
 * data, or a change to the whole frame for that command. It keeps the frames it received and the firmware image, size
 * and hash it was sent, and can reboot or refuse connections.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

public class PinPad {
   private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

   public final BluetoothDevice device;
   /** Every request frame received, whole. */
   public final List<byte[]> frames = new CopyOnWriteArrayList<>();
   public volatile int firmwareSize = -1;
   public volatile byte[] firmware;
   public volatile byte[] firmwareHash;

   private final Map<Integer, String> statuses = new ConcurrentHashMap<>();
   private final Map<Integer, String> data = new ConcurrentHashMap<>();
   private final Map<Integer, UnaryOperator<byte[]>> changes = new ConcurrentHashMap<>();
   private volatile Thread server;
   private OutputStream feeder;

   /** A pad with this address and name, bonded or not; an unbonded one accepts pairing. */
   public PinPad(String address, String name, boolean bonded) {
      device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
      shadowOf(device).setName(name);
      shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
      shadowOf(device).setCreatedBond(true);
   }

   /** Answers command (cmd1 << 8 | cmd2) with this status and TLV data (hex). */
   public void reply(int command, String status, String tlvHex) {
      statuses.put(command, status);
      data.put(command, tlvHex);
   }

   /** Changes each whole response frame to command before it is sent; an empty one sends nothing. */
   public void change(int command, UnaryOperator<byte[]> change) {
      changes.put(command, change);
   }

   public void announce() {
      broadcast(new Intent(BluetoothDevice.ACTION_FOUND));
   }

   /** The radio's reports of a bond asked for: bonding, then the state the bond ended in. */
   public void finishPairing() {
      broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
      broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
   }

   /** Accepts the next connection and answers on it. */
   public void listen() throws IOException {
      ShadowBluetoothDevice.reset();
      BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
      InputStream requests = shadowOf(socket).getOutputStreamSink();
      feeder = shadowOf(socket).getInputStreamFeeder();
      Thread thread = new Thread(() -> serve(requests, feeder), "PIN pad");
      thread.setDaemon(true);
      server = thread;
      thread.start();
   }

   /** Refuses the next connection. */
   public void refuseConnections() throws IOException {
      ShadowBluetoothDevice.reset();
      device.createRfcommSocketToServiceRecord(SERIAL_PORT).close();
   }

   /** Drops the link, as the pad does when it restarts, and accepts a new connection. */
   public void reboot() throws IOException {
      Thread old = server;
      server = null;
      old.interrupt();
      feeder.close();
      broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
      listen();
   }

   private void broadcast(Intent intent) {
      RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
   }

   private void serve(InputStream requests, OutputStream replies) {
      ByteArrayOutputStream pending = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      while (server == Thread.currentThread()) {
         try {
            int count = requests.read(buffer);
            if (count < 0) {
               return;
            }
            pending.write(buffer, 0, count);
            byte[] bytes = pending.toByteArray();
            int end;
            while (bytes.length >= 4 && bytes.length >= (end = 6 + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff))) {
               answer(Arrays.copyOf(bytes, end), replies);
               bytes = Arrays.copyOfRange(bytes, end, bytes.length);
            }
            pending.reset();
            pending.write(bytes);
         } catch (IOException e) {
            // The host thread that wrote last has ended ("Write end dead"): wait for the next one.
            try {
               Thread.sleep(10);
            } catch (InterruptedException interrupted) {
               return;
            }
         }
      }
   }

   private void answer(byte[] frame, OutputStream replies) throws IOException {
      frames.add(frame);
      byte lrc = 0;
      for (int i = 2; i < frame.length; i++) {
         lrc ^= frame[i];
      }
      if (lrc != 0) {
         return; // a frame whose LRC doesn't check gets no answer
      }
      int command = ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
      if (command == 0xE1EB) {
         keepFirmware(frame);
      }
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      payload.write(Arrays.copyOfRange(frame, 4, 8));
      payload.write(statuses.getOrDefault(command, "00").getBytes());
      String tlvHex = data.getOrDefault(command, "");
      for (int i = 0; i < tlvHex.length(); i += 2) {
         payload.write(Integer.parseInt(tlvHex.substring(i, i + 2), 16));
      }
      byte[] reply = changes.getOrDefault(command, whole -> whole).apply(frameOf(payload.toByteArray()));
      replies.write(reply);
      replies.flush();
   }

   private static byte[] frameOf(byte[] payload) {
      byte[] frame = new byte[payload.length + 6];
      frame[0] = 'A';
      frame[1] = 'F';
      frame[2] = (byte) (payload.length >> 8);
      frame[3] = (byte) payload.length;
      System.arraycopy(payload, 0, frame, 4, payload.length);
      frame[frame.length - 2] = 0x03;
      for (int i = 2; i < frame.length - 1; i++) {
         frame[frame.length - 1] ^= frame[i];
      }
      return frame;
   }

   /** The firmware command: 01 is the step (00 start with size 02, 01 data 03 at offset 02, 02 hash 02). */
   private void keepFirmware(byte[] frame) {
      Map<Integer, byte[]> tlv = new HashMap<>();
      for (int i = 8; i < frame.length - 2; ) {
         int tag = frame[i++] & 0xff;
         int length = frame[i++] & 0xff;
         if (length > 0x80) {
            int count = length - 0x80;
            for (length = 0; count > 0; count--) {
               length = (length << 8) | (frame[i++] & 0xff);
            }
         }
         tlv.put(tag, Arrays.copyOfRange(frame, i, i + length));
         i += length;
      }
      int step = tlv.get(1)[0];
      if (step == 0) {
         firmwareSize = new BigInteger(1, tlv.get(2)).intValue();
         firmware = new byte[firmwareSize];
      } else if (step == 1) {
         System.arraycopy(tlv.get(3), 0, firmware, new BigInteger(1, tlv.get(2)).intValue(), tlv.get(3).length);
      } else {
         firmwareHash = tlv.get(2);
      }
   }
}
