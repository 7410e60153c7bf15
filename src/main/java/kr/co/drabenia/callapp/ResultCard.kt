/*
 * Shows a bottom overlay card for recording the result of one call: a kind, a memo and a status,
 * plus a callback time when the status needs one. The fields kind, status, at, memo and preset
 * hold the working choice, and r holds the last saved result; every comparison that decides
 * whether to save, or what the hint line says, is made between them. Each change calls redraw(),
 * which runs attach() again on the same root and replaces the overlay with either card() or
 * picker(), depending on picking. Tapping a status without a callback saves and closes at once. A
 * callback status waits until a time is chosen in times() or picker(). close() first saves any
 * kind or memo changes to a result that is already stored.
 */
package kr.co.drabenia.callapp

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.provider.CallLog
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar

/** 결과 카드: 종류·메모·상태 + 재통화 날짜/시간 선택. */
class ResultCard(
    private val a: Activity,
    private val localId: String,
    private val onClose: () -> Unit,
) {
    private val codes = Results.codes(a)
    /**
     * Callback statuses are dropped unless Store.has(a, "callback") is true, so the grid can only
     * offer non-callback statuses when that flag is missing.
     */
    private val statuses = codes.statuses.filter { !(it.callback && !Store.has(a, "callback")) }
    private val shortSec = AppConfig.shortCallSec(a)   // '짧은 부재' 자동선택 기준(초)

    /**
     * With no stored result this starts blank with an empty status, so card() shows "close without
     * saving" and hint() stays hidden.
     */
    private var r = Results.get(a, localId) ?: Results.CallResult(localId, "", 0, 0L, 0)
    private var kind = r.kind
    private var status = r.status
    private var at = r.callbackAt
    private var memo = r.memo
    private var preset = ""                  // 짧은 통화라 미리 골라둔 상태 — 누르기 전엔 미저장
    /**
     * picking switches attach() to picker(); pickDay is a day offset from today, and pickMin is
     * minutes into the day, with -1 meaning none is chosen.
     */
    private var picking = false
    private var pickDay = 0
    private var pickMin = -1
    private var layer: FrameLayout? = null   // attach된 루트의 오버레이
    private var hintView: TextView? = null   // 잘 저장됐는지 한 줄 (깜빡임 없이 제자리 갱신)
    /**
     * Kept apart from r.name so refresh() can tell when the name changes.
     */
    private var shownName = r.name

    /**
     * Built lazily and reused across redraws, so its text, cursor and focus outlive the throwaway
     * card views; the memo field keeps only the first 1000 characters of what is typed.
     */
    private val memoBox: EditText by lazy {
        Ui.input(a, "메모 (안 써도 돼요)").apply {
            setSingleLine(false)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            maxLines = 4
            gravity = Gravity.START or Gravity.TOP
            setPadding(d(12), d(12), d(12), d(12))
            setText(memo)
            setSelection(memo.length)
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    memo = s?.toString()?.take(1000) ?: ""
                    updateHint()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
    }
    private var memoOpen = memo.isNotEmpty()   // 메모는 접어두고, 필요할 때만 펼친다

    /**
     * Example: no saved status, dur 5 and shortSec 10 gives the code of the first non-callback
     * status whose name contains "부재", else one with code "1", else "". A dur of 0 also counts as
     * short.
     */
    init {
        // 결과 없이 짧게 끝난 콜은 '부재' 상태(없으면 코드 "1")를 미리 골라둔다
        preset = if (status.isEmpty() && r.dur <= shortSec) {
            (codes.statuses.firstOrNull { !it.callback && "부재" in it.name }
                ?: codes.statuses.firstOrNull { !it.callback && it.code == "1" })?.code ?: ""
        } else ""
    }
    val id get() = localId
    /**
     * True when nothing is stored yet or the stored status is empty.
     */
    fun unsaved() = (Results.get(a, localId)?.status?.isEmpty() ?: true)

    private fun d(v: Int) = Ui.dp(a, v)

    /** 메모 칸에 포커스가 있고 키보드가 떠 있으면 입력 중 — 이때는 카드를 다시 그리지 않고 문구만 바꾼다. */
    private fun typing(): Boolean =
        memoBox.hasFocus() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            memoBox.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) != false)

    /**
     * Removes this card's previous overlay before adding a new one, so each card keeps at most one
     * layer on screen; other cards' layers are untouched.
     */
    fun attach(root: FrameLayout) {
        val wasTyping = typing()     // 새 뷰가 포커스를 뺏기 전에 — 다시 그린 뒤에도 메모 입력을 이어가게
        layer?.let { (it.parent as? FrameLayout)?.removeView(it) }
        val dim = FrameLayout(a).apply {
            setBackgroundColor(Color.parseColor("#661F2A44"))
            isClickable = true   // 뒤쪽 클릭/스크롤 차단
        }
        val view = if (picking) picker() else card()
        dim.addView(view, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            setMargins(d(10), d(10), d(10), d(10))
        })
        root.addView(dim, FrameLayout.LayoutParams(-1, -1))   // 루트 끝에 = 항상 위, 여러 장 쌓인다
        layer = dim
        // Focus goes back to the reused memoBox only on the card view, because picker() does not
        // contain it.
        if (wasTyping && !picking) memoBox.requestFocus()
    }

    /**
     * Reattaches to whichever root currently holds the layer; after close() sets layer to null
     * this does nothing.
     */
    private fun redraw() { (layer?.parent as? FrameLayout)?.let { attach(it) } }   // 닫힌 카드(layer 없음)는 다시 그리지 않는다

    /** 저장된 결과의 이름·전송 상태·오류가 바뀌었으면 화면에 반영한다 */
    fun refresh() {
        val fresh = Results.get(a, localId) ?: return
        // 이름이 바뀌었거나 dirty/error가 움직였을 때만 그린다
        if (fresh.name == shownName && fresh.dirty == r.dirty && fresh.error == r.error) return
        r = fresh; shownName = fresh.name
        if (picking) return          // 재통화 시간 고르는 중엔 화면을 안 건드린다
        if (typing()) updateHint() else redraw()   // 타이핑 중엔 카드를 다시 만들지 않고 문구만 바꾼다
    }

    /**
     * flush() runs while the layer still exists; onClose is called last, after the overlay is
     * removed and the notice is cleared.
     */
    fun close() {
        flush()                                       // 결과가 있으면 바뀐 종류·메모도 같이 저장
        layer?.let { (it.parent as? FrameLayout)?.removeView(it) }
        layer = null
        Reminder.clearCardNotice(a, localId)   // 이 카드의 알림을 치운다
        onClose()
    }

    /** 이미 저장된 결과가 있으면, 바뀐 종류·메모를 그 결과에 덧붙여 저장한다. */
    fun flush() {
        val cur = Results.get(a, localId) ?: return
        if (cur.status.isNotEmpty() && (cur.kind != kind || cur.memo != memo.trim()))
            r = Results.save(a, localId, kind, cur.status, cur.callbackAt, memo.trim()) ?: r
    }

    /** 저장하고 곧바로 닫는다. 단 메모 입력 중이면 다시 그리기만 한다. */
    private fun save(st: String, callbackAt: Long) {
        status = st; at = callbackAt; preset = ""   // 미리 골라둔 상태는 이제 필요 없다
        if (r.status != st || r.callbackAt != callbackAt || r.kind != kind || r.memo != memo.trim())
            r = Results.save(a, localId, kind, st, callbackAt, memo.trim()) ?: r
        // 입력 중이면 저장만 하고 카드를 닫지 않는다
        if (typing()) { redraw(); return }
        val name = codes.status(st)?.name ?: st
        Toast.makeText(a, "결과를 저장했어요 · $name" + (if (callbackAt > 0) " ${Calls.whenText(callbackAt)}" else ""), Toast.LENGTH_SHORT).show()
        close()
    }

    // ── 카드 본문 ────────────────────────────────────────────────────────────
    private fun card(): View {
        val box = Ui.card(a, 0, 16)
        box.isClickable = true

        box.addView(Ui.row(a).apply {
            setPadding(d(16), d(14), d(16), d(2))
            addView(Ui.col(a).apply {
                // The title is the contact name, or the formatted number when there is none; the
                // subline then adds the number only if a name took the title.
                addView(Ui.one(Ui.text(a, if (r.name.isNotEmpty()) r.name else Calls.show(r.number), 20f, Ui.INK, true)))
                val sub = (if (r.type == CallLog.Calls.INCOMING_TYPE) "받은 전화" else "건 전화") +
                    " · " + (if (r.dur > 0) Calls.mss(r.dur) else "연결 안 됨") + " · " + Calls.time(r.startedAt)
                addView(Ui.one(Ui.text(a, (if (r.name.isNotEmpty()) "${Calls.show(r.number)} · " else "") + sub, 12f, Ui.INK3)), Ui.lp(a, 4))
            }, Ui.weight(a))
        })

        val body = Ui.col(a).apply { setPadding(d(14), d(10), d(14), d(4)) }
        if (codes.kinds.isNotEmpty()) {
            body.addView(grid(codes.kinds.map { it.code to it.name }, 3, 44, kind, big = false) {
                // Tapping the kind that is already selected does nothing, so no redraw happens.
                if (kind != it) { kind = it; redraw() }
            })
        }

        // An Android View can have only one parent, so the shared memoBox is detached from the old
        // card's body before it is added here.
        if (memoBox.parent is ViewGroup) (memoBox.parent as ViewGroup).removeView(memoBox)
        if (memoOpen) body.addView(memoBox, Ui.lp(a, 10))
        else body.addView(Ui.text(a, "메모", 14f, Ui.INK2, true).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(d(14), 0, d(14), 0)
            background = Ui.pressable(Ui.round(Ui.CARD, 12, a, Ui.LINE2), a, 12)  // 누름 반응
            isClickable = true; setOnClickListener {
                memoOpen = true; redraw(); memoBox.requestFocus()
                // Posted so the keyboard request runs after the redrawn card has been laid out
                // with memoBox in it.
                memoBox.post { a.getSystemService(InputMethodManager::class.java)?.showSoftInput(memoBox, 0) }  // 펼치자마자 키보드를 띄운다
            }
        }, LinearLayout.LayoutParams(-1, d(48)).apply { topMargin = d(10) })

        // While nothing is saved, the preset is shown as selected, but it is not stored until a
        // status is tapped.
        body.addView(grid(statuses.map { it.code to it.name }, 3, 64, if (status.isEmpty()) preset else status, big = true) { code ->
            val s = codes.status(code) ?: return@grid
            // A callback status only changes the working status; the redraw adds times() below,
            // and saving waits for a time.
            if (s.callback) { status = code; preset = ""; redraw() }   // 콜백은 재통화 시간을 골라야 저장된다
            else save(code, 0)
        }, Ui.lp(a, 12))

        // 저장·전송 상태 한 줄
        hintView = Ui.text(a, "", 12f, Ui.INK3).also { body.addView(it, Ui.lp(a, 8)) }
        updateHint()

        codes.status(status)?.let {
            if (it.callback) body.addView(times(), Ui.lp(a, 8))
        }

        box.addView(ScrollView(a).apply { addView(body); isVerticalScrollBarEnabled = false }, LinearLayout.LayoutParams(-1, 0, 1f))
        box.addView(Ui.col(a).apply {
            setPadding(d(14), d(6), d(14), d(12))
            // Once a status is stored, a primary close button appears; before that, closing is
            // offered as a plain text row.
            if (r.status.isNotEmpty()) addView(Ui.button(a, "닫기", primary = true) { close() })
            else addView(Ui.text(a, "저장 없이 닫기", 14f, Ui.INK3).apply {
                gravity = Gravity.CENTER
                background = Ui.pressable(Ui.round(0, 12, a), a, 12)  // 테두리 없는 줄도 누름 반응을 보인다
                isClickable = true
                setOnClickListener { close() }
            }, LinearLayout.LayoutParams(-1, d(48)))
        })
        return box
    }

    /** 상태줄 한 줄: 문구 + 색. */
    private fun hint(): Pair<String, Int>? {
        val isCb = codes.status(status)?.callback == true
        return when {
            preset.isNotEmpty() -> {     // 미리 골라만 둔 상태 — 눌러야 저장
                val short = if (r.dur > 0) "${shortSec}초 이하 · " else ""
                val nm = codes.status(preset)?.name ?: "부재"
                "$short$nm 골라 뒀어요 · 눌러야 저장돼요" to Ui.INK3
            }
            // Shown when a callback status is picked but not yet saved with a time.
            isCb && (r.status != status || r.callbackAt <= 0) -> "다시 걸 시간을 고르면 저장돼요" to Ui.PRI
            // null makes updateHint() hide the line.
            r.status.isEmpty() -> null                       // 아직 저장된 결과가 없으면 숨긴다
            r.kind != kind || r.memo != memo.trim() -> "바뀐 것은 닫을 때 보내요" to Ui.INK3
            r.dirty && r.error.isNotEmpty() -> "저장함 · ${Uploader.friendly(r.error)} · 다시 보내는 중" to Ui.LATE
            !r.dirty && r.error.isNotEmpty() -> "저장함 · 업체 전산이 받지 않았어요" to Ui.RED
            r.dirty -> "저장함 · 업체 전산으로 보내는 중" to Ui.INK3
            else -> "저장함 · 업체 전산으로 보냄" + (if (r.callbackAt > 0) " · ${Calls.whenText(r.callbackAt)} 예약" else "") to Ui.OK
        }
    }

    internal fun updateHint() {
        // Does nothing until card() has created hintView.
        val h = hintView ?: return
        val x = hint()
        h.visibility = if (x == null) View.GONE else View.VISIBLE
        x?.let { h.text = it.first; h.setTextColor(it.second) }
    }

    private fun label(s: String) = Ui.text(a, s, 12f, Ui.INK3, true).apply { setPadding(d(2), 0, 0, d(6)) }

    /**
     * Splits items into rows of cols and pads short rows with empty weighted views so every button
     * keeps the same width. Example: 5 items with 3 cols gives a full row, then 2 buttons and 1
     * spacer.
     */
    private fun grid(items: List<Pair<String, String>>, cols: Int, hDp: Int, on: String?, big: Boolean, pick: (String) -> Unit): View {
        val col = Ui.col(a)
        items.chunked(cols).forEachIndexed { ri, row ->
            val rw = Ui.row(a)
            for (i in 0 until cols) {
                val it = row.getOrNull(i)
                val lp = LinearLayout.LayoutParams(0, d(hDp), 1f).apply { if (i > 0) leftMargin = d(6) }
                if (it == null) { rw.addView(View(a), lp); continue }
                val sel = it.first == on
                // 긴 이름은 한 줄로 잘라 버튼들이 찌그러지지 않게 한다
                rw.addView(Ui.text(a, it.second, if (big) 16f else 14f, if (sel) Ui.PRI else Ui.INK2, big || sel).apply {
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(d(4), 0, d(4), 0)
                    background = if (sel) Ui.round(Ui.PRIBG, 12, a, Ui.PRI, 1.5f)
                        else Ui.pressable(Ui.round(Ui.CARD, 12, a, Ui.LINE2), a, 12)
                    // pick receives the item's code, not its display name.
                    isClickable = true; setOnClickListener { _ -> pick(it.first) }
                }, lp)
            }
            col.addView(rw, Ui.lp(a, if (ri > 0) 6 else 0))
        }
        return col
    }

    // ── 날짜/시간 선택 ───────────────────────────────────────────────────────
    private fun at(dayOffset: Int, h: Int, m: Int): Long {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, dayOffset)
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private fun times(): View {
        val now = System.currentTimeMillis()
        // m분 뒤 시각을 다음 정각 분으로 올린다
        fun inMin(m: Int) = ((now + m * 60_000L + 59_999) / 60_000) * 60_000
        // 현재로부터 몇 분 뒤 — 목록은 설정에서
        val quick = AppConfig.callbackQuickMin(a).map { AppConfig.minText(it) to inMin(it) }
        val box = Ui.col(a)
        // 이 상태로 저장된 시간만 현재값으로 표시
        val keep = if (r.status == status) r.callbackAt else 0L
        quick.chunked(2).forEachIndexed { ri, row ->
            val rw = Ui.row(a)
            row.forEachIndexed { i, (label, t) ->
                rw.addView(pill("$label  ${Calls.whenText(t)}", keep == t) { save(status, t) },
                    LinearLayout.LayoutParams(0, d(48), 1f).apply { if (i > 0) leftMargin = d(6) })
            }
            // A lone last quick option gets a spacer so it stays half width.
            if (row.size == 1) rw.addView(View(a), LinearLayout.LayoutParams(0, d(48), 1f).apply { leftMargin = d(6) })
            box.addView(rw, Ui.lp(a, if (ri > 0) 6 else 0))
        }
        // 빠른 선택에 없는 시간이 잡혀 있으면 그 시간을 보여준다
        val pickCustom = keep > 0 && quick.none { it.second == keep }
        val pickLabel = if (pickCustom) Calls.whenText(keep) + " · 바꾸기" else "날짜·시간 고르기"
        // Resetting pickDay and pickMin lets picker() choose its own starting day and time.
        box.addView(pill(pickLabel, pickCustom) { picking = true; pickDay = 0; pickMin = -1; redraw() },
            LinearLayout.LayoutParams(-1, d(48)).apply { topMargin = d(6) })
        return box
    }

    /** 둥근 선택 버튼. 켜진 것은 강조색, 나머지는 누름 반응이 있는 테두리 버튼. */
    private fun pill(text: String, on: Boolean, click: () -> Unit) =
        Ui.text(a, text, 14f, if (on) Ui.PRI else Ui.INK2, true).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            background = if (on) Ui.round(Ui.PRIBG, 999, a)
                else Ui.pressable(Ui.round(Ui.CARD, 999, a, Ui.LINE2), a, 999)
            isClickable = true; setOnClickListener { click() }
        }

    /** 시간 선택 범위(하루 중 분) — 설정의 시작·끝·간격 */
    private fun slotRange(): IntProgression =
        AppConfig.pickFrom(a)..AppConfig.pickTo(a) step AppConfig.pickStep(a)

    /** 재통화 날짜/시간 고르기 — 위는 날짜, 아래는 시각. 오늘 남은 시각이 없으면 내일부터 보여준다. */
    private fun picker(): View {
        // This runs whenever today is selected with no time chosen. If no slot today is still in
        // the future, the view moves to tomorrow, even right after "오늘" is tapped.
        if (pickDay == 0 && pickMin < 0) {
            val nowMs = System.currentTimeMillis()
            if (slotRange().none { at(0, it / 60, it % 60) > nowMs }) pickDay = 1
        }
        val box = Ui.card(a, 0, 16)
        box.isClickable = true
        box.addView(Ui.row(a).apply {
            setPadding(d(16), d(8), d(6), d(2))
            addView(Ui.text(a, "재통화 날짜·시간 고르기", 16f, Ui.INK, true), Ui.weight(a))
            addView(Ui.iconButton(a, R.drawable.ic_x, "고르지 않고 결과 카드로 돌아가기") { picking = false; redraw() })   // 결과 카드로 되돌아감
        })
        val body = Ui.col(a).apply { setPadding(d(14), d(6), d(14), d(4)) }
        body.addView(label("날짜"))
        val days = Ui.row(a)
        // Calendar.DAY_OF_WEEK counts Sunday as 1, hence the -1 index.
        val wk = arrayOf("일", "월", "화", "수", "목", "금", "토")
        val dayCount = AppConfig.pickDays(a)
        for (i in 0 until dayCount) {
            val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, i)
            val title = if (i == 0) "오늘" else if (i == 1) "내일"
                else "${c.get(Calendar.MONTH) + 1}/${c.get(Calendar.DAY_OF_MONTH)} ${wk[c.get(Calendar.DAY_OF_WEEK) - 1]}"
            val sel = i == pickDay
            val p = pill(title, sel) { pickDay = i; pickMin = -1; redraw() }
            p.setPadding(d(14), 0, d(14), 0)
            days.addView(p, LinearLayout.LayoutParams(-2, d(48)).apply { if (i > 0) leftMargin = d(6) })
        }
        body.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(days) })
        body.addView(label("시각 (${AppConfig.pickStep(a)}분 단위)"), Ui.lp(a, 12))
        val range = slotRange()
        val nowMs = System.currentTimeMillis()
        // Only slots later than now are offered, which mainly trims today.
        val avail = range.filter { at(pickDay, it / 60, it % 60) > nowMs }
        // A choice that is no longer available falls back to the earliest remaining slot, or to -1
        // if there is none.
        if (pickMin !in avail) pickMin = avail.firstOrNull() ?: -1
        avail.chunked(4).forEachIndexed { ri, row ->
            val rw = Ui.row(a)
            for (i in 0 until 4) {
                val m = row.getOrNull(i)
                val lp = LinearLayout.LayoutParams(0, d(48), 1f).apply { if (i > 0) leftMargin = d(6) }
                if (m == null) { rw.addView(View(a), lp); continue }
                // Example: 570 minutes is shown as 9:30.
                val lbl = String.format("%d:%02d", m / 60, m % 60)
                rw.addView(pill(lbl, m == pickMin) { pickMin = m; redraw() }, lp)
            }
            body.addView(rw, Ui.lp(a, if (ri > 0) 6 else 0))
        }
        box.addView(ScrollView(a).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))

        val foot = Ui.col(a).apply { setPadding(d(14), d(12), d(14), d(14)) }
        // When no slot exists, the footer says so, and the button's click handler still checks for
        // -1 on its own.
        val txt = if (pickMin < 0) "고를 시각이 없어요" else {
            val nice = Calls.whenText(at(pickDay, pickMin / 60, pickMin % 60))
            "이 시간으로 예약 · " + (if (pickDay == 0) "오늘 $nice" else nice)
        }
        foot.addView(Ui.off(Ui.button(a, txt, primary = true) {
            val m = pickMin
            if (m < 0) { Toast.makeText(a, "다른 날을 골라 주세요", Toast.LENGTH_SHORT).show(); return@button }
            // picking is cleared before saving, so any redraw from save() draws the card rather
            // than the picker.
            picking = false; save(status, at(pickDay, m / 60, m % 60))   // 선택기에서 확정 = 예약 저장
        }, pickMin < 0))
        box.addView(foot)
        return box
    }
}
