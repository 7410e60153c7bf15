/*
 * Runs Uploader rounds against a fresh stub per test. First a new call is registered and gets a
 * key, name and kind back, and then its saved result is sent. A 404 for an unknown key ends
 * retries, while a lost connection keeps the result pending. The server's config and codes then
 * shape the next card. The call helper adds an outgoing 40-second call made now.
 */
package kr.co.drabenia.callapp

import android.provider.CallLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = Stub().usedBy(app)

    @After fun stop() = stub.close()

    private fun call(id: String, number: String = "010-1234-5678") =
        Results.addCall(app, id, CallLog.Calls.OUTGOING_TYPE, number, System.currentTimeMillis(), 40, null, null)!!

    @Test fun registersCallThenSendsItsResult() {
        call("1")
        // The first round registers the call; the stub answers with key 1, a name and kind 20.
        Uploader.run(app)
        val r = Results.get(app, "1")!!
        assertEquals(listOf(1L, "김민수", "20"), listOf(r.key, r.name, r.kind))
        // A callback time of 0 shows as an empty callback_at in the stub's line.
        Results.save(app, "1", "30", "3", 0, "다음 주 방문")
        Uploader.run(app)
        assertEquals("result 1 kind=30 status=3 callback_at= memo=다음 주 방문", stub.await("result 1"))
        // A result stops being dirty once the stub has taken it.
        assertFalse(Results.get(app, "1")!!.dirty)
        assertTrue(Store.recent(app).any { it.startsWith("통화 결과 · 상담완료 · 010-1234-5678\t") && it.endsWith("\t보냄") })
    }

    @Test fun unknownKeyEndsRetriesButOtherFailuresRetry() {
        call("2")
        // Key 99 is unknown to the stub, so the round's send is answered with 404.
        Results.setKey(app, "2", 99, null, null)
        Results.save(app, "2", "10", "1", 0, "")
        Uploader.run(app)
        stub.await("result 99 unknown key -> 404")
        // A 404 clears dirty, so the result is not retried, but the HTTP error is kept on it.
        Results.get(app, "2")!!.let { assertFalse(it.dirty); assertTrue(it.error.startsWith("HTTP 404")) }
        assertTrue(Store.recent(app).any { it.startsWith("통화 결과 · 010-1234-5678\t") && it.endsWith("\t실패") })

        call("3")
        Results.setKey(app, "3", 5, null, null)
        Results.save(app, "3", "10", "1", 0, "")
        // With the stub closed, the round cannot connect.
        stub.close()
        Uploader.run(app)
        // A connection failure leaves the result dirty with tries counted, and its error reads as
        // the connection reason.
        Results.get(app, "3")!!.let { assertTrue(it.dirty); assertTrue(it.tries > 0); assertEquals("업체 전산에 연결할 수 없어요", Uploader.friendly(it.error)) }
    }

    @Test fun serverConfigAndCodesShowOnTheNextCard() {
        // Written into the stub's copy of its data before the round that fetches them.
        stub.write("config.json", """{"pick_step_min": 15, "callback_quick_min": [5, 15]}""")
        stub.write("codes.json", """{"kinds": [{"code": "60", "name": "재방문"}],
            "statuses": [{"code": "7", "name": "다시 걸기", "callback": true}, {"code": "8", "name": "완료", "callback": false}]}""")
        Uploader.run(app)
        assertEquals(15, AppConfig.pickStep(app))
        call("4")
        val screen = card("4")
        assertNotNull(screen.text("재방문"))
        screen.tap("다시 걸기")
        // The quick choices come from callback_quick_min [5, 15], so a 10-minute button must not
        // appear.
        assertNotNull(screen.text("5분 뒤"))
        assertNotNull(screen.text("15분 뒤"))
        assertEquals(null, screen.text("10분 뒤"))
        screen.tap("날짜·시간 고르기")
        // The picker's label follows pick_step_min 15 from the server.
        assertNotNull(screen.text("시각 (15분 단위)"))
    }
}
