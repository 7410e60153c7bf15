package kr.co.drabenia.callapp

import android.provider.CallLog
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = Stub()

    @After fun stop() = stub.close()

    @Test fun listsOpenTheirCardsAndWipeEmptiesThem() {
        val now = System.currentTimeMillis()
        for ((id, number) in listOf("1" to "01012345678", "2" to "01098765432", "3" to "01055551234"))
            Results.addCall(app, id, CallLog.Calls.OUTGOING_TYPE, number, now - 60_000, 40, null, null)
        Results.save(app, "3", "10", "2", now + 3 * 3600_000, "")
        val screen = screen()

        screen.all().filterIsInstance<EditText>().single().setText(stub.url)
        screen.tap("저장")
        waitFor("the stub's notice") { screen.text("오늘 오후 6시에 업체 전산 점검이 있어요") != null }
        assertNotNull(screen.text("이서연 · 010-9876-5432"))
        assertNotNull(screen.text("010-5555-1234"))

        screen.tap("010-5555-1234")
        assertNotNull(screen.text("저장함"))
        screen.tap("닫기")
        screen.tap("김민수 · 010-1234-5678")
        screen.tap("상담완료")
        waitFor("the sent line") { screen.text("통화 결과 · 상담완료 · 010-1234-5678") != null }
        assertNull(screen.text("김민수 · 010-1234-5678"))

        screen.tap("저장된 통화 모두 지우기")
        assertNull(screen.text("결과를 안 넣은 통화"))
        assertNull(screen.text("재통화 예약"))
    }
}
