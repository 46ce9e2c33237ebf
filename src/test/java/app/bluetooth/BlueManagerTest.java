/*
 * Drives each BlueManager command against a PinPad that records the frames it receives, checking
 * both the frame a command sends and the map or value it returns. Before each test the adapter is
 * switched on, the pad starts listening and the manager connects; the test then waits on a latch
 * that onDeviceConnected releases. A reply set with pad.reply keeps answering later requests with
 * that command, and a command with no reply set still comes back with result 0000. The last tests
 * check the TLV and frame rules that the commands rest on.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import app.util.HexUtil;

import com.zenrebex.pos.library.inter.AFDevice;
import com.zenrebex.pos.library.inter.BlueStateListener;
import com.zenrebex.pos.library.inter.DUKPTConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.PinPad;

/** BlueManager's device commands against the stand-in pad, then the frame and TLV rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BlueManagerTest {
    /**
     * The KSN is ten bytes and the key sixteen bytes, both as hex.
     */
    private static final String KSN = "FFFF9876543210E00001";
    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * A latch rather than a flag, since onDeviceConnected may come from the connect thread rather
     * than the test's own.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private PinPad pad;
    private BlueManager manager;

    @Before
    public void connect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pad = new PinPad("00:11:22:33:44:55", "MPOS-A", true);
        pad.listen();
        manager = BlueManager.getInstance(RuntimeEnvironment.getApplication(), new BlueStateListener() {
            public void onDeviceScanning() {}

            public void onDeviceListRefresh(List<AFDevice> list) {}

            public void onDeviceScanStopped() {}

            public void onWaitingForDevice() {}

            public void onDeviceConnected() {
                connected.countDown();
            }

            public void onDeviceConnectedFailed() {}

            public void onDeviceDisconnected() {}
        });
        manager.connect(0, "00:11:22:33:44:55", 30);
        // A failed connect only calls onDeviceConnectedFailed, which leaves the latch closed, so
        // this assert fails after ten seconds instead of waiting out the thirty-second connect
        // timeout.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
    }

    @After
    public void destroy() {
        manager.disconnect();
        manager.onDestroy();
    }

    private static String hex(String ascii) {
        // Upper case, to match HexUtil.toHex: "Z" gives 5A.
        return HexFormat.of().withUpperCase().formatHex(ascii.getBytes());
    }

    private static String tlv(String tag, String value) {
        // Short form only, with a length of value.length()/2 bytes: tlv("04", "64") gives 040164.
        // Values longer than 7F bytes need the long form that buildTlvWithLength writes.
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /** The command and the TLV data of the last frame the pad received, as "CMD:DATA" in hex. */
    private String sent() {
        byte[] frame = pad.frames.get(pad.frames.size() - 1);
        // Bytes 5 and 6 hold the command, as FrameBuilder places them; the data runs from byte 8
        // up to the ETX and LRC in the last two bytes, leaving out the start and sequence bytes.
        return HexUtil.toHex(Arrays.copyOfRange(frame, 5, 7)) + ":" + HexUtil.toHex(Arrays.copyOfRange(frame, 8, frame.length - 2));
    }

    @Test
    public void deviceInfoAndSettings() {
        pad.reply(0xF101, "00", tlv("01", hex("MPOS-A") + "FFFF") + tlv("04", "64") + tlv("05", "01") + tlv("06", hex("SN42") + "FF"));
        Map<String, String> info = manager.getDeviceInfo();
        // The request carries tag 01 with seven bytes of decimal digits.
        assertTrue(sent().matches("F101:0107\\d{14}"));
        // The FF bytes after the text are dropped and the rest is read as text, so 01 and 06 come
        // back as names, not hex.
        assertEquals("MPOS-A", info.get("01"));
        assertEquals("SN42", info.get("06"));
        Map<String, String> battery = manager.getBatteryInfo();
        // getBatteryInfo sends F101 with no data and reads the same reply, where 04 and 05 stay
        // hex.
        assertEquals("F101:", sent());
        assertEquals("64", battery.get("04"));
        assertEquals("01", battery.get("05"));

        pad.reply(0xF106, "00", tlv("01", "20261217093000"));
        assertEquals("20261217093000", manager.getDateTime().get("01"));
        assertEquals("0000", manager.setDateTime("20261217093000").get("0000"));
        assertEquals("F105:" + tlv("01", "20261217093000"), sent());
        assertEquals("0000", manager.setBluetoothDeviceName("MPOS-NEW").get("0000"));
        assertEquals("F102:" + tlv("01", hex("MPOS-NEW")), sent());
        pad.reply(0xF103, "03", "");
        // Status 03 gives result 0008 for this command.
        assertEquals("0008", manager.setDeviceTitleName("Shop").get("0000"));
        assertEquals("F103:" + tlv("01", hex("Shop")), sent());
        assertEquals("0000", manager.setDeviceKsn("K1").get("0000"));
        assertEquals("F104:" + tlv("01", hex("K1")), sent());

        pad.reply(0xD102, "00", "AABBCC");
        // D102's data is not read as TLV: the bytes after the status come back whole under
        // LOG_DATA.
        assertEquals("AABBCC", manager.getDeviceLog().get("LOG_DATA"));
        String field = tlv("01", "11") + tlv("02", "3033") + tlv("03", "22") + tlv("04", "33") + tlv("05", "44");
        pad.reply(0x1E07, "00", field);
        // The returned 59 field is the reply's data followed by an empty tag 06, written 0600.
        assertEquals(field + "0600", manager.get59Field().get("59"));
    }

    @Test
    public void cardReadingAndTransactions() {
        pad.reply(0xD121, "00", tlv("5A", "6228480000000001"));
        Map<String, String> swipe = manager.startCSwiper(1, "12.34", "", 20, 2, false, 1, null);
        // The amount "12.34" loses its point and is padded to twelve digits, 000000001234; the 20
        // goes as 14.
        assertTrue(sent().startsWith("D121:" + tlv("01", "01") + tlv("02", "14") + tlv("03", "000000001234")));
        assertEquals("6228480000000001", swipe.get("5A"));
        pad.reply(0xD122, "00", tlv("5A", "6228480000000001"));
        assertEquals("6228480000000001", manager.getCardNumber().get("5A"));
        pad.reply(0x1E02, "00", tlv("01", "AABB"));
        assertEquals("AABB", manager.getEncTrack(new byte[]{0x12, 0x34}, 3).get("01"));
        assertEquals("1E02:" + tlv("01", "1234") + tlv("02", "03"), sent());

        String card = tlv("5A", "6228480000000001") + tlv("9F26", "1122334455667788") + tlv("95", "0000000000");
        pad.reply(0x1C05, "00", tlv("01", card));
        String field55 = manager.dealPbocStandTrans(2, "100", "0", 1).get("55");
        assertTrue(sent().startsWith("1C05:01"));
        // Tags missing from the reply, such as 9F33 and 9F10, are written with zero length; tag 42
        // takes the first six digits of the PAN, 622848.
        assertTrue(field55.startsWith("9F3300" + tlv("95", "0000000000")));
        assertTrue(field55.contains(tlv("9F26", "1122334455667788") + tlv("9F10", "")));
        assertTrue(field55.endsWith(tlv("42", "622848") + "9F0800" + "9F0900" + "9F1E083132333435363738"));
        pad.reply(0x1C08, "00", tlv("01", card));
        assertTrue(manager.dealRfCardTrans(2, "100", "0", 1).get("55").contains(tlv("9F26", "1122334455667788")));
        pad.reply(0x1C06, "00", tlv("01", tlv("8A", "3030")));
        // The TLV inside tag 01 is unpacked, so 8A is read straight from the map.
        assertEquals("3030", manager.dealPbocStandTransTwo(1, null).get("8A"));
        assertEquals("1C06:", sent());

        assertTrue(manager.cancelTrans());
        assertEquals("1D08:00", sent());
        int before = pad.frames.size();
        // cancelTransOnlySend returns without waiting for the frame, so the pad's frame count is
        // polled for up to five seconds before the check.
        assertTrue(manager.cancelTransOnlySend());
        long deadline = System.currentTimeMillis() + 5000;
        while (pad.frames.size() == before && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertEquals("1D08:00", sent());
    }

    @Test
    public void pinBlocks() {
        pad.reply(0x1E0B, "00", tlv("01", "1122334455667788"));
        assertEquals("1122334455667788", manager.getPinBlock(30).get("01"));
        // The 30 goes as 1E.
        assertEquals("1E0B:" + tlv("01", "1E"), sent());
        pad.reply(0x1E21, "00", tlv("01", "99"));
        assertEquals("99", manager.getPinBlockWithFormat(4, 12, 0, "1234", new int[]{1, 5, 6}, true, 1, "AB", 2).get("01"));
        // The amount "1234" is padded to the twelve digits of an amount field under tag 04.
        assertEquals("1E21:" + tlv("01", "04") + tlv("02", "00") + tlv("03", "00") + tlv("04", "000000001234")
                + tlv("05", "01") + tlv("06", "0506") + tlv("07", "01") + tlv("08", "01") + tlv("09", "AB") + tlv("0A", "02"), sent());
        pad.reply(0x1A21, "00", tlv("01", "77"));
        assertEquals("77", manager.getEncryptedPinBlock(new byte[]{0x12}, 1).get("01"));
        assertEquals("1A21:" + tlv("01", "12") + tlv("02", "01"), sent());

        pad.reply(0xD206, "00", tlv("01", "1111111111111111"));
        pad.reply(0xD203, "00", tlv("01", "2222222222222222"));
        // D206 gives the block that D203 then works on under key index 11, sent as 0B; the D203
        // frame carries the D206 block under 03, followed by an empty 04.
        Map<String, String> changed = manager.changePinBlock(30, 0, new int[]{1, 2}, 1, new DUKPTConfig(11, 1, null, 0, 0));
        assertEquals("0000", changed.get("0000"));
        assertEquals("2222222222222222", changed.get("01"));
        assertEquals("D203:" + tlv("01", "0B") + tlv("02", "01") + tlv("03", "1111111111111111") + "0400"
                + tlv("05", "00") + tlv("06", "00"), sent());
        // With key index 10 the result is 0001 and the D206 block comes back unchanged.
        changed = manager.changePinBlock(30, 0, new int[]{1, 2}, 1, new DUKPTConfig(10, 1, null, 0, 0));
        assertEquals("0001", changed.get("0000"));
        assertEquals("1111111111111111", changed.get("01"));
    }

    @Test
    public void keysAndMac() {
        assertTrue(manager.loadKey(2, HexUtil.fromHex(KEY), 1));
        // The first argument, 2, is sent last under 03, and the last argument, 1, under 02.
        assertEquals("1E03:" + tlv("01", KEY) + tlv("02", "01") + tlv("03", "02"), sent());
        assertTrue(manager.loadKeys(3, new byte[]{1}, new byte[]{2}, new byte[]{3}, 4));
        // In the same way, the first argument, 3, goes last under 05.
        assertEquals("1E04:" + tlv("01", "01") + tlv("02", "02") + tlv("03", "03") + tlv("04", "04") + tlv("05", "03"), sent());
        assertEquals("0000", manager.keyInitialization(KEY).get("0000"));
        assertEquals("1C10:" + tlv("01", KEY), sent());

        pad.reply(0x1E27, "00", tlv("10", "A1B2C3FF"));
        Map<String, String> kcv = manager.getKeyKcv(1, 0);
        assertEquals("1E27:" + tlv("01", "01") + tlv("02", "00"), sent());
        // Only the first three bytes of tag 10 are kept as the KCV: A1B2C3FF gives A1B2C3.
        assertEquals("A1B2C3", kcv.get("KCV"));
        int sentBefore = pad.frames.size();
        // Both calls are refused with 0001 before any frame is sent, as the unchanged frame count
        // below shows.
        assertEquals("0001", manager.getKeyKcv(10, 0).get("0000"));
        assertEquals("0001", manager.getKeyKcv(1, 4).get("0000"));
        assertEquals(sentBefore, pad.frames.size());

        pad.reply(0x1E05, "00", tlv("01", "CAFEBABE"));
        assertEquals("CAFEBABE", manager.calcMac(new byte[]{0x31, 0x32}, true, 5).get("01"));
        // True sends the character Z, 5A, under 02; false sends a backslash, 5C.
        assertEquals("1E05:" + tlv("01", "3132") + tlv("02", hex("Z")) + tlv("03", "05"), sent());
        manager.calcMac(new byte[]{0x31, 0x32}, false, 5);
        assertEquals("1E05:" + tlv("01", "3132") + tlv("02", hex("\\")) + tlv("03", "05"), sent());
    }

    @Test
    public void dukptKeys() {
        assertEquals("0000", manager.setBdKey(11, KEY, KSN).get("0000"));
        // Tag 04 is 01 for setBdKey and 02 for dukptSetIpekey.
        assertEquals("D200:" + tlv("01", "0B") + tlv("02", KEY) + tlv("03", KSN) + tlv("04", "01"), sent());
        assertEquals("0000", manager.dukptSetIpekey(12, KEY, KSN).get("0000"));
        assertEquals("D207:" + tlv("01", "0C") + tlv("02", KEY) + tlv("03", KSN) + tlv("04", "02"), sent());
        int sentBefore = pad.frames.size();
        // Bad input is refused without a frame: -9000 for key indexes 10 and 16, and -9001 for the
        // key "XYZ" and the one-byte KSN "12".
        assertEquals("-9000", manager.setBdKey(10, KEY, KSN).get("0000"));
        assertEquals("-9001", manager.setBdKey(11, "XYZ", KSN).get("0000"));
        assertEquals("-9000", manager.dukptSetIpekey(16, KEY, KSN).get("0000"));
        assertEquals("-9001", manager.dukptSetIpekey(11, KEY, "12").get("0000"));
        assertEquals(sentBefore, pad.frames.size());

        // With no reply set, status 00 means the key exists; status 01 from D202 means it doesn't.
        assertTrue(manager.dukptKeyExist(11));
        pad.reply(0xD202, "01", "");
        assertFalse(manager.dukptKeyExist(11));
        pad.reply(0xD201, "00", tlv("01", KSN));
        assertEquals(KSN, manager.getCurrentKsn(11));
        assertTrue(manager.dukptIncreaseKsn(11));
        assertEquals("D204:" + tlv("01", "0B"), sent());
        // dukptSetKsn returns 0 rather than a map.
        assertEquals(0, manager.dukptSetKsn(11, KSN));
        assertEquals("D205:" + tlv("01", "0B") + tlv("02", KSN), sent());
        pad.reply(0xD203, "00", tlv("01", "ABCDEF0123456789"));
        assertEquals("ABCDEF0123456789", manager.dukptEncDec(11, 1, "1122334455667788", "0000000000000000", 32, 0));
        // The 32 goes as 20 under 05.
        assertEquals("D203:" + tlv("01", "0B") + tlv("02", "01") + tlv("03", "1122334455667788")
                + tlv("04", "0000000000000000") + tlv("05", "20") + tlv("06", "00"), sent());
    }

    @Test
    public void emvParameters() {
        pad.reply(0x1C02, "00", tlv("01", "00"));
        assertEquals("0000", manager.setEmvTlvData("9F0206000000000100").get("0000"));
        assertEquals("1C02:" + tlv("01", "9F0206000000000100"), sent());
        pad.reply(0x1C01, "00", tlv("01", "9F0206000000000100"));
        assertEquals("9F0206000000000100", manager.getEmvTlvDataList("9F02").get("01"));
        pad.reply(0x1E25, "00", tlv("01", "00"));
        assertEquals("0000", manager.updateAid("A000000333010101").get("0000"));
        assertEquals("1E25:" + tlv("01", "A000000333010101"), sent());
        pad.reply(0x1E26, "00", tlv("01", "00"));
        assertEquals("0000", manager.deleteAllAid().get("0000"));
        assertEquals("1E26:" + tlv("01", "00"), sent());

        assertEquals("0000", manager.loadDeviceParam(1, 0, "AABB", 2).get("0000"));
        // Tag 03 holds six bytes of decimal digits, hence the pattern; tag 04 is 00 when the
        // second argument is 0.
        assertTrue(sent().matches("1E28:" + tlv("01", "01") + tlv("02", "AABB") + "0306\\d{12}" + tlv("04", "00")));
        pad.reply(0x1E28, "05", "");
        // Status 05 comes back as its two characters in hex, 3035, not as a mapped code; with
        // second argument 1, tag 04 takes the last argument, 2.
        assertEquals("3035", manager.loadDeviceParam(1, 1, "AABB", 2).get("0000"));
        assertTrue(sent().endsWith(tlv("04", "02")));
        assertTrue(manager.sendTagData(new byte[]{(byte) 0x9F, 0x02}, 3));
        assertEquals("1C11:" + tlv("01", "9F02") + tlv("02", "03"), sent());
        assertEquals("0000", manager.sendIndexCommand(5).get("0000"));
        assertEquals("1E10:" + tlv("01", "05"), sent());
        pad.reply(0x1E10, "05", "");
        // Here the same status 05 gives 0001.
        assertEquals("0001", manager.sendIndexCommand(5).get("0000"));
    }

    @Test
    public void qrCodeAndSignature() {
        pad.reply(0xF100, "00", tlv("01", "01"));
        assertEquals("0000", manager.generateQrCode(30, "ORDER").get("0000"));
        StringBuilder order = new StringBuilder("ORDER");
        while (order.length() < 137) {
            order.append(' ');
        }
        // ORDER is padded with spaces to 137 characters; 137 is 89 hex, above 7F, so the length
        // takes the long form 81 89, which tlv() can't build.
        assertEquals("F100:0181" + "89" + hex(order.toString()) + tlv("02", "1E"), sent());
        pad.reply(0x9501, "00", tlv("01", "0400"));
        assertEquals("0400", manager.getESignatureLength(5, null).get("01"));
        assertEquals("9501:" + tlv("01", "05"), sent());
        pad.reply(0x9502, "00", tlv("01", "FFEE"));
        assertEquals("FFEE", manager.getESignatureData(0x100, 0x200).get("01"));
        // 0x100 and 0x200 go as two bytes each.
        assertEquals("9502:" + tlv("01", "0100") + tlv("02", "0200"), sent());
    }

    @Test
    public void tlvLengthsInTheirThreeFormsAreBuiltAndParsed() {
        // 7F, C8 and 12C bytes cover the one-byte, 81 and 82 length forms.
        for (int bytes : new int[]{0x7F, 0xC8, 0x12C}) {
            String value = "AB".repeat(bytes);
            String built = BlueManager.buildTlvWithLength("01", value);
            String length = bytes < 0x80 ? "7F" : bytes < 0x100 ? "81C8" : "82012C";
            assertEquals("01" + length + value, built);
            List<TlvNode> nodes = HexUtil.parseNodes(HexUtil.fromHex(built));
            assertEquals(1, nodes.size());
            assertEquals(value, nodes.get(0).value);
        }
        // The length says five bytes but only two follow, so parsing gives null.
        assertNull(HexUtil.parseNodes(HexUtil.fromHex("0105AABB")));
        // 83 is neither a short length nor 81 or 82, so parsing gives null.
        assertNull(HexUtil.parseNodes(HexUtil.fromHex("0183000001AA")));
    }

    @Test
    public void twoByteEmvTagsTakeTheirSecondByte() {
        // The low five bits of 9F, 5F and DF are all 1F, so those tags take a second byte; 9A's
        // are 1A, so 9A is a one-byte tag followed by its length, 03.
        Map<String, String> map = HexUtil.parseTlv(HexUtil.parseNodes(HexUtil.fromHex(
                "9F0206000000000100" + "5F2A020156" + "DF750101" + "9A03261217")), 2);
        assertEquals("000000000100", map.get("9F02"));
        assertEquals("0156", map.get("5F2A"));
        assertEquals("01", map.get("DF75"));
        assertEquals("261217", map.get("9A"));
    }

    @Test
    public void aReplyWithABadLrcOrCutShortFails() {
        pad.change(0xF106, frame -> {
            // Flipping the low bit of the last byte breaks the LRC, which gives 0001.
            frame[frame.length - 1] ^= 0x01;
            return frame;
        });
        assertEquals("0001", manager.getDateTime().get("0000"));
        // Three bytes short, the frame never completes, so readFrame hands over the partial bytes
        // when time runs out, and these also give 0001 rather than the timeout code.
        pad.change(0x9501, frame -> Arrays.copyOf(frame, frame.length - 3));
        assertEquals("0001", manager.getESignatureLength(1, null).get("0000"));
    }

    @Test
    public void noReplyInTimeOrStatus07IsATimeout() {
        // With nothing sent back, readFrame returns null and CardReader turns that into status 07;
        // both that and a real 07 give 0002.
        pad.change(0x9501, frame -> new byte[0]);
        assertEquals("0002", manager.getESignatureLength(1, null).get("0000"));
        pad.reply(0xF106, "07", "");
        assertEquals("0002", manager.getDateTime().get("0000"));
    }
}
