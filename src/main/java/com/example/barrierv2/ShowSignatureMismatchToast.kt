/*
 * Toasts that an update was refused because the APK signature differs.
 */
package com.example.barrierv2

fun showSignatureMismatchToast(activity: MainActivity) {
    activity.toast("Обновление отклонено: подпись APK не совпадает с установленной")
}
