/*
 * Offers an update in a dialog showing its version and changelog; confirming hands the APK URL to
 * the activity's download-and-install step, and the other button only dismisses.
 */
package com.example.barrierv2

import android.app.AlertDialog

fun showUpdateDialog(activity: MainActivity, versionName: String, changelog: String, apkUrl: String?) {
    AlertDialog.Builder(activity)
        .setTitle("🚀 Доступно обновление v$versionName")
        .setMessage("$changelog\n\nОбновить приложение прямо сейчас?")
        .setPositiveButton("Обновить") { _, _ -> activity.downloadAndInstallApk(apkUrl!!) }
        .setNegativeButton("Позже", null)
        .show()
}
