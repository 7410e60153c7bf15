package kr.co.drabenia.callapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CallLog
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README), not a test: runs the server stub, opens the main screen under Robolectric,
 * types the stub's address into the address field and saves it, then prints what the screen shows and
 * saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        Stub().use { stub ->
            // Calls made before the app was opened: two without a result, one with a callback.
            val now = System.currentTimeMillis()
            for ((id, number) in listOf("1" to "01012345678", "2" to "01098765432", "3" to "01055551234"))
                Results.addCall(app, id, CallLog.Calls.OUTGOING_TYPE, number, now - id.toLong() * 600_000, 75, null, null)
            Results.save(app, "3", "10", "2", now + 2 * 3600_000, "오후에 다시")

            val screen = screen()
            screen.all().filterIsInstance<EditText>().single().setText(stub.url)
            screen.tap("저장")
            waitFor("the server's notice") { AppConfig.notice(app).isNotEmpty() && screen.text(AppConfig.notice(app)) != null }

            println("── 화면 ──")
            screen.all().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.forEach { println(it.text) }
            println("── 업체 전산(stub) ──")
            stub.lines.forEach { println(it) }
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("── target/start.png ──")
        }
    }
}
