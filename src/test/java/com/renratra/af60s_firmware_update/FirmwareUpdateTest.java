/*
 * Runs MainActivity's scan, connect, firmware-flash and reconnect flow against PinPad, which
 * answers request frames on an RFCOMM socket from its own thread. Each test starts Bluetooth on
 * the shadow adapter, starts a fresh Behind, and destroys its activity afterwards. The helpers
 * build on each other: scan announces pads and lets the ten-second scan end, selectAndConnect
 * picks the first listed pad, and firstImageThenReboot goes on to flash the first image and reboot
 * the pad. Checks on pad state poll plainly, while checks on the screen run the main looper until
 * the status text matches.
 */
package com.renratra.af60s_firmware_update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenrebex.pos.library.inter.CAFSwipeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.security.MessageDigest;

import standin.PinPad;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String PAD = "00:11:22:33:44:55";
    private static final String OTHER = "00:11:22:33:44:66";
    /**
     * PinPad gets its remote devices from this same default adapter, so the shadow settings here
     * apply to the pads.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Behind app;

    @Before
    public void start() {
        // Set before start so every test begins with Bluetooth on; the first test turns it off to
        // check the message.
        shadowOf(adapter).setEnabled(true);
        app = new Behind().start();
    }

    @After
    public void destroy() {
        // The last test shows what this teardown does: discovery stops, the SDK disconnects and no
        // receivers stay registered, so broadcasts from the next test reach only its own activity.
        app.controller.destroy();
    }

    private void scan(PinPad... pads) {
        app.call("startInitialScan");
        for (PinPad pad : pads) {
            pad.announce();
        }
        // Ten seconds of looper time lets the scan run to its end, when discovery stops and the
        // count is shown.
        Behind.idleFor(10);
    }

    private void selectAndConnect(PinPad pad) {
        scan(pad);
        ((ListView) app.view(R.id.deviceListView)).performItemClick(null, 0, 0);
        app.call("connectSelectedDevice");
    }

    private static PinPad listening(boolean bonded) throws Exception {
        PinPad pad = new PinPad(PAD, "MPOS-A", bonded);
        // The server thread must be running before the connect so that the next RFCOMM connection
        // is accepted.
        pad.listen();
        return pad;
    }

    private void waitUntilConnected() {
        Behind.waitFor(() -> app.status().startsWith("DEVICE CONNECTED"));
    }

    /** Scans, connects and flashes the first image; the pad reboots and the reconnect scan starts. */
    private void firstImageThenReboot(PinPad pad) throws Exception {
        selectAndConnect(pad);
        waitUntilConnected();
        app.call("startFirmwareUpdate");
        Behind.waitFor(() -> app.status().startsWith("Firmware 1 SUCCESS"));
        pad.reboot();
        // The reboot broadcasts ACL_DISCONNECTED, and the status turns to Device disconnected once
        // the main looper handles it.
        Behind.waitFor(() -> app.status().equals("Device disconnected."));
        // After these 30 seconds the reconnect scan for the same address is running, as the second
        // test below shows.
        Behind.idleFor(30);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 × 10 ms, about ten seconds, without running the looper; this suits
        // state the pad's thread writes.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private byte[] asset(String constant) throws Exception {
        // constant names a MainActivity field, read by reflection, that holds the asset path of
        // the image.
        try (InputStream in = app.activity.getAssets().open(app.get(constant))) {
            return in.readAllBytes();
        }
    }

    private static byte[] sha256(byte[] image) throws Exception {
        // Compared with the hash the pad kept from the firmware command's step 02.
        return MessageDigest.getInstance("SHA-256").digest(image);
    }

    private int progress(int id) {
        return ((ProgressBar) app.view(id)).getProgress();
    }

    @Test
    public void aScanListsThePadsItFindsAndCountsThemAtItsEnd() {
        shadowOf(adapter).setEnabled(false);
        app.call("startInitialScan");
        assertEquals("Please enable Bluetooth", app.status());

        shadowOf(adapter).setEnabled(true);
        app.call("startInitialScan");
        // The test sends DISCOVERY_STARTED itself; once the looper handles it, the status reads
        // Scanning...
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scanning...", app.status());
        PinPad first = new PinPad(PAD, "MPOS-A", true);
        first.announce();
        new PinPad("00:11:22:33:44:77", "PRINTER", true).announce();
        new PinPad(OTHER, "MPOS-B", true).announce();
        first.announce();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = app.view(R.id.deviceListView);
        // Four announcements yield two rows: the repeat of MPOS-A and the device named PRINTER are
        // not listed. Each row is the name, a newline, then the address.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("MPOS-A\n" + PAD, list.getAdapter().getItem(0));
        assertEquals("MPOS-B\n" + OTHER, list.getAdapter().getItem(1));
        assertTrue(adapter.isDiscovering());

        Behind.idleFor(10);
        assertFalse(adapter.isDiscovering());
        assertEquals("2 device(s) found", app.status());
        assertTrue(app.view(R.id.btnConnect).isEnabled());

        // A scan with no announcements ends with this message instead of a count.
        scan();
        assertEquals("No devices found", app.status());
    }

    @Test
    public void aSelectedPadIsConnectedAndTheUpdateCardShown() throws Exception {
        PinPad pad = listening(true);
        scan(pad);
        // Nothing is selected yet, so the connect attempt only shows a toast.
        app.call("connectSelectedDevice");
        assertEquals("Select a device first", ShadowToast.getTextOfLatestToast());

        ((ListView) app.view(R.id.deviceListView)).performItemClick(null, 0, 0);
        assertEquals("Selected:\nMPOS-A\n" + PAD + "\nClick on Connect Device Button", app.text(R.id.txtDevice));
        app.call("connectSelectedDevice");
        waitUntilConnected();
        assertEquals("✓ Connected\nMPOS-A\n" + PAD, app.text(R.id.txtDevice));
        // On connect the device card hides and the update card shows.
        assertEquals(View.GONE, app.view(R.id.deviceCard).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.updateCard).getVisibility());
        assertTrue(app.view(R.id.btnUpdate).isEnabled());
    }

    @Test
    public void aPadThatRefusesTheLinkLetsTheUserConnectAgain() throws Exception {
        PinPad pad = new PinPad(PAD, "MPOS-A", true);
        pad.refuseConnections();
        selectAndConnect(pad);
        // With the next connection refused, Connect stays enabled for another try and Update stays
        // disabled.
        Behind.waitFor(() -> app.status().equals("DEVICE CONNECTION FAILED"));
        assertTrue(app.view(R.id.btnConnect).isEnabled());
        assertFalse(app.view(R.id.btnUpdate).isEnabled());
    }

    @Test
    public void anUnpairedPadIsPairedFirstThenConnected() throws Exception {
        PinPad pad = listening(false);
        selectAndConnect(pad);
        // PinPad allows a bond, so the connect attempt leaves the pad bonded, yet the SDK stays
        // unconnected until the bond broadcasts arrive.
        assertEquals(BluetoothDevice.BOND_BONDED, pad.device.getBondState());
        assertFalse(app.<CAFSwipeController>get("controller").isConnected());

        // Sends BONDING and then BONDED, after which the connection goes ahead.
        pad.finishPairing();
        waitUntilConnected();
        assertTrue(app.<CAFSwipeController>get("controller").isConnected());
    }

    @Test
    public void bothImagesReachThePadAcrossItsReboot() throws Exception {
        PinPad pad = listening(true);
        selectAndConnect(pad);
        waitUntilConnected();

        app.call("startFirmwareUpdate");
        // The hash is the last step of image 1, so here the pad has all of the image while the
        // progress updates still wait in the looper.
        await(() -> pad.firmwareHash != null);
        while (progress(R.id.progressFirmware1) == 0) {
            // Running one task at a time stops at the first progress update, which shows 25%.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(25, progress(R.id.progressFirmware1));
        assertEquals("25%", app.text(R.id.txtFirmware1Progress));
        // The overall bar is half of the image-1 figure: 25 / 2 is 12 in integer division.
        assertEquals("Overall Progress: 12%", app.text(R.id.txtProgress));
        Behind.waitFor(() -> app.status().startsWith("Firmware 1 SUCCESS"));
        byte[] image1 = asset("FIRMWARE_1");
        assertArrayEquals(image1, pad.firmware);
        assertEquals(image1.length, pad.firmwareSize);
        // Byte 10 is the value of the first TLV, the step: 0x00 starts the image and 0x02 sends
        // its hash.
        assertEquals(0x00, pad.frames.get(0)[10]);
        assertEquals(0x02, pad.frames.get(pad.frames.size() - 1)[10]);
        assertArrayEquals(sha256(image1), pad.firmwareHash);
        assertEquals(100, progress(R.id.progressFirmware1));
        // One image of two done gives 50 overall.
        assertEquals(50, progress(R.id.progressBar));

        pad.reboot();
        Behind.waitFor(() -> app.status().equals("Device disconnected."));
        Behind.idleFor(30);
        assertEquals("30 seconds completed.\nScanning for same device...", app.status());
        // A different address found during the reconnect scan does not end the run; the app keeps
        // waiting for PAD.
        new PinPad(OTHER, "MPOS-B", true).announce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Original device not found.\nWaiting for:\n" + PAD, app.status());
        pad.announce();
        Behind.waitFor(() -> app.status().startsWith("Device reconnected."));
        assertEquals("✓ Connected\nMPOS-A\n" + PAD, app.text(R.id.txtDevice));

        // One more second of looper time after the reconnect lets the second image go out.
        Behind.idleFor(1);
        Behind.waitFor(() -> app.status().startsWith("UPDATE COMPLETED"));
        byte[] image2 = asset("FIRMWARE_2");
        assertArrayEquals(image2, pad.firmware);
        assertArrayEquals(sha256(image2), pad.firmwareHash);
        assertEquals(100, progress(R.id.progressFirmware2));
        assertEquals(100, progress(R.id.progressBar));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Firmware Update Completed", shadowOf(dialog).getTitle());
        assertTrue(app.view(R.id.btnScan).isEnabled());
        // At the end only Scan stays enabled, so a new run starts from a scan.
        assertFalse(app.view(R.id.btnConnect).isEnabled());
        assertFalse(app.view(R.id.btnUpdate).isEnabled());
    }

    @Test
    public void aRunEndsWhenTheRebootedPadIsNotFoundOrRefusesTheReconnect() throws Exception {
        PinPad pad = listening(true);
        // Round one: no device is announced in the second 30 seconds, so the run fails with Same
        // device not found.
        firstImageThenReboot(pad);
        Behind.idleFor(30);
        assertEquals("UPDATE FAILED\nSame device not found", app.status());
        assertTrue(app.view(R.id.btnScan).isEnabled());

        // Round two reuses the pad, which reboot() left listening, and announces only another
        // address.
        firstImageThenReboot(pad);
        new PinPad(OTHER, "MPOS-B", true).announce();
        Behind.idleFor(30);
        assertEquals("UPDATE FAILED\nOriginal device not found", app.status());

        // Round three: the pad is found but refuses the new link.
        firstImageThenReboot(pad);
        pad.refuseConnections();
        pad.announce();
        Behind.waitFor(() -> app.status().startsWith("UPDATE FAILED"));
        assertEquals("UPDATE FAILED\nReconnect failed", app.status());
        assertTrue(app.view(R.id.btnScan).isEnabled());
    }

    @Test
    public void aPadThatRejectsAFirmwareCommandFailsTheUpdate() throws Exception {
        PinPad pad = listening(true);
        // Every firmware frame is answered with status 05 instead of 00; the app reports it as SDK
        // Error: 1.
        pad.reply(0xE1EB, "05", "");
        selectAndConnect(pad);
        waitUntilConnected();

        app.call("startFirmwareUpdate");
        Behind.waitFor(() -> app.status().startsWith("UPDATE FAILED"));
        assertEquals("UPDATE FAILED\nSDK Error: 1", app.status());
        assertTrue(app.view(R.id.btnScan).isEnabled());
    }

    @Test
    public void updateWithoutAConnectionSendsNothing() throws Exception {
        PinPad pad = listening(true);
        scan(pad);
        ((ListView) app.view(R.id.deviceListView)).performItemClick(null, 0, 0);

        app.call("startFirmwareUpdate");
        assertEquals("Device is not connected", ShadowToast.getTextOfLatestToast());
        // With no connection, the pad received no frames at all.
        assertTrue(pad.frames.isEmpty());
    }

    @Test
    public void destroyingTheActivityReleasesTheSdkForTheNextOne() throws Exception {
        PinPad pad = listening(true);
        selectAndConnect(pad);
        waitUntilConnected();
        // A scan is started so that discovery is running when the activity is destroyed.
        app.call("startInitialScan");
        CAFSwipeController sdk = app.get("controller");

        app.controller.destroy();
        assertFalse(adapter.isDiscovering());
        assertFalse(sdk.isConnected());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

        // A second activity with a new SDK controller finds the pad, so the first one released
        // what it held.
        app = new Behind().start();
        scan(pad);
        assertEquals("1 device(s) found", app.status());
    }
}
