package ru.mimenix.absolute.coble.util

// CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflection, no final xor) of a command frame
fun crc16(data: ByteArray): Short {
	var crc = 0xFFFF
	for (b in data) {
		crc = crc xor ((b.toInt() and 0xFF) shl 8)
		repeat(8) {
			crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
		}
	}
	return (crc and 0xFFFF).toShort()
}
