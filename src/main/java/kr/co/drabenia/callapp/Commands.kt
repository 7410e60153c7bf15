package kr.co.drabenia.callapp

import android.content.Context
import org.json.JSONObject

/** 업체 전산이 시킨 문자 보내기. 통화 중인지도 여기 둔다(통화 상태 리시버가 바꾼다). */
object Commands {
    @Volatile var inCall = false

    /** 문자 명령을 받아 하나씩 보내고 결과를 알린다. Sms.send가 블로킹하므로 백그라운드에서만. */
    fun run(c: Context) {
        val list = Uploader.getJson(c, "/v1/device/commands").optJSONArray("commands") ?: return
        for (i in 0 until list.length()) {
            val cmd = list.getJSONObject(i)
            if (cmd.optString("type") != "sms") continue
            val to = cmd.optString("to")
            val error = try { Sms.send(c, to, cmd.optString("text")) } catch (e: Exception) { e.message ?: "보내기 실패" }
            Uploader.postJson(c, "/v1/device/commands/${cmd.getLong("id")}/result", JSONObject().put("error", error).toString())
            Store.addRecent(c, "문자 · ${Calls.show(to)}\t${Calls.time(System.currentTimeMillis())}\t" +
                (if (error.isEmpty()) "보냄" else "실패 · $error"))
        }
    }
}
