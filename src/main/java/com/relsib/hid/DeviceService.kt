package com.relsib.hid

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlin.concurrent.thread

object DeviceService {
    val manager = DeviceManager()
}

class DeviceManager {
    var device: HidDevice? = null
        private set
    val online = OnlineMonitor()

    fun connect() {
        device = HidDevice.open()
    }

    fun close() {
        device?.close()
        device = null
    }
}

data class Reading(val time: LocalTime, val value: String)

class OnlineMonitor {
    val onlineMonitoringEnabled = mutableStateOf(false)

    /** Newest first. */
    val readings = mutableStateListOf<Reading>()

    private var poller: Thread? = null

    /** Returns false, and starts nothing, when no device is connected. */
    fun startOnlineMonitoring(): Boolean {
        val device = DeviceService.manager.device ?: return false
        onlineMonitoringEnabled.value = true
        poller = thread(isDaemon = true) {
            while (onlineMonitoringEnabled.value) {
                readings.add(0, Reading(LocalTime.now().truncatedTo(ChronoUnit.SECONDS), device.read()))
                // stop interrupts the wait, so a stop never waits out the second.
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        return true
    }

    fun stopOnlineMonitoring(keepReadings: Boolean, appExiting: Boolean = false) {
        onlineMonitoringEnabled.value = false
        poller?.interrupt()
        // The device is closed right after an exit, so the read in progress has to end first.
        if (appExiting) poller?.join()
        if (!keepReadings) readings.clear()
    }
}
