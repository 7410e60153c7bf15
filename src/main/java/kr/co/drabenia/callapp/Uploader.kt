package kr.co.drabenia.callapp

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONObject

/** 업체 전산과 주고받기. 한 라운드: 설정·코드 받기 → 카드 등록 → 결과 보내기 → 문자 명령. */
object Uploader {
    private const val TAG = "CallApp"

    /** 라운드가 끝날 때마다 부른다(열린 화면이 목록과 카드를 새로 그린다). */
    @Volatile var after: (() -> Unit)? = null

    /** 메인 화면에서 넣은 서버 주소 + path. */
    fun open(c: Context, path: String, method: String): HttpURLConnection {
        val base = Store.prefs(c).getString("server", "")!!.trim().trimEnd('/')
        if (base.isEmpty()) throw IOException("업체 전산 주소를 넣어 주세요")
        return (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = 20000
        }
    }

    /** JSON을 보내고 응답 본문을 돌려준다. 2xx가 아니면 "HTTP <코드> ..." 예외. */
    fun postJson(c: Context, path: String, body: String): String = call(c, path, "POST", body)

    private fun call(c: Context, path: String, method: String, body: String?): String {
        val conn = open(c, path, method)
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code !in 200..299) throw IOException("HTTP $code ${text.take(100)}")
            return text
        } finally {
            conn.disconnect()
        }
    }

    fun getJson(c: Context, path: String) = JSONObject(call(c, path, "GET", null))

    /** 사람에게 보일 짧은 실패 사유. */
    fun friendly(e: Throwable): String = when (e) {
        is UnknownHostException, is ConnectException -> "업체 전산에 연결할 수 없어요"
        is SocketTimeoutException -> "업체 전산이 답하지 않아요"
        else -> friendly(e.message ?: "")
    }

    /** 저장된 실패 문구(예외 메시지)를 사람에게 보일 사유로. */
    fun friendly(message: String): String = when {
        message.startsWith("HTTP 5") -> "업체 전산 오류 (${message.take(8)})"
        message.startsWith("HTTP ") -> "업체 전산이 거절했어요 (${message.take(8)})"
        Regex("refused|resolve|connect|unreachable", RegexOption.IGNORE_CASE).containsMatchIn(message) -> "업체 전산에 연결할 수 없어요"
        message.contains("timed out", true) -> "업체 전산이 답하지 않아요"
        message.isBlank() -> "알 수 없는 문제"
        else -> message
    }

    /** 한 라운드. 한 번에 하나씩 돌고(블로킹), 백그라운드에서 부른다. */
    @Synchronized
    fun run(c: Context) {
        step("설정") {
            val o = getJson(c, "/v1/device/config")
            AppConfig.save(c, o.optJSONObject("config"))
            Results.saveCodes(c, o.optJSONObject("codes"))
        }
        step("통화 등록") {
            for (r in Results.all(c).filter { it.key == 0L }) {
                val body = JSONObject().put("number", r.number).put("type", r.type)
                    .put("started_at", r.startedAt).put("dur", r.dur)
                val o = JSONObject(postJson(c, "/v1/device/calls", body.toString()))
                Results.setKey(c, r.localId, o.getLong("key"), o.optString("name"), o.optString("kind"))
            }
        }
        Results.sendPending(c)
        step("문자 명령") { Commands.run(c) }
        after?.invoke()
    }

    private fun step(what: String, f: () -> Unit) {
        try { f() } catch (e: Exception) { Log.w(TAG, "$what 실패: ${e.message}") }
    }
}
