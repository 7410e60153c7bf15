/*
 * Drives the update path against a stub that serves a 9.9.9 package. The main screen shows an
 * update row, Updater.start downloads and checks the file, and a PackageInstaller session installs
 * it. Install permission and an ongoing call each stop the install, a mismatched hash is refused,
 * and InstallReceiver passes the installer's outcome on. The tests share state: the session
 * callback adds one success flag to finished per ended session, Updater.error is cleared when each
 * test instance is built, and Commands.inCall is reset after each test.
 */
package kr.co.drabenia.callapp

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 300,000 bytes of a repeating pattern, big enough for the progress checks below to see values
     * in between. The test expects the file name's version 9.9.9 to show in the update row.
     */
    private val apks = Files.createTempDirectory("apks").toFile().apply {
        File(this, "callroad-9.9.9.apk").writeBytes(ByteArray(300_000) { it.toByte() })
    }
    private val stub = Stub(apks).usedBy(app)
    private val finished = ArrayList<Boolean>()

    init {
        // Updater.error outlives a test, so it is cleared here to keep a previous test's message
        // out of the asserts.
        Updater.error = ""
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += success }
        })
    }

    /**
     * inCall is global, so it is reset here; otherwise later tests would be blocked as if a call
     * were still on.
     */
    @After fun stop() { stub.close(); Commands.inCall = false }

    /** Opens the main screen, which checks for a new version, and presses its update button. */
    private fun pressUpdate(): MainActivity {
        // setup() opens the screen, which starts the version check; waitFor idles the main looper
        // for up to 10 s until the row appears.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the update row") { main.window.decorView.text("새 버전 9.9.9") != null }
        main.window.decorView.tap("업데이트")
        return main
    }

    @Test fun newVersionIsDownloadedCheckedAndInstalled() {
        // Opening the screen runs the version check. The download is then started directly rather
        // than through the button.
        screen().let { screen ->
            waitFor("the update row") { screen.text("새 버전 9.9.9") != null }
        }
        val seen = Collections.synchronizedList(ArrayList<Int>())
        // The callback records Updater.progress each time it is called.
        Updater.start(app) { seen += Updater.progress }
        waitFor("the session's end") { finished.isNotEmpty() }
        assertEquals(listOf(true), finished)
        // Progress must pass through a value between 1 and 99, reach 100, and end at -1. A
        // negative value is also what marks the end in wrongHashIsRefused.
        assertTrue(seen.toString(), seen.any { it in 1..99 } && 100 in seen && seen.last() == -1)
        // The downloaded copy kept in the cache must match the served file byte for byte.
        assertTrue(File(app.cacheDir, "update/callroad.apk").readBytes().contentEquals(File(apks, "callroad-9.9.9.apk").readBytes()))
    }

    @Test fun installsMustBeAllowedFirst() {
        // With installs not allowed, pressing the button opens the settings screen for unknown
        // sources and starts no session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val main = pressUpdate()
        // Drains every activity the screen started, in order, until none are left.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.action }.toList()
        assertTrue(started.toString(), Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES in started)
        assertTrue(finished.isEmpty())
    }

    @Test fun nothingIsInstalledDuringACall() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // During a call the button shows a hint to try again after the call, and no session
        // finishes.
        Commands.inCall = true
        val screen = pressUpdate().window.decorView
        waitFor("the after-the-call hint") { screen.text("통화가 끝나면 [업데이트]를 다시 눌러 주세요") != null }
        assertTrue(finished.isEmpty())
    }

    @Test fun wrongHashIsRefused() {
        // A bare server on a free port (port 0) sends a three-byte body with an X-Content-SHA256
        // header that Updater is expected to reject.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app/callroad.apk") { x ->
                x.responseHeaders.add("X-Content-SHA256", "0".repeat(64))
                x.sendResponseHeaders(200, 3)
                x.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
            }
            start()
        }
        // Points the app at this server instead of the stub.
        Store.prefs(app).edit().putString("server", "http://127.0.0.1:${server.address.port}").commit()
        Updater.start(app) {}
        waitFor("the download's end") { Updater.progress < 0 }
        server.stop(0)
        assertEquals("받은 파일 확인값이 달라요", Updater.error)
    }

    @Test fun installerOutcomeIsHandedOn() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status makes the receiver start the confirm intent it carries.
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // A failure status leaves Updater.error ending with the installer's status message.
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "공간 부족"))
        assertNotNull(Updater.error.takeIf { it.endsWith("공간 부족") })
    }
}
