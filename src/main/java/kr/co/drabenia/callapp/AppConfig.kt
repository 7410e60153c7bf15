/*
 * Stores a received JSON config object in shared preferences and exposes typed getters that
 * re-read and re-parse it on every call. A getter falls back to its hard-coded default when the
 * key is missing, null, malformed or out of range. Until save has run, every getter returns its
 * default, and a null object leaves the stored value as it was.
 */
package kr.co.drabenia.callapp

import android.content.Context
import org.json.JSONObject

/** 받은 config 값을 보관, 없거나 망가지면 코드 기본값. */
object AppConfig {

    private const val KEY = "app_config"

    fun save(c: Context, o: JSONObject?) {
        if (o == null) return
        Store.prefs(c).edit().putString(KEY, o.toString()).apply()
    }

    private fun obj(c: Context): JSONObject = try {
        // Unparseable stored text yields an empty object, so every getter then returns its
        // default.
        JSONObject(Store.prefs(c).getString(KEY, "{}")!!)
    } catch (e: Throwable) {
        JSONObject()
    }

    private fun int(c: Context, k: String, def: Int, min: Int, max: Int): Int {
        val o = obj(c)
        if (!o.has(k) || o.isNull(k)) return def
        val v = o.optInt(k, def)
        // For example, pick_days 40 is outside 1..31, so 7 is returned.
        return if (v in min..max) v else def
    }

    /** "HH:MM" → 분. 형식이 틀리면 def. */
    private fun hm(c: Context, k: String, def: Int): Int {
        val s = obj(c).optString(k, "")
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(s) ?: return def
        val h = m.groupValues[1].toInt()
        val mi = m.groupValues[2].toInt()
        // For example, "7:05" gives 425, while "24:00" or "9:60" gives def.
        return if (h in 0..23 && mi in 0..59) h * 60 + mi else def
    }

    // ── 각 값(범위 밖이면 기본값) ──
    fun callbackEarlyMin(c: Context) = int(c, "callback_early_min", 1, 0, 60)
    fun pickDays(c: Context) = int(c, "pick_days", 7, 1, 31)
    fun pickFrom(c: Context) = hm(c, "pick_from", 9 * 60)              // 09:00
    fun pickTo(c: Context) = hm(c, "pick_to", 20 * 60 + 30).let {   // 20:30
        // An end time earlier than the start time resets to 20:30, whatever the start is.
        if (it < pickFrom(c)) 20 * 60 + 30 else it
    }
    fun pickStep(c: Context) = int(c, "pick_step_min", 30, 5, 120)
    fun shortCallSec(c: Context) = int(c, "short_call_sec", 10, 0, 60)
    fun cardNoticeMin(c: Context) = int(c, "card_notice_min", 30, 1, 240)
    fun updateCheckMin(c: Context) = int(c, "update_check_min", 30, 5, 1440)
    fun notice(c: Context) = obj(c).optString("notice", "").trim().take(100)

    /** 분 → "N분 뒤"/"N시간 뒤"/"N시간 M분 뒤". */
    fun minText(m: Int): String = when {
        // For example, 90 gives "1시간 30분 뒤"; zero or negative values take this first branch.
        m < 60 -> "${m}분 뒤"
        m % 60 == 0 -> "${m / 60}시간 뒤"
        else -> "${m / 60}시간 ${m % 60}분 뒤"
    }

    /**
     * 재콜 프리셋(분). callback_quick_min(정수 배열)의 유효한 값(1~1440분, 중복 제거, 최대 4개)을
     * 쓰고, 배열이 없거나 유효한 값이 없으면 기본 4개 [10, 20, 30, 60].
     */
    fun callbackQuickMin(c: Context): List<Int> {
        val a = obj(c).optJSONArray("callback_quick_min") ?: return listOf(10, 20, 30, 60)
        val v = (0 until a.length())
            .map { a.optInt(it, 0) }
            .filter { it in 1..1440 }
            .distinct()
            .take(4)
        return v.ifEmpty { listOf(10, 20, 30, 60) }
    }
}
