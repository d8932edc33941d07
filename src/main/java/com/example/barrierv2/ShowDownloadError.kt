/*
 * Reports a failed download as a toast with the exception's message.
 */
package com.example.barrierv2

fun showDownloadError(activity: MainActivity, e: Exception) {
    activity.toast("Ошибка скачивания: ${e.message}")
}
