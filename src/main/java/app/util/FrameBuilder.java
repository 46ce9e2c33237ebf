/*
 * Builds a request frame: the two head bytes, a two-byte big-endian length L, L bytes of payload
 * (start byte, the two command bytes, the sequence byte and the data), ETX, and the LRC, the XOR of
 * every byte from the length through ETX.
 */
package app.util;

public final class FrameBuilder {
   private FrameBuilder() {
   }

   public static byte[] build(char head1, char head2, char start, char cmd1, char cmd2, char seq, byte[] data, char etx) {
      int dataLength = data == null ? 0 : data.length;
      int length = 4 + dataLength;
      byte[] frame = new byte[length + 6];
      frame[0] = (byte) head1;
      frame[1] = (byte) head2;
      frame[2] = (byte) (length >> 8);
      frame[3] = (byte) length;
      frame[4] = (byte) start;
      frame[5] = (byte) cmd1;
      frame[6] = (byte) cmd2;
      frame[7] = (byte) seq;
      if (data != null) {
         System.arraycopy(data, 0, frame, 8, dataLength);
      }
      frame[length + 4] = (byte) etx;
      byte lrc = 0;
      for (int i = 2; i < length + 5; i++) {
         lrc ^= frame[i];
      }
      frame[length + 5] = lrc;
      return frame;
   }
}
