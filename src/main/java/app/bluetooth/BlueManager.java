package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.card.CardReader;
import app.channel.Channel;
import app.log.LogUtil;
import app.util.FrameBuilder;
import app.util.HexUtil;

import com.zenrebex.pos.library.inter.AFDevice;
import com.zenrebex.pos.library.inter.BlueStateListener;
import com.zenrebex.pos.library.inter.DUKPTConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BlueManager {
   private static String TAG = "BlueManager";
   private static int initialAttempts = 1;
   private static BlueManager instance;
   private static WeakReference<Context> contextRef;
   private static int minKeyIndex = 11;
   private static int maxKeyIndex = 15;
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
   private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
   private boolean receiverRegistered;// 广播接收器是否已注册
   public CardReader reader; // 读卡器
   public String connectAddress; // 连接的蓝牙地址
   public long connectTimeout; // 超时数
   private BlueStateListener stateListener;  // 蓝牙状态监听器
   private Channel channel;
   private AFDevice connectedDevice;
   private List<String> names = null;
   public List<String> pendingOrders = null; // 待执行的命令列表
   private boolean isBle = false; // 是否为蓝牙4.0

   /**
    * 搜索到的蓝牙设备
    */
   public List<AFDevice> devices = new ArrayList<>();

   public BluetoothAdapter bluetoothAdapter = BluetoothAdapter
         .getDefaultAdapter();// 获取BluetoothAdapter对象
   public boolean discovering = false; // 标记蓝牙设备搜索的状态
   private char sequence = 0x00; // 包序
   private byte[] lastFrame = null; // 上条指令
   private int blockSize = 0x100; // 每片包数据长度
   private int packetIndex = 1; // 当前包索引，从1开始
   private int totalLength = 0; // 总长度
   private int packOffset = 0; // 当前包起始位置
   private int currentLength = 0; // 当前包结束位置
   private int chunkLength = 0; // 待读取包长度
   private Map<String, String> resultMap = new HashMap<String, String>();// 最终结果
   private BroadcastReceiver bluetoothReceiver = new BluetoothStateReceiver(
         this);// 广播接收器
   public Handler handler = new BlueHandler(this);

   public static WeakReference getContextRef() {
      return contextRef;
   }

   public static CardReader readerOf(BlueManager manager) {
      return manager.reader;
   }

   public static AFDevice connectedDeviceOf(BlueManager manager) {
      return manager.connectedDevice;
   }

   public static BlueStateListener stateListenerOf(BlueManager manager) {
      return manager.stateListener;
   }

   public static Channel channelOf(BlueManager manager) {
      return manager.channel;
   }

   public static List devicesOf(BlueManager manager) {
      return manager.devices;
   }

   public static List namesOf(BlueManager manager) {
      return manager.names;
   }

   public static List pendingOrdersOf(BlueManager manager) {
      return manager.pendingOrders;
   }

   public static String connectAddressOf(BlueManager manager) {
      return manager.connectAddress;
   }

   private boolean writeUserInfo(String info) {
      HexUtil.logInfo(TAG, "writeUserInfo...");
      if (info == null) {
         return false;
      }
      int length = info.length();
      LogUtil.logValue("il::", length, TAG);
      if (length == 0) {
         return false;
      }
      try {
         int size = blockSize;
         char lenHigh = (char) (length >> 8);
         // 前两个字符为数据长度
         String inStr = "" + lenHigh + (char) (length - (lenHigh << 8)) + info;
         byte[] bytes = inStr.getBytes("UTF-8");
         HexUtil.logInfo(TAG, "inStr::" + inStr);
         int total = bytes.length;
         int rest = total % size;
         int index = 1;
         int packCount;
         if (rest == 0) {
            packCount = total / size;
         } else {
            packCount = total / size + 1;
         }
         int offset = 0;
         for (; index < packCount; index++) {
            byte[] pack = new byte[size];
            System.arraycopy(bytes, offset, pack, 0, size);
            char offsetHigh = (char) (offset >> 8);
            char sizeHigh = (char) (size >> 8);
            advanceFrameSeq();
            byte[] data = HexUtil.fromHex(buildTlvWithLength("01",
                  HexUtil.toHex(HexUtil.toBytes("" + offsetHigh + (char) (offset - (offsetHigh << 8)) + sizeHigh + (char) (size - (sizeHigh << 8))))
                  + HexUtil.toHex(pack)));
            HexUtil.logInfo(TAG, "apduStr::" + data);
            byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x06, sequence, data, '\u0003'), 0);
            HexUtil.logInfo(TAG, "receiveRes::" + HexUtil.toHex(receiveRes));
            if (!checkResponse(receiveRes, (char) 0x1E, (char) 0x06)) {
               return false;
            }
            offset = index * size;
         }
         if (index == packCount) {
            int lastSize = total - offset;
            byte[] pack = new byte[lastSize];
            System.arraycopy(bytes, offset, pack, 0, lastSize);
            char offsetHigh = (char) (offset >> 8);
            char sizeHigh = (char) (lastSize >> 8);
            advanceFrameSeq();
            byte[] data = HexUtil.fromHex(buildTlvWithLength("01",
                  HexUtil.toHex(HexUtil.toBytes("" + offsetHigh + (char) (offset - (offsetHigh << 8)) + sizeHigh + (char) (lastSize - (sizeHigh << 8))))
                  + HexUtil.toHex(pack)));
            HexUtil.logInfo(TAG, "apduStr::" + data);
            byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x06, sequence, data, '\u0003'), 0);
            HexUtil.logInfo(TAG, "receiveRes::" + HexUtil.toHex(receiveRes));
            return checkResponse(receiveRes, (char) 0x1E, (char) 0x06);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   public static long connectTimeoutOf(BlueManager manager) {
      return manager.connectTimeout;
   }

   private boolean closeConnection() {
      return reader.disconnect();
   }

   private void registerBluetoothReceiver() {
      HexUtil.logInfo(TAG, "regisitBluetoothReceiver...");
      receiverRegistered = true;
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.bluetooth.device.action.FOUND");
      filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
      filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
      filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
      filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
      filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
      filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
      filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
      contextRef.get().getApplicationContext().registerReceiver(bluetoothReceiver, filter);
   }

   private void unregisterBluetoothReceiver() {
      HexUtil.logInfo(TAG, "unRegistReceive...isRegist::" + receiverRegistered);
      if (receiverRegistered) {
         contextRef.get().getApplicationContext().unregisterReceiver(bluetoothReceiver);
      }
      receiverRegistered = false;
   }

   private void advanceFrameSeq() {
      int current = this.sequence;
      if (current == 255) {
         this.sequence = '\u0001';
         return;
      }
      current += 1;
      this.sequence = (char) current;
   }

   private Map<String, String> readUserInfo() {
      packetIndex = 1;
      totalLength = 0;
      packOffset = 0;
      currentLength = chunkLength = blockSize;
      resultMap = new HashMap<>();
      return readUserInfoPacket(packOffset, chunkLength);
   }

   private Map<String, String> getIcCardNum() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getICCardNum...");
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x5A, sequence, null, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes == null) {
               resultMap.put("0000", "0001");
               return resultMap;
            }
            String value = nodes.get(0).value;
            if (value != null && !"".equals(value)) {
               resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(HexUtil.fromHex(value)), 2));
               return resultMap;
            }
            resultMap.put("0000", "0001");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x32) {
            resultMap.put("0000", "0003");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private Map<String, String> getTime() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getTime...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex("");
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x0B, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2));
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private Map<String, String> getPinInputState() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getPINInputState...");
      String dateString = dateFormat.format(new Date());
      String timeString = timeFormat.format(new Date());
      String tlvStr = (dateString != null && !"".equals(dateString) ? buildTlvWithLength("9A", dateString) : "")
            + (timeString != null && !"".equals(timeString) ? buildTlvWithLength("9F21", timeString) : "")
            + buildTlvWithLength("9F02", "000000000000") + buildTlvWithLength("9F03", "000000000000")
            + buildTlvWithLength("9C", "31") + buildTlvWithLength("DF7C", "01")
            + buildTlvWithLength("DF70", "00") + buildTlvWithLength("DF71", "06")
            + buildTlvWithLength("DF72", "01") + buildTlvWithLength("DF73", "00")
            + buildTlvWithLength("DF35", "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F24995F34");
      HexUtil.logInfo(TAG, "tlvStr::" + tlvStr);
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", tlvStr));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x00, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes == null) {
               resultMap.put("0000", "0001");
               return resultMap;
            }
            String value = nodes.get(0).value;
            if (value != null && !"".equals(value)) {
               resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(HexUtil.fromHex(value)), 1));
               return resultMap;
            }
            resultMap.put("0000", "0001");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x36) {
            resultMap.put("0000", "0003");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final void stopDiscovery() {
      HexUtil.logInfo(TAG, "stopDiscovery...");
      if (discovering) {
         discovering = false;
         HexUtil.logInfo(TAG, "\n\n *******************************  stopDiscovery...【1】");
         bluetoothAdapter.cancelDiscovery();
      }
   }

   @Override
   public final void finalize() {
      try {
         super.finalize();
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   public final Map<String, String> getDeviceLog() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getDeviceLog...");
      advanceFrameSeq();
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xD1, (char) 0x02, sequence, null, '\u0003');
      HexUtil.logDetail(TAG, "sendMsg::" + HexUtil.toHex(lastFrame));
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      HexUtil.logDetail(TAG, "receiveRes::" + HexUtil.toHex(receiveRes));
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            if (receiveRes.length > 6) {
               int l = receiveRes.length - 6;
               byte[] logData = new byte[l];
               System.arraycopy(receiveRes, 6, logData, 0, l);
               resultMap.put("LOG_DATA", HexUtil.toHex(logData));
               return resultMap;
            }
            resultMap.put("LOG_DATA", "");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         resultMap.put("0000", "0001");
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> get59Field() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "get59Field...");
      advanceFrameSeq();
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x07, sequence, null, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
            if (tlvMap == null) {
               Map<String, String> field59 = new HashMap<>();
               field59.put("59", null);
               resultMap.putAll(field59);
               return resultMap;
            }
            String tag06 = "";
            String tag01 = tlvMap.get("01") == null ? "" : tlvMap.get("01");
            String tag02 = tlvMap.get("02") == null ? "" : tlvMap.get("02");
            String tag03 = tlvMap.get("03") == null ? "" : tlvMap.get("03");
            String tag04 = tlvMap.get("04") == null ? "" : tlvMap.get("04");
            String tag05 = tlvMap.get("05") == null ? "" : tlvMap.get("05");
            if (tlvMap.get("06") != null) {
               tag06 = tlvMap.get("06");
            }
            if (tag02.compareTo("3033") == 0) {
               tlvMap.put("59", buildTlv("01", tag01) + buildTlv("02", tag02) + buildTlv("03", tag03)
                     + buildTlv("04", tag04) + buildTlv("05", tag05) + buildTlv("06", tag06));
            } else {
               tlvMap.put("59", null);
            }
            resultMap.putAll(tlvMap);
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         Map<String, String> field59 = new HashMap<>();
         field59.put("59", null);
         resultMap.putAll(field59);
         return resultMap;
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final void onDestroy() {
      HexUtil.logInfo(TAG, "blueManager is onDestroy...");
      unregisterBluetoothReceiver();
      if (discovering) {
         stopDiscovery();
      }
      instance = null;
   }

   public static AFDevice setConnectedDevice(BlueManager manager, AFDevice device) {
      manager.connectedDevice = device;
      return device;
   }

   private boolean writeDeviceInfo(String[] info) {
      HexUtil.logInfo(TAG, "writeDeviceInfo...");
      if (info.length != 11) {
         return false;
      }
      advanceFrameSeq();
      String value01 = info[0];
      String value02 = info[1];
      String value03 = info[2];
      String value04 = info[3];
      String value05 = info[4];
      String value06 = info[5];
      String value07 = info[6];
      String value08 = info[7];
      String value09 = info[8];
      String value0A = info[9];
      String value0B = info[10];
      String tag01 = value01 != null && !"".equals(value01) ? buildTlvWithLength("01", value01) : "";
      String tag02 = value02 != null && !"".equals(value02) ? buildTlvWithLength("02", value02) : "";
      String tag03 = value03 != null && !"".equals(value03) ? buildTlvWithLength("03", value03) : "";
      String tag04 = value04 != null && !"".equals(value04) ? buildTlvWithLength("04", value04) : "";
      String tag05 = value05 != null && !"".equals(value05) ? buildTlvWithLength("05", value05) : "";
      String tag06;
      if (value06 != null && !"".equals(value06)) {
         // 不足32位补F
         for (int length = value06.length(); length < 32; length++) {
            value06 = value06 + "F";
         }
         tag06 = buildTlvWithLength("06", value06);
      } else {
         tag06 = "";
      }
      byte[] data = HexUtil.fromHex(tag01 + tag02 + tag03 + tag04 + tag05 + tag06
            + (value07 != null && !"".equals(value07) ? buildTlvWithLength("07", value07) : "")
            + (value08 != null && !"".equals(value08) ? buildTlvWithLength("08", value08) : "")
            + (value09 != null && !"".equals(value09) ? buildTlvWithLength("09", value09) : "")
            + (value0A != null && !"".equals(value0A) ? buildTlvWithLength("0A", value0A) : "")
            + (value0B != null && !"".equals(value0B) ? buildTlvWithLength("0B", value0B) : ""));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x03, sequence, data, '\u0003');
      HexUtil.logInfo(TAG, "sendMsg::" + lastFrame);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      return checkResponse(receiveRes, (char) 0xF1, (char) 0x03);
   }

   private String connectNoneNameDevice(String address, long timeout) {
      HexUtil.logInfo(TAG, "connectNoneNameDevice>>>addStr::" + address);
      String deviceName = null;
      try {
         reader.connect(address, contextRef.get(), timeout);
         if (reader.isConnected()) {
            HexUtil.logInfo(TAG, "connectNoneNameDevice>>>success:" + address);
            deviceName = (connectedDevice = reader.getDevice()).getDeviceName();
         } else {
            HexUtil.logInfo(TAG, "connectNoneNameDevice>>>failed:" + address);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      reader.disconnect();
      return deviceName;
   }

   private Map<String, String> readUserInfoPacket(int offset, int length) {
      HexUtil.logInfo(TAG, "readUserInfo");
      char offsetHigh = (char) (offset >> 8);
      int offsetLow = offset - (offsetHigh << 8);
      try {
         char lengthHigh = (char) (length >> 8);
         advanceFrameSeq();
         byte[] data = HexUtil.fromHex(buildTlvWithLength("01",
               HexUtil.toHex(HexUtil.toBytes("" + offsetHigh + (char) offsetLow + lengthHigh + (char) (length - (lengthHigh << 8))))));
         byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x08, sequence, data, '\u0003'), 0);
         HexUtil.logInfo(TAG, "receiveRes::" + HexUtil.toHex(receiveRes));
         if (receiveRes == null) {
            resultMap.clear();
            resultMap.put("0000", "0001");
            return resultMap;
         }
         if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
            resultMap.clear();
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (receiveRes.length > 5) {
            byte idByte1 = receiveRes[4];
            byte idByte2 = receiveRes[5];
            if (idByte1 == 0x30 && idByte2 == 0x30) {
               resultMap.put("0000", "0000");
               int l = receiveRes.length - 6;
               byte[] tlv = new byte[l];
               System.arraycopy(receiveRes, 6, tlv, 0, l);
               String revStr = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 0).get("01");
               if (revStr == null) {
                  resultMap.clear();
                  resultMap.put("0000", "0001");
                  return resultMap;
               }
               HexUtil.logInfo(TAG, "revStr::" + revStr);
               String previous = resultMap.get("01");
               if (previous != null && !"".equals(previous)) {
                  revStr = previous + revStr;
               }
               HexUtil.logInfo(TAG, "curPack::" + packetIndex);
               if (packetIndex == 1) {
                  // 第一包的前两个字符为数据长度
                  char lenHigh = revStr.charAt(0);
                  char lenLow = revStr.charAt(1);
                  if (lenHigh > '\b') {
                     resultMap.put("01", "");
                     return resultMap;
                  }
                  this.totalLength = (lenHigh << 8) + lenLow + 2;
               }
               HexUtil.logInfo(TAG, "curLen::" + currentLength);
               HexUtil.logInfo(TAG, "countLen::" + this.totalLength);
               HexUtil.logInfo(TAG, "ts.length::" + revStr.length());
               if (totalLength <= currentLength) {
                  resultMap.put("01", revStr.substring(2, totalLength));
                  return resultMap;
               }
               resultMap.put("01", revStr);
               packetIndex++;
               int remaining = totalLength - currentLength;
               chunkLength = remaining;
               packOffset = currentLength;
               if (remaining >= blockSize) {
                  currentLength += blockSize;
                  chunkLength = blockSize;
               } else {
                  currentLength += remaining;
               }
               HexUtil.logInfo(TAG, "curLen::" + currentLength);
               HexUtil.logInfo(TAG, "pyAddress::" + packOffset);
               return readUserInfoPacket(packOffset, chunkLength);
            }
            if (idByte1 == 0x30 && idByte2 == 0x37) {
               resultMap.clear();
               resultMap.put("0000", "0002");
               return resultMap;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      resultMap.clear();
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private boolean deleteInitData() {
      HexUtil.logInfo(TAG, "deleteInitData...");
      advanceFrameSeq();
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x1A, sequence, null, '\u0003'), 0);
      HexUtil.logInfo(TAG, "receiveRes::" + receiveRes);
      return checkResponse(receiveRes, (char) 0x1C, (char) 0x1A);
   }

   public final void startDiscovery(int seconds) {
      if (devices != null) {
         devices.clear();
      }
      discovering = true;
      HexUtil.logInfo(TAG, "正在搜索>>>蓝牙版本:3.0");
      bluetoothAdapter.startDiscovery();
      handler.sendEmptyMessageDelayed(1, seconds * 1000);
   }

   public final Map<String, String> setBluetoothDeviceName(String name) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "setBluetoothDeviceName...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(HexUtil.toBytes(name))));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x02, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x33) {
            resultMap.put("0000", "0008");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> getDeviceInfo() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getDeviceInfo...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x01, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
            if (tlvMap != null && tlvMap.containsKey("01") && tlvMap.containsKey("06")) {
               String value01 = tlvMap.get("01").replace("FF", "");
               tlvMap.put("01", new String(HexUtil.toAsciiBytes(HexUtil.fromHex(value01))));
               String value06 = tlvMap.get("06").replace("FF", "");
               tlvMap.put("06", new String(HexUtil.toAsciiBytes(HexUtil.fromHex(value06))));
               resultMap.putAll(tlvMap);
               return resultMap;
            }
            return null;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> setDeviceKsn(String ksn) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "setDeviceKsn...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(HexUtil.toBytes(ksn))));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x04, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x33) {
            resultMap.put("0000", "0008");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> getDateTime() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getDateTime...");
      advanceFrameSeq();
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x06, sequence, null, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
            if (tlvMap != null && tlvMap.containsKey("01")) {
               resultMap.putAll(tlvMap);
               return resultMap;
            }
            return null;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public static BlueManager getInstance(Context context, BlueStateListener listener) {
      contextRef = new WeakReference<>(context);
      if (instance == null) {
         HexUtil.logInfo(TAG, "blueManager is null and new instance");
         (instance = new BlueManager()).isBle = false;
         HexUtil.logInfo(TAG, "isBLE::" + false);
         instance.reader = new CardReader();
         if (instance.receiverRegistered) {
            instance.unregisterBluetoothReceiver();
         }
         instance.registerBluetoothReceiver();
      }
      instance.stateListener = listener;
      return instance;
   }

   public final Map<String, String> getESignatureLength(int timeout, String extra) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getESignatureLength...");
      advanceFrameSeq();
      String tlv01 = buildTlvWithLength("01", HexUtil.toHex(HexUtil.toBytes("" + (char) timeout)));
      byte[] data = HexUtil.fromHex(extra != null && extra.length() == 8
            ? tlv01 + buildTlvWithLength("02", HexUtil.toHex(HexUtil.toBytes(extra))) : tlv01);
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x95, (char) 0x01, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, timeout);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte cmdByte1 = receiveRes[1];
         byte cmdByte2 = receiveRes[2];
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (cmdByte1 == 0x1D && cmdByte2 == 0x08) {
            if (idByte1 == 0x30 && idByte2 == 0x30) {
               resultMap.put("0000", "0007");
               return resultMap;
            }
            resultMap.put("0000", "0001");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes != null) {
               Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 2);
               if (tlvMap != null) {
                  resultMap.putAll(tlvMap);
                  return resultMap;
               }
            }
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x38) {
            resultMap.put("0000", "0006");
            return resultMap;
         }
         resultMap.put("0000", "0001");
         return resultMap;
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> setDeviceTitleName(String name) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "setDeviceTitleName...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(HexUtil.toBytes(name))));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x03, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x33) {
            resultMap.put("0000", "0008");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final void connect(int mode, String address, long timeout) {
      this.connectAddress = address;
      this.connectTimeout = timeout;
      if (mode != 0) {
         if (mode == 1) {
            startConnect(address, timeout);
            return;
         }
      } else {
         BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
         try {
            if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
               Method method = BluetoothDevice.class.getMethod("createBond");
               HexUtil.logNotice(TAG, "开始配对");
               method.invoke(remoteDevice);
               return;
            }
            if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
               startConnect(address, timeout);
               HexUtil.logNotice(TAG, "设备已配对");
            }
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      }
   }

   private int sendFileOrder(String[] orders) {
      HexUtil.logInfo(TAG, "sendFileOrder...");
      return sendOrders(orders, 1);
   }

   private int sendOrders(String[] orders, int index) {
      int length;
      do {
         HexUtil.logTrace(TAG, "================================================");
         HexUtil.logTrace(TAG, "开始发送第 " + index + " 条指令");
         length = orders.length;
         String order = orders[index - 1];
         if (order.length() < 4) {
            return index;
         }
         // 前4位为功能码
         String functionCode = order.substring(0, 4);
         String payload = order.substring(4);
         advanceFrameSeq();
         byte[] code = HexUtil.fromHex(functionCode);
         byte[] data = HexUtil.fromHex(payload);
         byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) (code[0] & 0xff), (char) (code[1] & 0xff),
               sequence, data, '\u0003'), 0);
         LogUtil.logBytes(receiveRes,
               new StringBuilder("发送第 ").append(index).append(" 条指令结果>>>revBytes::"), TAG);
         if (!checkResponse(receiveRes, (char) (code[0] & 0xff), (char) (code[1] & 0xff))) {
            HexUtil.logDetail(TAG, "发送第" + index + "条指令接收数据错误...");
            return index;
         }
         HexUtil.logNotice(TAG, "发送第 " + index + " 条指令成功...");
         index++;
      } while (index != length + 1);
      return 0;
   }

   public final Map<String, String> getPinBlock(int timeout) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getPinBlock...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(HexUtil.toBytes("" + (char) timeout))));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x0B, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2));
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x38) {
            resultMap.put("0000", "0006");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> getCardNumber() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getCardNumber...");
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", "06") + buildTlvWithLength("02", "00000000ffffff000000")
            + buildTlvWithLength("03", "00"));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xD1, (char) 0x22, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2));
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x36) {
            resultMap.put("0000", "0003");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x39) {
            resultMap.put("0000", "0005");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> setEmvTlvData(String tlvData) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "setEMVTlvData...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", tlvData));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x02, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
            if (tlvMap != null && tlvMap.containsKey("01")) {
               resultMap.putAll(tlvMap);
               return resultMap;
            }
            return null;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x39) {
            resultMap.put("0000", "0005");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private AFDevice getConnectedDevice() {
      return connectedDevice;
   }

   public final void startConnect(String address, long timeout) {
      stopDiscovery();
      HexUtil.logInfo(TAG, "startConnect>>>addStr::" + address);
      new Thread(new ConnectTask(this, address, timeout)).start();
   }

   public final boolean sendTagData(byte[] tagData, int index) {
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(tagData))
            + buildTlvWithLength("02", String.format("%02d", index)));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x11, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      return checkResponse(receiveRes, (char) 0x1C, (char) 0x11);
   }

   public final List<AFDevice> getDevices() {
      return devices;
   }

   public final Map<String, String> updateAid(String aid) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "updateAID...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(HexUtil.fromHex(aid))));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x25, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
            if (tlvMap != null && tlvMap.containsKey("01")) {
               resultMap.putAll(tlvMap);
               return resultMap;
            }
            return null;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> getEncTrack(byte[] track, int keyIndex) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getEncTrack...");
      String hexTrack = HexUtil.toHex(track);
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", hexTrack)
            + buildTlvWithLength("02", HexUtil.toHex(HexUtil.toBytes("" + (char) keyIndex))));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x02, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2));
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private boolean setTradeInfo(String[] info) {
      HexUtil.logInfo(TAG, "setTradeInfo...");
      if (info.length != 3) {
         return false;
      }
      String value9F1A = info[0];
      String value5F2A = info[1];
      String value9F1E = info[2];
      String tlvStr = (value9F1A != null && !"".equals(value9F1A) ? buildTlvWithLength("9F1A", value9F1A) : "")
            + (value5F2A != null && !"".equals(value5F2A) ? buildTlvWithLength("5F2A", value5F2A) : "")
            + (value9F1E != null && !"".equals(value9F1E) ? buildTlvWithLength("9F1E", value9F1E) : "");
      HexUtil.logInfo(TAG, "tlvStr::" + tlvStr);
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", tlvStr));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x12, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      return checkResponse(receiveRes, (char) 0x1C, (char) 0x12);
   }

   public final boolean disconnect() {
      return reader.disconnect();
   }

   private Map<String, String> pbocTransEnd(int result) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "pbocTransEnd...");
      String hex = Integer.toHexString(result);
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", hex.length() == 1 ? "0" + hex : hex));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x07, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(tlv), 1));
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private Map<String, String> loadCaData(String caData) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "loadCAData...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(HexUtil.fromHex(caData))));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0xEB, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      resultMap.put("0000", "0000");
      return resultMap;
   }

   public final Map<String, String> sendIndexCommand(int index) {
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", String.format("%02d", index)));
      byte[] frame = lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x10, sequence, data, '\u0003');
      Map<String, String> resultMap = new HashMap<>();
      byte[] receiveRes = sendAndReceive(frame, 0);
      HexUtil.logInfo(TAG, "receiveRes::" + HexUtil.toHex(receiveRes));
      resultMap.put("0000", checkResponse(receiveRes, (char) 0x1E, (char) 0x10) ? "0000" : "0001");
      return resultMap;
   }

   public final Map<String, String> updateFirmwareStart(int size) {
      HexUtil.logInfo(TAG, "updateFirmwareStart...size = " + size);
      Map<String, String> resultMap = new HashMap<>();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", "00") + buildTlvWithLength("02", String.format("%08x", size)));
      advanceFrameSeq();
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xE1, (char) 0xEB, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         resultMap.put("0000", "0001");
         return resultMap;
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private boolean initDevice(String[] info) {
      HexUtil.logInfo(TAG, "initDevice...");
      try {
         return writeDeviceInfo(info);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   public final void setNames(String... values) {
      names = new ArrayList<>();
      int length = values.length;
      for (int i = 0; i < length; i++) {
         names.add(values[i]);
      }
   }

   private boolean personalize(String[] orders, int step) {
      int length;
      do {
         if (orders == null) {
            return false;
         }
         length = orders.length;
         HexUtil.logTrace(TAG, "================================================");
         HexUtil.logTrace(TAG, "个人化第" + step + "步开始");
         String order = orders[step - 1];
         if (order.length() < 6) {
            return false;
         }
         advanceFrameSeq();
         String functionCode = order.substring(0, 4);
         byte[] data = HexUtil.fromHex(order.substring(4));
         byte[] code = HexUtil.fromHex(functionCode);
         byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) (code[0] & 0xff),
               (char) (code[1] & 0xff), sequence, data, '\u0003'), 0);
         LogUtil.logBytes(receiveRes, new StringBuilder("个人化第").append(step).append("步>>>revBytes::"), TAG);
         if (!checkResponse(receiveRes, (char) (code[0] & 0xff), (char) (code[1] & 0xff))) {
            HexUtil.logDetail(TAG, "个人化第" + step + "步接收数据错误！！！");
            return false;
         }
         HexUtil.logNotice(TAG, "个人化第" + step + "步接收数据成功...");
         step++;
      } while (step != length + 1);
      return true;
   }

   public final Map<String, String> deleteAllAid() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "deleteAllAID...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", "00"));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x26, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
            if (tlvMap != null && tlvMap.containsKey("01")) {
               resultMap.putAll(tlvMap);
               return resultMap;
            }
            return null;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private boolean sendBluetoothName(String name) {
      if (name == null) {
         return false;
      }
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(name.getBytes())));
      sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x02, sequence, data, '\u0003'), 0);
      return true;
   }

   public final boolean loadKey(int keyIndex, byte[] key, int index) {
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(key))
            + buildTlvWithLength("02", String.format("%02d", index))
            + buildTlvWithLength("03", HexUtil.toHex(HexUtil.toBytes("" + (char) keyIndex))));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x03, sequence, data, '\u0003'), 0);
      HexUtil.logInfo(TAG, "sendMsg::" + HexUtil.toHex(lastFrame));
      LogUtil.logBytes(receiveRes, new StringBuilder("receiveRes::"), TAG);
      return checkResponse(receiveRes, (char) 0x1E, (char) 0x03);
   }

   public final String getCurrentKsn(int keyIndex) {
      LogUtil.logValue("enter getCurrentKSN ... keyIndex=", keyIndex, TAG);

      // 验证 keyIndex 范围
      if (keyIndex < minKeyIndex || keyIndex > maxKeyIndex) {
         HexUtil.logInfo(TAG, "getCurrentKSN() - Invalid keyIndex");
         return null;
      }

      advanceFrameSeq();

      // 构造 TLV 数据
      String tlvData = buildTlvWithLength("01", String.format("%02X", keyIndex));

      // 发送获取 KSN 请求
      byte[] sendBytes = FrameBuilder.build('A', 'F', '/', (char) 0xD2, (char) 0x01, sequence, HexUtil.fromHex(tlvData), '\u0003');
      LogUtil.logBytes(sendBytes, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(sendBytes, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);

      // 解析响应
      if (receiveRes == null) {
         HexUtil.logInfo(TAG, "Error: Null response");
         return null;
      }
      // 超时 3007
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         HexUtil.logInfo(TAG, "Error: Timeout");
         return null;
      }
      // 正常返回
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];

         // 特定 ID = 3030
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            Map<String, String> tlvMap = HexUtil.parseMap(receiveRes);

            if (tlvMap == null || tlvMap.isEmpty()) {
               HexUtil.logInfo(TAG, "Parsed Map is null or empty");
               return null;
            }
            for (Map.Entry<String, String> entry : tlvMap.entrySet()) {
               String key = entry.getKey();
               String value = entry.getValue();

               if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
                  HexUtil.logInfo(TAG, "Found empty key or value for entry: " + entry);
                  return null;
               }

               HexUtil.logInfo(TAG, "Key: " + key + ", Value: " + value);

               return value;
            }
         } else if (idByte1 == 0x30 && idByte2 == 0x37) {
            HexUtil.logInfo(TAG, "Error: Timeout");
            return null;
         }
      }
      HexUtil.logInfo(TAG, "Error: Unknown response");
      return null;
   }

   public final Map<String, String> keyInitialization(String key) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "keyInitialization...");
      advanceFrameSeq();
      String tlvStr = buildTlvWithLength("01", HexUtil.toHex(HexUtil.fromHex(key)));
      lastFrame = FrameBuilder.build('A', 'F',
            '/', (char) 0x1C, (char) 0x10, sequence,
            HexUtil.fromHex(tlvStr), '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         } else if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final boolean loadKeys(int keyIndex, byte[] firstKey, byte[] secondKey, byte[] thirdKey, int index) {
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(firstKey)) + buildTlvWithLength("02", HexUtil.toHex(secondKey))
            + buildTlvWithLength("03", HexUtil.toHex(thirdKey)) + buildTlvWithLength("04", String.format("%02d", index))
            + buildTlvWithLength("05", HexUtil.toHex(HexUtil.toBytes("" + (char) keyIndex))));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x04, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      return checkResponse(receiveRes, (char) 0x1E, (char) 0x04);
   }

   public final Map<String, String> generateQrCode(int timeout, String orderData) {
      HexUtil.logDetail(TAG, "generateQRCode...");
      Map<String, String> resultMap = new HashMap<String, String>();
      advanceFrameSeq();
      int length = orderData.length();
      // 不足137位补空格
      if (length < 137) {
         for (int i = 0; i < 137 - length; i++) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(orderData);
            stringBuffer.append(" ");
            orderData = stringBuffer.toString();

         }
      }
      String str01 = buildTlvWithLength("01", HexUtil.toHex(HexUtil.toBytes(orderData)));
      String timeoutHex = Integer.toHexString(timeout);
      int hexLength = timeoutHex.length();
      String timeoutByte = timeoutHex;
      if (hexLength == 1)
         timeoutByte = "0" + timeoutHex;
      else if (hexLength > 2) {
         timeoutByte = timeoutHex.substring(
               hexLength - 2);
      }
      String str02 = buildTlvWithLength("02", timeoutByte);

      byte[] data = HexUtil.fromHex(str01 + str02);
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x00, sequence, data, '\u0003');
      HexUtil.logDetail(TAG, "sendMsg::" + HexUtil.toHex(lastFrame));
      byte[] receiveRes = sendAndReceive(lastFrame, 10 + timeout);
      HexUtil.logDetail(TAG, "receiveRes::" + HexUtil.toHex(receiveRes));
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte cmdByte1 = receiveRes[1];
         byte cmdByte2 = receiveRes[2];
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (cmdByte1 == 0x1D && cmdByte2 == 0x08) {
            if (idByte1 == 0x30
                  && idByte2 == 0x30) {
               resultMap.put("0000", "0007");
            } else {
               resultMap.put("0000", "0001");
            }
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes != null) {
               Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 1);
               if (tlvMap != null) {
                  resultMap.putAll(tlvMap);
                  return resultMap;
               }
            }
            return resultMap;
         } else if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         } else if (idByte1 == 0x30 && idByte2 == 0x38) {
            resultMap.put("0000", "0006");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> calcMac(byte[] data, boolean macMethod, int macKeyType) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "calcMac...");

      // 将输入数据转为十六进制字符串
      String hexData = HexUtil.toHex(data);

      // 推进包序号
      advanceFrameSeq();

      // 构建 TLV 数据字符串
      String tlvStr = buildTlvWithLength("01", hexData) + // MAC 的输入数据
            buildTlvWithLength("02", HexUtil.toHex(HexUtil.toBytes(macMethod ? "Z" : "\\"))) + // MAC 加密方式
            buildTlvWithLength("03", HexUtil.toHex(HexUtil.toBytes("" + (char) macKeyType))); // MAC Key Index
      // 构建获取 MAC 的命令帧
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x05, sequence, HexUtil.fromHex(tlvStr), '\u0003');

      // 发送命令并接收响应
      byte[] receiveRes = sendAndReceive(lastFrame, 0);

      // 记录接收到的字节数据
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);

      // 检查接收到的数据是否为空
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }

      // 检查是否超时
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }

      // 解析接收到的数据
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];

         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");

            // 提取 TLV 数据
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);

            // 解析 TLV 节点
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 2);

            // 将解析结果放入结果 Map
            resultMap.putAll(tlvMap);
            return resultMap;
         } else if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }

      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> getBatteryInfo() {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getBatteryInfo...");
      advanceFrameSeq();
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x01, sequence, null, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
            if (tlvMap != null && tlvMap.containsKey("04") && tlvMap.containsKey("05")) {
               resultMap.put("04", String.valueOf(tlvMap.get("04")));
               resultMap.put("05", String.valueOf(tlvMap.get("05")));
               return resultMap;
            }
            return null;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> updateFirmwareHash(byte[] hash) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "updateFirmwareHash...");
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", "02") + buildTlvWithLength("02", HexUtil.toHex(hash)));
      advanceFrameSeq();
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xE1, (char) 0xEB, sequence, data, '\u0003'), 0);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x40) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         resultMap.put("0000", "0001");
         return resultMap;
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> setDateTime(String dateTime) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "setDateTime...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", dateTime));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xF1, (char) 0x05, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private boolean calcMacResult(byte[] data, boolean macMethod) {
      HexUtil.logInfo(TAG, "calcMac...");
      String hexData = HexUtil.toHex(data);
      if (hexData.length() < 20) {
         return false;
      }
      // 修改第20位字符
      int nibble = (Integer.parseInt(hexData.substring(19, 20), 16) & 0xe) + 1;
      String adjusted = hexData.substring(0, 19) + Integer.toHexString(nibble) + hexData.substring(20);
      advanceFrameSeq();
      byte[] tlv = HexUtil.fromHex(buildTlvWithLength("01", adjusted)
            + (macMethod ? buildTlvWithLength("02", HexUtil.toHex(HexUtil.toBytes("Z"))) : buildTlvWithLength("02", HexUtil.toHex(HexUtil.toBytes("\\")))));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x05, sequence, tlv, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      return checkResponse(receiveRes, (char) 0x1E, (char) 0x05);
   }

   public final Map<String, String> dealRfCardTrans(int transType, String txAmt,
                                                    String otAmt, int transTypeCase) {
      HexUtil.logInfo(TAG, "dealPBOCStandTrans_RFCard..." + "tradeType::" + transType + "::money::" + txAmt + "\tTransTypeCase:" + transTypeCase);
      Map<String, String> resultMap = new HashMap<String, String>();
      String dateString = dateFormat.format(new Date());
      String timeString = timeFormat.format(new Date());
      String tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
      String money = "000000000000";
      String tradeType;
      String cashBack;
      if (transTypeCase == 1) {// 交易处理方式1
         if (transType != 4) {
            if (transType == 2) {
               money = HexUtil.toBcd(txAmt);
               cashBack = HexUtil.toBcd(otAmt);
               HexUtil.logInfo(TAG, "dealPBOCStandTrans...v2::" + money);
               tradeType = "01";
            } else if (transType == 3) {
               money = HexUtil.toBcd(txAmt);
               cashBack = HexUtil.toBcd(otAmt);
               tradeType = "20";
            } else {
               tradeType = "";
               tagList = "";
               cashBack = "000000000000";
               money = "";
            }
         } else {
            tradeType = "31";
            cashBack = "000000000000";
         }
      } else {// 交易处理方式 2
         tradeType = String.format("%02d", transType);
         HexUtil.logInfo(TAG, "transType 02 TAG 9C:" + tradeType);
         if (transType == 0 || transType == 1 || transType == 9 || transType == 20) {
            money = HexUtil.toBcd(txAmt);
            cashBack = HexUtil.toBcd(otAmt);
         } else if (transType != 30) {
            cashBack = "000000000000";
            money = "";
         } else {
            cashBack = "000000000000";
         }
      }
      String tlvStr = (dateString != null && !"".equals(dateString) ? buildTlvWithLength("9A", dateString) : "")
            + (timeString != null && !"".equals(timeString) ? buildTlvWithLength("9F21", timeString) : "")
            + (money != null && !"".equals(money) ? buildTlvWithLength("9F02", money) : "")
            + (cashBack != null && !"".equals(cashBack) ? buildTlvWithLength("9F03", cashBack) : "")
            + (tradeType != null && !"".equals(tradeType) ? buildTlvWithLength("9C", tradeType) : "")
            + buildTlvWithLength("DF7C", "01") + buildTlvWithLength("DF70", "00")
            + buildTlvWithLength("DF71", "06") + buildTlvWithLength("DF72", "01") + buildTlvWithLength("DF73", "00")
            + ("".equals(tagList) ? "" : buildTlvWithLength("DF35", tagList));
      HexUtil.logInfo(TAG, "tlvStr::" + tlvStr);
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", tlvStr));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x08, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }

      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int tlvLength = receiveRes.length - 6;
            byte[] tlvData = new byte[tlvLength];
            System.arraycopy(receiveRes, 6, tlvData, 0, tlvLength);
            ArrayList<TlvNode> tlvNodes = HexUtil.parseNodes(tlvData);
            if (tlvNodes == null) {
               resultMap.put("0000", "0001");
               return resultMap;
            }
            String innerTlv = tlvNodes.get(0).value;
            if (innerTlv != null && !"".equals(innerTlv)) {
               Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(HexUtil.fromHex(innerTlv)), 2);
               if (tlvMap != null && tlvMap.size() > 1) {
                  String tag5A = tlvMap.get("5A") == null ? "" : tlvMap.get("5A").substring(0, 6);
                  String tag82 = tlvMap.get("82") == null ? "" : tlvMap.get("82");
                  String tag84 = tlvMap.get("84") == null ? "" : tlvMap.get("84");
                  String tag95 = tlvMap.get("95") == null ? "" : tlvMap.get("95");
                  String tag9A = tlvMap.get("9A") == null ? "" : tlvMap.get("9A");
                  String tag9C = tlvMap.get("9C") == null ? "" : tlvMap.get("9C");
                  String tag5F2A = tlvMap.get("5F2A") == null ? "" : tlvMap.get("5F2A");
                  String tag9F02 = tlvMap.get("9F02") == null ? "" : tlvMap.get("9F02");
                  String tag9F03 = tlvMap.get("9F03") == null ? "" : tlvMap.get("9F03");
                  String tag9F10 = tlvMap.get("9F10") == null ? "" : tlvMap.get("9F10");
                  String tag9F1A = tlvMap.get("9F1A") == null ? "" : tlvMap.get("9F1A");
                  String tag9F26 = tlvMap.get("9F26") == null ? "" : tlvMap.get("9F26");
                  String tag9F27 = tlvMap.get("9F27") == null ? "" : tlvMap.get("9F27");
                  String tag9F33 = tlvMap.get("9F33") == null ? "" : tlvMap.get("9F33");
                  String tag9F34 = tlvMap.get("9F34") == null ? "" : tlvMap.get("9F34");
                  String tag9F36 = tlvMap.get("9F36") == null ? "" : tlvMap.get("9F36");
                  String tag9F37 = tlvMap.get("9F37") == null ? "" : tlvMap.get("9F37");
                  String tag9F35 = tlvMap.get("9F35") == null ? "" : tlvMap.get("9F35");
                  String tag9F41 = tlvMap.get("9F41") == null ? "" : tlvMap.get("9F41");
                  String tag5F24 = tlvMap.get("5F24") == null ? "" : tlvMap.get("5F24");
                  String tag9F06 = tlvMap.get("9F06") == null ? "" : tlvMap.get("9F06");
                  String tag9F07 = tlvMap.get("9F07") == null ? "" : tlvMap.get("9F07");
                  // 没有42时取卡号前6位
                  String tag42 = tlvMap.get("42") != null && !"".equals(tlvMap.get("42")) ? tlvMap.get("42") : tag5A;
                  String tag9F08 = tlvMap.get("9F08") == null ? "" : tlvMap.get("9F08");
                  String tag9F09 = tlvMap.get("9F09") == null ? "" : tlvMap.get("9F09");
                  String tag9F1E = "9F1E083132333435363738";

                  String tag55 = buildTlv("9F33", tag9F33) + buildTlv("95", tag95)
                        + buildTlv("9F1A", tag9F1A) + buildTlv("9A", tag9A)
                        + buildTlv("9F37", tag9F37) + buildTlv("82", tag82)
                        + buildTlv("9F36", tag9F36) + buildTlv("9F26", tag9F26)
                        + buildTlv("9F10", tag9F10) + buildTlv("9C", tag9C)
                        + buildTlv("9F02", tag9F02) + buildTlv("5F2A", tag5F2A)
                        + buildTlv("9F03", tag9F03) + buildTlv("9F34", tag9F34)
                        + buildTlv("9F27", tag9F27) + buildTlv("84", tag84)
                        + buildTlv("9F35", tag9F35) + buildTlv("9F41", tag9F41)
                        + buildTlv("9F06", tag9F06) + buildTlv("9F07", tag9F07)
                        + buildTlv("42", tag42) + buildTlv("9F08", tag9F08)
                        + buildTlv("9F09", tag9F09) + tag9F1E;
                  tlvMap.put("55", tag55);
                  tlvMap.put("5F24", tag5F24);
                  resultMap.putAll(tlvMap);
                  return resultMap;
               }
               resultMap.put("0000", "0001");
               return resultMap;
            }
            resultMap.put("0000", "0001");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if ((idByte1 == 0x30 && idByte2 == 0x32)
               || (idByte1 == 0x30 && idByte2 == 0x36)) {
            resultMap.put("0000", "0003");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private boolean setTacInfo(String[] info) {
      HexUtil.logInfo(TAG, "setTACInfo...");
      if (info.length != 5) {
         return false;
      }
      String value9F06 = info[0];
      String value9F09 = info[1];
      String valueDF11 = info[2];
      String valueDF12 = info[3];
      String valueDF13 = info[4];
      String tlvStr = (value9F06 != null && !"".equals(value9F06) ? buildTlvWithLength("9F06", value9F06) : "")
            + (value9F09 != null && !"".equals(value9F09) ? buildTlvWithLength("9F09", value9F09) : "")
            + (valueDF11 != null && !"".equals(valueDF11) ? buildTlvWithLength("DF11", valueDF11) : "")
            + (valueDF12 != null && !"".equals(valueDF12) ? buildTlvWithLength("DF12", valueDF12) : "")
            + (valueDF13 != null && !"".equals(valueDF13) ? buildTlvWithLength("DF13", valueDF13) : "");
      HexUtil.logInfo(TAG, "tlvStr::" + tlvStr);
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", tlvStr));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x10, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      return checkResponse(receiveRes, (char) 0x1C, (char) 0x10);
   }

   public final Map<String, String> getEmvTlvDataList(String tags) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getEMVTlvDataList...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", tags));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x01, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
            if (tlvMap != null && tlvMap.containsKey("01")) {
               resultMap.putAll(tlvMap);
               return resultMap;
            }
            return null;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x39) {
            resultMap.put("0000", "0005");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private int sendOnly(byte[] sendBytes, int timeout) {
      if (sendBytes != null) {
         LogUtil.logBytes(sendBytes, LogUtil.newBuilder("sendOrder_onlySend::endBytes::"), TAG);
      } else {
         HexUtil.logDetail(TAG, "sendBytes is null...");
      }
      reader.connected = reader.link.connected;
      if (reader.connected && sendBytes != null) {
         LogUtil.logBytes(sendBytes, LogUtil.newBuilder("orderStr::"), "ConnectDevice");
         int written = reader.link.write(sendBytes, 30);
         LogUtil.logValue("l::", written, "ConnectDevice");
         if (written == sendBytes.length) {
            return written;
         }
      }
      return 0;
   }

   public final Map<String, String> startCSwiper(int cardMode, String amount, String otherAmount, int timeout, int tradeType,
                                                 boolean skipConfirm, int transTypeCase, String extendedParam) {
      HexUtil.logInfo(TAG, "startCSwiper... extendedParam-->" + extendedParam);
      Map<String, String> resultMap = new HashMap<>();
      advanceFrameSeq();
      String dateString = dateFormat.format(new Date());
      String timeString = timeFormat.format(new Date());
      String queryFlag = "31";
      String normalFlag = "01";
      String zeroAmount = "000000000000";
      String tradeTag;
      String cashBack;
      String money;
      if (transTypeCase == 1) {
         if (tradeType == 4) {
            tradeTag = "31";
            cashBack = "000000000000";
            money = "000000000000";
         } else if (tradeType == 2) {
            money = HexUtil.toBcd(amount);
            cashBack = HexUtil.toBcd(otherAmount);
            HexUtil.logInfo(TAG, "dealPBOCStandTrans...v2::" + money);
            tradeTag = "01";
         } else if (tradeType != 3) {
            tradeTag = "";
            money = "";
            cashBack = "000000000000";
         } else {
            money = HexUtil.toBcd(amount);
            cashBack = HexUtil.toBcd(otherAmount);
            tradeTag = "20";
         }
      } else {
         tradeTag = String.format("%02d", tradeType);
         HexUtil.logInfo(TAG, "transType 02 TAG 9C:" + tradeTag);
         if (tradeType == 0 || tradeType == 1 || tradeType == 9 || tradeType == 20) {
            money = HexUtil.toBcd(amount);
            cashBack = HexUtil.toBcd(otherAmount);
            tradeType = 2;
         } else if (tradeType == 30) {
            cashBack = "000000000000";
            money = "000000000000";
            tradeType = 4;
         } else {
            money = "";
            cashBack = "000000000000";
         }
      }
      String dateStr = dateString != null && !"".equals(dateString) ? buildTlvWithLength("9A", dateString) : "";
      String timeStr = timeString != null && !"".equals(timeString) ? buildTlvWithLength("9F21", timeString) : "";
      String tag9F02 = money != null && !"".equals(money) ? buildTlvWithLength("9F02", money) : "";
      String tag9F03 = cashBack != null && !"".equals(cashBack) ? buildTlvWithLength("9F03", cashBack) : "";
      String tag9C = tradeTag != null && !"".equals(tradeTag) ? buildTlvWithLength("9C", tradeTag) : "";
      String emvTlv = new StringBuilder().append(dateStr).append(timeStr).append(tag9F02).append(tag9F03).append(tag9C)
            .append(!TextUtils.isEmpty(extendedParam) ? extendedParam : "").toString();
      String tlv01 = buildTlvWithLength("01", String.format("%02d", cardMode));
      String timeoutHex = Integer.toHexString(timeout);
      int length = timeoutHex.length();
      if (length == 1) {
         timeoutHex = "0" + timeoutHex;
      } else if (length > 2) {
         timeoutHex = timeoutHex.substring(length - 2);
      }
      byte[] data = HexUtil.fromHex(tlv01 + buildTlvWithLength("02", timeoutHex)
            + buildTlvWithLength("03", amount != null && amount.length() != 0 ? HexUtil.toBcd(amount) : "000000000000")
            + buildTlvWithLength("04", dateFormat.format(new Date())) + buildTlvWithLength("05", tradeType != 4 ? "00" : queryFlag)
            + buildTlvWithLength("06", otherAmount != null && otherAmount.length() != 0 ? HexUtil.toBcd(otherAmount) : zeroAmount)
            + buildTlvWithLength("07", skipConfirm ? "00" : normalFlag)
            + buildTlvWithLength("08", emvTlv));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xD1, (char) 0x21, sequence, data, '\u0003'), timeout + 10);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte cmdByte1 = receiveRes[1];
         byte cmdByte2 = receiveRes[2];
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (cmdByte1 == 0x1D && cmdByte2 == 0x08) {
            if (idByte1 == 0x30 && idByte2 == 0x30) {
               resultMap.put("0000", "0007");
               return resultMap;
            }
            resultMap.put("0000", "0001");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes != null) {
               Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 2);
               if (tlvMap != null) {
                  resultMap.putAll(tlvMap);
                  return resultMap;
               }
            }
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x38) {
            resultMap.put("0000", "0006");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x36) {
            resultMap.put("0000", "0006");
            return resultMap;
         }
         // 其他错误码，从第4位起解析错误信息
         int l = receiveRes.length - 4;
         byte[] tlv = new byte[l];
         System.arraycopy(receiveRes, 4, tlv, 0, l);
         ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
         if (nodes == null) {
            return resultMap;
         }
         Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 2);
         if (tlvMap == null || tlvMap.size() <= 1) {
            if (tlvMap != null && tlvMap.containsKey("DF75")) {
               resultMap.put("0000", tlvMap.get("DF75"));
               return resultMap;
            }
            resultMap.put("0000", "0001");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   /**
    * 解包，并做LRC校验
    */
   private static byte[] unpackFrame(byte[] frame) {
      if (frame == null || frame.length < 4) {
         return null;
      }
      HexUtil.logInfo(TAG, "lenH::" + (frame[2] & 0xff) + ">>>lenL::"
             + (frame[3] & 0xff));
      int dataLen = ((frame[2] & 0xff) << 8) + (frame[3] & 0xff);
      HexUtil.logInfo(TAG, "dataLen::" + dataLen);
      if (frame.length < 6 + dataLen) {
         HexUtil.logInfo(TAG, "frame length mismatch::" + frame.length);
         return null;
      }
      byte[] checked = new byte[4 + dataLen];
      System.arraycopy(frame, 2, checked, 0, 4 + dataLen);
      if (!HexUtil.checkLrc(new String(HexUtil.toAsciiBytes(checked)))) {
         HexUtil.logInfo(TAG, "LRC 校验失败...");
         return null;
      }
      // 正常返回
      byte[] payload = new byte[dataLen];
      System.arraycopy(frame, 4, payload, 0, dataLen);
      return payload;
   }

   public final boolean dukptKeyExist(int keyIndex) {
      LogUtil.logValue("enter dukptKeyExist ... keyIndex=", keyIndex, TAG);
      // 验证 keyIndex 范围
      if (keyIndex < minKeyIndex || keyIndex > maxKeyIndex) {
         HexUtil.logInfo(TAG, "dukptKeyExist() - Invalid keyIndex");
         return false;
      }
      advanceFrameSeq();
      // 构造 TLV 数据
      String tlvData = buildTlvWithLength("01", String.format("%02X", keyIndex));
      // 发送查询请求
      byte[] sendBytes = FrameBuilder.build('A', 'F', '/', (char) 0xD2, (char) 0x02, sequence, HexUtil.fromHex(tlvData), '\u0003');
      LogUtil.logBytes(sendBytes, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(sendBytes, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         HexUtil.logInfo(TAG, "Error: Null response");
         return false;
      }
      // 超时 3007
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         HexUtil.logInfo(TAG, "Error: Timeout");
         return false;
      }
      // 正常返回检查 ID = 3030
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];

         // 特定 ID = 3030
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            LogUtil.logValue("DUKPT key exists for keyIndex=", keyIndex, TAG);
            return true;
         }
      }
      // 默认返回 false
      LogUtil.logValue("DUKPT key does not exist for keyIndex=", keyIndex, TAG);
      return false;
   }

   public final Map<String, String> getEncryptedPinBlock(byte[] pinData, int mode) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getPinBlock...");
      advanceFrameSeq();
      int flag = mode == 1 ? 1 : 0;
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(pinData))
            + buildTlvWithLength("02", HexUtil.toHex(HexUtil.toBytes("" + (char) flag))));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1A, (char) 0x21, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2));
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> getPinBlockWithFormat(
         int minLength,
         int maxLength,
         int pinType,
         String defaultPin,
         int[] pinKey,
         boolean canSkip,
         int pinBlockFormat,
         String plainData,
         int encType
   ) {
      HexUtil.logInfo(TAG, "getPinBlock...");
      StringBuffer builder = new StringBuffer();
      for (int i = 1; i < pinKey.length; i++) {
         String temp = Integer.toHexString(pinKey[i]);

         if (temp.length() == 1) {
            temp = "0" + temp;
         } else if (temp.length() > 2) {
            temp = temp.substring(temp.length() - 2);
         }

         builder.append(temp);
      }

      Map<String, String> resultMap = new HashMap<String, String>();
      advanceFrameSeq();
      int calBit = (maxLength == 1 ? 1 : 0);

      int formatFlag;
      if (pinType != 2 && pinType != 0 && pinType != 1) {
         formatFlag = 1;
      } else {
         formatFlag = 0;
      }

      String calPinblock = formatFlag == 1 ? "000000000000" : HexUtil.toBcd(defaultPin);

      int keypad = pinKey[0] == 0 ? 0 : 1;
      String tlvStr = buildTlvWithLength("01", HexUtil.toHex(HexUtil.toBytes("" + (char) minLength)));
      tlvStr += buildTlvWithLength("02", HexUtil.toHex(HexUtil.toBytes("" + (char) calBit)));
      tlvStr += buildTlvWithLength("03", HexUtil.toHex(HexUtil.toBytes("" + (char) formatFlag)));
      tlvStr += buildTlvWithLength("04", calPinblock);
      tlvStr += buildTlvWithLength("05", HexUtil.toHex(HexUtil.toBytes("" + (char) keypad)));
      tlvStr += buildTlvWithLength("06", builder.toString());
      builder.setLength(0);
      tlvStr += buildTlvWithLength("07", !canSkip ? "00" : "01");
      tlvStr += buildTlvWithLength("08", HexUtil.toHex(HexUtil.toBytes("" + (char) pinBlockFormat)));
      tlvStr += buildTlvWithLength("09", plainData);
      tlvStr += buildTlvWithLength("0A", String.format("%02X", encType));

      byte[] data = HexUtil.fromHex(tlvStr);
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E,
            (char) 0x21, sequence, data,
            '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30
            && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte cmdByte1 = receiveRes[1];
         byte cmdByte2 = receiveRes[2];
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (cmdByte1 == 0x1D && cmdByte2 == 0x08) {
            if (idByte1 == 0x30
                  && idByte2 == 0x30) {
               resultMap.put("0000", "0007");
            } else {
               resultMap.put("0000", "0001");
            }
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes == null) {
               resultMap.put("0000", "0001");
               return resultMap;
            }
            Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 2);
            if (tlvMap == null) {
               resultMap.put("0000", "0001");
               return resultMap;
            }
            resultMap.putAll(tlvMap);
            return resultMap;
         } else if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         } else if (idByte1 == 0x30 && idByte2 == 0x38) {
            resultMap.put("0000", "0006");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private Map<String, String> setTime(byte[] time) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "setTime...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(time)));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1A, (char) 0x21, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> updateFirmwareDown(boolean needResponse, int offset, byte[] firmware) {
      HexUtil.logInfo(TAG, "updateFirmwareDown...needResponse = true, offset = " + offset);
      Map<String, String> resultMap = new HashMap<>();
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", "01") + buildTlvWithLength("02", String.format("%08x", offset))
            + buildTlvWithLength("03", HexUtil.toHex(firmware)));
      advanceFrameSeq();
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xE1, (char) 0xEB, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x40) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         resultMap.put("0000", "0001");
         return resultMap;
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> getESignatureData(int start, int length) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getESignatureData...");
      advanceFrameSeq();
      byte[] startBytes = {(byte) (start >> 8), (byte) start};
      byte[] lengthBytes = {(byte) (length >> 8), (byte) length};
      String startHex = HexUtil.toHex(startBytes);
      String lengthHex = HexUtil.toHex(lengthBytes);
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", startHex) + buildTlvWithLength("02", lengthHex));
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x95, (char) 0x02, sequence, data, '\u0003');
      LogUtil.logBytes(lastFrame, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes != null) {
               Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 2);
               if (tlvMap != null) {
                  resultMap.putAll(tlvMap);
                  return resultMap;
               }
            }
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x38) {
            resultMap.put("0000", "0006");
            return resultMap;
         }
         resultMap.put("0000", "0001");
         return resultMap;
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private boolean sendDisplayInfo(Boolean show, int type, String amount, String text) {
      HexUtil.logInfo(TAG, "sendDisplayInfo...");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex((type == 2 ? buildTlvWithLength("01", "00") : type == 4 ? buildTlvWithLength("01", "01") : "")
            + (!show ? buildTlvWithLength("02", "00") : buildTlvWithLength("02", "01"))
            + (amount != null && amount.length() > 0 ? buildTlvWithLength("03", HexUtil.toBcd(amount)) : buildTlvWithLength("03", ""))
            + (text != null && text.length() > 0 ? buildTlvWithLength("04", HexUtil.toHex(HexUtil.toBytes(text))) : buildTlvWithLength("04", "")));
      LogUtil.logBytes(sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x09, sequence, data, '\u0003'), 0),
            LogUtil.newBuilder("receiveRes::"), TAG);
      return true;
   }

   public final Map<String, String> dealPbocStandTrans(int transType, String txAmt, String otAmt, int transTypeCase) {
      HexUtil.logInfo(TAG, "dealPBOCStandTrans..." + "tradeType::" + transType + "::money::" + txAmt + "\tTransTypeCase:" + transTypeCase);
      Map<String, String> resultMap = new HashMap<String, String>();
      String dateString = dateFormat.format(new Date());
      String timeString = timeFormat.format(new Date());
      String tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
      String money = "000000000000";
      String tradeType;
      String cashBack;
      if (transTypeCase == 1) {// 交易处理方式1
         if (transType != 4) {
            if (transType == 2) {
               money = HexUtil.toBcd(txAmt);
               cashBack = HexUtil.toBcd(otAmt);
               HexUtil.logInfo(TAG, "dealPBOCStandTrans...v2::" + money);
               tradeType = "01";
            } else if (transType == 3) {
               money = HexUtil.toBcd(txAmt);
               cashBack = HexUtil.toBcd(otAmt);
               tradeType = "20";
            } else {
               tradeType = "";
               tagList = "";
               cashBack = "000000000000";
               money = "";
            }
         } else {
            tradeType = "31";
            cashBack = "000000000000";
         }
      } else {// 交易处理方式 2
         tradeType = String.format("%02d", transType);
         HexUtil.logInfo(TAG, "transType 02 TAG 9C:" + tradeType);
         if (transType == 0 || transType == 1 || transType == 9 || transType == 20) {
            money = HexUtil.toBcd(txAmt);
            cashBack = HexUtil.toBcd(otAmt);
         } else if (transType != 30) {
            cashBack = "000000000000";
            money = "";
         } else {
            cashBack = "000000000000";
         }
      }
      String tlvStr = (dateString != null && !"".equals(dateString) ? buildTlvWithLength("9A", dateString) : "")
            + (timeString != null && !"".equals(timeString) ? buildTlvWithLength("9F21", timeString) : "")
            + (money != null && !"".equals(money) ? buildTlvWithLength("9F02", money) : "")
            + (cashBack != null && !"".equals(cashBack) ? buildTlvWithLength("9F03", cashBack) : "")
            + (tradeType != null && !"".equals(tradeType) ? buildTlvWithLength("9C", tradeType) : "")
            + buildTlvWithLength("DF7C", "01") + buildTlvWithLength("DF70", "00")
            + buildTlvWithLength("DF71", "06") + buildTlvWithLength("DF72", "01") + buildTlvWithLength("DF73", "00")
            + ("".equals(tagList) ? "" : buildTlvWithLength("DF35", tagList));
      HexUtil.logInfo(TAG, "tlvStr::" + tlvStr);
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", tlvStr));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x05, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }

      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            int tlvLength = receiveRes.length - 6;
            byte[] tlvData = new byte[tlvLength];
            System.arraycopy(receiveRes, 6, tlvData, 0, tlvLength);
            ArrayList<TlvNode> tlvNodes = HexUtil.parseNodes(tlvData);
            if (tlvNodes == null) {
               resultMap.put("0000", "0001");
               return resultMap;
            }
            String innerTlv = tlvNodes.get(0).value;
            if (innerTlv != null && !"".equals(innerTlv)) {
               Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(HexUtil.fromHex(innerTlv)), 2);
               if (tlvMap != null && tlvMap.size() > 1) {
                  String tag5A = tlvMap.get("5A") == null ? "" : tlvMap.get("5A").substring(0, 6);
                  String tag82 = tlvMap.get("82") == null ? "" : tlvMap.get("82");
                  String tag84 = tlvMap.get("84") == null ? "" : tlvMap.get("84");
                  String tag95 = tlvMap.get("95") == null ? "" : tlvMap.get("95");
                  String tag9A = tlvMap.get("9A") == null ? "" : tlvMap.get("9A");
                  String tag9C = tlvMap.get("9C") == null ? "" : tlvMap.get("9C");
                  String tag5F2A = tlvMap.get("5F2A") == null ? "" : tlvMap.get("5F2A");
                  String tag9F02 = tlvMap.get("9F02") == null ? "" : tlvMap.get("9F02");
                  String tag9F03 = tlvMap.get("9F03") == null ? "" : tlvMap.get("9F03");
                  String tag9F10 = tlvMap.get("9F10") == null ? "" : tlvMap.get("9F10");
                  String tag9F1A = tlvMap.get("9F1A") == null ? "" : tlvMap.get("9F1A");
                  String tag9F26 = tlvMap.get("9F26") == null ? "" : tlvMap.get("9F26");
                  String tag9F27 = tlvMap.get("9F27") == null ? "" : tlvMap.get("9F27");
                  String tag9F33 = tlvMap.get("9F33") == null ? "" : tlvMap.get("9F33");
                  String tag9F34 = tlvMap.get("9F34") == null ? "" : tlvMap.get("9F34");
                  String tag9F36 = tlvMap.get("9F36") == null ? "" : tlvMap.get("9F36");
                  String tag9F37 = tlvMap.get("9F37") == null ? "" : tlvMap.get("9F37");
                  String tag9F35 = tlvMap.get("9F35") == null ? "" : tlvMap.get("9F35");
                  String tag9F41 = tlvMap.get("9F41") == null ? "" : tlvMap.get("9F41");
                  String tag5F24 = tlvMap.get("5F24") == null ? "" : tlvMap.get("5F24");
                  String tag9F06 = tlvMap.get("9F06") == null ? "" : tlvMap.get("9F06");
                  String tag9F07 = tlvMap.get("9F07") == null ? "" : tlvMap.get("9F07");
                  // 没有42时取卡号前6位
                  String tag42 = tlvMap.get("42") != null && !"".equals(tlvMap.get("42")) ? tlvMap.get("42") : tag5A;
                  String tag9F08 = tlvMap.get("9F08") == null ? "" : tlvMap.get("9F08");
                  String tag9F09 = tlvMap.get("9F09") == null ? "" : tlvMap.get("9F09");
                  String tag9F1E = "9F1E083132333435363738";

                  String tag55 = buildTlv("9F33", tag9F33) + buildTlv("95", tag95)
                        + buildTlv("9F1A", tag9F1A) + buildTlv("9A", tag9A)
                        + buildTlv("9F37", tag9F37) + buildTlv("82", tag82)
                        + buildTlv("9F36", tag9F36) + buildTlv("9F26", tag9F26)
                        + buildTlv("9F10", tag9F10) + buildTlv("9C", tag9C)
                        + buildTlv("9F02", tag9F02) + buildTlv("5F2A", tag5F2A)
                        + buildTlv("9F03", tag9F03) + buildTlv("9F34", tag9F34)
                        + buildTlv("9F27", tag9F27) + buildTlv("84", tag84)
                        + buildTlv("9F35", tag9F35) + buildTlv("9F41", tag9F41)
                        + buildTlv("9F06", tag9F06) + buildTlv("9F07", tag9F07)
                        + buildTlv("42", tag42) + buildTlv("9F08", tag9F08)
                        + buildTlv("9F09", tag9F09) + tag9F1E;
                  tlvMap.put("55", tag55);
                  tlvMap.put("5F24", tag5F24);
                  resultMap.putAll(tlvMap);
                  return resultMap;
               }
               if (tlvMap != null && tlvMap.containsKey("DF75")) {
                  return tlvMap;
               }
               resultMap.put("0000", "0001");
               return resultMap;
            }
            resultMap.put("0000", "0001");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         if ((idByte1 == 0x30 && idByte2 == 0x32)
               || (idByte1 == 0x30 && idByte2 == 0x36)) {
            resultMap.put("0000", "0003");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   private static String buildTlv(String tag, String value) {
      int len = value.length();
      return tag + HexUtil.toHex(HexUtil.toBytes("" + (char) (len / 2))) + value;
   }

   public final boolean cancelTransOnlySend() {
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex("00");
      byte[] frame = FrameBuilder.build('A', 'F', '/', (char) 0x1D, (char) 0x08, sequence, data, '\u0003');
      lastFrame = frame;
      if (frame != null) {
         LogUtil.logBytes(frame, LogUtil.newBuilder("sendOrder_onlySend::endBytes::"), TAG);
      } else {
         HexUtil.logDetail(TAG, "sendBytes is null...");
      }
      reader.connected = reader.link.connected;
      int sendCount;
      if (reader.connected && frame != null) {
         LogUtil.logBytes(frame, LogUtil.newBuilder("orderStr::"), "ConnectDevice");
         sendCount = reader.link.write(frame, 30);
         LogUtil.logValue("l::", sendCount, "ConnectDevice");
         if (sendCount != frame.length) {
            sendCount = 0;
         }
      } else {
         sendCount = 0;
      }
      LogUtil.logValue("cancleTrans_onlySend::sendCount::", sendCount, TAG);
      return sendCount > 0;
   }

   private byte[] sendAndReceive(byte[] sendBytes, int timeout) {
      if (timeout <= 0) {
         timeout = 30;
      }
      if (sendBytes != null) {
         LogUtil.logBytes(sendBytes, LogUtil.newBuilder("sendBytes::"), TAG);
      } else {
         HexUtil.logDetail(TAG, "sendBytes is null...");
      }
      byte[] revBytes = reader.transmit(sendBytes, timeout);
      if (revBytes == null) {
         return null;
      }
      // 超时 3007 直接返回
      if (revBytes.length == 2 && revBytes[0] == 0x30 && revBytes[1] == 0x37) {
         return revBytes;
      }
      LogUtil.logBytes(revBytes, LogUtil.newBuilder("revBytes::"), TAG);
      byte[] result = unpackFrame(revBytes);
      LogUtil.logBytes(result, LogUtil.newBuilder("verifyReVXXX return::"), TAG);
      return result;
   }

   public final Map<String, String> setBdKey(int keyIndex, String kbdk, String ksn) {
      HexUtil.logInfo(TAG, "setBDKey() - keyIndex: " + keyIndex + ", KSN: " + ksn);
      Map<String, String> resultMap = new HashMap<>();
      advanceFrameSeq();
      if (keyIndex < minKeyIndex || keyIndex > maxKeyIndex) {
         HexUtil.logInfo(TAG, "setBDKey() - Invalid keyIndex");
         resultMap.put("0000", "-9000");
         return resultMap;
      }

      if (kbdk == null || kbdk.length() != 32 || !kbdk.matches("[0-9A-Fa-f]+")) {
         HexUtil.logInfo(TAG, "setBDKey() - Invalid KBDK format");
         resultMap.put("0000", "-9001");
         return resultMap;
      }

      if (ksn == null || ksn.length() != 20 || !ksn.matches("[0-9A-Fa-f]+")) {
         HexUtil.logInfo(TAG, "setBDKey() - Invalid KSN format");
         resultMap.put("0000", "-9001");
         return resultMap;
      }

      try {
         // Construct TLV data in the specified order
         String tlvData = buildTlvWithLength("01", String.format("%02X", keyIndex)) +
               buildTlvWithLength("02", kbdk) +
               buildTlvWithLength("03", ksn) +
               buildTlvWithLength("04", "01");

         byte[] data = HexUtil.fromHex(tlvData);
         lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xD2, (char) 0x00, sequence, data, '\u0003');

         byte[] receiveRes = sendAndReceive(lastFrame, 0);
         HexUtil.logInfo(TAG, "setBDKey() - receiveRes: " + HexUtil.toHex(receiveRes));

         if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
         }

         if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }

         if (receiveRes.length > 5) {
            byte idByte1 = receiveRes[4];
            byte idByte2 = receiveRes[5];

            if (idByte1 == 0x30 && idByte2 == 0x30) {
               resultMap.put("0000", "0000");
               return resultMap;
            } else if (idByte1 == 0x30 && idByte2 == 0x37) {
               resultMap.put("0000", "0002");
               return resultMap;
            }
         }

         resultMap.put("0000", "0001");
         return resultMap;

      } catch (Exception e) {
         HexUtil.logInfo(TAG, "setBDKey() - Exception: " + e.getMessage());
         resultMap.put("0000", "0001");
         return resultMap;
      }
   }

   public final boolean dukptIncreaseKsn(int keyIndex) {
      LogUtil.logValue("enter dukptIncreasesKSN ... keyIndex=", keyIndex, TAG);

      // 验证 keyIndex 范围
      if (keyIndex < minKeyIndex || keyIndex > maxKeyIndex) {
         HexUtil.logInfo(TAG, "dukptIncreasesKSN() - Invalid keyIndex");
         return false;
      }
      advanceFrameSeq();

      String indexData = String.format("%02X", keyIndex);
      String tlvData = buildTlvWithLength("01", indexData);

      byte[] sendBytes = FrameBuilder.build('A', 'F', '/', (char) 0xD2, (char) 0x04, sequence, HexUtil.fromHex(tlvData), '\u0003');
      LogUtil.logBytes(sendBytes, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(sendBytes, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);

      if (receiveRes == null) {
         HexUtil.logInfo(TAG, "Error: Null response");
         return false;
      }
      //timeout 3007
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         HexUtil.logInfo(TAG, "Error: Timeout");
         return false;
      }
      //success
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         // 特定 ID = 3030
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            HexUtil.logInfo(TAG, "KSN incremented successfully");
            return true;
         }else if (idByte1 == 0x30 && idByte2 == 0x37) {
            HexUtil.logInfo(TAG, "Error: Timeout");
            return false;
         }
      }
      // 默认返回 false
      HexUtil.logInfo(TAG, "Error: Unknown response");
      return false;
   }

   public final int dukptSetKsn(int keyIndex, String plainKSN) {
      HexUtil.logInfo(TAG, "enter dukptSetKSN ... keyIndex=" + keyIndex + ", plainKSN=" + plainKSN);

      if (keyIndex < minKeyIndex || keyIndex > maxKeyIndex) {
         HexUtil.logInfo(TAG, "dukptSetKSN() - Invalid keyIndex");
         return -1; // Invalid key index error
      }

      if (plainKSN == null || plainKSN.length() != 20) {
         HexUtil.logInfo(TAG, "dukptSetKSN() - Invalid plainKSN (must be 10 bytes)");
         return -2; // Invalid KSN error
      }

      advanceFrameSeq();

      String indexData = String.format("%02X", keyIndex);
      String tlvData = buildTlvWithLength("01", indexData) + buildTlvWithLength("02", plainKSN);

      byte[] sendBytes = FrameBuilder.build('A', 'F', '/', (char) 0xD2, (char) 0x05, sequence, HexUtil.fromHex(tlvData), '\u0003');
      LogUtil.logBytes(sendBytes, LogUtil.newBuilder("sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(sendBytes, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);

      if (receiveRes == null) {
         HexUtil.logInfo(TAG, "Error: Null response");
         return -3; // Null response error
      }
      // timeout 3007
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         HexUtil.logInfo(TAG, "Error: Timeout");
         return -4; // Timeout error
      }

      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         // success
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            HexUtil.logInfo(TAG, "KSN 配置成功");
            return 0; // Success
         } else if (idByte1 == 0x30 && idByte2 == 0x37) {
            HexUtil.logInfo(TAG, "Error: Timeout");
            return -5; // Timeout error
         }
      }
      HexUtil.logInfo(TAG, "Error: Unknown response");
      return -6; // Unknown response error
   }

   public final Map<String, String> getKeyKcv(int keyIndex, int keyType) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "getKeyKCV...");
      boolean normalKey = keyIndex >= 0 && keyIndex <= 9;
      boolean dukptKey = keyIndex >= minKeyIndex && keyIndex <= maxKeyIndex;
      if (!normalKey && !dukptKey) {
         HexUtil.logDetail(TAG, "getKeyKCV: invalid keyIndex=" + keyIndex + " (valid: 0-9 or 11-15)");
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (normalKey) {
         if (keyType >= 0 && keyType <= 3) {
            try {
               advanceFrameSeq();
               byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(new byte[]{(byte) keyIndex}))
                     + buildTlvWithLength("02", HexUtil.toHex(new byte[]{(byte) keyType})));
               lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x27, sequence, data, '\u0003');
               HexUtil.logInfo(TAG, "sendMsg::" + HexUtil.toHex(lastFrame));
               byte[] receiveRes = sendAndReceive(lastFrame, 0);
               HexUtil.logInfo(TAG, "receiveRes::" + HexUtil.toHex(receiveRes));
               if (receiveRes == null) {
                  resultMap.put("0000", "0001");
                  return resultMap;
               }
               if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
                  resultMap.put("0000", "0002");
                  return resultMap;
               }
               if (receiveRes.length > 5) {
                  byte idByte1 = receiveRes[4];
                  byte idByte2 = receiveRes[5];
                  if (idByte1 == 0x30 && idByte2 == 0x30) {
                     resultMap.put("0000", "0000");
                     int l = receiveRes.length - 6;
                     byte[] tlv = new byte[l];
                     System.arraycopy(receiveRes, 6, tlv, 0, l);
                     Map<String, String> tlvMap = HexUtil.parseTlv(HexUtil.parseNodes(tlv), 2);
                     if (tlvMap != null && !tlvMap.isEmpty()) {
                        String kcv;
                        if (tlvMap.containsKey("10")) {
                           kcv = tlvMap.get("10");
                        } else if (tlvMap.containsKey("01")) {
                           kcv = tlvMap.get("01");
                        } else {
                           kcv = null;
                        }
                        if (kcv != null && kcv.length() != 0) {
                           String cleanKcv = kcv.replace("FF", "").replace("ff", "").toUpperCase();
                           resultMap.put("INDEX", String.valueOf(keyIndex));
                           resultMap.put("TYPE", String.valueOf(keyType));
                           resultMap.put("KCV", cleanKcv);
                           return resultMap;
                        }
                        HexUtil.logDetail(TAG, "getKeyKCV: KCV not found in TLV (tag 10/01)");
                        resultMap.put("0000", "0001");
                        return resultMap;
                     }
                     resultMap.put("0000", "0001");
                     return resultMap;
                  }
                  if (idByte1 == 0x30 && idByte2 == 0x37) {
                     resultMap.put("0000", "0002");
                     return resultMap;
                  }
               }
               resultMap.put("0000", "0001");
               return resultMap;
            } catch (Exception e) {
               HexUtil.logDetail(TAG, "getKeyKCV exception: " + e.getMessage());
               resultMap.put("0000", "0001");
               return resultMap;
            }
         }
         HexUtil.logDetail(TAG, "getKeyKCV: invalid keyType=" + keyType + " (valid: 0-TMK,1-TPK,2-MACKET,3-TCK)");
         resultMap.put("0000", "0001");
         return resultMap;
      }
      HexUtil.logDetail(TAG, "getKeyKCV: keyIndex " + keyIndex + " is DUKPT, 'type' parameter is invalid");
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> dealPbocStandTransTwo(int tradeType, String str) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "dealPBOCStandTrans_Two...");

      // 如果 str 為 null 或空字串，設為空字串
      if (str == null || str.equals("")) {
         str = "";
      }

      byte[] frame;
      // 處理交易
      if (tradeType == 1 || str.compareTo("") == 0) {
         frame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x06, sequence, null, '\u0003');
         lastFrame = frame;
      } else {
         HexUtil.logInfo(TAG, "tlvStr::" + str);
         byte[] tlvBytes = HexUtil.fromHex(str);
         String mifareCardDataString = "";
         String fiscalCardDataString = "";
         String value71 = "";
         String value72 = "";
         String value91 = "";

         // 解析 TLV 數據
         if (tlvBytes != null) {
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlvBytes);
            if (nodes == null) {
               resultMap.put("0000", "0001"); // 解析 TLV 失敗
               return resultMap;
            }
            Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 2);
            mifareCardDataString = tlvMap.get("8A");
            if (mifareCardDataString == null || "".equals(mifareCardDataString)) {
               mifareCardDataString = "";
            }
            fiscalCardDataString = tlvMap.get("89");
            if (fiscalCardDataString == null || "".equals(fiscalCardDataString)) {
               fiscalCardDataString = "";
            }
            value71 = tlvMap.get("71");
            if (value71 == null || "".equals(value71)) {
               value71 = "";
            }
            value72 = tlvMap.get("72");
            if (value72 == null || "".equals(value72)) {
               value72 = "";
            }
            value91 = tlvMap.get("91");
            if (value91 == null || "".equals(value91)) {
               value91 = "";
            }
         }

         // 結果未使用
         if (!"".equals(mifareCardDataString)) {
            buildTlvWithLength("8A", mifareCardDataString);
         }
         if (!"".equals(fiscalCardDataString)) {
            buildTlvWithLength("89", fiscalCardDataString);
         }
         if (!"".equals(value71)) {
            buildTlvWithLength("71", value71);
         }
         if (!"".equals(value72)) {
            buildTlvWithLength("72", value72);
         }
         if (!"".equals(value91)) {
            buildTlvWithLength("91", value91);
         }
         byte[] data = HexUtil.fromHex(buildTlvWithLength("01", str));

         // 構建幀並發送
         frame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x06, sequence, data, '\u0003');
         lastFrame = frame;
      }

      // 發送指令並接收結果
      byte[] receiveRes = sendAndReceive(frame, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);

      if (receiveRes == null) {
         resultMap.put("0000", "0001"); // 沒有接收結果
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002"); // 命令超時
         return resultMap;
      }

      // 處理回應數據
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000"); // 成功標記
            int dataLength = receiveRes.length - 6;
            byte[] tlv = new byte[dataLength];
            System.arraycopy(receiveRes, 6, tlv, 0, dataLength);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes == null) {
               resultMap.put("0000", "0001"); // 沒有接收結果
               return resultMap;
            }
            HexUtil.parseTlv(nodes, 2);
            String innerTlv = nodes.get(0).value;
            if (innerTlv != null && !"".equals(innerTlv)) {
               ArrayList<TlvNode> innerNodes = HexUtil.parseNodes(HexUtil.fromHex(innerTlv));
               if (innerNodes == null) {
                  resultMap.put("0000", "0001"); // 沒有接收結果
                  return resultMap;
               }
               resultMap.putAll(HexUtil.parseTlv(innerNodes, 2));
               return resultMap;
            }
            resultMap.put("0000", "0001"); // 沒有接收結果
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002"); // 命令超時
            return resultMap;
         }
      }
      resultMap.put("0000", "0001"); // 沒有接收結果
      return resultMap;
   }

   private Map<String, String> reversalTrans(int type) {
      Map<String, String> resultMap = LogUtil.beginOperation(TAG, "reversalTrans...");
      String hex = Integer.toHexString(type);
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", hex.length() == 1 ? "0" + hex : hex));
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1C, (char) 0x09, sequence, data, '\u0003'), 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            if (type == 0) {
               return resultMap;
            }
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes == null) {
               resultMap.put("0000", "0001");
               return resultMap;
            }
            String value = nodes.get(0).value;
            if (value != null && !"".equals(value)) {
               resultMap.putAll(HexUtil.parseTlv(HexUtil.parseNodes(HexUtil.fromHex(value)), 1));
               return resultMap;
            }
            resultMap.put("0000", "0001");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final boolean cancelTrans() {
      HexUtil.logInfo(TAG, "cancleTrans()");
      advanceFrameSeq();
      byte[] data = HexUtil.fromHex("00");
      byte[] receiveRes = sendAndReceive(lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1D, (char) 0x08, sequence, data, '\u0003'), 10);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);
      return checkResponse(receiveRes, (char) 0x1D, (char) 0x08);
   }

   public final void setPendingOrders(List<String> orders) {
      this.pendingOrders = orders;
   }

   public static String buildTlvWithLength(String tag, String value) {
      int len = value.length();
      if(len<=254){
         return tag+HexUtil.toHex(HexUtil.toBytes(""+(char)(len/2)))+value;
      }else{
         if(256<=len && len <=510){
            return tag+"81"+HexUtil.toHex(HexUtil.toBytes(""+(char)(len/2)))+value;
         }else{
            len = len / 2;
            return tag + "82" + HexUtil.toHex(HexUtil.toBytes("" + (char) (len >> 8)))+ HexUtil.toHex(HexUtil.toBytes("" + (char) (len - ((len >> 8) << 8))))+value;
         }
      }
   }

   private static boolean checkResponse(byte[] payload, char cmd1, char cmd2) {
      if (payload == null || payload.length < 6)
         return false;
      HexUtil.logInfo(TAG, "id::" + HexUtil.toHex(new byte[] { payload[1], payload[2] }));
      char c1 = (char) (payload[1] & 0xff);
      char c2 = (char) (payload[2] & 0xff);
      if (c1 != cmd1 || c2 != cmd2)
         return false;
      HexUtil.logInfo(TAG, "id::" + HexUtil.toHex(new byte[] { payload[4], payload[5] }));
      char s1 = (char) (payload[4] & 0xff);
      char s2 = (char) (payload[5] & 0xff);
      if (s1 != 0x30 || s2 != 0x30)
         return false;
      return true;
   }

   public final Map<String, String> loadDeviceParam(int paramType, int index, String param, int total) {
      HexUtil.logDetail(TAG, "loadDeviceParam...");
      Map<String, String> resultMap = new HashMap<>();
      advanceFrameSeq();
      StringBuffer buffer = new StringBuffer();
      String typeStr = String.format("%02d", paramType);
      String packFlag = "01";
      String tlv01 = buildTlvWithLength("01", typeStr);
      String tlv02 = buildTlvWithLength("02", param);
      String tlv03 = buildTlvWithLength("03",
            new SimpleDateFormat(HexUtil.DATE_PATTERN).format(new Date())
            + new SimpleDateFormat(HexUtil.TIME_PATTERN).format(new Date()));
      buffer.append(tlv01);
      buffer.append(tlv02);
      buffer.append(tlv03);
      if (paramType != 1 && paramType != 2) {
         buffer.append(buildTlvWithLength("04", "02"));
      } else {
         // 00:首包 01:中间包 02:末包
         int next = index + 1;
         if (index == 0) {
            if (next != total) {
               packFlag = "00";
            } else {
               packFlag = "02";
            }
         } else if (next == total) {
            packFlag = "02";
         }
         buffer.append(buildTlvWithLength("04", packFlag));
      }
      byte[] data = HexUtil.fromHex(buffer.toString());
      lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0x1E, (char) 0x28, sequence, data, '\u0003');
      HexUtil.logDetail(TAG, "emvSendMsg::" + HexUtil.toHex(lastFrame));
      byte[] receiveRes = sendAndReceive(lastFrame, 0);
      HexUtil.logDetail(TAG, "emvReceiveRes::" + HexUtil.toHex(receiveRes));
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            resultMap.put("0000", "0000");
            return resultMap;
         }
         if (idByte1 == 0x30 && idByte2 == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }
         resultMap.put("0000", HexUtil.toHex(new byte[]{idByte1, idByte2}));
         return resultMap;
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public final Map<String, String> dukptSetIpekey(int keyIndex, String ipek, String ksn) {
      HexUtil.logInfo(TAG, "dukptSetIPEKey() - keyIndex: " + keyIndex + ", KSN: " + ksn);
      Map<String, String> resultMap = new HashMap<>();
      advanceFrameSeq();
      if (keyIndex < minKeyIndex || keyIndex > maxKeyIndex) {
         HexUtil.logInfo(TAG, "dukptSetIPEKey() - Invalid keyIndex");
         resultMap.put("0000", "-9000");
         return resultMap;
      }

      if (ipek == null || ipek.length() != 32 || !ipek.matches("[0-9A-Fa-f]+")) {
         HexUtil.logInfo(TAG, "dukptSetIPEKey() - Invalid IPEK format");
         resultMap.put("0000", "-9001");
         return resultMap;
      }

      if (ksn == null || ksn.length() != 20 || !ksn.matches("[0-9A-Fa-f]+")) {
         HexUtil.logInfo(TAG, "dukptSetIPEKey() - Invalid KSN format");
         resultMap.put("0000", "-9001");
         return resultMap;
      }

      try {
         String tlvData = buildTlvWithLength("01", String.format("%02X", keyIndex)) +
               buildTlvWithLength("02", ipek) +
               buildTlvWithLength("03", ksn) +
               buildTlvWithLength("04", "02");
         byte[] data = HexUtil.fromHex(tlvData);
         lastFrame = FrameBuilder.build('A', 'F', '/', (char) 0xD2, (char) 0x07, sequence, data, '\u0003');
         byte[] receiveRes = sendAndReceive(lastFrame, 0);
         HexUtil.logInfo(TAG, "dukptSetIPEKey() - receiveRes: " + HexUtil.toHex(receiveRes));

         if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
         }

         if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
            resultMap.put("0000", "0002");
            return resultMap;
         }

         if (receiveRes.length > 5) {
            byte idByte1 = receiveRes[4];
            byte idByte2 = receiveRes[5];

            if (idByte1 == 0x30 && idByte2 == 0x30) {
               resultMap.put("0000", "0000");
               return resultMap;
            } else if (idByte1 == 0x30 && idByte2 == 0x37) {
               resultMap.put("0000", "0002");
               return resultMap;
            }
         }

         resultMap.put("0000", "0001");
         return resultMap;

      } catch (Exception e) {
         HexUtil.logInfo(TAG, "dukptSetIPEKey() - Exception: " + e.getMessage());
         resultMap.put("0000", "0001");
         return resultMap;
      }
   }

   public final String dukptEncDec(int keyIndex, int keyType, String data, String iv, int mode, int offset) {
      HexUtil.logInfo(TAG, "enter dukptEncDec ... keyIndex=" + keyIndex + ", keyType=" + keyType);

      if (keyIndex < minKeyIndex || keyIndex > maxKeyIndex) {
         HexUtil.logInfo(TAG, "dukptEncDec() - Invalid keyIndex");
         return null; // Invalid key index error
      }

      if (offset < 0 || offset > 8) {
         HexUtil.logInfo(TAG, "dukptEncDec() - Invalid keyOffset");
         return null; // Invalid key offset error
      }

      String ivTlv;
      if (mode != 33 && mode != 32 && mode != 129 && mode != 128) {
         ivTlv = "";
      } else {
         if (TextUtils.isEmpty(iv) || (iv.length() != 16)) {
            HexUtil.logInfo(TAG, "Invalid IV length. IV should be 8 bytes. Using default IV.");
            return null; // Invalid IV length error
         }
         ivTlv = iv;
      }

      // Construct TLV data in the specified order
      String tlvData = buildTlvWithLength("01", String.format("%02X", keyIndex)) +
            buildTlvWithLength("02", String.format("%02X", keyType)) +
            buildTlvWithLength("03", data) +
            buildTlvWithLength("04", ivTlv) +
            buildTlvWithLength("05", String.format("%02X", mode))+
            buildTlvWithLength("06", String.format("%02X", offset));

      byte[] sendBytes = FrameBuilder.build('A', 'F', '/', (char) 0xD2, (char) 0x03, sequence, HexUtil.fromHex(tlvData), '\u0003');
      LogUtil.logBytes(sendBytes, LogUtil.newBuilder("sendMsg::"), TAG);

      byte[] receiveRes = sendAndReceive(sendBytes, 0);

      if(receiveRes == null){
         HexUtil.logInfo(TAG, "Error: Null response");
         return null;
      }

      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("receiveRes::"), TAG);

      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         HexUtil.logInfo(TAG, "Error: Timeout");
         return null;
      }

      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];

         if (idByte1 == 0x30 && idByte2 == 0x30) {
            Map<String, String> resultMap = HexUtil.parseMap(receiveRes);
            if (resultMap != null && resultMap.containsKey("01")) {
               return resultMap.get("01");
            }
         } else if (idByte1 == 0x30 && idByte2 == 0x37) {
            HexUtil.logInfo(TAG, "Error: Timeout");
            return null;
         }

      }

      HexUtil.logInfo(TAG, "Error: Unknown response");
      return null;
   }

   public final Map<String, String> changePinBlock(int timeout, int pinType, int[] pinKey, int encType, DUKPTConfig config) {
      HexUtil.logInfo(TAG, "changePinBlock... timeout=" + timeout + ", PinType=" + pinType);
      Map<String, String> resultMap = new HashMap<>();
      advanceFrameSeq();
      StringBuilder builder = new StringBuilder();
      for (int key : pinKey) {
         String temp = Integer.toHexString(key);
         if (temp.length() == 1) {
            temp = "0" + temp;
         } else if (temp.length() > 2) {
            temp = temp.substring(temp.length() - 2);
         }
         builder.append(temp);
      }
      byte[] data = HexUtil.fromHex(buildTlvWithLength("01", HexUtil.toHex(HexUtil.toBytes("" + (char) timeout)))
            + buildTlvWithLength("02", HexUtil.toHex(HexUtil.toBytes("" + (char) pinType)))
            + buildTlvWithLength("03", builder.toString())
            + buildTlvWithLength("04", String.format("%02X", encType == 0 ? 1 : 2)));
      byte[] sendBytes = FrameBuilder.build('A', 'F', '/', (char) 0xD2, (char) 0x06, sequence, data, '\u0003');
      LogUtil.logBytes(sendBytes, LogUtil.newBuilder("changePinBlock sendMsg::"), TAG);
      byte[] receiveRes = sendAndReceive(sendBytes, 0);
      LogUtil.logBytes(receiveRes, LogUtil.newBuilder("changePinBlock receiveRes::"), TAG);
      if (receiveRes == null) {
         resultMap.put("0000", "0001");
         return resultMap;
      }
      if (receiveRes.length == 2 && receiveRes[0] == 0x30 && receiveRes[1] == 0x37) {
         resultMap.put("0000", "0002");
         return resultMap;
      }
      if (receiveRes.length > 5) {
         byte idByte1 = receiveRes[4];
         byte idByte2 = receiveRes[5];
         if (idByte1 == 0x30 && idByte2 == 0x30) {
            int l = receiveRes.length - 6;
            byte[] tlv = new byte[l];
            System.arraycopy(receiveRes, 6, tlv, 0, l);
            ArrayList<TlvNode> nodes = HexUtil.parseNodes(tlv);
            if (nodes != null) {
               Map<String, String> tlvMap = HexUtil.parseTlv(nodes, 2);
               if (tlvMap != null) {
                  resultMap.putAll(tlvMap);
                  if (encType == 1) {
                     // 用 DUKPT 再加密 PIN 块
                     String pinBlock = resultMap.get("01");
                     String encResult = dukptEncDec(config.keyIndex, config.keyType, pinBlock, config.iv, config.mode, config.keyOffset);
                     Log.e(TAG, "dukptEncResult: " + encResult);
                     if (!TextUtils.isEmpty(encResult)) {
                        resultMap.put("0000", "0000");
                        resultMap.put("01", encResult);
                        return resultMap;
                     }
                     Log.e(TAG, "dukptEncDec ERROR---->: ");
                     resultMap.put("0000", "0001");
                     return resultMap;
                  }
                  resultMap.put("0000", "0000");
                  return resultMap;
               }
            }
         } else if (idByte1 == 0x30 && idByte2 == 0x38) {
            resultMap.put("0000", "0006");
            return resultMap;
         }
      }
      resultMap.put("0000", "0001");
      return resultMap;
   }

   public static boolean isBle(BlueManager manager) {
      return false;
   }

   private static void doNothing() {}

   private static byte[] emptyFrame() {
      return null;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
