package kr.co.drabenia.callapp

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's call log, as a table that the app queries through its content URI. */
class CallLogProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER)")
    }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, order: String?) = db.query("calls", p, s, a, null, null, order)
    override fun insert(uri: Uri, v: ContentValues?) = Uri.withAppendedPath(uri, db.insert("calls", null, v).toString())
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notices = shadowOf(app.getSystemService(NotificationManager::class.java))

    init {
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        MainActivity.visible = false   // no screen of an earlier test is in front
    }

    /** A call that the phone logs, then its PHONE_STATE broadcasts; waits for the receiver's work. */
    private fun call(id: Long, type: Int, number: String = "01012345678") {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put("_id", id); put("number", number); put("type", type); put("date", System.currentTimeMillis()); put("duration", 42)
        })
        for (state in listOf(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)) {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
            if (state == TelephonyManager.EXTRA_STATE_OFFHOOK) assertTrue(Commands.inCall)
        }
        assertFalse(Commands.inCall)
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun endedCallOpensItsCardOnTheScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        call(7, CallLog.Calls.OUTGOING_TYPE)
        val open = shadowOf(app).nextStartedActivity
        assertEquals("7", open.getStringExtra("result"))
        main.newIntent(open)
        assertNotNull(main.get().window.decorView.text("상담완료"))
    }

    @Test fun inBackgroundTheCardNoticeOpensTheCard() {
        call(8, CallLog.Calls.OUTGOING_TYPE)
        val n = notices.allNotifications.single()
        assertEquals("통화 결과를 넣어 주세요", n.extras.getString("android.title"))
        val screen = screen(shadowOf(n.contentIntent).savedIntent)
        screen.tap("저장 없이 닫기")
        assertEquals(0, notices.allNotifications.size)
    }

    @Test fun incomingCallMakesNoCard() {
        call(9, CallLog.Calls.INCOMING_TYPE)
        assertNull(Results.get(app, "9"))
        assertEquals(0, notices.allNotifications.size)
    }

    @Test fun laterCallToTheSameNumberInheritsNameAndKind() {
        val now = System.currentTimeMillis()
        Results.addCall(app, "1", CallLog.Calls.OUTGOING_TYPE, "010-1234-5678", now - 60_000, 30, null, null)
        Results.setKey(app, "1", 3, "김민수", "20")
        val r = Results.addCall(app, "2", CallLog.Calls.OUTGOING_TYPE, "01012345678", now, 30, null, null)!!
        assertEquals(listOf("김민수", "20"), listOf(r.name, r.kind))
    }
}
