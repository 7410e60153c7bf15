package kr.co.drabenia.callapp

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray

/** 앱 설정과 작은 보관 값(SharedPreferences). */
object Store {
    private const val RECENT_MAX = 50

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("callroad", Context.MODE_PRIVATE)

    /** 켜고 끄는 설정. 메인 화면 스위치로 끄기 전까지는 켜져 있다. */
    fun has(c: Context, name: String): Boolean = prefs(c).getBoolean(name, true)

    /** 앱 안의 인텐트만 받아들이기 위한 비밀값. 처음 한 번 만들어 보관한다. */
    @Synchronized
    fun intentKey(c: Context): String = prefs(c).getString("intent_key", null)
        ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("intent_key", it).apply() }

    /** 최근 줄("제목\t시각\t상태")을 맨 앞에 더한다. 오래된 줄은 RECENT_MAX를 넘으면 버린다. */
    @Synchronized
    fun addRecent(c: Context, line: String) {
        prefs(c).edit().putString("recent", JSONArray(listOf(line) + recent(c).take(RECENT_MAX - 1)).toString()).apply()
    }

    fun recent(c: Context): List<String> {
        val a = JSONArray(prefs(c).getString("recent", "[]"))
        return List(a.length()) { a.getString(it) }
    }
}
