/*
 * Opens the system package installer for a downloaded APK, turning any failure into a toast
 * instead of throwing.
 */
package com.example.barrierv2

import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

fun launchInstaller(activity: MainActivity, apkFile: File) {
    try {
        // The authority is the package name plus ".provider"; if no FileProvider matches it,
        // getUriForFile throws and the catch reports it.
        val apkUri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Read permission lets the installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        activity.startActivity(intent)
    } catch (e: Exception) {
        activity.toast("Ошибка запуска установки: ${e.message}")
    }
}
