package kr.co.drabenia.callapp

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs stubs/server.py from a copy of stubs/, so that a test may change its data files. */
class Stub(apks: File? = null) : Closeable {
    val dir: File = Files.createTempDirectory("stub").toFile()
    /** What the stub printed: each call, result and text outcome. */
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    val url: String
    private val proc: Process

    init {
        File("stubs").listFiles()!!.forEach { it.copyTo(File(dir, it.name)) }
        proc = ProcessBuilder(listOfNotNull("python3", File(dir, "server.py").path, "0", apks?.path))
            .redirectErrorStream(true).start()
        val out = proc.inputStream.bufferedReader()
        url = out.readLine().substringAfter("listening on ")
        Thread { out.forEachLine { lines += it } }.apply { isDaemon = true }.start()
    }

    /** Points the app at this stub, as the main screen's address field does. */
    fun usedBy(c: Context) = apply { Store.prefs(c).edit().putString("server", url).commit() }

    fun write(name: String, text: String) = File(dir, name).writeText(text)

    /** Waits up to 5 s for a printed line that starts with the prefix. */
    fun await(prefix: String): String {
        repeat(100) { lines.toList().firstOrNull { it.startsWith(prefix) }?.let { return it }; Thread.sleep(50) }
        throw AssertionError("stub never printed '$prefix': $lines")
    }

    override fun close() = proc.destroy()
}

/** The main screen as the app opens it, with the intent i when given. */
fun screen(i: Intent? = null): View = Robolectric.buildActivity(MainActivity::class.java, i).setup().get().window.decorView

/** The main screen opened on the card of call id, as the app's own intents do with the key k. */
fun card(id: String, k: String = Store.intentKey(RuntimeEnvironment.getApplication())): View {
    val app = RuntimeEnvironment.getApplication()
    return screen(Intent(app, MainActivity::class.java).putExtra("result", id).putExtra("k", k))
}

/** The views under v, depth first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The first shown text that starts with s, or null. */
fun View.text(s: String): TextView? = all().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(s) }

/** Taps the text s, or the row that holds it. */
fun View.tap(s: String) {
    var v: View? = text(s)
    while (v != null && !v.isClickable) v = v.parent as? View
    checkNotNull(v) { "no '$s' to tap" }.performClick()
}

/** Runs the main looper until f holds, for up to 10 s of background work. */
fun waitFor(what: String, f: () -> Boolean) {
    repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (f()) return; Thread.sleep(50) }
    throw AssertionError("never: $what")
}
