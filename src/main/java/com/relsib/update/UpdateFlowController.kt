package com.relsib.update

import com.relsib.APP_VERSION
import com.relsib.I18n
import com.relsib.TrKey
import com.relsib.appTitle
import java.io.File
import java.lang.module.ModuleDescriptor.Version
import java.net.URL
import javax.swing.JOptionPane

private var appExitForUpdate: () -> Unit = {}

fun setAppExitForUpdateHandler(handler: () -> Unit) {
    appExitForUpdate = handler
}

object UpdateFlowController {
    /** The newer version and its downloaded installer. */
    @Volatile
    var pendingInstall: Pair<String, File>? = null
        private set

    private var installOnExit = false

    var helperLaunched = false
        private set

    /** Reads `latest.txt` from the setting update.url; no setting means no check. */
    fun checkForUpdate() {
        val base = System.getProperty("update.url")?.trimEnd('/') ?: return
        runCatching {
            val (version, installer) = URL("$base/latest.txt").readText().trim().split(Regex("\\s+"), 2)
            if (Version.parse(version) > Version.parse(APP_VERSION)) {
                val file = File.createTempFile("eclerk-", "-$installer")
                URL("$base/$installer").openStream().use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                pendingInstall = version to file
            }
        }
    }

    /** False when there is nothing to install, so the app closes the usual way. */
    fun beginExitWithPendingInstall(): Boolean {
        val (version, _) = pendingInstall ?: return false
        val answer = JOptionPane.showConfirmDialog(
            null,
            I18n.deviceString(TrKey.UPDATE_READY).format(version),
            appTitle(),
            JOptionPane.YES_NO_CANCEL_OPTION,
        )
        when (answer) {
            JOptionPane.YES_OPTION -> {
                installOnExit = true
                appExitForUpdate()
            }
            JOptionPane.NO_OPTION -> appExitForUpdate()
        }
        return true
    }

    fun onAppExit() {
        val installer = pendingInstall?.second?.takeIf { installOnExit } ?: return
        installer.setExecutable(true)
        // The helper is a process of its own, so it goes on after the app has ended.
        ProcessBuilder(installer.path).start()
        helperLaunched = true
    }
}
