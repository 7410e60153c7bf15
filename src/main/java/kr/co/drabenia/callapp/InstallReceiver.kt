package kr.co.drabenia.callapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** PackageInstaller 세션의 결과. 사용자 확인이 필요하면 시스템 확인 화면을 띄우고, 실패는 Updater.error로 알린다. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        when (val st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Updater.error = ""
            else -> Updater.error = "설치 실패 · " + (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "코드 $st")
        }
    }
}
