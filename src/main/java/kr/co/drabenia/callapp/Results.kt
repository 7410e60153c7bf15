package kr.co.drabenia.callapp

import android.content.Context
import android.provider.CallLog
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 통화 결과(통화카드) 저장소. 발신 통화를 카드로 만들고, 사용자가 작성한 결과·메모를 서버로 보낸다
 * (/v1/device/calls/:key/result).
 *
 * ── 기본 결과 분류 코드 ──
 *  결과유형: 10=1차콜, 20=첫콜, 30=접수콜, 40=홍보접수콜, 50=해피콜
 *  결과상태: 1=부재, 2=재통화예정(콜백), 3=상담완료, 4=블랙, 5=결번
 *  콜백이 달린 결과상태는 콜백 예약 시각을 함께 저장한다.
 */
object Results {

    private const val TAG = "CallApp"

    /** 결과분류 코드 목록(결과유형·결과상태). */
    data class Codes(val kinds: List<Kind>, val statuses: List<Status>) {
        fun status(code: String) = statuses.firstOrNull { it.code == code }
        fun kind(code: String) = kinds.firstOrNull { it.code == code }
    }

    data class Kind(val code: String, val name: String)
    data class Status(val code: String, val name: String, val callback: Boolean)

    /** 저장된 코드가 없거나 읽을 수 없을 때 쓰는 기본값. */
    private const val DEFAULT_CODES = """{"kinds":[{"code":"10","name":"1차콜"},{"code":"20","name":"첫콜"},{"code":"30","name":"접수콜"},{"code":"40","name":"홍보접수콜"},{"code":"50","name":"해피콜"}],
        "statuses":[{"code":"1","name":"부재","callback":false},{"code":"2","name":"재통화예정","callback":true},{"code":"3","name":"상담완료","callback":false},{"code":"4","name":"블랙","callback":false},{"code":"5","name":"결번","callback":false}]}"""

    /** 결과분류 코드를 저장한다. statuses가 비어 있으면 덮어쓰지 않는다. */
    fun saveCodes(c: Context, o: JSONObject?) {
        // An empty or missing statuses list keeps the stored or default codes.
        if (o == null || (o.optJSONArray("statuses")?.length() ?: 0) == 0) return
        Store.prefs(c).edit().putString("result_codes", o.toString()).apply()
    }

    fun codes(c: Context): Codes {
        // Falls back to the defaults when nothing is stored or the stored JSON does not parse.
        val o = runCatching { JSONObject(Store.prefs(c).getString("result_codes", null) ?: DEFAULT_CODES) }
            .getOrElse { JSONObject(DEFAULT_CODES) }
        val ks = o.optJSONArray("kinds") ?: JSONArray()
        val ss = o.optJSONArray("statuses") ?: JSONArray()
        return Codes(
            (0 until ks.length()).map { ks.getJSONObject(it).let { k -> Kind(k.getString("code"), k.getString("name")) } },
            (0 until ss.length()).map {
                ss.getJSONObject(it).let { s -> Status(s.getString("code"), s.getString("name"), s.optBoolean("callback")) }
            },
        )
    }

    /** 카드를 만드는 통화 종류(발신). */
    fun cardable(type: Int): Boolean = type == CallLog.Calls.OUTGOING_TYPE

    data class CallResult(
        val localId: String,        // 통화 기록의 로컬 식별자(중복 방지용)
        val number: String,         // 통화 상대 번호
        val type: Int,              // CallLog.Calls.OUTGOING_TYPE/INCOMING_TYPE/MISSED_TYPE
        val startedAt: Long,        // 통화 시작(ms)
        val dur: Int,               // 통화 시간(초)
        var key: Long = 0,          // 서버 통화카드 key(0=미등록)
        var name: String = "",      // 고객명
        var kind: String = "",      // 결과유형 코드(Codes.kinds의 code) — 사용자가 작성
        var status: String = "",    // 결과상태 코드(Codes.statuses의 code) — 사용자가 작성, 비어 있으면 미작성
        var callbackAt: Long = 0,   // 재통화예정 시 콜백 시각(ms), 아니면 0
        var memo: String = "",
        var dirty: Boolean = false, // 작성/수정 후 서버 미전송 → 업로드 필요
        var ver: Int = 0,           // 작성 세대 번호(업로드 중 수정 경합으로 dirty 해제 안 되게)
        var error: String = "",     // 마지막 업로드 실패 사유(표시용)
        var tries: Int = 0,         // 업로드 시도 횟수
        var sentAt: Long = 0,       // 마지막으로 서버에 보낸 시각(표시용)
        var firedAt: Long = 0,      // 콜백 알림을 띄운 시각(0 = 아직)
    ) {
        /**
         * Digits only, so formatting does not matter: "010-1234-5678" becomes "01012345678", and
         * last4() gives "5678".
         */
        fun digits(): String = number.filter { it.isDigit() }

        /** 번호 숫자의 끝 4자리. */
        fun last4(): String = digits().takeLast(4)

        fun toJson(): JSONObject = JSONObject().apply {
            put("localId", localId); put("number", number); put("type", type); put("startedAt", startedAt)
            put("dur", dur); put("key", key); put("name", name); put("kind", kind); put("status", status)
            put("callbackAt", callbackAt); put("memo", memo); put("dirty", dirty); put("ver", ver)
            put("error", error); put("tries", tries); put("sentAt", sentAt); put("firedAt", firedAt)
        }
        companion object {
            fun from(o: JSONObject) = CallResult(
                o.getString("localId"), o.getString("number"), o.getInt("type"), o.getLong("startedAt"),
                o.getInt("dur"), o.optLong("key"), o.optString("name"), o.optString("kind"), o.optString("status"),
                o.optLong("callbackAt"), o.optString("memo"), o.optBoolean("dirty"), o.optInt("ver"),
                o.optString("error"), o.optInt("tries"), o.optLong("sentAt"), o.optLong("firedAt"),
            )
        }
    }

    private val lock = Any()
    private val fmt = SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA)

    // 읽기 캐시 — 파일의 (마지막 수정 시각:길이)가 같으면 다시 읽지 않고 캐시를 그대로 쓴다.
    private var cacheKey = ""
    private var cache: List<CallResult> = emptyList()

    private fun file(c: Context) = File(c.filesDir, "results.json")

    fun all(c: Context): List<CallResult> = synchronized(lock) {
        val f = file(c)
        if (!f.exists()) return emptyList()
        val key = "${f.lastModified()}:${f.length()}"
        if (key != cacheKey) {
            cache = runCatching {
                val arr = JSONArray(f.readText())
                List(arr.length()) { CallResult.from(arr.getJSONObject(it)) }
            }.getOrElse { e ->
                Log.w(TAG, "results.json 깨짐 → results.bad로 옮김: ${e.message}")
                // A file that fails to parse is moved aside under a timestamped name, and the read
                // returns an empty list.
                f.renameTo(File(c.filesDir, "results.bad.${System.currentTimeMillis()}"))
                emptyList()
            }
            cacheKey = key
        }
        // edit() changes one of these copies and then persists the whole list with saveAll(). The
        // next all() reloads because the file key changes.
        return cache.map { it.copy() } // 복사본을 돌려준다 — 호출자가 고쳐도 캐시 원본은 그대로
    }

    private fun saveAll(c: Context, list: List<CallResult>): Boolean = synchronized(lock) {
        val arr = JSONArray()
        // 보존 규칙: 최근 30일 + 최대 6000건. 단, 미전송(dirty)과 처리 대기 콜백은 기간·한도와 상관없이 남긴다.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        list.sortedByDescending { it.startedAt }.forEachIndexed { i, r ->
            val open = r.dirty || pendingCallback(r)
            // The list is sorted newest first and i counts every entry, kept or not, so open
            // entries also use up the 6000 slots. Open entries survive past both the age limit and
            // the count limit.
            if (open || (i < 6000 && r.startedAt >= cutoff)) arr.put(r.toJson())
        }
        // 원자 교체(쓰다 전원 나가도 기존 파일 멀쩡)
        val tmp = File(c.filesDir, "results.json.tmp")
        tmp.outputStream().use { it.write(arr.toString().toByteArray()); it.fd.sync() }
        // The data is fsynced before the rename, so results.json holds either the old list or the
        // complete new one.
        tmp.renameTo(file(c))
    }

    fun get(c: Context, localId: String): CallResult? = all(c).firstOrNull { it.localId == localId }

    /** 한 건을 수정해 저장. 없으면 null. */
    fun edit(c: Context, localId: String, f: CallResult.() -> Unit): CallResult? = synchronized(lock) {
        val list = all(c).toMutableList()
        val r = list.find { it.localId == localId } ?: return@synchronized null
        r.f()
        saveAll(c, list)
        r
    }

    fun wipe(c: Context) = synchronized(lock) { file(c).delete() }

    /** 아직 남겨 둘 콜백 예약(콜백 시각이 지난 7일 안쪽 이후). */
    private fun pendingCallback(r: CallResult): Boolean {
        if (r.callbackAt <= 0) return false
        // A callback 8 days overdue is no longer kept. One 6 days overdue is still kept.
        return r.callbackAt > System.currentTimeMillis() - 7L * 24 * 3600 * 1000 // 너무 묵은 건 보존 안 함
    }

    /** 통화를 카드로 만들거나 기존 카드를 돌려준다(중복 없음). 카드 대상 통화가 아니면 null. */
    fun addCall(c: Context, localId: String, type: Int, number: String, startedAt: Long, dur: Int, name: String?, kind: String?): CallResult? = synchronized(lock) {
        if (!cardable(type)) return@synchronized null
        val list = all(c).toMutableList()
        list.find { it.localId == localId }?.let { return@synchronized it }
        // 이름·결과유형이 주어지지 않았으면 같은 번호의 가장 최근 통화에서 이어받는다.
        val d = number.filter { it.isDigit() }
        // The d.isNotEmpty() check stops calls whose numbers have no digits from being treated as
        // the same number.
        val prev = list.filter { it.digits() == d && d.isNotEmpty() }.sortedByDescending { it.startedAt }
        val r = CallResult(localId, number, type, startedAt, dur,
            name = name?.takeIf { it.isNotBlank() } ?: prev.firstOrNull { it.name.isNotEmpty() }?.name ?: "",
            kind = kind?.takeIf { it.isNotBlank() } ?: prev.firstOrNull { it.kind.isNotEmpty() }?.kind ?: "")
        list.add(r)
        saveAll(c, list)
        r
    }

    /** 서버 key를 채우고, 비어 있는 이름과(아직 결과상태가 없으면) 결과유형을 채운다. */
    fun setKey(c: Context, localId: String, key: Long, name: String?, kind: String?) {
        edit(c, localId) { // kind는 사용자가 아직 결과상태를 적지 않았을 때만 채운다
            this.key = key
            if (!name.isNullOrBlank() && this.name.isEmpty()) this.name = name
            // The server kind never overrides one the user chose while writing a result.
            if (!kind.isNullOrBlank() && this.kind.isEmpty() && this.status.isEmpty()) this.kind = kind
        }
    }

    /** 사용자가 작성한 결과를 저장하고 업로드를 시작한다. */
    fun save(c: Context, localId: String, kind: String, status: String, callbackAt: Long, memo: String): CallResult? {
        // If the status code is not in the current codes, cb is false and any callback time is
        // dropped.
        val cb = codes(c).status(status)?.callback ?: false
        val r = edit(c, localId) {
            this.kind = kind
            this.status = status
            this.callbackAt = if (cb) callbackAt else 0L
            this.memo = memo.take(1000)
            dirty = true
            // Each save starts a new generation, so an upload already in flight cannot clear dirty
            // for this edit.
            ver++
            error = ""
            tries = 0
        } ?: return null
        Reminder.sync(c, r) // 콜백 알림을 카드 상태에 맞춘다
        Thread { runCatching { Uploader.run(c) } }.start() // 업로드는 백그라운드 스레드에서
        return r
    }

    /**
     * 작성된(상태가 있고 서버 key가 있는) 미전송 결과를 보낸다.
     * 성공하면 ver가 안 바뀐 경우에만 dirty 해제(그새 수정하면 다음 라운드에 다시 보냄).
     * 400/404는 재시도해도 같으니 dirty 해제해 무한 재시도를 막는다.
     */
    fun sendPending(c: Context) {
        // Cards without a server key, or with no status written yet, wait until setKey() or save()
        // has filled them.
        val batch = all(c).filter { it.dirty && it.key > 0 && it.status.isNotEmpty() }
        for (r in batch) {
            val body = JSONObject().put("kind", r.kind).put("status", r.status).put("memo", r.memo)
            if (r.callbackAt > 0) body.put("callback_at", r.callbackAt)
            try {
                Uploader.postJson(c, "/v1/device/calls/${r.key}/result", body.toString())
                // Clears dirty only if ver still matches the snapshot sent; a save during the
                // upload bumps ver, so the newer text stays dirty and goes out next round.
                edit(c, r.localId) { if (ver == r.ver) dirty = false; error = ""; sentAt = System.currentTimeMillis() }
                val st = codes(c).status(r.status)?.name ?: r.status
                Store.addRecent(c, "통화 결과 · ${st} · ${Calls.show(r.number)}\t${fmt.format(Date())}\t보냄")
                Log.i(TAG, "통화 결과 보냄 ${r.localId} → 통화 ${r.key} 상태 ${r.status}")
            } catch (e: Exception) {
                val m = e.message ?: ""
                // The permanent-failure check depends on the exception message starting with "HTTP
                // 400" or "HTTP 404".
                val gone = m.startsWith("HTTP 400") || m.startsWith("HTTP 404")
                // A 400/404 also clears dirty, but only for the unchanged generation. Other
                // failures keep dirty and count tries.
                edit(c, r.localId) { tries++; error = m.take(120); if (gone && ver == r.ver) dirty = false }
                if (gone) Store.addRecent(c, "통화 결과 · ${Calls.show(r.number)}\t${fmt.format(Date(r.startedAt))}\t실패")
                Log.w(TAG, "통화 결과 보내기 실패 ${r.localId}: $m")
            }
        }
    }

    /**
     * 울려야 하는 고객 콜백 목록. 조건:
     *  (1) 결과상태가 콜백 달린 것(재통화예정)이고 callbackAt이 들어 있으며,
     *  (2) 그 번호에 카드 통화 이후로 실제 통화(또는 작성된 결과)나 받은 통화 기록이 없으면 → 아직 처리 안 된 콜백.
     * 콜백 시각 순으로 돌려준다.
     */
    fun callbacks(c: Context): List<CallResult> {
        val all = all(c)
        val codes = codes(c)
        val due = all.filter { r ->
            if (r.callbackAt <= 0) return@filter false
            // A card stops ringing if its status code is missing from the current codes or no
            // longer carries a callback.
            if (codes.status(r.status)?.callback != true) return@filter false
            // 같은 번호에 이 통화 이후로 실제 통화나 작성된 결과가 있으면 이미 처리된 것.
            all.none { it.digits() == r.digits() && it.startedAt > r.startedAt && (it.dur > 0 || it.status.isNotEmpty()) }
        }
        if (due.isEmpty()) return due
        // 통화 기록에서 가장 이른 카드 이후에 받은 통화(통화시간 > 0)의 번호별 최근 시각을 한 번에 모은다.
        val earliest = due.minOf { it.startedAt }
        val answered = HashMap<String, Long>()
        // If the call log cannot be read, answered stays empty and every due card is returned.
        runCatching {
            c.contentResolver.query(
                CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE),
                "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DURATION} > 0 AND ${CallLog.Calls.DATE} > ?",
                arrayOf(CallLog.Calls.INCOMING_TYPE.toString(), earliest.toString()), null
            )?.use { t ->
                while (t.moveToNext()) {
                    val d = (t.getString(0) ?: "").filter { it.isDigit() }
                    // Keeps the latest answered time for each digit string.
                    if (d.isNotEmpty()) answered[d] = maxOf(answered[d] ?: 0L, t.getLong(1))
                }
            }
        }
        // An incoming answered call after the card's start counts as handling the callback.
        return due.filter { (answered[it.digits()] ?: 0L) <= it.startedAt }.sortedBy { it.callbackAt }
    }

    /** 결과를 아직 적지 않은 최근 7일 안의 카드 대상 통화(통화시간 > 0), 최근 순. */
    fun unsaved(c: Context): List<CallResult> {
        val cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000
        return all(c)
            .filter { cardable(it.type) && it.dur > 0 && it.status.isEmpty() && it.startedAt >= cutoff }
            .sortedByDescending { it.startedAt }
    }

    /** 카드 제목: 이름이 있으면 "이름 · 번호", 없으면 번호만. */
    fun title(r: CallResult): String = if (r.name.isNotEmpty()) "${r.name} · ${Calls.show(r.number)}" else Calls.show(r.number)
}
