/*
 * Runs the desktop app as a single instance: if the lock is already held, it shows a notice when
 * the running copy cannot be activated, then returns. Otherwise it opens one maximized Compose
 * window and stores it in appWindow for later AWT calls. Both the window's close button and the
 * update flow's exit handler lead to onClose, which guards shutdown so it runs once. When the
 * application loop ends, the process is forced to exit if an update helper was launched.
 */
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.relsib.App
import com.relsib.I18n
import com.relsib.TrKey
import com.relsib.common.UiModePrefs
import com.relsib.hid.DeviceService
import com.relsib.theme.backgroundDark
import com.relsib.theme.backgroundLight
import com.relsib.update.UpdateFlowController
import com.relsib.update.setAppExitForUpdateHandler
import com.relsib.appOnExit
import com.relsib.appOnStart
import com.relsib.appIcon
import com.relsib.appTitle

import java.awt.Dimension
import java.awt.Frame
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JOptionPane
import javax.swing.SwingUtilities

import kotlin.system.exitProcess

/**
 * Assigned inside the Window content before App is composed, so ThemeChanged can read it directly;
 * bringAppWindowToFront checks isInitialized because activation requests may arrive earlier.
 */
lateinit var appWindow: ComposeWindow

/**
 * Flips from false to true only once, so when both exit paths fire, only the first caller performs
 * shutdown.
 */
private val closeInProgress = AtomicBoolean(false)

fun main(args: Array<String>) {
    if (!SingleAppInstance.acquire()) {
        if (!SingleAppInstance.tryActivateExisting()) {
            JOptionPane.showMessageDialog(
                null,
                I18n.deviceString(TrKey.APP_ALREADY_RUNNING),
                I18n.deviceString(TrKey.APP_TITLE),
                JOptionPane.INFORMATION_MESSAGE,
            )
        }
        return
    }

    application {
        // The flag is matched case-insensitively anywhere in args, so "--RESET-FIRST-RUN" also
        // clears the saved UI mode choice.
        if (
            args.any { arg ->
                arg.equals("--reset-first-run", ignoreCase = true)
            }
        ) {
            UiModePrefs.resetUserChoice()
        }

        val windowState = rememberWindowState(
            placement = WindowPlacement.Maximized,
            isMinimized = false,
            position = WindowPosition(Alignment.Center),
            width = 1200.dp,
            height = 800.dp
        )

        setAppExitForUpdateHandler { onClose() }

        appOnStart()

        Window(
            onCloseRequest = {
                if (!UpdateFlowController.beginExitWithPendingInstall()) {
                    onClose()
                }
            },
            state = windowState,
            title = appTitle(),
            icon = appIcon()
        ) {
            window.minimumSize = Dimension(1024, 768)
            appWindow = window

            LaunchedEffect(Unit) {
                // The callback hands the work to the Swing event thread, where AWT window changes
                // belong.
                SingleAppInstance.onActivateRequest = {
                    SwingUtilities.invokeLater {
                        bringAppWindowToFront()
                    }
                }
            }

            App { ThemeChanged(it) }
        }
    }
    // Reached only after the application loop has ended.
    if (UpdateFlowController.helperLaunched) {
        exitProcess(0)
    }
}

private fun bringAppWindowToFront() {
    if (!::appWindow.isInitialized) return
    val w = appWindow

    // Если окно свернуто — разворачиваем
    if ((w.extendedState and Frame.ICONIFIED) != 0) {
        w.extendedState = Frame.NORMAL
    }

    w.isVisible = true
    w.toFront()
    w.requestFocus()

    // Переключаем alwaysOnTop, чтобы поднять окно поверх остальных
    w.isAlwaysOnTop = true
    w.isAlwaysOnTop = false
}

@Composable
private fun ThemeChanged(isDark: Boolean) {
    val backgroundColor = if (isDark) backgroundDark else backgroundLight
    appWindow.background = backgroundColor.toAwtColor()
}

fun Color.toAwtColor(): java.awt.Color =
    java.awt.Color(red.to255(), green.to255(), blue.to255(), alpha.to255())

/**
 * For example, 0.5f becomes 127, and values outside 0..1 are clamped.
 */
private fun Float.to255(): Int = (this * 255).toInt().coerceIn(0, 255)

private fun ApplicationScope.onClose() {
    if (!closeInProgress.compareAndSet(false, true)) {
        return
    }

    // Monitoring is stopped with appExiting set before the instance lock is released, and update
    // errors are caught so appOnExit and exitApplication still run.
    val mgr = DeviceService.manager
    if (mgr.online.onlineMonitoringEnabled.value) {
        mgr.online.stopOnlineMonitoring(false, appExiting = true)
    }

    SingleAppInstance.release()
    runCatching { UpdateFlowController.onAppExit() }
    appOnExit()
    exitApplication()
}
