/*
 * Suspending contract for talking to one device by address. Connect reports its outcome through
 * the three callbacks, and the other calls cover version, time sync, log clearing, parameter reads
 * and writes, and numbered page reads.
 */
package ru.mimenix.absolute.coble.layer.data.connection

import ru.mimenix.absolute.coble.layer.data.param.Param

interface ConnectionService {

    suspend fun connect(
        deviceAddress: String,
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onError: (String) -> Unit,
    )

    suspend fun disconnect()

    suspend fun readVersion(): Int

    suspend fun syncTime()

    suspend fun clearLog()

    suspend fun readParam(param: Param): String

    suspend fun writeParam(param: Param, newValue: String)

    suspend fun readPage(number: Int): ByteArray
}
