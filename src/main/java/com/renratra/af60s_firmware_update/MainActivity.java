/*
 * Drives a two-stage firmware update of a Bluetooth PIN pad through the SDK controller: the user
 * scans, picks a device whose name starts with MPOS, connects and starts the update. The first
 * bundled image is copied from the assets to the cache and flashed. On success the activity waits
 * for the device to drop the link, waits 30 more seconds, rescans, reconnects only to the same MAC
 * address and flashes the second image. Control passes between the click handlers and the SDK
 * listener callbacks, which branch on the shared fields firmwareStep, updateRunning,
 * waitingForReboot and reconnectStarted. SDK progress drives one bar per image and an overall bar
 * that covers 0–50 for the first image and 50–100 for the second. Every SDK error or failed step
 * goes through updateFailed, which resets the flags and re-enables buttons.
 */
package com.renratra.af60s_firmware_update;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrebex.pos.library.inter.AFCardType;
import com.zenrebex.pos.library.inter.AFDevice;
import com.zenrebex.pos.library.inter.AFSwipeControllerListener;
import com.zenrebex.pos.library.inter.CAFSwipeController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the SDK listener, so every controller call answers through the overridden
 * callbacks below. Each callback that touches views posts its work with runOnUiThread, so views
 * and the shared run flags are changed only on the UI thread.
 */
public class MainActivity extends AppCompatActivity implements AFSwipeControllerListener {

    /**
     * Log tag used for every status line written by setStatus and for the image paths.
     */
    private static final String TAG = "FirmwareUpdate";

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult;
     * results for any other code are ignored there.
     */
    private static final int REQUEST_BLUETOOTH = 100;

    /**
     * Passed as the timeout argument of every connectDevice call, for both the first connect and
     * the reconnect before the second image.
     */
    private static final long CONNECTION_TIMEOUT = 30;

    /**
     * Passed unchanged as the first argument of connectDevice; the first connect and the reconnect
     * use the same value.
     */
    private static final int CONNECTION_TYPE = 0;

    /**
     * Asset name of the image flashed first. The code sends the second image only after this one
     * reports success and the device has dropped and rebuilt the link.
     */
    private static final String FIRMWARE_1 = "AF60S_Evolute_AW_20251223_1740_sign_EVO.bin";

    /**
     * Asset name of the second image, copied to the cache under the same name just before it is
     * sent.
     */
    private static final String FIRMWARE_2 = "AF60S_Evolute_AW_20251107_1014_sign_evo.bin";

    /**
     * Together these give the last day the app runs; isAppExpired treats all of that day, up to
     * 23:59:59 local time, as still valid.
     */
    private static final int EXPIRY_YEAR = 2026;
    /**
     * Calendar month constants are zero-based, so this must stay a Calendar constant and not
     * become a plain month number.
     */
    private static final int EXPIRY_MONTH = Calendar.NOVEMBER;
    private static final int EXPIRY_DAY = 28;

    /**
     * Created in onCreate only when the app has not expired, so it stays null on the expired path;
     * the null checks in startInitialScan, startFirmwareUpdate and onDestroy depend on that.
     */
    private CAFSwipeController controller;

    /**
     * devices and deviceNames are parallel lists: entry i of one matches entry i of the other, so
     * a list-view position picks the device directly. Only onDeviceListRefresh adds to them, and
     * only devices whose name has the MPOS prefix.
     */
    private final ArrayList<AFDevice> devices = new ArrayList<>();
    private final ArrayList<String> deviceNames = new ArrayList<>();

    /**
     * Backed directly by deviceNames, so every change to that list must be followed by
     * notifyDataSetChanged, or the list view shows stale rows.
     */
    private ArrayAdapter<String> adapter;

    private Button btnScan;
    private Button btnConnect;
    private Button btnUpdate;

    private TextView txtVersion;
    private ProgressBar progressFirmware1;
    private ProgressBar progressFirmware2;

    private TextView txtFirmware1Progress;
    private TextView txtFirmware2Progress;

    private LinearLayout deviceCard;
    private LinearLayout updateCard;

    private TextView txtStatus;
    private TextView txtDevice;
    private TextView txtProgress;

    private ProgressBar progressBar;

    private ListView deviceListView;

    /**
     * Set by a list click and then kept as the identity of the device across the reboot: the
     * reconnect scan must match its MAC address. connectAfterFirmware1 replaces it with the newly
     * scanned object for that address.
     */
    private AFDevice selectedDevice;

    /**
     * Created on the thread that builds the activity, so the 30-second reboot wait and the
     * one-second delay before the second image both run on the UI thread; onDestroy removes every
     * pending task.
     */
    private final Handler handler = new Handler();
    /**
     * 0 means idle or scanning, 1 and 2 name the image being flashed, and 3 marks a finished run.
     * The SDK callbacks read it to tell a first scan or connect apart from the reconnect between
     * images.
     */
    private int firmwareStep = 0;
    /**
     * True from the Update click until completion or updateFailed. It blocks a second start and
     * gates the reconnect logic, so a leftover step value of 2 cannot trigger that logic alone.
     */
    private boolean updateRunning = false;
    /**
     * Set only after the first image succeeds, so only the first disconnect after that success
     * starts the 30-second wait; it is cleared as soon as the wait is scheduled.
     */
    private boolean waitingForReboot = false;
    /**
     * Prevents a second connect during the reconnect, because onDeviceListRefresh and
     * onDeviceScanStopped can both call connectAfterFirmware1 for the same scan; it is cleared
     * again when the connect attempt fails.
     */
    private boolean reconnectStarted = false;


    /**
     * Builds a calendar for the end of the expiry day in the device's default time zone and
     * compares the current time with it. The app therefore still runs during that day and stops
     * from the next second on. The milliseconds field keeps its current value, which moves the
     * cut-off only within that last second.
     */
    private boolean isAppExpired() {

        Calendar expiry = Calendar.getInstance();

        expiry.set(
                EXPIRY_YEAR,
                EXPIRY_MONTH,
                EXPIRY_DAY,
                23,
                59,
                59
        );

        Calendar now = Calendar.getInstance();

        return now.after(expiry);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The expiry check runs before initViews and before the controller exists, so on this path
        // no view is bound, no permission is requested and no SDK callback can arrive. The dialog
        // cannot be cancelled, and its OK button closes the activity.
        if (isAppExpired()) {

            new AlertDialog.Builder(this)
                    .setTitle("Application Expired")
                    .setMessage(
                            "This firmware update application has expired.\n\n" +
                                    "Please contact the Examplesoft for a new version."
                    )
                    .setCancelable(false)
                    .setPositiveButton(
                            "OK",
                            (dialog, which) -> finish()
                    )
                    .show();

            return;
        }

        // Keeps the display awake through the long flashing steps and the reboot wait.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        initViews();

        // Permissions are only requested here. The controller is created and the buttons are wired
        // whatever the answer, and a refusal is only reported by a toast in
        // onRequestPermissionsResult.
        requestBluetoothPermissions();

        // The activity is passed as the listener, so all scan, connect and flashing results come
        // back through the callbacks of this class.
        controller = new CAFSwipeController(
                this,
                this
        );

        // Each button only forwards to one method, and all state checks live in those methods.
        btnScan.setOnClickListener(v ->
                startInitialScan()
        );

        btnConnect.setOnClickListener(v ->
                connectSelectedDevice()
        );

        btnUpdate.setOnClickListener(v ->
                startFirmwareUpdate()
        );
    }

    /**
     * Binds every view and puts the screen in its start state: update card hidden, Connect and
     * Update disabled, all bars at 0 of 100. It must run before any setStatus call, because
     * setStatus writes to txtStatus without a null check.
     */
    private void initViews() {

        txtVersion =
                findViewById(R.id.txtVersion);

        txtVersion.setText(
                "Version 1.0.0"
        );

        progressFirmware1 =
                findViewById(R.id.progressFirmware1);

        progressFirmware2 =
                findViewById(R.id.progressFirmware2);

        txtFirmware1Progress =
                findViewById(
                        R.id.txtFirmware1Progress
                );

        txtFirmware2Progress =
                findViewById(
                        R.id.txtFirmware2Progress
                );

        // Every bar uses a 0–100 range, so the clamped percentages from onUpdataFirmwareProcess
        // can be set on them directly.
        progressFirmware1.setMax(100);

        progressFirmware2.setMax(100);

        progressFirmware1.setProgress(0);

        progressFirmware2.setProgress(0);

        txtFirmware1Progress.setText(
                "0%"
        );

        txtFirmware2Progress.setText(
                "Waiting..."
        );

        deviceCard =
                findViewById(
                        R.id.deviceCard
                );

        updateCard =
                findViewById(
                        R.id.updateCard
                );

        // The update card stays hidden until onDeviceConnected shows it in place of the device
        // card.
        updateCard.setVisibility(
                View.GONE
        );

        btnScan =
                findViewById(
                        R.id.btnScan
                );

        btnConnect =
                findViewById(
                        R.id.btnConnect
                );

        btnUpdate =
                findViewById(
                        R.id.btnUpdate
                );

        txtStatus =
                findViewById(
                        R.id.txtStatus
                );

        txtDevice =
                findViewById(
                        R.id.txtDevice
                );

        txtProgress =
                findViewById(
                        R.id.txtProgress
                );

        progressBar =
                findViewById(
                        R.id.progressBar
                );

        deviceListView =
                findViewById(
                        R.id.deviceListView
                );

        adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                deviceNames
        );

        deviceListView.setAdapter(
                adapter
        );

        deviceListView.setOnItemClickListener(
                (parent, view, position, id) -> {

                    // The bounds check covers a click that lands after a refresh has shrunk the
                    // lists. An out-of-range position is ignored and the earlier selection stays.
                    if (
                            position >= 0 &&
                                    position < devices.size()
                    ) {

                        selectedDevice =
                                devices.get(position);

                        String name =
                                selectedDevice
                                        .getDeviceName();

                        String address =
                                selectedDevice
                                        .getAddress();

                        txtDevice.setText(
                                "Selected:\n" +
                                        name +
                                        "\n" +
                                        address +
                                        "\nClick on Connect Device Button"
                        );

                        setStatus(
                                "Device selected.\nPress CONNECT."
                        );
                    }
                }
        );

        // Connect becomes usable only after a scan finds at least one device, and Update only
        // after a connection.
        btnConnect.setEnabled(false);

        btnUpdate.setEnabled(false);

        progressBar.setMax(100);

        progressBar.setProgress(0);

        txtStatus.setText(
                "Ready"
        );

        txtProgress.setText(
                "Firmware: 0%"
        );

        txtDevice.setText(
                "No device selected"
        );
    }

    /**
     * From VERSION_CODES.S on, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions; older
     * versions need fine location for Bluetooth scanning. Both branches use the same request code,
     * and nothing is requested when the permissions are already granted.
     */
    private void requestBluetoothPermissions() {

        if (
                Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.S
        ) {

            boolean scanPermission =
                    ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_SCAN
                    ) ==
                            PackageManager.PERMISSION_GRANTED;

            boolean connectPermission =
                    ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_CONNECT
                    ) ==
                            PackageManager.PERMISSION_GRANTED;

            if (
                    !scanPermission ||
                            !connectPermission
            ) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        },
                        REQUEST_BLUETOOTH
                );
            }

        } else {

            boolean fineLocationPermission =
                    ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) ==
                            PackageManager.PERMISSION_GRANTED;

            if (!fineLocationPermission) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        REQUEST_BLUETOOTH
                );
            }
        }
    }

    /**
     * Starts a new device search. It stops any running scan, empties both lists, forgets the
     * selection, resets the run state and then asks the SDK to scan. Results arrive through
     * onDeviceListRefresh and onDeviceScanStopped.
     */
    private void startInitialScan() {

        if (controller == null) {

            setStatus(
                    "SDK controller not initialized"
            );

            return;
        }

        if (!isBluetoothEnabled()) {

            setStatus(
                    "Please enable Bluetooth"
            );

            Toast.makeText(
                    this,
                    "Please enable Bluetooth",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // The stop is attempted even when no scan is running, and any exception is ignored so that
        // case cannot block the new scan.
        try {

            controller.stopScanDevice();

        } catch (Exception ignored) {
        }

        devices.clear();

        deviceNames.clear();

        adapter.notifyDataSetChanged();

        selectedDevice = null;

        // Resetting firmwareStep to 0 makes the callbacks treat the new results as a first scan
        // and not as the reconnect search between images.
        firmwareStep = 0;

        reconnectStarted = false;

        btnConnect.setEnabled(
                false
        );

        btnUpdate.setEnabled(
                false
        );

        setStatus(
                "Scanning for devices..."
        );

        try {

            // The empty array and the value 10 go to the SDK unchanged; the reconnect scan makes
            // the same call with 30.
            controller.startScanDevice(
                    new String[]{},
                    10
            );

        } catch (Exception e) {

            e.printStackTrace();

            setStatus(
                    "Scan failed: " +
                            e.getMessage()
            );
        }
    }

    /**
     * Starts a connect to the selected device's MAC address; the outcome arrives later in
     * onDeviceConnected or onDeviceConnectedFailed. A null or blank address stops here with only a
     * status message, and Connect stays enabled.
     */
    private void connectSelectedDevice() {

        if (selectedDevice == null) {

            Toast.makeText(
                    this,
                    "Select a device first",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        String address =
                selectedDevice
                        .getAddress();

        if (
                address == null ||
                        address.trim().isEmpty()
        ) {

            setStatus(
                    "Invalid device MAC address"
            );

            return;
        }

        setStatus(
                "Connecting to:\n" +
                        address
        );

        // Disabled while the attempt is pending so repeated presses cannot start several connects.
        // It is enabled again on an exception here or in onDeviceConnectedFailed.
        btnConnect.setEnabled(
                false
        );

        try {

            this.controller
                    .connectDevice(
                            CONNECTION_TYPE,
                            address,
                            CONNECTION_TIMEOUT
                    );

        } catch (Exception e) {

            e.printStackTrace();

            setStatus(
                    "Connection failed:\n" +
                            e.getMessage()
            );

            btnConnect.setEnabled(
                    true
            );
        }
    }

    /**
     * The checks run in order: controller present, device connected, device selected, no run
     * active. The first one that fails returns without changing any state. When all pass, the
     * flags are set for step 1, every button is disabled for the whole run, the bars are reset and
     * the first image is sent.
     */
    private void startFirmwareUpdate() {

        if (controller == null) {

            setStatus(
                    "SDK controller not initialized"
            );

            return;
        }

        if (
                !controller
                        .isConnected()
        ) {

            Toast.makeText(
                    this,
                    "Device is not connected",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        if (selectedDevice == null) {

            Toast.makeText(
                    this,
                    "No device selected",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // A second click while a run is active returns silently, so the flow is never entered
        // twice.
        if (updateRunning) {
            return;
        }

        updateRunning = true;

        waitingForReboot = false;

        reconnectStarted = false;

        // Step 1 must be set before updateFirmware1, because the progress and success callbacks
        // read it to choose which bar to move.
        firmwareStep = 1;

        btnScan.setEnabled(
                false
        );

        btnConnect.setEnabled(
                false
        );

        btnUpdate.setEnabled(
                false
        );

        progressFirmware1.setProgress(
                0
        );

        progressFirmware2.setProgress(
                0
        );

        txtFirmware1Progress.setText(
                "0%"
        );

        txtFirmware2Progress.setText(
                "Waiting..."
        );

        progressBar.setProgress(
                0
        );

        txtProgress.setText(
                "Overall Progress: 0%"
        );

        setStatus(
                "Starting Firmware Update 1..."
        );

        updateFirmware1();
    }

    /**
     * Copies the first image out of the assets and gives its cache path to the SDK. The call only
     * starts the transfer; progress and success come back through onUpdataFirmwareProcess and
     * onUpdataFirmwareSuccess. If the copy or the start fails, the run ends through updateFailed.
     */
    private void updateFirmware1() {

        try {

            String firmwarePath =
                    copyAssetToCache(
                            FIRMWARE_1
                    );

            setStatus(
                    "Updating Firmware 1..."
            );

            Log.d(
                    TAG,
                    "Firmware 1 path: " +
                            firmwarePath
            );

            this.controller
                    .updateFirmware(
                            firmwarePath
                    );

        } catch (Exception e) {

            e.printStackTrace();

            updateFailed(
                    "Firmware 1 error:\n" +
                            e.getMessage()
            );
        }
    }

    /**
     * Called from the delayed task in onDeviceConnected once the device is back. It checks the
     * connection again, marks step 2 and sets the overall bar to 50 before sending the second
     * image, so the next progress value continues from the halfway mark.
     */
    private void updateFirmware2() {

        if (
                controller == null ||
                        !controller.isConnected()
        ) {

            updateFailed(
                    "Device is not connected for Firmware 2"
            );

            return;
        }

        // firmwareStep is already 2 from startFirmware2Reconnection; setting it here again keeps
        // the progress and success callbacks on the step-2 branch whichever path led here.
        firmwareStep = 2;

        progressFirmware1.setProgress(
                100
        );

        txtFirmware1Progress.setText(
                "100% ✓ Completed"
        );

        progressFirmware2.setProgress(
                0
        );

        txtFirmware2Progress.setText(
                "0%"
        );

        progressBar.setProgress(
                50
        );

        txtProgress.setText(
                "Overall Progress: 50%"
        );

        setStatus(
                "Starting Firmware Update 2..."
        );

        try {

            String firmwarePath =
                    copyAssetToCache(
                            FIRMWARE_2
                    );

            Log.d(
                    TAG,
                    "Firmware 2 path: " +
                            firmwarePath
            );

            this.controller
                    .updateFirmware(
                            firmwarePath
                    );

        } catch (Exception e) {

            e.printStackTrace();

            updateFailed(
                    "Firmware 2 error:\n" +
                            e.getMessage()
            );
        }
    }

    // The SDK takes a file path, so the bundled asset is copied into the cache dir first.
    private String copyAssetToCache(
            String fileName
    ) throws Exception {

        // The cache file takes the asset's own name and is overwritten on every call, because
        // FileOutputStream truncates an existing file. A missing asset makes open throw before any
        // file is created.
        InputStream inputStream =
                getAssets().open(
                        fileName
                );

        File outputFile = new File(
                getCacheDir(),
                fileName
        );

        FileOutputStream outputStream =
                new FileOutputStream(
                        outputFile
                );

        // The copy moves 8 KB chunks until read returns -1 at end of stream. For example, when
        // each read fills the buffer, a 20,000-byte image is written as 8192, 8192 and 3616 bytes.
        byte[] buffer =
                new byte[8192];

        int length;

        try {

            while (
                    (length = inputStream.read(
                            buffer
                    )) > 0
            ) {

                outputStream.write(
                        buffer,
                        0,
                        length
                );
            }

            outputStream.flush();

        } finally {

            // Each stream is closed in its own try, so a failure closing the output still lets the
            // input be closed. Close errors are ignored because by then the data has been flushed
            // or the copy has already thrown.
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }

            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }

        // This absolute path is the value that updateFirmware receives.
        return outputFile.getAbsolutePath();
    }

    @Override
    public void onDeviceScanning() {

        // Only the status text changes here; onDeviceListRefresh fills the device list.
        runOnUiThread(() ->
                setStatus(
                        "Scanning..."
                )
        );
    }

    @Override
    public void onDeviceScanStopped() {

        // When the scan ends, an empty list means either that no device exists or, during step 2
        // of a run, that the rebooted device did not come back, which ends the run. A non-empty
        // list during step 2 gets one more matching attempt through connectAfterFirmware1, and
        // reconnectStarted stops it from connecting twice if a refresh already did; without a
        // match the run ends. Outside a run, Connect is enabled for the user.
        runOnUiThread(() -> {

            if (devices.isEmpty()) {

                if (
                        firmwareStep == 2 &&
                                updateRunning
                ) {

                    updateFailed(
                            "Same device not found"
                    );

                } else {

                    setStatus(
                            "No devices found"
                    );
                }

                return;
            }

            if (
                    firmwareStep == 2 &&
                            updateRunning
            ) {

                connectAfterFirmware1();

                if (
                        !reconnectStarted &&
                                updateRunning
                ) {

                    updateFailed(
                            "Original device not found"
                    );
                }

                return;
            }

            setStatus(
                    devices.size() +
                            " device(s) found"
            );

            btnConnect.setEnabled(
                    true
            );
        });
    }

    @Override
    public void onDeviceListRefresh(
            List<AFDevice> list
    ) {

        // Rebuilds both lists from the SDK's list, keeping only non-null devices whose name starts
        // with MPOS; a null list just empties them. For example, devices named MPOS-A, PRINTER and
        // one with a null name leave a single entry, shown as name and address on two lines.
        runOnUiThread(() -> {

            devices.clear();

            deviceNames.clear();

            if (list != null) {

                for (AFDevice device : list) {

                    if (device == null) {
                        continue;
                    }

                    String name =
                            device.getDeviceName();

                    if (
                            name != null &&
                                    name.startsWith(
                                            "MPOS"
                                    )
                    ) {

                        devices.add(
                                device
                        );

                        String address =
                                device.getAddress();

                        deviceNames.add(
                                name +
                                        "\n" +
                                        address
                        );
                    }
                }
            }

            adapter.notifyDataSetChanged();

            // An empty result does not report that no devices were found; onDeviceScanStopped
            // gives that message, and here only the step-2 wait is shown.
            if (devices.isEmpty()) {

                if (
                        firmwareStep == 2 &&
                                updateRunning
                ) {

                    setStatus(
                            "Waiting for original device..."
                    );
                }

                return;
            }

            // During step 2 every refresh tries to match the original MAC address at once, so the
            // reconnect does not have to wait for the scan to stop.
            if (
                    firmwareStep == 2 &&
                            updateRunning
            ) {

                connectAfterFirmware1();

                return;
            }

            setStatus(
                    devices.size() +
                            " device(s) found"
            );

            btnConnect.setEnabled(
                    true
            );
        });
    }

    /**
     * Runs 30 seconds after the device dropped following the first image. It checks that the
     * original MAC address is still known, empties the lists so only devices seen by this new scan
     * count, and starts a scan whose results reach connectAfterFirmware1 through the refresh and
     * scan-stopped callbacks.
     */
    private void startFirmware2Reconnection() {

        firmwareStep = 2;

        reconnectStarted = false;

        if (selectedDevice == null) {

            updateFailed(
                    "Original device information lost"
            );

            return;
        }

        String address =
                selectedDevice
                        .getAddress();

        if (
                address == null ||
                        address.trim().isEmpty()
        ) {

            updateFailed(
                    "Original device MAC address lost"
            );

            return;
        }

        setStatus(
                "30 seconds completed.\n" +
                        "Scanning for same device..."
        );

        // Clearing first matters because connectAfterFirmware1 walks devices, and stale entries
        // from before the reboot must not count as the device having come back.
        devices.clear();

        deviceNames.clear();

        adapter.notifyDataSetChanged();

        try {

            controller.startScanDevice(
                    new String[]{},
                    30
            );

        } catch (Exception e) {

            e.printStackTrace();

            updateFailed(
                    "Unable to start reconnect scan:\n" +
                            e.getMessage()
            );
        }
    }

    // Reconnects only to the device with the same MAC address as the one updated in step 1.
    private void connectAfterFirmware1() {

        // Returns at once when a reconnect is already pending, because the refresh and
        // scan-stopped callbacks can both call this for the same scan.
        if (reconnectStarted) {
            return;
        }

        if (selectedDevice == null) {

            updateFailed(
                    "Original device information lost"
            );

            return;
        }

        String originalAddress =
                selectedDevice
                        .getAddress();

        if (
                originalAddress == null ||
                        originalAddress.trim().isEmpty()
        ) {

            updateFailed(
                    "Original MAC address is empty"
            );

            return;
        }

        for (AFDevice device : devices) {

            if (device == null) {
                continue;
            }

            String address =
                    device.getAddress();

            // The comparison ignores case, so an address reported in lower case still matches one
            // stored in upper case.
            if (
                    address != null &&
                            originalAddress
                                    .equalsIgnoreCase(
                                            address
                                    )
            ) {

                // The newly scanned object replaces the old one, so later displays of name and
                // address use what the SDK reported after the reboot.
                selectedDevice =
                        device;

                reconnectStarted =
                        true;

                setStatus(
                        "Same device found:\n" +
                                address +
                                "\n\n" +
                                "Reconnecting..."
                );

                try {

                    this.controller
                            .connectDevice(
                                    CONNECTION_TYPE,
                                    address,
                                    CONNECTION_TIMEOUT
                            );

                } catch (Exception e) {

                    e.printStackTrace();

                    reconnectStarted =
                            false;

                    updateFailed(
                            "Reconnect failed:\n" +
                                    e.getMessage()
                    );
                }

                return;
            }
        }

        // Reached when the scan saw devices but none with the original address. The run stays
        // active, and a later refresh in the same scan can still match.
        setStatus(
                "Original device not found.\n" +
                        "Waiting for:\n" +
                        originalAddress
        );
    }

    @Override
    public void onDeviceConnected() {

        // Handles both the first connect and the reconnect between images. Both swap the device
        // card for the update card, but only during step 2 of a running update does the code go
        // straight on to the second image without enabling Update.
        runOnUiThread(() -> {

            setStatus(
                    "DEVICE CONNECTED\n" +
                            "Click Start Firmware Update Button to continue"
            );

            if (selectedDevice != null) {

                txtDevice.setText(
                        "✓ Connected\n" +
                                selectedDevice.getDeviceName() +
                                "\n" +
                                selectedDevice.getAddress()
                );
            }

            deviceCard.setVisibility(
                    View.GONE
            );

            updateCard.setVisibility(
                    View.VISIBLE
            );

            if (
                    firmwareStep == 2 &&
                            updateRunning
            ) {

                setStatus(
                        "Device reconnected.\n" +
                                "Starting Firmware 2..."
                );

                // The second image starts after a 1000 ms delay, and the connection is checked
                // again when the delay ends. If the device dropped during that second, the run
                // ends and nothing is sent.
                handler.postDelayed(() -> {

                    if (
                            controller == null ||
                                    !controller.isConnected()
                    ) {

                        updateFailed(
                                "Device disconnected before Firmware 2"
                        );

                        return;
                    }

                    updateFirmware2();

                }, 1000);

                return;
            }

            // Reached on a first connect, and also on a reconnect after a failed run, because
            // updateRunning is false then; either way the user starts the update by hand.
            btnUpdate.setEnabled(
                    true
            );

            Toast.makeText(
                    this,
                    "Device connected",
                    Toast.LENGTH_SHORT
            ).show();
        });
    }

    @Override
    public void onDeviceConnectedFailed() {

        // During step 2 a failed reconnect ends the run: the connect attempt stopped the scan, so
        // no later refresh can try the address again. Outside a run it enables Connect again for a
        // manual retry.
        runOnUiThread(() -> {

            if (
                    firmwareStep == 2 &&
                            updateRunning
            ) {

                updateFailed(
                        "Reconnect failed"
                );

                return;
            }

            setStatus(
                    "DEVICE CONNECTION FAILED"
            );

            btnConnect.setEnabled(
                    true
            );
        });
    }

    @Override
    public void onDeviceDisconnected() {

        runOnUiThread(() -> {

            setStatus(
                    "Device disconnected."
            );

            // After firmware 1 the device reboots; rescan for it 30 seconds later.
            if (
                    firmwareStep == 1 &&
                            updateRunning &&
                            waitingForReboot
            ) {

                // Cleared before the timer is posted, so a repeated disconnect callback cannot
                // post a second 30-second timer.
                waitingForReboot =
                        false;

                reconnectStarted =
                        false;

                handler.postDelayed(() -> {

                    // The delayed task checks updateRunning again: a failure reported during the
                    // 30 seconds ends the run, and then no rescan must start.
                    if (!updateRunning) {
                        return;
                    }

                    startFirmware2Reconnection();

                }, 30000);

                return;
            }

            // Any other drop during a run, while an image is being sent or after the reconnect,
            // ends the run.
            if (
                    updateRunning
            ) {

                updateFailed(
                        "Device disconnected during Firmware " + firmwareStep
                );

                return;
            }

            // Outside a run a disconnect allows reconnecting but not updating.
            btnConnect.setEnabled(
                    true
            );

            btnUpdate.setEnabled(
                    false
            );
        });
    }

    @Override
    public void onWaitingForDevice() {

        runOnUiThread(() ->
                setStatus(
                        "Waiting for device..."
                )
        );
    }

    @Override
    public void onUpdataFirmwareProcess(
            float progress
    ) {

        // Values up to 1.0 are treated as a fraction, larger ones as a percentage.
        int percentage =
                (int)
                        (
                                progress <= 1.0f ?
                                        progress * 100 :
                                        progress
                        );

        // The percentage is clamped to 0–100 and split between the bars. In step 1 the overall bar
        // is half the image's progress, and in step 2 it is 50 plus half. For example, 0.37
        // becomes 37, which gives 18 overall in step 1 by integer division and 68 in step 2. 150
        // is clamped to 100, and -0.2 becomes -20, which is clamped to 0.
        runOnUiThread(() -> {

            int firmwareProgress =
                    Math.max(
                            0,
                            Math.min(
                                    100,
                                    percentage
                            )
                    );

            if (firmwareStep == 1) {

                progressFirmware1.setProgress(
                        firmwareProgress
                );

                txtFirmware1Progress.setText(
                        firmwareProgress +
                                "%"
                );

                txtFirmware2Progress.setText(
                        "Waiting..."
                );

                int overallProgress =
                        firmwareProgress / 2;

                progressBar.setProgress(
                        overallProgress
                );

                txtProgress.setText(
                        "Overall Progress: " +
                                overallProgress +
                                "%"
                );

            } else if (
                    firmwareStep == 2
            ) {

                progressFirmware1.setProgress(
                        100
                );

                txtFirmware1Progress.setText(
                        "100% ✓ Completed"
                );

                progressFirmware2.setProgress(
                        firmwareProgress
                );

                txtFirmware2Progress.setText(
                        firmwareProgress +
                                "%"
                );

                int overallProgress =
                        50 +
                                (
                                        firmwareProgress /
                                                2
                                );

                progressBar.setProgress(
                        overallProgress
                );

                txtProgress.setText(
                        "Overall Progress: " +
                                overallProgress +
                                "%"
                );
            }

            // In any other step, such as 0 or 3, no bar moves and only this status line changes.
            setStatus(
                    "Updating Firmware " +
                            firmwareStep +
                            "..."
            );
        });
    }

    @Override
    public void onUpdataFirmwareSuccess() {

        // Success of the first image does not start the second one. It sets waitingForReboot and
        // tells the user to reboot the device, and the flow resumes in onDeviceDisconnected.
        // Success of the second image ends the run with firmwareStep 3, enables only Scan and
        // shows the blocking reboot dialog.
        runOnUiThread(() -> {

            if (firmwareStep == 1) {

                progressFirmware1.setProgress(
                        100
                );

                txtFirmware1Progress.setText(
                        "100% ✓ Completed " +
                                "\n" +
                                "Reboot the PinPAD device"
                );

                progressFirmware2.setProgress(
                        0
                );

                txtFirmware2Progress.setText(
                        "Waiting for device..."
                );

                progressBar.setProgress(
                        50
                );

                txtProgress.setText(
                        "Firmware 1: 100% ✓\n" +
                                "Firmware 2: Waiting..."
                );

                setStatus(
                        "Firmware 1 SUCCESS\n" +
                                "Waiting for device disconnect..." +
                                "Reboot the PinPAD device immediately and Wait for 30 seconds to Continue"
                );

                Toast.makeText(
                        this,
                        "Firmware 1 updated successfully",
                        Toast.LENGTH_SHORT
                ).show();

                updateRunning =
                        true;

                // Arms the disconnect handler; without this flag the disconnect after the reboot
                // would be handled as an ordinary drop.
                waitingForReboot =
                        true;

                reconnectStarted =
                        false;

                btnScan.setEnabled(
                        false
                );

                btnConnect.setEnabled(
                        false
                );

                btnUpdate.setEnabled(
                        false
                );

                return;
            }

            if (firmwareStep == 2) {

                progressFirmware1.setProgress(
                        100
                );

                progressFirmware2.setProgress(
                        100
                );

                progressBar.setProgress(
                        100
                );

                txtFirmware1Progress.setText(
                        "100% ✓ Completed"
                );

                txtFirmware2Progress.setText(
                        "100% ✓ Completed"
                );

                txtProgress.setText(
                        "Firmware 1: 100% ✓\n" +
                                "Firmware 2: 100% ✓\n" +
                                "Overall: 100%"
                );

                // The flags are reset before the dialog opens, so the run counts as finished while
                // the dialog is still on screen.
                updateRunning =
                        false;

                waitingForReboot =
                        false;

                reconnectStarted =
                        false;

                // Step 3 keeps later progress or connection callbacks from being taken as
                // belonging to either image.
                firmwareStep =
                        3;

                setStatus(
                        "UPDATE COMPLETED\n" +
                                "Please reboot the PinPAD device."
                );

                Toast.makeText(
                        this,
                        "Firmware update completed successfully",
                        Toast.LENGTH_LONG
                ).show();

                btnScan.setEnabled(
                        true
                );

                btnConnect.setEnabled(
                        false
                );

                btnUpdate.setEnabled(
                        false
                );

                showRebootAlert();
            }
        });
    }

    private void showRebootAlert() {

        // The dialog cannot be cancelled, so the user must press OK, which only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(
                        "Firmware Update Completed"
                )
                .setMessage(
                        "Both firmware updates completed successfully.\n\n" +
                                "Please reboot the PinPAD device before using it."
                )
                .setCancelable(false)
                .setPositiveButton(
                        "OK",
                        (dialog, which) ->
                                dialog.dismiss()
                )
                .show();
    }

    @Override
    public void onError(int errorCode) {

        // Every SDK error code ends the run through updateFailed, including errors that arrive
        // when no update is running.
        runOnUiThread(() ->
                updateFailed(
                        "SDK Error: " +
                                errorCode
                )
        );
    }

    /**
     * The single exit for all failures. It clears the three run flags but leaves firmwareStep as
     * it was, and the next Update click sets it back to 1. Scan is always enabled again, Connect
     * only when a device is still selected, and Update only when the controller reports a live
     * connection.
     */
    private void updateFailed(
            String message
    ) {

        updateRunning =
                false;

        waitingForReboot =
                false;

        reconnectStarted =
                false;

        setStatus(
                "UPDATE FAILED\n" +
                        message
        );

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
        ).show();

        btnScan.setEnabled(
                true
        );

        if (selectedDevice != null) {

            btnConnect.setEnabled(
                    true
            );
        }

        btnUpdate.setEnabled(
                controller != null &&
                        controller
                                .isConnected()
        );
    }

    private boolean isBluetoothEnabled() {

        // A null default adapter means the phone has no Bluetooth, and that case is reported the
        // same way as Bluetooth being off.
        BluetoothAdapter adapter =
                BluetoothAdapter
                        .getDefaultAdapter();

        return (
                adapter != null &&
                        adapter.isEnabled()
        );
    }

    private void setStatus(
            String status
    ) {

        // Every status is also written to the debug log under TAG, so the log shows the order of
        // steps in a run. Callers must be on the UI thread, since this writes to a view.
        txtStatus.setText(
                status
        );

        Log.d(
                TAG,
                status
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // A refusal is only reported with a toast and no button is disabled. An empty
        // grantResults, as for a cancelled request, shows nothing.
        if (
                requestCode ==
                        REQUEST_BLUETOOTH
        ) {

            for (int result : grantResults) {

                if (
                        result !=
                                PackageManager.PERMISSION_GRANTED
                ) {

                    Toast.makeText(
                            this,
                            "Bluetooth permissions are required",
                            Toast.LENGTH_LONG
                    ).show();

                    return;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Pending delayed tasks are removed first, so neither the reboot wait nor the start of the
        // second image can run after destruction. Then scan, connection and controller are
        // released, each in its own try so that one failure does not skip the rest.
        handler.removeCallbacksAndMessages(
                null
        );

        if (controller != null) {

            try {
                controller.stopScanDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                controller.disconnectDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                controller.clearController();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * The remaining callbacks belong to card reading, PIN, key, display and parameter features
     * that this activity never calls. They are empty and exist only to satisfy the listener
     * interface.
     */
    @Override
    public void onAIDUpdatedSuccess() {}

    @Override
    public void onCancelSwiper() {}

    @Override
    public void onDetectedCard(
            AFCardType cardType,
            boolean b,
            int i,
            int i1
    ) {}

    @Override
    public void onDeviceBatteryParam(
            Map<String, Integer> map
    ) {}

    @Override
    public void onDeviceCurrentTime(
            String s
    ) {}

    @Override
    public void onEMVErrorCode(
            String s
    ) {}

    @Override
    public void onGenerateQRCodeSuccess() {}

    @Override
    public void onGetEMVTlvDataList(
            String s
    ) {}

    @Override
    public void onGetESignatureData(
            String s
    ) {}

    @Override
    public void onLoadCaFail() {}

    @Override
    public void onLoadCaSuccess() {}

    @Override
    public void onLoadParameterFail() {}

    @Override
    public void onLoadParameterSuccess() {}

    @Override
    public void onModifyBluetoothNameSuccess() {}

    @Override
    public void onModifyDeviceKsnSuccess() {}

    @Override
    public void onModifyDeviceTitleNameSuccess() {}

    @Override
    public void onNeedInsertICCard() {}

    @Override
    public void onPBOCTwo(
            int i,
            String s
    ) {}

    @Override
    public void onPressCancelKey() {}

    @Override
    public void onReturnCardInfo(
            Map<String, String> map
    ) {}

    @Override
    public void onReturnChangeBankCardPin(
            int i,
            String s
    ) {}

    @Override
    public void onReturnDeviceInfo(
            Map<String, String> map
    ) {}

    @Override
    public void onReturnDeviceLog(
            ArrayList<String> arrayList
    ) {}

    @Override
    public void onReturnMoney(
            String s
    ) {}

    @Override
    public void onReturnPinBlock(
            Map<String, String> map
    ) {}

    @Override
    public void onSetDateTimeSuccess() {}

    @Override
    public void onSetEMVTlvDataSuccess() {}

    @Override
    public void onTimeout(
            int i
    ) {}

    @Override
    public void onWaitingForCardSwipe() {}
}
