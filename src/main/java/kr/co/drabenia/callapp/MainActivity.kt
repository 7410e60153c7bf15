package kr.co.drabenia.callapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch

/** 메인 화면(공지·서버 주소·설정·업데이트·목록)과 그 위에 쌓이는 결과 카드. */
class MainActivity : Activity() {
    private lateinit var root: FrameLayout
    private lateinit var head: LinearLayout   // 공지
    private lateinit var dyn: LinearLayout    // 업데이트 줄과 목록 — 라운드마다 다시 그린다
    private val cards = ArrayList<ResultCard>()
    private val ticker = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() { checkUpdate(); ticker.postDelayed(this, 60_000L) }
    }

    private fun d(v: Int) = Ui.dp(this, v)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        root = FrameLayout(this)
        val page = Ui.col(this).apply { setPadding(d(16), d(16), d(16), d(24)) }
        page.addView(Ui.text(this, "CallRoad", 22f, Ui.INK, true))
        head = Ui.col(this).also { page.addView(it) }
        val server = Ui.input(this, "업체 전산 주소 (http://…)").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(Store.prefs(this@MainActivity).getString("server", ""))
        }
        page.addView(Ui.row(this).apply {
            addView(server, Ui.weight(this@MainActivity))
            addView(Ui.button(this@MainActivity, "저장") {
                Store.prefs(this@MainActivity).edit().putString("server", server.text.toString().trim()).apply()
                round()
            }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = d(8) })
        }, Ui.lp(this, 12))
        page.addView(Switch(this).apply {
            text = "재통화 알림"
            textSize = 16f
            setTextColor(Ui.INK)
            isChecked = Store.has(this@MainActivity, "callback")
            setOnCheckedChangeListener { _, on -> callbackSetting(on) }
        }, Ui.lp(this, 12))
        dyn = Ui.col(this).also { page.addView(it) }
        root.addView(ScrollView(this).apply { addView(page) }, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        askPermissions()
        draw()
        if (b == null) handle(intent)   // 화면을 다시 만들 때 같은 인텐트로 또 걸지 않는다
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        handle(i)
    }

    /** 앱이 만든 인텐트(k가 맞는 것)만: "result"는 카드를 열고, "callback_dial"은 그 번호로 건다. */
    private fun handle(i: Intent) {
        if (i.getStringExtra("k") != Store.intentKey(this)) return
        i.getStringExtra("result")?.let { open(it) }
        i.getStringExtra("callback_dial")?.let { Results.get(this, it) }?.let { r ->
            val call = checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
            startActivity(Intent(if (call) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:${r.number}")))
        }
    }

    /** 카드를 루트 위에 쌓는다. 이미 열린 카드는 다시 열지 않는다. */
    private fun open(localId: String) {
        if (cards.any { it.id == localId }) return
        lateinit var card: ResultCard
        card = ResultCard(this, localId) { cards.remove(card); draw() }
        cards += card
        card.attach(root)
    }

    override fun onResume() {
        super.onResume()
        visible = true
        Uploader.after = { runOnUiThread { cards.toList().forEach { it.refresh() }; draw() } }
        round()
        ticker.post(tick)
    }

    override fun onPause() {
        visible = false
        cards.forEach { it.flush() }
        ticker.removeCallbacks(tick)
        Uploader.after = null
        super.onPause()
    }

    override fun onStop() {
        // 결과를 안 넣은 채 화면을 떠나면 카드 알림으로 다시 부른다
        for (card in cards) if (card.unsaved()) Results.get(this, card.id)?.let { Reminder.cardNotice(this, it) }
        super.onStop()
    }

    @Deprecated("뒤로 가기는 맨 위 카드부터 닫는다")
    override fun onBackPressed() {
        if (cards.isNotEmpty()) cards.last().close() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    private fun round() {
        val app = applicationContext
        Thread { Uploader.run(app) }.start()
    }

    private fun checkUpdate() {
        val now = System.currentTimeMillis()
        if (now - Store.prefs(this).getLong("upd_checked_at", 0) < AppConfig.updateCheckMin(this) * 60_000L) return
        Store.prefs(this).edit().putLong("upd_checked_at", now).apply()
        val app = applicationContext
        Thread { Updater.check(app); runOnUiThread { draw() } }.start()
    }

    private fun askPermissions() {
        val want = listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS) +
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        val missing = want.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    /** 재통화 알림 끄기: 걸린 알람·알림을 거둔다. 켜면 다시 건다. */
    private fun callbackSetting(on: Boolean) {
        Store.prefs(this).edit().putBoolean("callback", on).apply()
        if (on) Reminder.rescheduleAll(this)
        else Results.callbacks(this).forEach { Reminder.sync(this, it.copy(callbackAt = 0L)) }
    }

    private fun update() {
        if (!Updater.canInstall(this)) { startActivity(Updater.unknownSourcesIntent(this)); return }
        Updater.start(this) { runOnUiThread { draw() } }
    }

    private fun draw() {
        head.removeAllViews()
        AppConfig.notice(this).takeIf { it.isNotEmpty() }?.let {
            head.addView(Ui.text(this, it, 15f, Ui.INK).apply {
                background = Ui.round(Ui.PRIBG, 12, this@MainActivity)
                setPadding(d(14), d(12), d(14), d(12))
            }, Ui.lp(this, 12))
        }
        dyn.removeAllViews()
        val ver = Updater.newVersion(this)
        if (ver.isNotEmpty()) {
            val state = when {
                Updater.progress >= 0 -> "받는 중 ${Updater.progress}%"
                Updater.error.isNotEmpty() -> Updater.error
                else -> "눌러서 새 버전으로 바꿔요"
            }
            dyn.addView(Ui.row(this).apply {
                addView(Ui.col(this@MainActivity).apply {
                    addView(Ui.text(this@MainActivity, "새 버전 $ver", 15f, Ui.INK, true))
                    addView(Ui.text(this@MainActivity, state, 12f, if (Updater.error.isNotEmpty()) Ui.RED else Ui.INK3))
                }, Ui.weight(this@MainActivity))
                addView(Ui.off(Ui.button(this@MainActivity, "업데이트", primary = true) { update() }, Updater.progress >= 0))
            }, Ui.lp(this, 16))
        }
        section("결과를 안 넣은 통화", Results.unsaved(this).map {
            line(Results.title(it), "${Calls.time(it.startedAt)} · ${Calls.mss(it.dur)}") { open(it.localId) }
        })
        section("재통화 예약", Results.callbacks(this).map {
            val at = Calls.whenText(it.callbackAt)
            line(Results.title(it), if (at == Calls.hm(it.callbackAt)) "오늘 $at" else at, Ui.PRI) { open(it.localId) }
        })
        section("최근", Store.recent(this).map {
            val p = it.split('\t')
            val state = p.getOrElse(2) { "" }
            line(p[0], "${p.getOrElse(1) { "" }} · $state", if (state.startsWith("실패")) Ui.RED else Ui.INK3, null)
        })
        dyn.addView(Ui.button(this, "저장된 통화 모두 지우기") { Results.wipe(this); draw() }, Ui.lp(this, 24))
    }

    private fun section(title: String, rows: List<View>) {
        if (rows.isEmpty()) return
        dyn.addView(Ui.text(this, title, 13f, Ui.INK3, true), Ui.lp(this, 20))
        for (v in rows) dyn.addView(v, Ui.lp(this, 6))
    }

    private fun line(title: String, sub: String, color: Int = Ui.INK3, click: (() -> Unit)?) = Ui.col(this).apply {
        addView(Ui.one(Ui.text(this@MainActivity, title, 15f, Ui.INK, true)))
        addView(Ui.one(Ui.text(this@MainActivity, sub, 12f, color)))
        setPadding(d(14), d(10), d(14), d(10))
        val bg = Ui.round(Ui.CARD, 12, this@MainActivity, Ui.LINE2)
        background = if (click == null) bg else Ui.pressable(bg, this@MainActivity, 12)
        if (click != null) setOnClickListener { click() }
    }

    companion object {
        /** 화면이 앞에 있는 동안 true(Reminder.showCard가 본다). */
        @Volatile var visible = false
    }
}
