/*
 * Hex, byte and TLV conversions for the reader's frames, and the SDK's log calls.
 */
package app.util;

import android.util.Log;

import app.bluetooth.TlvNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HexUtil {
   /** Date and time as the device takes them: digits only, so they can be sent as hex. */
   public static final String DATE_PATTERN = "yyMMdd";
   public static final String TIME_PATTERN = "HHmmss";

   private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

   private HexUtil() {
   }

   /** Hex of either case to bytes; null when the text isn't hex. */
   public static byte[] fromHex(String hex) {
      if (hex == null || hex.length() % 2 != 0) {
         return null;
      }
      byte[] bytes = new byte[hex.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
         int high = Character.digit(hex.charAt(2 * i), 16);
         int low = Character.digit(hex.charAt(2 * i + 1), 16);
         if (high < 0 || low < 0) {
            return null;
         }
         bytes[i] = (byte) ((high << 4) | low);
      }
      return bytes;
   }

   /** Upper-case hex; "" for null, since responses are logged before they are checked. */
   public static String toHex(byte[] bytes) {
      if (bytes == null) {
         return "";
      }
      char[] hex = new char[bytes.length * 2];
      for (int i = 0; i < bytes.length; i++) {
         hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
         hex[2 * i + 1] = DIGITS[bytes[i] & 0xf];
      }
      return new String(hex);
   }

   /** One byte per char, its low eight bits. */
   public static byte[] toBytes(String text) {
      return text.getBytes(StandardCharsets.ISO_8859_1);
   }

   /** Each byte brought into the ASCII range, so that any charset decodes it as one char. */
   public static byte[] toAsciiBytes(byte[] bytes) {
      byte[] ascii = new byte[bytes.length];
      for (int i = 0; i < bytes.length; i++) {
         ascii[i] = (byte) (bytes[i] & 0x7f);
      }
      return ascii;
   }

   /** True when the last char equals the XOR of all the others. */
   public static boolean checkLrc(String text) {
      if (text == null || text.length() < 2) {
         return false;
      }
      char lrc = 0;
      for (int i = 0; i < text.length() - 1; i++) {
         lrc ^= text.charAt(i);
      }
      return lrc == text.charAt(text.length() - 1);
   }

   /**
    * Reads TLV elements. A tag whose first byte has its low five bits set takes the next byte too;
    * a length is one byte up to 7F, or 81 and one byte, or 82 and two. Null when the bytes don't
    * parse.
    */
   public static ArrayList<TlvNode> parseNodes(byte[] data) {
      if (data == null) {
         return null;
      }
      ArrayList<TlvNode> nodes = new ArrayList<>();
      int i = 0;
      while (i < data.length) {
         int tagLength = (data[i] & 0x1f) == 0x1f ? 2 : 1;
         if (i + tagLength >= data.length) {
            return null;
         }
         String tag = toHex(Arrays.copyOfRange(data, i, i + tagLength));
         i += tagLength;
         int length = data[i++] & 0xff;
         if (length == 0x81 || length == 0x82) {
            int count = length - 0x80;
            if (i + count > data.length) {
               return null;
            }
            length = 0;
            for (int k = 0; k < count; k++) {
               length = (length << 8) | (data[i++] & 0xff);
            }
         } else if (length > 0x7f) {
            return null;
         }
         if (i + length > data.length) {
            return null;
         }
         nodes.add(new TlvNode(tag, toHex(Arrays.copyOfRange(data, i, i + length))));
         i += length;
      }
      return nodes;
   }

   /** Tag to value: mode 0 gives each value as raw chars, one per byte; 1 and 2 give hex. */
   public static Map<String, String> parseTlv(List<TlvNode> nodes, int mode) {
      if (nodes == null) {
         return null;
      }
      Map<String, String> map = new HashMap<>();
      for (TlvNode node : nodes) {
         map.put(node.tag, mode == 0 ? new String(fromHex(node.value), StandardCharsets.ISO_8859_1) : node.value);
      }
      return map;
   }

   /** The TLV data after a response payload's status, as a hex map; null when it doesn't parse. */
   public static Map<String, String> parseMap(byte[] payload) {
      if (payload == null || payload.length < 6) {
         return null;
      }
      return parseTlv(parseNodes(Arrays.copyOfRange(payload, 6, payload.length)), 2);
   }

   /** The amount's digits, left-padded with '0' to the twelve digits of an amount field. */
   public static String toBcd(String amount) {
      StringBuilder digits = new StringBuilder(amount == null ? "" : amount.replaceAll("[^0-9]", ""));
      while (digits.length() < 12) {
         digits.insert(0, '0');
      }
      return digits.toString();
   }

   public static void logInfo(String tag, String text) {
      Log.i(tag, text);
   }

   public static void logDetail(String tag, String text) {
      Log.d(tag, text);
   }

   public static void logNotice(String tag, String text) {
      Log.w(tag, text);
   }

   public static void logTrace(String tag, String text) {
      Log.v(tag, text);
   }
}
