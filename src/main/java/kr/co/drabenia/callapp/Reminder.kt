/*
 * Schedules a callback alarm for each call result through AlarmManager and turns the alarm
 * broadcast into a notification that opens MainActivity to dial or snoozes the callback. sync
 * builds the alarm PendingIntent carrying the result id and its callbackAt, and onReceive drops
 * any broadcast whose "at" no longer matches the stored result, so a reschedule supersedes older
 * alarms. firedAt stores the callbackAt that already rang, which lets rescheduleAll skip it. Every
 * request code and notification id derives from reqCode, which keeps one result's alarm,
 * notification and actions paired. Result-card prompts use the same helpers: showCard opens the
 * card directly when it can, otherwise cardNotice posts a notification that clearCardNotice
 * withdraws.
 */
package kr.co.drabenia.callapp

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings

/** 재통화 예약 알람 → 알림 발송. PendingIntent 요청 코드는 id×4(알람)·+1(카드)·+2(걸기)·+3(미루기)로 나눈다. */
class Reminder : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val localId = intent.getStringExtra("id") ?: return
        val r = Results.get(c, localId) ?: return

        // 10분 미루기 액션 → 알림 거두고 알람 재설정
        if (intent.action == SNOOZE) { snooze(c, r); return }

        // 낡은 알람(이미 바뀐 계획) 무시
        if (r.callbackAt != intent.getLongExtra("at", -1L)) return
        // Also drops the alarm when the result has left the callback list, even if its time still
        // matches.
        if (Results.callbacks(c).none { it.localId == localId }) return
        if (!Store.has(c, "callback")) return   // 알림 설정 꺼짐

        // 한 번 울렸음을 기록(rescheduleAll에서 다시 등록하지 않도록). 걸기는 사용자가 알림을 눌러야 한다.
        Results.edit(c, localId) { firedAt = r.callbackAt }
        // Channels are created before every post, and recreating an existing id is harmless, so no
        // separate setup call is needed.
        channels(c)
        // Offset +2 keeps this activity PendingIntent apart from the card notice (+1).
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier one with the same code.
        val tap = PendingIntent.getActivity(c, reqCode(localId) + 2,
            Intent(c, MainActivity::class.java).putExtra("callback_dial", localId)
                .putExtra("k", Store.intentKey(c)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val snoozePi = PendingIntent.getBroadcast(c, reqCode(localId) + 3,
            Intent(c, Reminder::class.java).setAction(SNOOZE).putExtra("id", localId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(c, CH_CALLBACK).setSmallIcon(R.drawable.ic_stat_road)
            .setContentTitle("재통화 예약 ${Calls.hm(r.callbackAt)}")
            .setContentText("눌러서 걸기")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion(c, CH_CALLBACK, "재통화 예약 ${Calls.hm(r.callbackAt)}"))
            .setContentIntent(tap)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(c, R.drawable.ic_stat_road), "10분 미루기", snoozePi).build())
            .setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).build()
        // The tag CH_CALLBACK plus reqCode is the same pair that sync and snooze cancel.
        c.getSystemService(NotificationManager::class.java)
            .notify(CH_CALLBACK, reqCode(localId), n)
    }

    /** 10분 미루기: 알림을 거두고 예약 시각을 지금+10분(+미리 알림 분)으로 옮긴 뒤 울림 상태를 초기화해 다시 건다. */
    private fun snooze(c: Context, r: Results.CallResult) {
        c.getSystemService(NotificationManager::class.java).cancel(CH_CALLBACK, reqCode(r.localId))
        if (Results.callbacks(c).none { it.localId == r.localId }) return
        // For example, with 5 early minutes, snoozeMs = (5 + 10) × 60000 = 900000.
        val snoozeMs = (AppConfig.callbackEarlyMin(c) + SNOOZE_MIN) * 60_000L
        // Adding 59999 before the integer division rounds up to the next whole minute. At
        // 12:00:30, 12:15:30 becomes 12:16:00, and sync then subtracts the early minutes, so the
        // alarm fires at 12:11:00.
        val newAt = (System.currentTimeMillis() + snoozeMs + 59_999L) / 60_000L * 60_000L
        // Resetting firedAt to 0 lets rescheduleAll register the result again. sync runs only when
        // edit returns a non-null result.
        Results.edit(c, r.localId) { callbackAt = newAt; firedAt = 0L }
            ?.let { sync(c, it) }                       // 새 시각으로 알람 재설정
    }

    companion object {
        private const val CH_CALLBACK = "callback"
        private const val CH_CARD = "result_card"
        const val SNOOZE = "kr.co.drabenia.callapp.SNOOZE"
        private const val SNOOZE_MIN = 10
        /**
         * Multiplying by 4 leaves the low two bits zero even when Int overflow wraps, so +1 to +3
         * never equal another result's base code.
         */
        private fun reqCode(localId: String) = localId.hashCode() * 4

        /**
         * Every reschedule of one result uses the same request code and component, so the new
         * PendingIntent matches the old one: AlarmManager replaces the earlier alarm, and
         * FLAG_UPDATE_CURRENT swaps in the new "at".
         */
        private fun alarmIntent(c: Context, r: Results.CallResult) = PendingIntent.getBroadcast(c, reqCode(r.localId),
            Intent(c, Reminder::class.java).putExtra("id", r.localId).putExtra("at", r.callbackAt),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        /** 이 결과의 재통화 알람을 재설정: 시각 없음→취소, 그 외→미리 알림 분만큼 앞당긴 시각에 알람
         *  (이미 지난 시각이면 2초 뒤). */
        fun sync(c: Context, r: Results.CallResult) {
            val am = c.getSystemService(AlarmManager::class.java)
            val pi = alarmIntent(c, r)
            // 재설정 시작 시 진행 중인 알림은 일단 거둔다.
            c.getSystemService(NotificationManager::class.java).cancel(CH_CALLBACK, reqCode(r.localId))
            // A callbackAt of zero or less means there is no callback, so only the pending alarm
            // is cancelled.
            if (r.callbackAt <= 0L) { am.cancel(pi); return }
            // Example: callbackAt 15:00 with 10 early minutes fires at 14:50. If it is already
            // 14:55, the alarm fires 2 seconds from now.
            val fire = maxOf(r.callbackAt - AppConfig.callbackEarlyMin(c) * 60_000L, System.currentTimeMillis() + 2000)
            // 정확 알람 권한이 없으면 setAndAllowWhileIdle(느슨)로, 있으면 정확 알람
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pi)
            }
        }

        /** 울린 적 없는 재통화 예약 중 1일 이내의 것만 재예약.
         *  지난 시각이면 sync가 곧바로 울린다. */
        fun rescheduleAll(c: Context) {
            // Callbacks scheduled more than 24 hours in the past are left alone.
            val cutoff = System.currentTimeMillis() - 24 * 60 * 60_000L
            for (r in Results.callbacks(c))
                // firedAt equal to callbackAt means this exact time already rang.
                if (r.firedAt != r.callbackAt && r.callbackAt > cutoff) sync(c, r)
        }

        /**
         * Both channels hide details on the lock screen, where the public version shows instead.
         */
        private fun channels(c: Context) {
            val nm = c.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CH_CALLBACK, "재통화 예약",
                NotificationManager.IMPORTANCE_HIGH).apply { lockscreenVisibility = Notification.VISIBILITY_PRIVATE })
            nm.createNotificationChannel(NotificationChannel(CH_CARD, "통화 결과 넣기",
                NotificationManager.IMPORTANCE_HIGH).apply { lockscreenVisibility = Notification.VISIBILITY_PRIVATE })
        }

        /** 잠금상태 공개 요약. 통화 정보(번호·메모 등)는 절대 넣지 않는다. */
        private fun publicVersion(c: Context, ch: String, title: String): Notification =
            Notification.Builder(c, ch).setSmallIcon(R.drawable.ic_stat_road)
                .setContentTitle(title).build()

        /** 결과 카드 입력 대기 알림(카드를 띄우지 못했을 때의 폴백). */
        fun cardNotice(c: Context, r: Results.CallResult) {
            channels(c)
            val tap = PendingIntent.getActivity(c, reqCode(r.localId) + 1,
                Intent(c, MainActivity::class.java).putExtra("result", r.localId)
                    .putExtra("k", Store.intentKey(c)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = Notification.Builder(c, CH_CARD).setSmallIcon(R.drawable.ic_stat_road)
                .setContentTitle("통화 결과를 넣어 주세요").setContentText("눌러서 종류·상태를 골라요")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion(c, CH_CARD, "통화 결과를 넣어 주세요"))
                .setContentIntent(tap)
                .setAutoCancel(true).setTimeoutAfter(AppConfig.cardNoticeMin(c) * 60_000L).build()
            c.getSystemService(NotificationManager::class.java)
                .notify(CH_CARD, reqCode(r.localId), n)
        }

        /** 결과 카드 입력 대기 알림 거두기. */
        fun clearCardNotice(c: Context, localId: String) {
            c.getSystemService(NotificationManager::class.java).cancel(CH_CARD, reqCode(localId))
        }

        /** 앱이 보이거나 다른 앱 위에 띄울 수 있으면 카드를 바로 열고, 아니면 폴백 알림. */
        fun showCard(c: Context, r: Results.CallResult) {
            if (MainActivity.visible || Settings.canDrawOverlays(c)) {
                // If startActivity throws, for example because a background start is refused,
                // control falls through to the fallback notice.
                try {
                    c.startActivity(Intent(c, MainActivity::class.java).putExtra("result", r.localId)
                        .putExtra("k", Store.intentKey(c)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                } catch (_: Exception) {}
            }
            cardNotice(c, r)
        }
    }
}
