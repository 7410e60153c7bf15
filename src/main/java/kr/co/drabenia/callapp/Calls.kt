package kr.co.drabenia.callapp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 번호·시각 표시. */
object Calls {
    /** 숫자만 있는 휴대폰·지역 번호는 010-1234-5678 꼴로, 그 밖에는 그대로. */
    fun show(number: String): String {
        if (number.isEmpty() || !number.all { it.isDigit() } || !number.startsWith("0")) return number
        return when (number.length) {
            11 -> "${number.take(3)}-${number.substring(3, 7)}-${number.takeLast(4)}"
            10 -> if (number.startsWith("02")) "02-${number.substring(2, 6)}-${number.takeLast(4)}"
                  else "${number.take(3)}-${number.substring(3, 6)}-${number.takeLast(4)}"
            else -> number
        }
    }

    fun hm(ms: Long): String = SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(ms))

    /** 통화가 시작된 때: "12월 16일 14:05". */
    fun time(ms: Long): String = SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA).format(Date(ms))

    /** 초 → "m:ss". */
    fun mss(sec: Int): String = String.format(Locale.KOREA, "%d:%02d", sec / 60, sec % 60)

    /** 콜백 시각: 오늘이면 "HH:mm"만(앞에 "오늘"은 부르는 쪽이 붙인다), 내일은 "내일 HH:mm", 그 밖에는 "12/18 금 HH:mm". */
    fun whenText(ms: Long): String {
        val day = Calendar.getInstance().apply { timeInMillis = ms }
        val today = Calendar.getInstance()
        fun same(offset: Int) = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, offset) }.let {
            it.get(Calendar.YEAR) == day.get(Calendar.YEAR) && it.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
        }
        return when {
            same(0) -> hm(ms)
            same(1) -> "내일 ${hm(ms)}"
            else -> SimpleDateFormat("M/d E HH:mm", Locale.KOREA).format(Date(ms))
        }
    }
}
