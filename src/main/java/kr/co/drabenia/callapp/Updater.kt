/*
 * Checks a server for a newer APK, downloads it with SHA-256 verification and installs it through
 * a PackageInstaller session. check sends a HEAD request and records the version, lowercase hash
 * and size in prefs. download later reads those keys to reuse a cached file, verify new bytes and
 * scale progress. start runs download then install on one background thread, using progress as a
 * busy flag and reporting state through the volatile fields plus onChange. The install result goes
 * to InstallReceiver, not back through these fields.
 */
package kr.co.drabenia.callapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import java.io.File
import java.security.MessageDigest
import android.content.pm.PackageInstaller

// 새 버전 확인과 다운로드·설치.
object Updater {
    private const val TAG = "CallApp"
    private const val APK_PATH = "/app/callroad.apk"
    /**
     * start returns early while this is 0 or more, so it doubles as the guard against a second
     * concurrent update.
     */
    @Volatile var progress = -1    // -1 = 대기, 0~100 = 받는 중
    @Volatile var error = ""       // 마지막 실패 사유. 시작 시 빈 값

    // 받아둔 새 버전 이름. 없으면 빈 값
    fun newVersion(c: Context): String = Store.prefs(c).getString("upd_version", "")!!

    // 새 버전이 있으면 이름·확인값·크기를 prefs에, 없으면 흔적을 지운다.
    fun check(c: Context) {
        try {
            val conn = Uploader.open(c, APK_PATH, "HEAD")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            val code = conn.responseCode
            val disp = conn.getHeaderField("Content-Disposition") ?: ""
            val sha = conn.getHeaderField("X-Content-SHA256") ?: ""
            val bytes = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: 0L
            conn.disconnect()
            if (code != 200) return
            // A header containing "callroad-1.0.7.apk" yields "1.0.7". With no match it returns
            // before prefs are touched.
            val ver = Regex("callroad-([0-9.]+)\\.apk").find(disp)?.groupValues?.get(1) ?: return
            val ed = Store.prefs(c).edit()
            // Only a strictly newer version with a full 64-character hash is recorded. Otherwise
            // the keys and cached APK are cleared, so download cannot reuse a stale file.
            if (newer(ver, myVersion(c)) && sha.length == 64) {
                ed.putString("upd_version", ver).putString("upd_sha", sha.lowercase()).putLong("upd_bytes", bytes)
            } else {
                // 새 버전이 없으면 캐시에 남은 APK도 지운다
                ed.remove("upd_version").remove("upd_sha").remove("upd_bytes")
                apkFile(c).delete()
            }
            ed.apply()
        } catch (e: Exception) {
            Log.w(TAG, "새 버전 확인 실패: ${e.message}")
        }
    }

    // 출처 불명 앱 설치가 허용되어 있는가
    fun canInstall(c: Context): Boolean = c.packageManager.canRequestPackageInstalls()

    fun unknownSourcesIntent(c: Context) =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${c.packageName}"))

    // 다운로드 → PackageInstaller 세션 설치를 별도 스레드에서 한다. 상태가 바뀔 때마다 onChange를 부른다.
    fun start(c: Context, onChange: () -> Unit) {
        if (progress >= 0) return
        // The thread keeps only the application context.
        val app = c.applicationContext
        progress = 0
        error = ""
        onChange()
        Thread {
            try {
                // onChange fires only when the percent changes, not for every buffer read.
                val apk = download(app) { p ->
                    if (p != progress) { progress = p; onChange() }
                }
                // The downloaded file stays cached and matches upd_sha, so pressing update after
                // the call reuses it without downloading again.
                if (Commands.inCall) {
                    // 통화 중에는 설치하지 않고 안내만 남긴다
                    error = "통화가 끝나면 [업데이트]를 다시 눌러 주세요"
                } else {
                    install(app, apk)
                }
            } catch (e: Exception) {
                Log.w(TAG, "업데이트 실패: ${e.message}")
                error = Uploader.friendly(e)
            }
            // Reset on success and failure alike, so start can run again. A successful install is
            // not signalled here.
            progress = -1
            onChange()
        }.start()
    }

    private fun apkFile(c: Context): File = File(c.cacheDir, "update").also { it.mkdirs() }.resolve("callroad.apk")

    // 받아둔 APK가 저장된 확인값과 맞으면 재사용한다.
    private fun download(c: Context, onProgress: (Int) -> Unit): File {
        val want = Store.prefs(c).getString("upd_sha", "")!!
        val apk = apkFile(c)
        // The cache is reused only when a stored hash exists and matches the file.
        if (apk.exists() && want.isNotEmpty() && sha256(apk) == want) return apk

        val conn = Uploader.open(c, APK_PATH, "GET")
        conn.readTimeout = 60000
        if (conn.responseCode != 200) { conn.disconnect(); throw RuntimeException("HTTP ${conn.responseCode} 받기 실패") }
        // The response header takes priority over the stored hash. If both are missing, sha is
        // empty and the check below fails.
        val sha = (conn.getHeaderField("X-Content-SHA256") ?: want).lowercase()
        // 전체 크기를 모르면 확인 때 적어 둔 값을 쓴다. 둘 다 없으면 진행률은 알리지 않는다.
        val total = conn.contentLengthLong.takeIf { it > 0 }
        // If both sizes are 0, no progress is reported until onProgress(100).
        val bytes = total ?: Store.prefs(c).getLong("upd_bytes", 0)
        val md = MessageDigest.getInstance("SHA-256")
        // Bytes go to a separate .part file, so an interrupted or bad download never replaces
        // callroad.apk.
        val part = File(apk.parentFile, "callroad.apk.part")
        var n = 0L
        conn.inputStream.use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(65536)
                while (true) {
                    val r = input.read(buf)
                    if (r < 0) break
                    out.write(buf, 0, r)
                    md.update(buf, 0, r)
                    n += r
                    // 5,000,000 of 10,000,000 bytes gives 50. The cap at 99 keeps the value there
                    // even if the server sends more than expected.
                    if (bytes > 0) onProgress((n * 100 / bytes).toInt().coerceIn(0, 99))   // 100은 확인 뒤에 알린다
                }
            }
        }
        conn.disconnect()
        // Two lowercase hex digits per byte, matching the lowercased expected value.
        val got = md.digest().joinToString("") { "%02x".format(it) }
        if (sha.length != 64 || got != sha) {
            part.delete()
            throw RuntimeException("받은 파일 확인값이 달라요")
        }
        // 이전 APK를 지우고 새로 받은 파일로 바꾼다
        apk.delete()
        part.renameTo(apk)
        onProgress(100)   // 받기 끝
        return apk
    }

    // PackageInstaller 세션에 APK를 써 넣고 커밋한다. 결과는 InstallReceiver로 전달된다.
    private fun install(c: Context, f: File) {
        val installer = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Limits the session to updating this app's own package.
        params.setAppPackageName(c.packageName)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("callroad.apk", 0, f.length()).use { out ->
                f.inputStream().use { it.copyTo(out, 65536) }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }
            // Using sessionId as the request code keeps one PendingIntent per session. The intent
            // is mutable so the installer can add its status extras.
            val report = PendingIntent.getBroadcast(
                c, sessionId, Intent(c, InstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(report.intentSender)
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) { val r = input.read(buf); if (r < 0) break; md.update(buf, 0, r) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun myVersion(c: Context): String =
        runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrDefault("") ?: ""

    // "1.0.7" > "1.0.6" 판정. 자릿수만큼 앞에서부터 비교한다
    fun newer(a: String, b: String): Boolean {
        // Non-numeric parts count as 0, and missing trailing parts are also 0, so "1.0" vs "1.0.0"
        // is false. For "1.0.10" vs "1.0.9", 10−9 gives true.
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
