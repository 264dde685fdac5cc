/*
 * Checks the text lookup, the stored mode and colour conversion, online monitoring against the
 * file-backed HidDevice, and the update check, all without a window. The tests share the
 * DeviceService.manager and UpdateFlowController singletons and the global system properties.
 */
import com.relsib.I18n
import com.relsib.TrKey
import com.relsib.common.UiModePrefs
import com.relsib.hid.DeviceService
import com.relsib.theme.backgroundDark
import com.relsib.update.UpdateFlowController
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppTest {
    private val manager = DeviceService.manager
    private val online = manager.online

    @Test
    fun deviceStringFollowsTheComputersLanguage() {
        // The default locale is global, so it is restored after the checks.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale("ru"))
        assertEquals("Приложение уже запущено.", I18n.deviceString(TrKey.APP_ALREADY_RUNNING))
        Locale.setDefault(Locale.ENGLISH)
        assertEquals("The application is already running.", I18n.deviceString(TrKey.APP_ALREADY_RUNNING))
        Locale.setDefault(saved)
    }

    @Test
    fun storedModeChoiceItsResetAndTheThemeColour() {
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
        UiModePrefs.saveUserChoice(true)
        assertEquals(true, UiModePrefs.userChoiceIsDark())
        UiModePrefs.resetUserChoice()
        assertNull(UiModePrefs.userChoiceIsDark())

        val awt = backgroundDark.toAwtColor()
        // Alpha FF maps to 1.0f, and 1.0 × 255 gives 255.
        assertEquals(listOf(0x1E, 0x1E, 0x1E, 255), listOf(awt.red, awt.green, awt.blue, awt.alpha))
    }

    @Test
    fun onlineMonitoringReadsTheDeviceUntilStopped() {
        val file = File.createTempFile("device", ".txt").apply { writeText("21.5 °C  40 %\n22.0 °C  41 %\n") }
        System.setProperty("device.file", file.path)
        manager.connect()
        assertTrue(online.startOnlineMonitoring())
        // One reading at once, the next a second later.
        repeat(100) { if (online.readings.size < 2) Thread.sleep(50) }
        // appExiting joins the poller, so no read is still running when the device is closed.
        online.stopOnlineMonitoring(keepReadings = true, appExiting = true)
        manager.close()

        assertFalse(online.onlineMonitoringEnabled.value)
        // New readings are added at the front, so the file's second line comes first.
        assertEquals(listOf("22.0 °C  41 %", "21.5 °C  40 %"), online.readings.map { it.value })
        online.stopOnlineMonitoring(keepReadings = false)
        assertTrue(online.readings.isEmpty())

        System.clearProperty("device.file")
        manager.connect()
        // With device.file cleared, open gives null, so start reports false and leaves the flag
        // off.
        assertFalse(online.startOnlineMonitoring())
        assertFalse(online.onlineMonitoringEnabled.value)
    }

    @Test
    fun onlyANewerVersionIsDownloadedForInstall() {
        // The temp directory is reached through its file URL, set as update.url.
        val server = Files.createTempDirectory("update").toFile()
        File(server, "setup.sh").writeText("echo installed\n")
        System.setProperty("update.url", server.toURI().toString())

        File(server, "latest.txt").writeText("2.0.0 setup.sh\n")
        UpdateFlowController.checkForUpdate()
        // 2.0.0 equals APP_VERSION, so nothing is pending and beginExitWithPendingInstall returns
        // false without showing a dialog.
        assertFalse(UpdateFlowController.beginExitWithPendingInstall())

        File(server, "latest.txt").writeText("2.0.10 setup.sh\n")
        // Version compares 2.0.10 with 2.0.0 part by part as numbers, so it counts as newer and
        // the installer is downloaded.
        UpdateFlowController.checkForUpdate()
        val (version, installer) = UpdateFlowController.pendingInstall!!
        assertEquals("2.0.10", version)
        assertEquals("echo installed\n", installer.readText())
    }
}
