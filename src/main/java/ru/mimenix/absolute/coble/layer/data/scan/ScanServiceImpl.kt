/*
 * Wraps a BluetoothLeScanner as one shared scanner that is itself the ScanCallback, running each
 * call on a one-thread dispatcher under a one-permit semaphore. Whether onScanResult is set tells
 * if a scan is running. A start only registers callbacks and starts the scanner when none are set,
 * and stopScan or the timeout clears them.
 */
package ru.mimenix.absolute.coble.layer.data.scan

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

import ru.mimenix.absolute.coble.model.Device

class ScanServiceImpl private constructor(
    private val bleScanner: BluetoothLeScanner,
) : ScanCallback(),
    ScanService {

    /**
     * A report delay of 0 delivers each matching advertisement at once instead of in batches.
     */
    private val scanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(
                ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT,
            ).setReportDelay(0L).build()

    // One block at a time, in the order the pages ask: a page's stop must not overtake the next page's start
    private val scanDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Non-null exactly while a scan started here is running, so it doubles as the started flag.
     */
    private var onScanResult: ((Device) -> Unit)? = null
    /**
     * Set only by a timed start, so the timeout never stops a scan begun by startScan.
     */
    private var onTimeout: (() -> Unit)? = null
    private val semaphore = Semaphore(1)
    private var timeoutJob: Job? = null

    override suspend fun startScan(
        onScanResult: (Device) -> Unit,
    ) = withContext(scanDispatcher) {
        semaphore.acquire()
        // A start while a scan is already running is ignored and the first callbacks stay in
        // place.
        if (this@ScanServiceImpl.onScanResult == null) {
            onTimeout = null
            this@ScanServiceImpl.onScanResult = onScanResult
            bleScanner.startScan(/* filters = */ null, scanSettings, this@ScanServiceImpl)
        }
        // A permit is released only if one is held, since releasing a Semaphore beyond its permit
        // count throws.
        if (semaphore.availablePermits == 0) {
            semaphore.release()
        }
    }

    override suspend fun startScanWithTimeout(
        timeoutMillis: Long,
        onTimeout: () -> Unit,
        onScanResult: (Device) -> Unit,
    ) = withContext(scanDispatcher) {
        // A newer timed start replaces any pending countdown.
        timeoutJob?.cancel()
        // The job is a child of this withContext scope, so the call returns only once the delay
        // runs out or the job is cancelled.
        timeoutJob = launch {
            // With timeoutMillis 5000, five seconds later onTimeout runs, then the scanner stops
            // and both callbacks are cleared.
            delay(timeoutMillis)
            semaphore.acquire()
            // Only stops the scan if a timed scan is still registered
            this@ScanServiceImpl.onTimeout?.let {
                it.invoke()
                bleScanner.stopScan(this@ScanServiceImpl)
                this@ScanServiceImpl.onScanResult = null
                this@ScanServiceImpl.onTimeout = null
            }
            timeoutJob = null
            if (semaphore.availablePermits == 0) {
                semaphore.release()
            }
        }
        semaphore.acquire()
        if (this@ScanServiceImpl.onScanResult == null) {
            this@ScanServiceImpl.onScanResult = onScanResult
            this@ScanServiceImpl.onTimeout = onTimeout
            bleScanner.startScan(
                /* filters = */ null,
                scanSettings,
                this@ScanServiceImpl,
            )
        }
        if (semaphore.availablePermits == 0) {
            semaphore.release()
        }
    }

    override suspend fun stopScan() = withContext(scanDispatcher) {
        // Cancelling first keeps a pending timeout from firing after this stop.
        timeoutJob?.cancel()
        timeoutJob = null
        semaphore.acquire()
        onScanResult = null
        onTimeout = null
        bleScanner.stopScan(this@ScanServiceImpl)
        if (semaphore.availablePermits == 0) {
            semaphore.release()
        }
    }

    override fun onScanResult(
        callbackType: Int,
        result: ScanResult?,
    ) {
        val rssi = result?.rssi
        val device = result?.device
        // Keeps only results with a device, an RSSI and a name containing vega in any letter case.
        if (device != null && rssi != null && device.name?.lowercase(Locale.US)?.contains("vega") == true) {
            onScanResult?.invoke(Device(device.name, device.address, rssi, device))
        }
    }

    companion object {

        var instance: ScanService? = null

        /**
         * Only the first call creates the instance, and a scanner passed later is ignored.
         */
        fun init(bleScanner: BluetoothLeScanner) {
            if (instance == null) {
                instance = ScanServiceImpl(bleScanner = bleScanner)
            }
        }
    }
}
