/*
 * Sends an SMS, split into parts when needed, and blocks the calling thread until every part's
 * sent-status broadcast arrives or 30 seconds pass. A receiver registered on an action unique to
 * the call counts down a latch once per part and collects failure reasons. send returns the first
 * collected reason, or an empty string when every part succeeded.
 */
package kr.co.drabenia.callapp

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager

import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** 문자 발송 + 건별 발송 결과 확인.
 *  통신사의 발송 확인(SENT 상태)을 받아 성공/실패를 판별한다.
 *  결과를 최대 30초 기다리며 블로킹하므로 호출은 백그라운드에서.
 *  주의: SENT 확인은 "통신사가 발송을 접수"한 것이지, 상대 단말 수신까지는 아니다. */
object Sms {

    private const val SENT = "kr.co.drabenia.callapp.SMS_SENT"

    /** 빈 문자열이면 성공, 아니면 실패 사유. 보낸 뒤 30초 안에 결과가 안 오면 실패로 본다. */
    fun send(c: Context, to: String, text: String): String {
        if (text.isEmpty()) return "문자 내용 없음"
        if (c.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
            return "문자 권한 없음"
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) c.getSystemService(SmsManager::class.java)
                  else @Suppress("DEPRECATION") SmsManager.getDefault()
        val parts = sms.divideMessage(text)
        // The nanoTime suffix keeps simultaneous sends from counting each other's status
        // broadcasts.
        val action = SENT + "." + System.nanoTime()          // 건마다 유일 — 리시버 격리
        // One count per part, since each part gets its own sent PendingIntent.
        val latch = CountDownLatch(parts.size)
        // The list is synchronized because the receiver adds to it on the main thread while the
        // sending thread reads it.
        val failures = Collections.synchronizedList(ArrayList<String>())
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (resultCode != Activity.RESULT_OK) failures += reason(resultCode)
                latch.countDown()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) c.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") c.registerReceiver(receiver, IntentFilter(action))
        try {
            // Each part gets its own request code i, so the PendingIntents stay separate instead
            // of being merged into one.
            val pis = parts.indices.map { i -> PendingIntent.getBroadcast(c, i,
                Intent(action).setPackage(c.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT) }
            // A single part is sent as the original text, not as the divided list.
            if (parts.size == 1) sms.sendTextMessage(to, null, text, pis[0], null)
            else sms.sendMultipartTextMessage(to, null, parts, ArrayList(pis), null)
            if (!latch.await(30, TimeUnit.SECONDS)) failures += "30초 안에 보낸 결과 없음"   // 무응답은 실패로 본다
        } finally {
            // Unregistering runs on success, timeout or exception, and any error it raises is
            // ignored.
            runCatching { c.unregisterReceiver(receiver) }
        }
        // Only the first failure is reported, even when several parts failed.
        return failures.firstOrNull() ?: ""
    }

    /**
     * Codes without a mapping are reported with their number.
     */
    private fun reason(code: Int) = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF -> "전파 꺼짐 (비행기 모드)"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "통신사 거절·보내기 실패"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "전파 없음"
        SmsManager.RESULT_ERROR_NULL_PDU -> "문자 만들기 실패"
        else -> "보내기 실패 (코드 $code)"
    }
}
