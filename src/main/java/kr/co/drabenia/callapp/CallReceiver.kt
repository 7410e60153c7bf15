package kr.co.drabenia.callapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.CallLog
import android.telephony.TelephonyManager

/** 통화 상태: 통화 중이면 Commands.inCall, 끝나면 가장 최근 통화 기록을 카드로 만들고 라운드를 돈다. 부팅 뒤에는 콜백 알람을 다시 건다. */
class CallReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) { Reminder.rescheduleAll(c); return }
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        Commands.inCall = intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_IDLE
        if (Commands.inCall) return
        val done = goAsync()
        Thread {
            try {
                Thread.sleep(LOG_WAIT_MS)   // 통화 기록이 쓰일 때까지 잠깐 기다린다
                newest(c)?.let { Reminder.showCard(c, it) }
            } finally {
                done.finish()
            }
            Uploader.run(c)   // 새 카드를 등록한다
        }.start()
    }

    /** 가장 최근 통화 기록 한 줄을 카드로. 카드 대상(발신)이 아니거나 읽을 수 없으면 null. */
    private fun newest(c: Context): Results.CallResult? = runCatching {
        c.contentResolver.query(CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION),
            null, null, "${CallLog.Calls.DATE} DESC")?.use { t ->
            if (!t.moveToFirst()) null
            else Results.addCall(c, t.getLong(0).toString(), t.getInt(1), t.getString(2) ?: "", t.getLong(3), t.getInt(4), null, null)
        }
    }.getOrNull()

    companion object {
        private const val LOG_WAIT_MS = 1500L
    }
}
