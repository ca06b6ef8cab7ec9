/*
 * Drives the scan page. It scans for and filters devices, connects to the chosen one, builds
 * parameter sections from ParamService with values read over ConnectionService, writes parameters,
 * runs firmware updates through the DFU service, and reads the device journal into lists and a
 * summary. The UI observes four state flows: scanState holds scanning, filters, errors and the
 * chosen device; connectionState holds the open section; updateState holds the DFU percent;
 * logLoadingState holds journal progress and summaries. A device must be picked with selectDevice
 * before connect, and connect must load params before openSection reads values.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.experimental.and
import kotlin.math.roundToInt
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import ru.mimenix.absolute.coble.R
import ru.mimenix.absolute.coble.layer.data.connection.ConnectionService
import ru.mimenix.absolute.coble.layer.data.param.ParamService
import ru.mimenix.absolute.coble.layer.data.scan.ScanService
import ru.mimenix.absolute.coble.layer.service.DfuServiceImpl
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.ConnectionState
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.SubSection
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0.FlagsV0
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0.HumidityV0
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0.MetaInfoV0
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0.RecordV0
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0.TemperatureV0
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.AngleV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.FlagsV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.HumidityV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.MetaInfoV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.RecordV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.TemperatureV1
import ru.mimenix.absolute.coble.model.Device
import ru.mimenix.absolute.coble.model.Param

class ScanViewModel(
    internal val paramService: ParamService,
    private val scanService: ScanService,
    internal val connectionService: ConnectionService,
) : ViewModel() {

    /**
     * Decoded records of a version 0 journal. loadLogPages fills it, and getCSVLog reads it,
     * preferring it whenever it is not empty.
     */
    internal val journalV0 = mutableListOf<RecordV0>()

    /**
     * Decoded records of a version 1 journal. loadLogPages clears both lists first, so after a
     * load only the list for the device's version can hold data.
     */
    internal val journalV1 = mutableListOf<RecordV1>()

    /**
     * Parameter values keyed by parameter id. openSection fills it on the first read of each id,
     * and connect clears it so values from a previous device are not reused.
     */
    internal val paramCache = mutableMapOf<Int, String>()

    /**
     * Forwards DFU events into state flows. Completion clears scanState.updating, and each
     * progress event sets updateState to the reported percent; the other callbacks keep the
     * adapter's behaviour.
     */
    private inner class DfuProgressListenerImpl : DfuProgressListenerAdapter() {
        override fun onDfuCompleted(deviceAddress: String) {
            scanState.update { it.copy(updating = false) }
        }

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            // Only the percent is kept; speed and part counts are dropped.
            updateState.update { percent }
        }
    }

    /**
     * The same listener instance is registered by updateFirmware on each run.
     */
    private val dfuProgressListener = DfuProgressListenerImpl()

    /**
     * Firmware file per device type. A new selection for the same type replaces the old one, and
     * entries last only as long as this view model.
     */
    private val deviceFirmwareMap = mutableMapOf<String, Uri>()

    fun selectFirmwareForType(type: String, firmwareUri: Uri) {
        deviceFirmwareMap[type] = firmwareUri
    }

    /**
     * Returns null when no firmware was selected for the type.
     */
    fun getFirmwareForType(type: String): Uri? {
        return deviceFirmwareMap[type]
    }

    /**
     * Devices of the current scan, keyed by String; startScanning clears it before each scan.
     */
    internal val devices: MutableMap<String, Device> = mutableMapOf()

    /**
     * Group names from ParamService. connect sets it after params load, and only this class can
     * change it.
     */
    var sectionList: List<String> = emptyList()
        private set

    val scanState: MutableStateFlow<ScanState> = MutableStateFlow(ScanState())

    val connectionState: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState())

    /**
     * Last DFU progress percent reported by dfuProgressListener.
     */
    val updateState: MutableStateFlow<Int> = MutableStateFlow(0)

    val logLoadingState = MutableStateFlow(LogLoadingState())

    /** Control NameFilter **/

    fun setNameFilterActive(enable: Boolean) {
        scanState.update { it.copy(nameFilterActive = enable) }
    }

    fun setNameFilterValue(value: String) {
        // Setting a value also turns the name filter on, so editing the value enables it.
        scanState.update { it.copy(nameFilterActive = true, nameFilterValue = value) }
    }

    /** Control RssiFilter **/

    fun setRssiFilterActive(enable: Boolean) {
        scanState.update { it.copy(rssiFilterActive = enable) }
    }

    fun setRssiFilterValue(value: Float) {
        // Setting a value also turns the RSSI filter on.
        scanState.update { it.copy(rssiFilterActive = true, rssiFilterValue = value) }
    }

    /**
     * A device passes only when both filters pass; an inactive filter lets every device through.
     */
    fun filterDevice(device: Device): Boolean {
        return nameFilter(device) && rssiFilter(device)
    }

    fun clearError() {
        scanState.update { it.copy(error = null) }
    }

    /**
     * The timeout is stored in seconds, defaults to 60, and is converted to milliseconds for the
     * scan service, e.g. 30 becomes 30000.
     */
    fun startScanning(ctx: Context) = viewModelScope.launch {
        devices.clear()
        // A new scan keeps the filters the user set
        scanState.update {
            // Building a fresh ScanState returns every field except the four filter values to the
            // ScanState defaults.
            ScanState(
                scanning = true,
                nameFilterActive = it.nameFilterActive,
                nameFilterValue = it.nameFilterValue,
                rssiFilterActive = it.rssiFilterActive,
                rssiFilterValue = it.rssiFilterValue
            )
        }

        val sharedPref =
            ctx.getSharedPreferences(
                ctx.getString(R.string.settings_file_key),
                Context.MODE_PRIVATE
            )

        val scanTimeout =
            sharedPref.getInt(ctx.getString(R.string.scan_timeout_key), 60)

        scanService.startScanWithTimeout(
            timeoutMillis = scanTimeout * 1000L,
            onTimeout = ScanTimeoutHandler(this@ScanViewModel),
            onScanResult = ScanResultHandler(this@ScanViewModel),
        )
    }

    fun stopScanning() = viewModelScope.launch {
        // State is marked as not scanning before the service stops, so the UI reacts at once.
        scanState.update { it.copy(scanning = false) }
        scanService.stopScan()
    }


    /**
     * Marks the section as loading, then builds its sub-sections in a coroutine and publishes them
     * in one update with awaiting cleared. Thanks to paramCache, each parameter is read from the
     * device at most once per connection.
     */
    fun openSection(sectionName: String) {
        connectionState.update { it.copy(awaiting = true, currentSectionName = sectionName) }
        viewModelScope.launch {
            val subSectionList: MutableList<SubSection> = mutableListOf()

            for (subSectionName in paramService.getSubGroupList(sectionName)) {
                val paramList: MutableList<Param> = mutableListOf()

                for (param in paramService.getParamList(sectionName, subSectionName)) {
                    // Each param must have an id; a missing one throws here and ends the section
                    // load.
                    val id = param.id!!
                    // A cache hit skips the device read; on a miss the read value is stored before
                    // it is used.
                    val value = paramCache[id] ?: connectionService.readParam(param).also { paramCache[id] = it }

                    val possibleValueList: MutableList<String> = mutableListOf()
                    // Walks every possible value, collecting its name, and keeps a dependent param
                    // only for the entry that matches the current value and has a show entity; for
                    // other entries the previous result passes through. If values is null,
                    // dependedParam is null and possibleValueList stays empty.
                    val dependedParam: Param? = param.values?.fold(null) { result, possibleValue ->
                        val next = possibleValue.name!!
                        val showEntity = possibleValue.show
                        possibleValueList.add(next)

                        // Example: if the current value is "On" and the "On" entry has a show
                        // entity, the param it names is read fresh from the device, not through
                        // paramCache, and is marked depends = true.
                        if (possibleValue.name == value && showEntity != null) {
                            val dependedParam =
                                paramService.getDependsParam(sectionName, subSectionName, showEntity)
                            // disabled is taken from the parent param, not the dependent one.
                            // possibleValues becomes null when the dependent has no named values.
                            Param(
                                id = dependedParam.id!!,
                                name = dependedParam.name!!,
                                currentValue = connectionService.readParam(dependedParam),
                                type = dependedParam.type!!,
                                format = dependedParam.format ?: "",
                                possibleValues = dependedParam.values?.mapNotNull { it.name }?.ifEmpty { null },
                                show = null,
                                disabled = param.disabled == true,
                                depends = true,
                                from = dependedParam.from,
                                to = dependedParam.to,
                                signed = dependedParam.signed ?: true,
                            )
                        } else result
                    }

                    // signed defaults to true when the param description does not set it, and
                    // format defaults to an empty string.
                    paramList.add(
                        Param(
                            id = id,
                            name = param.name!!,
                            currentValue = value,
                            type = param.type!!,
                            format = param.format ?: "",
                            possibleValues = possibleValueList,
                            show = dependedParam,
                            disabled = param.disabled == true,
                            depends = false,
                            from = param.from,
                            to = param.to,
                            signed = param.signed ?: true,
                        )
                    )
                }

                subSectionList.add(
                    SubSection(
                        name = subSectionName,
                        paramList = paramList
                    )
                )
            }

            // The whole section list is replaced at once, so the UI sees either the old section or
            // the complete new one.
            connectionState.update {
                it.copy(
                    awaiting = false,
                    currentSection = subSectionList
                )
            }
        }
    }

    /**
     * Only records the section name; nothing is read from the device.
     */
    fun openDfuSection(sectionName: String) {
        connectionState.update { it.copy(currentSectionName = sectionName) }
    }

    fun openJournal(sectionName: String) {
        connectionState.update { it.copy(currentSectionName = sectionName) }
    }

    /**
     * WriteAndRefreshParam receives this view model and runs as the body of the launched
     * coroutine.
     */
    fun writeParam(
        sectionName: String,
        subSectionName: String,
        param: Param,
        newValue: String,
    ) = viewModelScope.launch(
        block = WriteAndRefreshParam(param, this, sectionName, subSectionName, newValue)
    )

    /**
     * True only while connected and while no section load is running.
     */
    fun isModalBottomSheetChangesAvailable(name: String) =
        connectionState.value.isConnected && !connectionState.value.awaiting

    fun selectDevice(device: Device?) {
        scanState.update { it.copy(deviceToConnection = device) }
    }

    /**
     * Records the device in a fresh ConnectionState, then loads its parameter description. On
     * success it clears the cache, takes the group list and starts the connection with handlers
     * bound to this view model. If the load fails, an error is set, the chosen device is dropped
     * and no connection is tried.
     */
    fun connect(): Job = viewModelScope.launch {
        if (scanState.value.deviceToConnection == null) return@launch

        // A fresh ConnectionState drops the section and flags of any earlier connection.
        connectionState.update {
            ConnectionState(device = scanState.value.deviceToConnection?.bleDevice)
        }

        scanState.value.deviceToConnection?.let { device ->
            if (!paramService.loadParams(device)) {
                scanState.update {
                    it.copy(
                        error = "Не удалось загрузить параметры для выбранного устройства",
                        deviceToConnection = null
                    )
                }
                return@launch
            }
        }

        // The cache is cleared only after params load, so a failed load leaves it unchanged.
        paramCache.clear()
        sectionList = paramService.getGroupList()
        scanState.value.deviceToConnection?.let {
            connectionService.connect(
                deviceAddress = it.address,
                onConnected = ConnectedHandler(this@ScanViewModel),
                onDisconnected = DisconnectedHandler(this@ScanViewModel),
                onError = ConnectionErrorHandler(this@ScanViewModel)
            )
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            // onDisconnected clears deviceToConnection: take the device first
            val device = scanState.value.deviceToConnection
            // The link is closed before the bond is removed, and the selection is cleared last.
            connectionService.disconnect()
            device?.bleDevice?.let { BondRemover.unBond(it) }
            selectDevice(null)
        }
    }

    /**
     * Загружает прошивку на устройство
     */
    fun updateFirmware(context: Context, firmwareUri: Uri, device: BluetoothDevice) {
        // Drops the current connection and bond in the same order as disconnect, then sets
        // updating and starts DFU on the given device. The end is reported through
        // dfuProgressListener.
        viewModelScope.launch {
            val connectedDevice = scanState.value.deviceToConnection
            connectionService.disconnect()
            connectedDevice?.bleDevice?.let { BondRemover.unBond(it) }
            selectDevice(null)

            scanState.update { it.copy(updating = true) }

            // The listener is registered before start, so progress events from the start of the
            // transfer reach updateState.
            DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener)
            DfuServiceInitiator.createDfuNotificationChannel(context)
            // The bond is kept, buttonless secure DFU is enabled, the firmware is given as a zip
            // Uri, and the work runs in DfuServiceImpl.
            DfuServiceInitiator(device.address)
                .setDeviceName(device.name)
                .setKeepBond(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setPrepareDataObjectDelay(300)
                .setZip(firmwareUri)
                .start(context, DfuServiceImpl::class.java)
        }
    }

    /**
     * Returns a header line followed by each record's toCSV text. V0 is used when it has records,
     * otherwise V1; when both are empty it returns null. Example: two V1 records give the
     * seven-column header and then both records.
     */
    fun getCSVLog(): String? {
        val csvHeader: String?
        val csvData: String

        if (journalV0.isNotEmpty()) {
            csvHeader = "time,out of bounds,humidity,temperature"
            csvData = StringBuilder().apply {
                append(csvHeader + '\n')

                for (element in journalV0)
                    append(element.toCSV())
            }.toString()
        } else if (journalV1.isNotEmpty()) {
            csvHeader = "time,out of bounds,hit,light,humidity,temperature,angle"
            csvData = StringBuilder().apply {
                append(csvHeader + '\n')

                for (element in journalV1)
                    append(element.toCSV())
            }.toString()
        } else return null

        return csvData
    }

    /**
     * Suspends until every page is read. A version other than 0 or 1 reads nothing but still sets
     * loading to false, leaving both lists empty.
     */
    suspend fun loadLogPages() {
        journalV0.clear()
        journalV1.clear()

        val version = connectionService.readVersion()

        when (version) {
            0 -> readJournalV0()
            1 -> readJournalV1()
        }

        logLoadingState.update { it.copy(loading = false) }
    }

    /**
     * Reads 128 pages and decodes 8-byte little-endian records from each, stopping a page at its
     * first empty record. It tracks min, max and sums while reading. Broken records are logged but
     * still counted.
     */
    private suspend fun readJournalV0() {
        val RECORD_SIZE_V0 = 8
        val TOTAL_PAGES = 128

        var minTime: Instant? = null
        var maxTime: Instant? = null

        var minHumidity: HumidityV0? = null
        var maxHumidity: HumidityV0? = null
        var sumHumidity: Int = 0

        var minTemperature: TemperatureV0? = null
        var maxTemperature: TemperatureV0? = null
        var sumTemperature: Int = 0

        // loading and needed are set before the first page, so the UI can show loaded out of
        // needed.
        logLoadingState.update { it.copy(loading = true, needed = TOTAL_PAGES) }
        for (i in 0 until TOTAL_PAGES) {
            val data = connectionService.readPage(i)

            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

            // A tail shorter than a record is skipped; e.g. a 20-byte page yields two records and
            // leaves 4 bytes.
            while (buffer.remaining() >= RECORD_SIZE_V0) {
                val element = readRecordV0(buffer)

                // An empty record ends only this page; the next page is still read.
                if (element.meta.empty) {
                    break
                }

                if (element.meta.broken) Log.e("CoBLE", "Broken Record: $element")

                /* Min&Max time */
                if (minTime == null || element.time < minTime)
                    minTime = element.time

                if (maxTime == null || element.time > maxTime)
                    maxTime = element.time
                /* END */

                /* Min&Max humidity */
                if (minHumidity == null || element.humidity.value < minHumidity.value)
                    minHumidity = element.humidity

                if (maxHumidity == null || element.humidity.value > maxHumidity.value)
                    maxHumidity = element.humidity

                sumHumidity += element.humidity.value
                /* END */

                /* Min&Max temperature */
                if (minTemperature == null || element.temperature.value < minTemperature.value)
                    minTemperature = element.temperature

                if (maxTemperature == null || element.temperature.value > maxTemperature.value)
                    maxTemperature = element.temperature

                sumTemperature += element.temperature.value
                /* END */

                journalV0.add(element)
            }

            // loaded counts finished pages, so after page index 0 it is 1.
            logLoadingState.update { it.copy(loaded = i + 1) }
        }

        logLoadingState.update {
            // With no records a default SummaryV0 is published, so the averages are never divided
            // by zero. summaryV1 is set to null either way.
            if (journalV0.size == 0) {
                Log.w("CoBLE", "journalV0 is empty")
                it.copy(
                    summaryV0 = SummaryV0(),
                    summaryV1 = null
                )
            } else {
                // Averages use integer division, e.g. a sum of 101 over 2 records gives 50.
                it.copy(
                    summaryV0 = SummaryV0(
                        minTime = minTime,
                        maxTime = maxTime,
                        minHumidity = minHumidity,
                        maxHumidity = maxHumidity,
                        avgHumidity = HumidityV0((sumHumidity / journalV0.size)),
                        minTemperature = minTemperature,
                        maxTemperature = maxTemperature,
                        avgTemperature = TemperatureV0((sumTemperature / journalV0.size)),
                    ),
                    summaryV1 = null
                )
            }
        }
    }

    /**
     * Works like readJournalV0 with the V1 record layout, also tracks angle, and publishes
     * SummaryV1 with summaryV0 set to null.
     */
    private suspend fun readJournalV1() {
        val RECORD_SIZE_V1 = 8
        val TOTAL_PAGES = 128

        var minTime: Instant? = null
        var maxTime: Instant? = null

        var minHumidity: HumidityV1? = null
        var maxHumidity: HumidityV1? = null
        var sumHumidity: Int = 0

        var minTemperature: TemperatureV1? = null
        var maxTemperature: TemperatureV1? = null
        var sumTemperature: Int = 0

        var minAngle: AngleV1? = null
        var maxAngle: AngleV1? = null
        var sumAngle: Int = 0

        logLoadingState.update { it.copy(loading = true, needed = TOTAL_PAGES) }
        for (i in 0 until TOTAL_PAGES) {
            val data = connectionService.readPage(i)

            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

            while (buffer.remaining() >= RECORD_SIZE_V1) {
                val element = readRecordV1(buffer)

                // In V1 emptiness depends only on the time field.
                if (element.meta.empty) {
                    break
                }

                if (element.meta.broken) Log.e("CoBLE", "Broken Record: $element")

                /* Min&Max time */
                if (minTime == null || element.time < minTime)
                    minTime = element.time

                if (maxTime == null || element.time > maxTime)
                    maxTime = element.time
                /* END */

                /* Min&Max humidity */
                if (minHumidity == null || element.humidity.value < minHumidity.value)
                    minHumidity = element.humidity

                if (maxHumidity == null || element.humidity.value > maxHumidity.value)
                    maxHumidity = element.humidity

                sumHumidity += element.humidity.value
                /* END */

                /* Min&Max temperature */
                if (minTemperature == null || element.temperature.value < minTemperature.value)
                    minTemperature = element.temperature

                if (maxTemperature == null || element.temperature.value > maxTemperature.value)
                    maxTemperature = element.temperature

                sumTemperature += element.temperature.value
                /* END */

                /* Min&Max angle */
                if (minAngle == null || element.angle.value < minAngle.value)
                    minAngle = element.angle

                if (maxAngle == null || element.angle.value > maxAngle.value)
                    maxAngle = element.angle

                sumAngle += element.angle.value
                /* END */

                journalV1.add(element)
            }

            logLoadingState.update { it.copy(loaded = i + 1) }
        }

        logLoadingState.update {
            if (journalV1.size == 0) {
                Log.w("CoBLE", "journalV1 is empty")
                it.copy(
                    summaryV0 = null,
                    summaryV1 = SummaryV1()
                )
            } else {
                it.copy(
                    summaryV0 = null,
                    summaryV1 = SummaryV1(
                        minTime = minTime,
                        maxTime = maxTime,
                        minHumidity = minHumidity,
                        maxHumidity = maxHumidity,
                        avgHumidity = HumidityV1((sumHumidity / journalV1.size)),
                        minTemperature = minTemperature,
                        maxTemperature = maxTemperature,
                        avgTemperature = TemperatureV1((sumTemperature / journalV1.size)),
                        minAngle = minAngle,
                        maxAngle = maxAngle,
                        avgAngle = AngleV1((sumAngle / journalV1.size)),
                    )
                )
            }
        }
    }

    /**
     * Record layout: a 4-byte time in epoch seconds, a flag byte, humidity, temperature and one
     * more byte, 8 bytes in all. Bytes are signed, so 0xFF reads as -1 and values above 127 come
     * out negative.
     */
    private fun readRecordV0(buffer: ByteBuffer): RecordV0 {
        val rawTime = buffer.int

        val time: Instant = Instant.ofEpochSecond(rawTime.toLong())

        val globalFlags: Byte = buffer.get()

        val outOfBound: Boolean = globalFlags and 0x01 != 0.toByte()

        val humidity: Int = buffer.get().toInt()

        val temperature: Int = buffer.get().toInt()

        // last byte of the record is not used
        buffer.get()

        val flags = FlagsV0(
            outOfBound = outOfBound
        )

        val humidityVal = HumidityV0(value = humidity)

        val temperatureVal = TemperatureV0(value = temperature)

        // A record counts as empty when both the humidity and temperature bytes read -1.
        val isEmpty = (humidity == -1) && (temperature == -1)

        // A time of -1 or 0 marks the record broken, but it is still returned.
        val isBroken = rawTime == -1 || rawTime == 0

        return RecordV0(
            time = time,
            flags = flags,
            humidity = humidityVal,
            temperature = temperatureVal,
            meta = MetaInfoV0(
                empty = isEmpty,
                broken = isBroken,
            )
        )
    }

    /**
     * Record layout: a 4-byte time, a flag byte, humidity, temperature and angle, 8 bytes in all.
     * Flag bit 0 is out of bounds, bit 1 is hit and bit 7 is light.
     */
    private fun readRecordV1(buffer: ByteBuffer): RecordV1 {
        val rawTime = buffer.int

        // 0xFFFFFFFF.toInt() is -1, so a time field with all bits set marks the record empty.
        val isEmpty = (rawTime == 0xFFFFFFFF.toInt())

        // rawTime is signed, so a stored time above Int.MAX_VALUE becomes a negative epoch second.
        val time: Instant = Instant.ofEpochSecond(rawTime.toLong())

        val globalFlags: Byte = buffer.get()

        val outOfBound: Boolean = globalFlags and 0x01 != 0.toByte()
        val hit: Boolean = globalFlags and 0x02 != 0.toByte()
        // The mask is converted to Byte because Byte.and takes a Byte; 0x80 becomes -128, which
        // selects bit 7.
        val light: Boolean = globalFlags and 0x80.toByte() != 0.toByte()

        val humidity: Int = buffer.get().toInt()

        val temperature: Int = buffer.get().toInt()

        val angle: Int = buffer.get().toInt()

        val flags = FlagsV1(
            outOfBound = outOfBound,
            hit = hit,
            light = light,
        )

        val humidityVal = HumidityV1(value = humidity)

        val temperatureVal = TemperatureV1(value = temperature)

        val angleVal = AngleV1(value = angle)

        // Here both bytes reading -1 mark the record broken, while in V0 the same pattern marks it
        // empty.
        val isBroken = (humidity == -1) && (temperature == -1)

        return RecordV1(
            time = time,
            flags = flags,
            humidity = humidityVal,
            temperature = temperatureVal,
            angle = angleVal,
            meta = MetaInfoV1(
                empty = isEmpty,
                broken = isBroken,
            )
        )
    }


    /**
     * With the filter on, a device passes only if its name contains the filter value in upper
     * case; e.g. the value "ab" matches a name containing "AB". The name itself is not
     * case-folded.
     */
    private fun nameFilter(device: Device): Boolean {
        if (scanState.value.nameFilterActive)
            if (device.name.contains(scanState.value.nameFilterValue.uppercase()))
                return true

        if (scanState.value.nameFilterActive) return false

        return true
    }

    /**
     * The filter value is a positive magnitude used as a negative bound: 70.4 rounds to 70, so a
     * device passes at rssi -70 or higher.
     */
    private fun rssiFilter(device: Device): Boolean {
        if (scanState.value.rssiFilterActive)
            if (device.rssi >= -scanState.value.rssiFilterValue.roundToInt())
                return true

        if (scanState.value.rssiFilterActive) return false

        return true
    }
}
