// Stand-in for the USB HID data logger, which this machine lacks. The setting device.file names a
// text file; each read gives its next line, as the logger gives its next reading.
package com.relsib.hid

import java.io.File

class HidDevice private constructor(private val file: File) {
    private var reader = file.bufferedReader(Charsets.UTF_8)

    fun read(): String = reader.readLine() ?: run {
        reader.close()
        reader = file.bufferedReader(Charsets.UTF_8)
        reader.readLine().orEmpty()
    }

    fun close() = reader.close()

    companion object {
        /** Null when no device is connected. */
        fun open(): HidDevice? =
            System.getProperty("device.file")?.let(::File)?.takeIf { it.isFile }?.let(::HidDevice)
    }
}
