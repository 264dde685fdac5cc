/*
 * Keeps one running instance per user by holding an exclusive file lock in a per-user app-data
 * folder, and lets later launches wake the holder over a loopback socket. acquire takes the lock,
 * starts a localhost server on a free port and writes that port to a file. A launch whose acquire
 * fails can call tryActivateExisting, which reads the port and sends one byte. The server thread
 * then calls onActivateRequest, and release, also run from a shutdown hook, closes everything and
 * deletes the port file.
 */
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Ensures only one app instance runs.
 *
 * If the app is already running, a second launch will try to connect to the first instance and
 * request an activation callback instead of starting another process.
 */
internal object SingleAppInstance {
    internal const val APP_FOLDER = "EClerk 2.0"
    private const val LOCK_NAME = "instance.lock"
    private const val PORT_NAME = "instance.port"
    private const val ACTIVATE_BYTE = 1

    @Volatile
    var onActivateRequest: (() -> Unit)? = null

    private var lockFile: RandomAccessFile? = null
    private var lockChannel: FileChannel? = null
    private var fileLock: FileLock? = null
    private var serverSocket: ServerSocket? = null

    fun acquire(): Boolean {
        val dir = lockDir()
        dir.mkdirs()

        val raf = RandomAccessFile(File(dir, LOCK_NAME), "rw")
        val channel = raf.channel
        // tryLock gives null when another process holds the lock and throws if this JVM already
        // holds it; either way the file is closed and false returned.
        val lock = runCatching { channel.tryLock() }.getOrNull() ?: run {
            runCatching { raf.close() }
            return false
        }

        lockFile = raf
        lockChannel = channel
        fileLock = lock

        // The port file is written only after the lock is held.
        startActivateServer(dir)

        Runtime.getRuntime().addShutdownHook(
            Thread {
                release()
            },
        )

        return true
    }

    fun tryActivateExisting(): Boolean {
        val portFile = File(lockDir(), PORT_NAME).takeIf { it.isFile } ?: return false
        // An empty or non-numeric port file returns false without connecting.
        val port = portFile.readText(Charsets.UTF_8).trim().toIntOrNull() ?: return false

        return runCatching {
            // Success only means connect and write did not throw, not that the callback ran.
            Socket(InetAddress.getByName("127.0.0.1"), port).use { socket ->
                socket.getOutputStream().write(ACTIVATE_BYTE)
                socket.getOutputStream().flush()
            }
        }.isSuccess
    }

    fun release() {
        runCatching { serverSocket?.close() }
        serverSocket = null

        runCatching { fileLock?.release() }
        fileLock = null

        runCatching { lockChannel?.close() }
        lockChannel = null

        runCatching { lockFile?.close() }
        lockFile = null

        // Best-effort cleanup so future runs don't try to connect to a stale port.
        runCatching { File(lockDir(), PORT_NAME).delete() }
    }

    private fun startActivateServer(dir: File) {
        // Port 0 lets the OS choose a free port, bound to loopback only.
        val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        serverSocket = server

        File(dir, PORT_NAME).writeText(server.localPort.toString(), Charsets.UTF_8)

        thread(isDaemon = true, name = "eclerk-single-instance") {
            // Closing the socket in release makes accept throw, which ends this loop and the
            // thread.
            while (!server.isClosed) {
                val socket =
                    runCatching { server.accept() }
                        .getOrNull()
                        ?: break

                socket.use {
                    // The byte is not checked, so any connection triggers the callback.
                    runCatching { it.getInputStream().read() }
                    // The callback runs on this daemon thread, and its exceptions are dropped so
                    // the loop keeps serving.
                    runCatching { onActivateRequest?.invoke() }
                }
            }
        }
    }

    private fun lockDir(): File {
        // A blank home falls back to the current directory.
        val home = System.getProperty("user.home").orEmpty().ifBlank { "." }
        val os = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
        return when {
            os.contains("mac") -> File(home, "Library/Application Support/$APP_FOLDER")
            os.contains("linux") -> File(home, ".local/share/$APP_FOLDER")
            else -> File(System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: home, APP_FOLDER)
        }
    }
}
