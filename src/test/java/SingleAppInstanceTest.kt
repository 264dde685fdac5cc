/*
 * Runs both roles of SingleAppInstance in one process. The first acquire holds the instance and a
 * second acquire is refused. tryActivateExisting then reaches the holder by way of the file
 * instance.port, kept under user.home.
 */
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SingleAppInstanceTest {
    @Test
    fun secondLaunchActivatesTheFirstAndABadPortFileDoesNot() {
        val home = Files.createTempDirectory("home").toFile()
        System.setProperty("user.home", home.path)
        val activated = CountDownLatch(1)

        assertTrue(SingleAppInstance.acquire())
        SingleAppInstance.onActivateRequest = { activated.countDown() }
        assertFalse(SingleAppInstance.acquire())
        assertTrue(SingleAppInstance.tryActivateExisting())
        assertTrue(activated.await(5, TimeUnit.SECONDS))

        val portFile = home.walk().single { it.name == "instance.port" }
        // With unreadable contents in that file, tryActivateExisting returns false.
        portFile.writeText("abc")
        assertFalse(SingleAppInstance.tryActivateExisting())
        SingleAppInstance.release()
    }
}
