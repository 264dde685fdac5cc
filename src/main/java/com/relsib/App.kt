/*
 * Connects the device at start, closes it at exit, and draws the main screen. App reads the stored
 * interface mode. While no mode is stored it shows a chooser in the light colours, and saving a
 * choice switches the screen to OnlinePanel. OnlinePanel drives DeviceService.manager.online: its
 * button starts or stops polling, and it lists the readings that the poller thread fills in.
 */
package com.relsib

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.relsib.common.UiModePrefs
import com.relsib.hid.DeviceService
import com.relsib.theme.backgroundDark
import com.relsib.theme.backgroundLight
import com.relsib.update.UpdateFlowController
import kotlin.concurrent.thread

const val APP_VERSION = "2.0.0"

fun appTitle(): String = I18n.deviceString(TrKey.APP_TITLE)

@Composable
fun appIcon(): Painter = painterResource("icon.png")

fun appOnStart() {
    DeviceService.manager.connect()
    // The update check may download an installer, so it runs on a daemon thread that neither holds
    // up the window nor keeps the process alive.
    thread(isDaemon = true) { UpdateFlowController.checkForUpdate() }
}

fun appOnExit() {
    DeviceService.manager.close()
}

@Composable
fun App(onThemeChanged: @Composable (isDark: Boolean) -> Unit) {
    // Null until the user has chosen a mode: the first run.
    var isDark by remember { mutableStateOf(UiModePrefs.userChoiceIsDark()) }
    // A null choice, the first run, is drawn with the light colours.
    val dark = isDark == true
    onThemeChanged(dark)
    val colors = if (dark) darkColors(background = backgroundDark) else lightColors(background = backgroundLight)
    MaterialTheme(colors) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
            if (isDark == null) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(I18n.deviceString(TrKey.CHOOSE_UI_MODE))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // false selects light and true selects dark, the same Boolean that
                        // UiModePrefs stores.
                        for ((choice, key) in listOf(false to TrKey.UI_MODE_LIGHT, true to TrKey.UI_MODE_DARK)) {
                            Button({
                                UiModePrefs.saveUserChoice(choice)
                                // Setting the state recomposes App, so the chooser is replaced by
                                // OnlinePanel at once.
                                isDark = choice
                            }) { Text(I18n.deviceString(key)) }
                        }
                    }
                }
            } else {
                OnlinePanel()
            }
        }
    }
}

@Composable
private fun OnlinePanel() {
    val online = DeviceService.manager.online
    var noDevice by remember { mutableStateOf(false) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val running = online.onlineMonitoringEnabled.value
        Button({
            // Stopping keeps the readings on screen. A start that finds no device sets noDevice,
            // and a later successful start clears it.
            if (running) online.stopOnlineMonitoring(keepReadings = true) else noDevice = !online.startOnlineMonitoring()
        }) { Text(I18n.deviceString(if (running) TrKey.ONLINE_STOP else TrKey.ONLINE_START)) }
        if (noDevice) Text(I18n.deviceString(TrKey.NO_DEVICE))
        LazyColumn {
            items(online.readings) { Text("${it.time}  ${it.value}") }
        }
    }
}
