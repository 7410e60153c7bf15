package kr.co.drabenia.callapp

import android.app.AlarmManager
import android.provider.CallLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun call(id: String, dur: Int = 30) =
        Results.addCall(app, id, CallLog.Calls.OUTGOING_TYPE, "01012345678", System.currentTimeMillis() - 60_000, dur, null, null)

    @Test fun plainStatusSavesAndCloses() {
        call("1")
        val screen = card("1")
        screen.tap("상담완료")
        val r = Results.get(app, "1")!!
        assertEquals("3", r.status)
        assertTrue(r.dirty)
        assertNull(screen.text("상담완료"))
    }

    @Test fun callbackSavesOnlyWithATime() {
        call("2")
        val screen = card("2")
        screen.tap("재통화예정")
        assertEquals("", Results.get(app, "2")!!.status)
        screen.tap("10분 뒤")
        val r = Results.get(app, "2")!!
        assertEquals("2", r.status)
        assertTrue(r.callbackAt > System.currentTimeMillis() + 9 * 60_000)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        assertNull(screen.text("재통화예정"))
    }

    @Test fun pickedTimeSavesCallback() {
        call("3")
        val screen = card("3")
        screen.tap("재통화예정")
        screen.tap("날짜·시간 고르기")
        assertEquals("", Results.get(app, "3")!!.status)
        screen.tap("내일")
        screen.tap("이 시간으로 예약")
        assertEquals(Calls.whenText(Results.get(app, "3")!!.callbackAt), "내일 09:00")
    }

    @Test fun wrongKeyOpensNothing() {
        call("4")
        assertNull(card("4", "guess").text("상담완료"))
    }

    @Test fun callbackSettingOffHidesCallbackStatus() {
        call("5")
        Store.prefs(app).edit().putBoolean("callback", false).commit()
        val screen = card("5")
        assertNotNull(screen.text("상담완료"))
        assertNull(screen.text("재통화예정"))
    }
}
