/*
 * Checks MainActivity's start-up: the expiry dialog its onCreate shows and, after Behind.start
 * runs the rest of the setup, the initial screen and the Bluetooth permission request. There is no
 * @Before: each test builds its own Behind, choosing whether to call start, and the @After
 * destroys it.
 */
package com.renratra.af60s_firmware_update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Behind app;

    @After
    public void destroy() {
        app.controller.destroy();
    }

    @Test
    public void theExpiredAppShowsADialogThatOnlyOkCloses() {
        // No start() call here: the activity stops at the expiry dialog and initViews never runs.
        app = new Behind();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application Expired", shadowOf(dialog).getTitle());
        assertEquals("This firmware update application has expired.\n\nPlease contact the Examplesoft for a new version.",
                shadowOf(dialog).getMessage());
        // Not cancelable, so back or an outside touch does not dismiss it; only the OK button
        // closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        // Without initViews the status text stays empty; after start it reads Ready.
        assertEquals("", app.status());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity finishes after OK, and waitFor runs the looper until isFinishing holds.
        Behind.waitFor(app.activity::isFinishing);
    }

    @Test
    public void behindTheCheckTheScreenStartsReady() {
        app = new Behind().start();
        assertEquals("Ready", app.status());
        assertEquals("No device selected", app.text(R.id.txtDevice));
        assertEquals("Version 1.0.0", app.text(R.id.txtVersion));
        assertEquals("Firmware: 0%", app.text(R.id.txtProgress));
        assertTrue(app.view(R.id.btnScan).isEnabled());
        assertFalse(app.view(R.id.btnConnect).isEnabled());
        assertFalse(app.view(R.id.btnUpdate).isEnabled());
        assertEquals(View.GONE, app.view(R.id.updateCard).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.deviceCard).getVisibility());
    }

    @Test
    public void bluetoothPermissionsAreAskedForAndARefusalIsShown() {
        app = new Behind().start();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // Both permissions are asked for together under request code 100.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                request.requestedPermissions);

        // One denial out of the two is enough to show the toast.
        app.activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth permissions are required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedPermissionsAreNotAskedForAgain() {
        // Granted before the activity starts, so start() records no permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        app = new Behind().start();
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
    }
}
