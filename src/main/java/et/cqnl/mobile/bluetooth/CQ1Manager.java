/*
 * Scans for Bluetooth LE devices, keeps each distinct address that passes the filter as a
 * CQ1Peripheral, and connects to the strongest unchecked one after a delay matched to its
 * advertisement interval. A connected peripheral is then paired (startPairing) or has its pairing
 * verified (FindCQ1AndConnect), and the result reaches the caller through the ISuccessCallback.
 * Scan callbacks feed handlePeripheralScanResult, whose first sighting starts tryNextPeripheral on
 * the main looper. From there, listener events lead either to handleSuccess or, in pairing runs,
 * to another tryNextPeripheral, and otherwise to handleFailed. The isScanning and isPairing flags,
 * the found and checked lists and busyConnecting are shared by these paths. stop() relies on
 * busyConnecting to wait for a pending check.
 */
package et.cqnl.mobile.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Configuration;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Mode;
import et.cqnl.mobile.bluetooth.CQ1.CQ1Peripheral;
import et.cqnl.mobile.bluetooth.CQ1.ICQ1ActionCallback;
import et.cqnl.util.ISuccessCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CQ1Manager {
    /**
     * Limit given by stop() to waitForFinalize. The loop there only breaks once more than this
     * many whole seconds have passed, so 8 allows roughly nine seconds.
     */
    public static final int ABORT_TIME_IN_SECONDS = 8;

    private final String TAG = CQ1Manager.class.getSimpleName();
    // region Private properties
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    /**
     * Each distinct device address that passed checkFilter in the current run, wrapped once.
     * stop() uses whether this list is empty to choose between disconnecting and reporting
     * failure.
     */
    private List<CQ1Peripheral> foundPeripherals = new ArrayList<>();
    /**
     * Candidates already tried. getPeripheralsToCheck skips these and empties the list once every
     * found peripheral is in it, so tries cycle again from the strongest.
     */
    private List<CQ1Peripheral> checkedPeripherals = new ArrayList<>();
    private CQ1Peripheral currentPeripheral = null;
    private ScanCallback modernScanCallback;
    private BluetoothAdapter.LeScanCallback oldScanCallback;
    /**
     * Receives the run's outcome: success(peripheral) from handleSuccess, or
     * failed(wasCorrectDevice) from handleFailed.
     */
    private ISuccessCallback<CQ1Peripheral, Boolean> callback;
    private Context context;
    /**
     * True for startPairing runs: connected peripherals go through tryPair, and a failed candidate
     * leads to the next one. False means verifyPairing, and the first failure ends the run.
     */
    private boolean isPairing = false;
    private CQ1Configuration cq1Configuration;
    /**
     * Set when a run starts and cleared by stopScanning. A connect that completes while this is
     * false is failed rather than checked, and the posted try work reports failure.
     */
    private boolean isScanning = false;
    /**
     * Guards the writes to busyConnecting in markBusy and markIdle.
     */
    private Object finalizePeripheralLock = new Object();
    /**
     * Serializes callers of waitForFinalize, so overlapping stops wait one after another.
     */
    private Object waitForFinalizeLock = new Object();
    /**
     * True from picking a candidate in tryNextPeripheral until its connect or check reports back;
     * stop() polls it before cleaning up.
     */
    private boolean busyConnecting = false;
    /**
     * Set by each start call. When null, checkFilter accepts any valid RSSI. startScanning reads
     * its fields on newer SDKs, though, so a null there throws and is reported as failed(false).
     */
    private CQ1PeripheralFilter filter = null;
    /**
     * Passed to every peripheral.connect call as its retry count.
     */
    private int connectionRetries = 0;
    // endregion

    // region Public methods
    public CQ1Manager(Context context, CQ1Configuration cq1Configuration, int connectionRetries, ISuccessCallback<CQ1Peripheral, Boolean> callback) {
        this.connectionRetries = connectionRetries;
        this.context = context;
        this.cq1Configuration = cq1Configuration;
        this.callback = callback;

        // Only one of the two scan callbacks is created. startScanning and stopScanning repeat the
        // same SDK check, so they always use the one that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            modernScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Every result from the newer scanner is passed on, including devices without
                    // a name; the older callback below drops those.
                    handlePeripheralScanResult(result.getDevice(), result.getRssi());

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    RuntimeController.getInstance().errorLog(TAG, String.format("Scan Failed. Error Code: %s", errorCode));
                }
            };
        } else {

            oldScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    if (device.getName() == null) return;
                    handlePeripheralScanResult(device, rssi);

                }
            };
        }
    }

    /**
     * Starts a connect run: the first candidate whose verifyPairing succeeds wins, and any
     * candidate failure ends the run. Throws IllegalStateException while a run is scanning. The
     * monitor stays held through startScanning's two-second pause.
     */
    public synchronized void FindCQ1AndConnect(CQ1PeripheralFilter filter) {
        RuntimeController.getInstance().debugLog(TAG, "Find CQ-1 and connect");
        if (isScanning) throw new IllegalStateException("CQ1 Manager is already active.");
        this.filter = filter;
        isPairing = false;
        startScanning();
    }

    /**
     * Starts a pairing run. Candidates go through tryPair strongest first, moving to the next on
     * each failure, until one succeeds or the run is stopped.
     */
    public synchronized void startPairing(CQ1PeripheralFilter filter) {
        RuntimeController.getInstance().debugLog(TAG, "Start pairing");
        if (isScanning) throw new IllegalStateException("CQ1 Manager is already active.");
        this.filter = filter;
        isPairing = true;
        startScanning();
    }

    /**
     * Stops the scanner at once, then on a separate thread waits for a pending check to finish. If
     * anything was found it only disconnects peripherals still connected and does not invoke the
     * callback; with nothing found it reports failed(false).
     */
    public synchronized void stop() {
        RuntimeController.getInstance().debugLog(TAG, "Stopping CQ-1 manager");
        stopScanning();

        Thread stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                waitForFinalize(ABORT_TIME_IN_SECONDS);
                if (foundPeripherals.size() > 0)
                    disconnectAllConnectedPeripherals();
                else
                    handleFailed(false);
            }
        });
        stopThread.setName(String.format("%s.stop", TAG));
        stopThread.start();
    }
    // endregion

    // region Private methods
    private void markBusy() {
        synchronized (finalizePeripheralLock) {
            if (busyConnecting) return;
            busyConnecting = true;
        }
    }

    private void markIdle() {
        synchronized (finalizePeripheralLock) {
            if (!busyConnecting) return;
            busyConnecting = false;
        }
    }

    /**
     * Polls busyConnecting once a second until it clears or the time limit passes. Interruptions
     * are swallowed, and the loop simply checks again.
     */
    private void waitForFinalize(int seconds) {
        synchronized (waitForFinalizeLock) {
            RuntimeController.getInstance().debugLog(TAG, "Waiting for any finalize action to be completed");
            DateTime startTime = new DateTime();

            while (busyConnecting) {
                // Seconds.secondsBetween counts whole seconds, so with a limit of 8 the loop ends
                // only once at least nine have elapsed.
                if (Seconds.secondsBetween(startTime, new DateTime()).getSeconds() >
                        seconds)
                    break;

                try {
                    Thread.sleep(1000);
                    RuntimeController.getInstance().debugLog(TAG, "Waiting..");
                } catch (InterruptedException ignored) {
                }

            }
            RuntimeController.getInstance().debugLog(TAG, "Finalize completed");
        }
    }

    /**
     * Asks each found peripheral for its live connection state and disconnects any that report
     * connected. An exception on one is logged, and the loop carries on with the rest.
     */
    private void disconnectAllConnectedPeripherals() {
        for (CQ1Peripheral peripheral : foundPeripherals) {
            try {
                if (peripheral.checkConnectionState()) {
                    RuntimeController.getInstance()
                            .warningLog(TAG, String.format("CQ-1 Peripheral (%s) was found in a connected state after completion. Disconnecting now.",
                                    peripheral.getAddress()));
                    peripheral.disconnect();
                }
            } catch (Exception e) {
                RuntimeController.getInstance()
                        .errorLog(TAG, "An exception occurred trying to disconnect all connected peripherals.", e);
            }
        }
    }

    private void startScanning() {
        try {
            isScanning = true;

            // Called from the synchronized start methods, so this pause also holds off every other
            // synchronized call on this manager, scan results included.
            Thread.sleep(2000);

            // A run after stop() starts with none found, so its first sighting is tried again.
            foundPeripherals = new ArrayList<>();

            // The adapter is fetched again on every start. A disabled adapter reports
            // failed(false) without scanning.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter.isEnabled()) {
                RuntimeController.getInstance().debugLog(TAG, "Starting scanner");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    RuntimeController.getInstance().debugLog(TAG, "Scanning with sdk 21 ble scanner");
                    mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
                    settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    // Android reports results matching any filter in the list, and an empty list
                    // lets every device through. With both name and address set, a device matching
                    // only one can therefore arrive, and checkFilter then requires both.
                    filters = new ArrayList<>();
                    if (filter.address != null)
                        filters.add(new ScanFilter.Builder().setDeviceAddress(filter.address).build());

                    if (filter.name != null)
                        filters.add(new ScanFilter.Builder().setDeviceName(filter.name).build());
                    mLEScanner.startScan(filters, settings, modernScanCallback);

                } else {
                    RuntimeController.getInstance().debugLog(TAG, "Scanning with pre sdk 21 ble scanner");
                    // The older scan takes no filters, so all narrowing happens in checkFilter and
                    // the callback's name check.
                    bluetoothAdapter.startLeScan(oldScanCallback);
                }
            } else {
                RuntimeController.getInstance().debugLog(TAG, "Bluetooth is not enabled. reporting failed");
                handleFailed(false);
            }
        } catch (Exception e) {
            // Any exception while starting, such as a null filter or service, ends the run through
            // handleFailed(false).
            RuntimeController.getInstance().errorLog(TAG, "An error occurred while starting scanner.", e);
            handleFailed(false);
        }
    }

    private void stopScanning() {
        // Clearing isPairing here means a candidate failure arriving after a stop goes to
        // handleFailed instead of trying another peripheral.
        isPairing = false;
        isScanning = false;

        // The scanner is only stopped when Bluetooth is still on, and only one that was started.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            RuntimeController.getInstance().debugLog(TAG, "Stopping scanner");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mLEScanner != null)
                    mLEScanner.stopScan(modernScanCallback);
            } else {
                bluetoothAdapter.stopLeScan(oldScanCallback);
            }
        }
    }

    /**
     * Returns found peripherals not yet checked, strongest signal first. Once all have been
     * checked it empties checkedPeripherals and computes again, so candidates are retried in a new
     * cycle.
     */
    private ArrayList<CQ1Peripheral> getPeripheralsToCheck() {
        ArrayList<CQ1Peripheral> peripheralsToCheck = new ArrayList<>();
        for (CQ1Peripheral peripheral : foundPeripherals) {
            if (!checkedPeripherals.contains(peripheral))
                peripheralsToCheck.add(peripheral);
        }

        Collections.sort(peripheralsToCheck, new Comparator<CQ1Peripheral>() {
            @Override
            public int compare(CQ1Peripheral lhs, CQ1Peripheral rhs) {
                // Descending RSSI: for -50 and -70, -50 - (-70) = 20, which puts -50 ahead.
                return rhs.getRssi() - lhs.getRssi();
            }
        });

        if (peripheralsToCheck.size() == 0) {
            RuntimeController.getInstance().debugLog(TAG, "Resetting peripherals to check");
            checkedPeripherals = new ArrayList<>();
            // With a non-empty found list, this second pass sees no checked entries and returns
            // the whole list, sorted.
            return getPeripheralsToCheck();
        } else {
            for (CQ1Peripheral peripheral : peripheralsToCheck)
                RuntimeController.getInstance().infoLog(TAG, String.format("peripheralToCheck: %s (%s)", peripheral.getAddress(), peripheral.getRssi()));
        }

        return peripheralsToCheck;
    }

    /**
     * Common failure exit: stops the scanner, disconnects anything still connected, and passes
     * wasCorrectDevice on to the caller.
     */
    private void handleFailed(boolean wasCorrectDevice) {
        RuntimeController.getInstance().debugLog(TAG, "Handling failed indication");
        stopScanning();
        disconnectAllConnectedPeripherals();
        callback.failed(wasCorrectDevice);
    }

    private void handleSuccess(CQ1Peripheral peripheral) {
        RuntimeController.getInstance().debugLog(TAG, String.format("Handling success indication. Address: %s", peripheral.getAddress()));
        // A pairing run may only succeed with a peripheral now in Paired mode; otherwise this
        // throws before the scanner is stopped or the callback runs.
        if (isPairing && peripheral.getMode() != CQ1Mode.Paired)
            throw new IllegalStateException("Pairing/connect success called with an unpaired CQ-1 peripheral (Incorrect CQ-1 mode).");
        stopScanning();
        callback.success(peripheral);
    }

    /**
     * Runs the pairing check on a freshly connected peripheral and reports through the given
     * callback. The peripheral stays connected except after a failed tryPair.
     */
    private void handleConnectedPeripheral(final CQ1Peripheral peripheral, final ICQ1ActionCallback callback) {
        RuntimeController.getInstance().debugLog(TAG, String.format("Connected to a CQ-1. Address: %s", peripheral.getAddress()));
        // A connect can complete after stop(). In that case the peripheral check is failed, and
        // its callback fails the overall run once.
        if (!isScanning)
        // Verify that the process wasn't stopped
        {
            RuntimeController.getInstance().debugLog(TAG, String.format("Connected to a CQ-1 when scanning should already be stopped.  Address: %s", peripheral.getAddress()));
            callback.failed(peripheral, false);
            return;
        }

        // Both branches forward the outcome unchanged, but only a pairing failure disconnects the
        // peripheral first.
        if (isPairing)
            peripheral.tryPair(new ICQ1ActionCallback() {
                @Override
                public void succes(CQ1Peripheral peripheral) {
                    RuntimeController.getInstance().debugLog(TAG, String.format("tryPair succeeded. Address: %s", peripheral.getAddress()));
                    callback.succes(peripheral);
                }

                @Override
                public void failed(CQ1Peripheral peripheral, boolean wasCorrectDevice) {
                    RuntimeController.getInstance().debugLog(TAG, String.format("tryPair failed. Address: %s", peripheral.getAddress()));
                    peripheral.disconnect();
                    callback.failed(peripheral, wasCorrectDevice);
                }
            });
        else
            peripheral.verifyPairing(new ICQ1ActionCallback() {
                @Override
                public void succes(CQ1Peripheral peripheral) {
                    RuntimeController.getInstance().debugLog(TAG, String.format("verifyPairing succeeded. Address: %s", peripheral.getAddress()));
                    callback.succes(peripheral);
                }

                @Override
                public void failed(CQ1Peripheral peripheral, boolean wasCorrectDevice) {
                    RuntimeController.getInstance().debugLog(TAG, String.format("verifyPairing failed. Address: %s", peripheral.getAddress()));
                    callback.failed(peripheral, wasCorrectDevice);
                }
            });
    }

    /**
     * Takes the strongest unchecked candidate, marks it checked and busy, attaches its connection
     * events, then connects after a delay. In pairing runs, connect and check failures call this
     * again, which forms the retry loop.
     */
    private synchronized void tryNextPeripheral() {
        RuntimeController.getInstance().debugLog(TAG, "Trying next peripheral");
        // The work runs on the context's main looper thread, so the connect below happens there.
        final Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Bluetooth state and isScanning are read when the posted work runs, not when it
                // was posted, so a stop in between reports failed(false) here.
                if (bluetoothAdapter.isEnabled()) {
                    if (isScanning) {
                        markBusy();
                        // Needs at least one found peripheral. The first call comes from
                        // handlePeripheralScanResult right after one is added.
                        final CQ1Peripheral peripheral = getPeripheralsToCheck().get(0);
                        // Marked checked before connecting, so a retry from the failure paths
                        // picks a different candidate until all have been tried.
                        checkedPeripherals.add(peripheral);
                        peripheral.setListener(new IPeripheralListener() {
                            @Override
                            public void connected() {
                                handleConnectedPeripheral(peripheral, new ICQ1ActionCallback() {
                                    @Override
                                    public void succes(CQ1Peripheral peripheral) {
                                        RuntimeController.getInstance().debugLog(TAG, "handleConnectedPeripheral succeeded");
                                        markIdle();
                                        handleSuccess(peripheral);
                                    }

                                    @Override
                                    public void failed(CQ1Peripheral peripheral, boolean wasCorrectDevice) {
                                        RuntimeController.getInstance().debugLog(TAG, "handleConnectedPeripheral failed");
                                        markIdle();
                                        if (isPairing)
                                            tryNextPeripheral();
                                        else
                                            handleFailed(wasCorrectDevice);
                                    }
                                });
                            }

                            @Override
                            public void connectFailed() {
                                RuntimeController.getInstance().debugLog(TAG, "Failed to connect while checking CQ-1");
                                markIdle();
                                if (isPairing)
                                    tryNextPeripheral();
                                else
                                    handleFailed(false);
                            }

                            @Override
                            public void disconnected(String reason) {
                                // A disconnect is only logged; the run moves on through connected
                                // or connectFailed.
                                RuntimeController.getInstance().debugLog(TAG, String.format("Disconnected while checking CQ-1. Reason: %s", reason));
                            }
                        });

                        RuntimeController.getInstance().debugLog(TAG,
                                String.format("Checking if the CQ-1 is a device matching our requirement (%s)", peripheral.getAddress()));
                        // Delays the connect to line up with the peripheral's advertisement
                        // interval. It is posted, so the main looper goes on meanwhile.
                        int sleepTime = calculateSleeptimeBeforeConnect(peripheral);
                        RuntimeController.getInstance().debugLog(TAG,
                                String.format("Sleeping %s before connecting to CQ-1. isScanning: %s", sleepTime, isScanning));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RuntimeController.getInstance().debugLog(TAG,
                                        String.format("Connecting to CQ-1. isScanning: %s", isScanning));
                                // Runs on the main looper, and the result arrives through the
                                // listener attached above.
                                peripheral.connect(connectionRetries);
                            }
                        }, sleepTime);
                    } else {
                        RuntimeController.getInstance().debugLog(TAG, "Stopped scanning.");
                        handleFailed(false);
                    }
                } else {
                    RuntimeController.getInstance().debugLog(TAG, "Bluetooth is not enabled. reporting failed");
                    handleFailed(false);
                }
            }
        });
    }

    /**
     * Returns milliseconds until one second before the peripheral's next advertisement, counting
     * whole intervals from its creation time. With a 5 s interval and 12.4 s since creation: 12 %
     * 5 = 2, minus 1 gives 1, so 1000 ms. At 10 s, 0 - 1 = -1 becomes 4, so 4000 ms. Results range
     * from 0 to (interval - 1) * 1000, and a zero interval makes the modulo throw
     * ArithmeticException.
     */
    private int calculateSleeptimeBeforeConnect(CQ1Peripheral peripheral) {
        Date currentTimeStamp = new Date();
        Date creationTimeStamp = peripheral.getCreationTimestamp();

        int advertisementIntervalInSeconds = cq1Configuration.getAdvertisementIntervalInSeconds();

        long timeSinceCreationInMilliseconds = currentTimeStamp.getTime() - creationTimeStamp.getTime();
        long timeSinceCreationInSeconds = timeSinceCreationInMilliseconds / 1000;

        int secondsToConnect = (int) (timeSinceCreationInSeconds % advertisementIntervalInSeconds) - 1;

        if (secondsToConnect < 0)
            secondsToConnect += advertisementIntervalInSeconds;

        return secondsToConnect * 1000;
    }

    private boolean checkFilter(BluetoothDevice device, int rssi) {
        // 127 marks a result with no RSSI reading, so such sightings are never kept, whatever the
        // filter.
        if (rssi >= 127) {
            RuntimeController.getInstance().debugLog(TAG, String.format("CheckFilter returned false because of an undefined rssi %s", rssi));
            return false;
        }
        if (filter == null) return true;

        // A requiredRssi of zero or above turns this check off. With -80, a reading of -85 is
        // rejected and -75 is accepted.
        if (filter.requiredRssi < 0 && filter.requiredRssi > rssi) {
            RuntimeController.getInstance().debugLog(TAG, String.format("CheckFilter returned false because of rssi filter. Rssi: %s (Required rssi: %s)", rssi, filter.requiredRssi));
            return false;
        }

        String deviceName = device.getName();
        // A device that reports no name passes the name check, so only the address filter can
        // reject it.
        if (filter.name != null && deviceName != null && !deviceName.equals(filter.name)) {
            RuntimeController.getInstance().debugLog(TAG, String.format("CheckFilter returned false because of name filter. Name: '%s' (Required Name: %s)", deviceName, filter.name));
            return false;
        }

        String deviceAddress = device.getAddress();
        // Exact, case-sensitive match against the device's address string.
        if (filter.address != null && !deviceAddress.equals(filter.address)) {
            RuntimeController.getInstance().debugLog(TAG, String.format("CheckFilter returned false because of address filter. Address: '%s' (Required Address: %s)", deviceAddress, filter.address));
            return false;
        }

        return true;
    }

    private void handlePeripheralScanResult(BluetoothDevice device, int rssi) {
        // Scan results are handled one at a time and never alongside the synchronized start, stop
        // and tryNextPeripheral calls.
        synchronized (this) {
            if (!checkFilter(device, rssi)) {
                RuntimeController.getInstance().debugLog(TAG,
                        String.format("HandlePeripheralScanResult: Ignoring device because of filter: %s (name: %s, rssi: %s)", device.getAddress(),
                                device.getName(), rssi));
                return;
            }
            boolean deviceFound = false;

            // Check if we already found this device earlier. Indicated by the mac address
            for (CQ1Peripheral existingCQ1Peripheral : foundPeripherals)
                if (existingCQ1Peripheral.getBluetoothDevice().getAddress().equals(device.getAddress())) {
                    deviceFound = true;
                    // Repeat sightings update the scan count and the RSSI, and so the device's
                    // place in the strongest-first order of later tries.
                    existingCQ1Peripheral.incrementScanCount();
                    existingCQ1Peripheral.setRssi(rssi);
                    RuntimeController.getInstance().debugLog(TAG,
                            String.format("HandlePeripheralScanResult: Updated found device: %s (name: %s, rssi: %s)", device.getAddress(),
                                    device.getName(), rssi));

                }

            if (!deviceFound) {
                // Each new device starts as an Unpaired peripheral. Its creation time later sets
                // the connect delay.
                CQ1Peripheral peripheral = new CQ1Peripheral(context, device, rssi, CQ1Mode.Unpaired, cq1Configuration, null);
                RuntimeController.getInstance().debugLog(TAG,
                        String.format("HandlePeripheralScanResult: New device found: %s (name: %s, rssi: %s)", device.getAddress(),
                                device.getName(), rssi));
                // Only the first sighting in a run starts a try. Later devices join the list and
                // are reached when a failed try in a pairing run calls tryNextPeripheral again.
                foundPeripherals.add(peripheral);
                if (foundPeripherals.size() == 1) {
                    // This is the first device found. From now we will handle all found devices to decide which one to connect to.
                    tryNextPeripheral();
                }
            }
        }
    }
    // endregion
}
