/*
 * Checks that a text command from the stub server is sent by SMS and reported back. Without
 * SEND_SMS, the command's failure reason is reported instead. Each test points the app at a fresh
 * Stub, closes it afterwards, and waits for the stub's "text 1" line. The test also checks the
 * outcome in the app's newest recent line.
 */
package kr.co.drabenia.callapp

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.telephony.SmsManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** Robolectric's SmsManager has no telephony service to ask for the default subscription. */
@Implements(SmsManager::class)
class OneSimSmsManager : ShadowSmsManager() {
    @Implementation fun getSubscriptionId() = 1
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OneSimSmsManager::class])
class TextsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = Stub().usedBy(app)

    @After fun stop() = stub.close()

    @Test fun queuedTextIsSentAndReported() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The round waits for the sent status, so it runs on its own thread while the test plays
        // the carrier.
        val round = Thread { Uploader.run(app) }.apply { start() }
        // The carrier's sent-status for the one part: Sms waits for it on the action it registered.
        var sent: String? = null
        // Polls up to 100 × 50 ms, about 5 s, for a registered receiver whose action contains
        // SMS_SENT.
        repeat(100) {
            sent = shadowOf(app).registeredReceivers.flatMap { it.intentFilter.actionsIterator().asSequence() }.firstOrNull { it.contains("SMS_SENT") }
            if (sent == null) Thread.sleep(50)
        }
        // RESULT_OK as the broadcast's result code reports the part as sent. Idling the main
        // looper delivers it before the round is joined.
        app.sendOrderedBroadcast(Intent(sent).setPackage(app.packageName), null, null, null, Activity.RESULT_OK, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        round.join(10_000)
        assertEquals("text 1 error=\"\"", stub.await("text 1"))
        // Recent lines are tab-separated: field 0 is the label and field 2 is the outcome.
        assertEquals(listOf("문자 · 010-1234-5678", "보냄"), Store.recent(app).first().split('\t').let { listOf(it[0], it[2]) })
    }

    @Test fun textWithoutPermissionReportsWhy() {
        // SEND_SMS is not granted here, so the stub's error text and the recent line's outcome
        // both carry the permission reason.
        Commands.run(app)
        assertEquals("text 1 error=\"문자 권한 없음\"", stub.await("text 1"))
        assertEquals("실패 · 문자 권한 없음", Store.recent(app).first().split('\t')[2])
    }
}
