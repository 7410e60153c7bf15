package kr.co.drabenia.callapp

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val now = System.currentTimeMillis()

    private fun callback(id: String, at: Long) {
        Results.addCall(app, id, CallLog.Calls.OUTGOING_TYPE, "01012345678", now - 60_000, 30, null, null)
        Results.save(app, id, "10", "2", at, "")
    }

    private fun fire(id: String) {
        alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("id") == id }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun alarmRingsTapDialsSnoozeMovesTenMinutes() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        callback("1", now + 30 * 60_000)
        fire("1")
        val n = notices.allNotifications.single()
        assertEquals("재통화 예약 ${Calls.hm(now + 30 * 60_000)}", n.extras.getString("android.title"))

        val tap = shadowOf(n.contentIntent).savedIntent
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:01012345678", dial.dataString)

        n.actions.single { it.title == "10분 미루기" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val moved = Results.get(app, "1")!!.callbackAt - System.currentTimeMillis()
        assertTrue(moved in 10 * 60_000..12 * 60_000)
        assertEquals(0, notices.allNotifications.size)
    }

    @Test fun staleOrSwitchedOffAlarmPostsNothing() {
        callback("2", now + 30 * 60_000)
        Results.save(app, "2", "10", "2", now + 60 * 60_000, "")
        app.sendBroadcast(Intent(app, Reminder::class.java).putExtra("id", "2").putExtra("at", now + 30 * 60_000))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notices.allNotifications.size)
        screen().tap("재통화 알림")
        assertEquals(0, alarms.scheduledAlarms.size)
        app.sendBroadcast(Intent(app, Reminder::class.java).putExtra("id", "2").putExtra("at", now + 60 * 60_000))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notices.allNotifications.size)
    }

    @Test fun bootSetsUnrungAlarmsAgain() {
        callback("3", now + 30 * 60_000)
        callback("4", now - 60_000)
        Results.edit(app, "4") { firedAt = callbackAt }
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("3"), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("id") })
    }
}
