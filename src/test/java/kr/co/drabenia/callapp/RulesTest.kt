/*
 * Checks rules that need no server: how Calls formats numbers and times, how AppConfig and Results
 * fall back when saved values are out of range or empty, how Uploader turns failures into short
 * reasons, how Updater compares versions, and how Store caps its recent lines. Each test calls
 * these objects directly with the Robolectric application as the context.
 */
package kr.co.drabenia.callapp

import java.net.ConnectException
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Numbers are grouped by their prefix: 010 and 031 keep three digits and 02 keeps two, while
     * "+82…" and the four-digit "1588" come back unchanged. mss(65) gives 1 minute 5 seconds.
     */
    @Test fun numbersAndTimesShowAsPeopleReadThem() {
        assertEquals(listOf("010-1234-5678", "02-1234-5678", "031-123-4567", "+821012345678", "1588"),
            listOf("01012345678", "0212345678", "0311234567", "+821012345678", "1588").map { Calls.show(it) })
        assertEquals("1:05", Calls.mss(65))
        // Today shows only the time, tomorrow adds "내일", and later days show month/day and the
        // weekday.
        val at = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30) }
        assertEquals("09:30", Calls.whenText(at.timeInMillis))
        at.add(Calendar.DAY_OF_YEAR, 1)
        assertEquals("내일 09:30", Calls.whenText(at.timeInMillis))
        at.add(Calendar.DAY_OF_YEAR, 1)
        assertTrue(Calls.whenText(at.timeInMillis).matches(Regex("\\d+/\\d+ [일월화수목금토] 09:30")))
    }

    @Test fun configOutOfRangeFallsBackToDefaults() {
        // The step 1 is refused, so pickStep falls back to 30. "9:00" is earlier than "21:00", so
        // pickTo falls back to 20:30, which is 1230 minutes. Of [0, 5, 5, 2000], only one 5
        // survives.
        AppConfig.save(app, JSONObject("""{"pick_step_min": 1, "pick_from": "21:00", "pick_to": "9:00", "callback_quick_min": [0, 5, 5, 2000]}"""))
        assertEquals(30, AppConfig.pickStep(app))
        assertEquals(20 * 60 + 30, AppConfig.pickTo(app))
        assertEquals(listOf(5), AppConfig.callbackQuickMin(app))
        // Even with both lists empty, status "2" is still found with its default name.
        Results.saveCodes(app, JSONObject("""{"kinds": [], "statuses": []}"""))
        assertEquals("재통화예정", Results.codes(app).status("2")!!.name)
    }

    @Test fun failuresReadAsShortReasons() {
        // An exception and a bare message give the same reason, an HTTP failure keeps its status
        // code, and a message already meant for people passes through.
        assertEquals("업체 전산에 연결할 수 없어요", Uploader.friendly(ConnectException("Connection refused")))
        assertEquals("업체 전산에 연결할 수 없어요", Uploader.friendly("Failed to connect to /127.0.0.1:9"))
        assertEquals("업체 전산 오류 (HTTP 503)", Uploader.friendly("HTTP 503 busy"))
        assertEquals("받은 파일 확인값이 달라요", Uploader.friendly(RuntimeException("받은 파일 확인값이 달라요")))
    }

    @Test fun versionsCompareByNumber() {
        // Parts are compared as numbers, so 10 > 9. "1.0" and "1.0.0" count as equal, so neither
        // is newer.
        assertTrue(Updater.newer("1.0.10", "1.0.9"))
        assertFalse(Updater.newer("1.0", "1.0.0"))
        assertFalse(Updater.newer("1.0.6", "1.0.7"))
    }

    @Test fun recentLinesKeepTheNewestFifty() {
        // After 60 lines, 50 are kept with the newest first. intentKey returns the same key on
        // repeated calls.
        repeat(60) { Store.addRecent(app, "줄 $it\t시각\t보냄") }
        assertEquals(50, Store.recent(app).size)
        assertEquals("줄 59\t시각\t보냄", Store.recent(app).first())
        assertEquals(Store.intentKey(app), Store.intentKey(app))
    }
}
