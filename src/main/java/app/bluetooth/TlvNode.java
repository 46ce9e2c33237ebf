/*
 * One TLV element as HexUtil.parseNodes reads it: the tag and the value, both as hex strings.
 */
package app.bluetooth;

public class TlvNode {
   public final String tag;
   public final String value;

   public TlvNode(String tag, String value) {
      this.tag = tag;
      this.value = value;
   }
}
