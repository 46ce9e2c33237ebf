/*
 * Log helpers for BlueManager's commands: the start of an operation, and byte and number values.
 */
package app.log;

import android.util.Log;

import app.util.HexUtil;

import java.util.HashMap;
import java.util.Map;

public final class LogUtil {
   private LogUtil() {
   }

   /** Logs the start of an operation and returns the new map for its result. */
   public static Map<String, String> beginOperation(String tag, String text) {
      Log.i(tag, text);
      return new HashMap<>();
   }

   public static StringBuilder newBuilder(String text) {
      return new StringBuilder(text);
   }

   public static void logBytes(byte[] bytes, StringBuilder builder, String tag) {
      Log.d(tag, builder.append(bytes == null ? "null" : HexUtil.toHex(bytes)).toString());
   }

   public static void logValue(String text, int value, String tag) {
      Log.d(tag, text + value);
   }
}
